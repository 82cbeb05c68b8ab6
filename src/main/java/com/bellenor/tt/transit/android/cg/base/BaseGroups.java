/*
 * Wraps three layers of native groups, each built from a list of native-backed items; the outer
 * two layers are also built on the group one layer below. Each create method gathers the items'
 * int handles into an array and passes it to the native wrapper, which returns the group's own
 * handle. The Java side keeps the items both in their given order and in a lookup map keyed by
 * handle. A GroupComp needs a GroupBase, which needs a GroupDef, so they must be created in that
 * order.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.wrp.WrpGroups;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class BaseGroups {
	
	public static class GroupDef extends Utility.CppObject {
		private final ImmutableList<BaseTtDef.TtDef> ttDefs;
		private final ImmutableMap<Integer, BaseTtDef.TtDef> ttDefMap;

		private GroupDef(int groupDefPtr, ImmutableList<BaseTtDef.TtDef> ttDefs) {
			super(groupDefPtr);
			this.ttDefs = ttDefs;
			
			// Keeps the first item for each handle, so a duplicate never overwrites an earlier
			// entry; handles [5, 7, 5] give a two-entry map holding the item at index 0 for 5.
			Map<Integer, BaseTtDef.TtDef> map = new HashMap<Integer, BaseTtDef.TtDef>();
			for (int i = 0; i < this.ttDefs.size(); i++)
				if (!map.containsKey(this.ttDefs.get(i).getPointer()))
					map.put(this.ttDefs.get(i).getPointer(), this.ttDefs.get(i));
			// Frozen so package code reading getTtDefMap cannot alter the lookup.
			ttDefMap = ImmutableMap.copyOf(map);
		}
		/**
		 * Handles are copied in list order, so the native group sees the items in the same order
		 * as getTtDefs returns them; an empty list sends a zero-length array.
		 */
		public static GroupDef create(ImmutableList<BaseTtDef.TtDef> ttDefs) {
			int[] ptrs = new int[ttDefs.size()];
			int index = 0;
			for (BaseTtDef.TtDef t : ttDefs) {
				ptrs[index++] = t.getPointer();
			}
			int groupDefPtr = WrpGroups.GroupDef.Create(ptrs, ptrs.length);	
			return new GroupDef(groupDefPtr, ttDefs);
		}
		@Override
		protected void doDispose() {
			WrpGroups.GroupDef.Dispose(getPointer());
		}
		
		public ImmutableList<BaseTtDef.TtDef> getTtDefs() { return ttDefs; }
		/**
		 * Package-private lookup from an item's native handle back to its Java wrapper.
		 */
		ImmutableMap<Integer, BaseTtDef.TtDef> getTtDefMap() { return ttDefMap; }
	}
	
	public static class GroupBase extends Utility.CppObject {
		private final GroupDef groupDef;
		private final ImmutableList<BaseTtBase.TtBase> ttBases;
		private final ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap;

		private GroupBase(int groupBasePtr, GroupDef groupDef, ImmutableList<BaseTtBase.TtBase> ttBases) {
			super(groupBasePtr);
			this.groupDef = groupDef;
			this.ttBases = ttBases;
			
			// Same first-wins deduplication by handle as in GroupDef.
			Map<Integer, BaseTtBase.TtBase> map = new HashMap<Integer, BaseTtBase.TtBase>();
			for (int i = 0; i < this.ttBases.size(); i++)
				if (!map.containsKey(this.ttBases.get(i).getPointer()))
					map.put(this.ttBases.get(i).getPointer(), this.ttBases.get(i));
			ttBaseMap = ImmutableMap.copyOf(map);
		}
		public static GroupBase create(GroupDef groupDef, ImmutableList<BaseTtBase.TtBase> ttBases) {
			int[] ptrs = new int[ttBases.size()];
			int index = 0;
			for (BaseTtBase.TtBase t : ttBases) {
				ptrs[index++] = t.getPointer();
			}
			// The GroupDef's handle goes first, so the GroupDef must not be disposed before this
			// call.
			int groupBasePtr = WrpGroups.GroupBase.Create(groupDef.getPointer(), ptrs, ptrs.length);	
			return new GroupBase(groupBasePtr, groupDef, ttBases);
		}
		@Override
		protected void doDispose() {
			WrpGroups.GroupBase.Dispose(getPointer());
		}
		
		public GroupDef getGroupDef() { return groupDef; }
		public ImmutableList<BaseTtBase.TtBase> getTtBases() { return ttBases; }
		ImmutableMap<Integer, BaseTtBase.TtBase> getTtBaseMap() { return ttBaseMap; }
	}
	
	public static class GroupComp extends Utility.CppObject {
		private final GroupBase groupBase;
		private final ImmutableList<BaseTtComp.TtComp> ttComps;
		private final ImmutableMap<Integer, BaseTtComp.TtComp> ttCompMap;

		private GroupComp(int groupCompPtr, GroupBase groupBase, ImmutableList<BaseTtComp.TtComp> ttComps) {
			super(groupCompPtr);
			this.groupBase = groupBase;
			this.ttComps = ttComps;
			
			Map<Integer, BaseTtComp.TtComp> map = new HashMap<Integer, BaseTtComp.TtComp>();
			for (int i = 0; i < this.ttComps.size(); i++)
				if (!map.containsKey(this.ttComps.get(i).getPointer()))
					map.put(this.ttComps.get(i).getPointer(), this.ttComps.get(i));
			ttCompMap = ImmutableMap.copyOf(map);
		}
		/**
		 * Mirrors GroupBase.create one layer up, linking the new native group to groupBase's
		 * handle.
		 */
		public static GroupComp create(GroupBase groupBase, ImmutableList<BaseTtComp.TtComp> ttComps) {
			int[] ptrs = new int[ttComps.size()];
			int index = 0;
			for (BaseTtComp.TtComp t : ttComps) {
				ptrs[index++] = t.getPointer();
			}
			int groupCompPtr = WrpGroups.GroupComp.Create(groupBase.getPointer(), ptrs, ptrs.length);	
			return new GroupComp(groupCompPtr, groupBase, ttComps);
		}
		@Override
		protected void doDispose() {
			WrpGroups.GroupComp.Dispose(getPointer());
		}
		
		public GroupBase getGroupBase() { return groupBase; }
		public ImmutableList<BaseTtComp.TtComp> getTtComps() { return ttComps; }
		ImmutableMap<Integer, BaseTtComp.TtComp> getTtCompMap() { return ttCompMap; }
	}
	
	
}
