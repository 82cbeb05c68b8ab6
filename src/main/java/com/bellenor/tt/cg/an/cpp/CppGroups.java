/*
 * Builds a three-tier hierarchy of native group objects that mirrors per-timetable objects.
 * CppGroupDef is built from each timetable's definition, CppGroupBase from the def plus each
 * timetable's base, and CppGroupComp from the base plus each timetable's comp. Each tier passes
 * its parts' native pointers as a long array to a WrpGroups creator and keeps the Java wrappers in
 * the same order. It also indexes them by pointer, so native pointers coming back can be mapped to
 * wrappers. CppGroup creates the def eagerly, builds base and comp lazily from a context, and
 * releases comp, then base, then def.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses.IDisposable;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.wrp.WrpGroups;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class CppGroups {
	public static class CppGroupDef extends CppNatObj {
		/**
		 * Same order as the pointer array given to native code, so positions correspond on both
		 * sides.
		 */
		private ImmutableList<CppTts.CppTtDef> ttDefs;
		/**
		 * Reverse lookup from native pointer to wrapper; if two entries share a pointer, the later
		 * one wins.
		 */
		private HashMap<Long, CppTts.CppTtDef> ttDefsByPtrs;
		
		/**
		 * An empty list yields a zero-length array, which is passed to native code along with its
		 * length.
		 */
		public static CppGroupDef create(ImmutableList<CppTts.CppTtDef> ttDefs) {
			long[] ttDefPtrs = new long[ttDefs.size()];
			for (int i = 0; i < ttDefs.size(); ++i)
				ttDefPtrs[i] = ttDefs.get(i).getPointer();
			
			final long groupDefPtr = WrpGroups.WrpGroupDef.create(ttDefPtrs, ttDefPtrs.length);
			return new CppGroupDef(groupDefPtr, ttDefs);
		}
		
		private CppGroupDef(long groupDefPtr, ImmutableList<CppTts.CppTtDef> ttDefs) {
			super(groupDefPtr);
			this.ttDefs = ttDefs;
			
			ttDefsByPtrs = new HashMap<Long, CppTts.CppTtDef>();
			for (CppTts.CppTtDef ttDef : ttDefs) {
				ttDefsByPtrs.put(ttDef.getPointer(), ttDef);
			}
		}
		
		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupDef.dispose(getPointer());
			this.ttDefs = null;
			this.ttDefsByPtrs = null;
		}
		
		/**
		 * Returns null for a pointer not in this group, and throws NullPointerException after
		 * disposal because the map is cleared.
		 */
		public CppTts.CppTtDef getTtDefByPtr(long ptr) { return this.ttDefsByPtrs.get(ptr); }
		public ImmutableList<CppTts.CppTtDef> getTtDefs() { return this.ttDefs; }
	}
	
	
	public static class CppGroupBase extends CppNatObj {
		private CppGroupDef groupDef;
		private ImmutableList<CppTts.CppTtBase> ttBases;
		private HashMap<Long, CppTts.CppTtBase> ttBasesByPtrs;
		
		/**
		 * The def's pointer is passed first so the native base is built on top of it; the def must
		 * stay undisposed while this base lives.
		 */
		public static CppGroupBase create(CppGroupDef groupDef, ImmutableList<CppTts.CppTtBase> ttBases) {
			long[] ttBasePtrs = new long[ttBases.size()];
			for (int i = 0; i < ttBases.size(); ++i)
				ttBasePtrs[i] = ttBases.get(i).getPointer();
			
			final long groupBasePtr = WrpGroups.WrpGroupBase.create(groupDef.getPointer(), ttBasePtrs, ttBasePtrs.length);
			return new CppGroupBase(groupBasePtr, groupDef, ttBases);
		}
		
		private CppGroupBase(long groupBasePtr, CppGroupDef groupDef, ImmutableList<CppTts.CppTtBase> ttBases) {
			super(groupBasePtr);
			this.groupDef = groupDef;
			this.ttBases = ttBases;
			
			ttBasesByPtrs = new HashMap<Long, CppTts.CppTtBase>();
			for (CppTts.CppTtBase ttBase : ttBases) {
				ttBasesByPtrs.put(ttBase.getPointer(), ttBase);
			}
		}
		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupBase.dispose(getPointer());
			this.ttBases = null;
			this.ttBasesByPtrs = null;
			this.groupDef = null;
		}
		
		public CppTts.CppTtBase getTtBaseByPtr(long ptr) { return this.ttBasesByPtrs.get(ptr); }
		public CppGroupDef getGroupDef() { return this.groupDef; }
		public ImmutableList<CppTts.CppTtBase> getTtBases() { return this.ttBases; }
	}
	
	
	public static class CppGroupComp extends CppNatObj {
		private CppGroupBase groupBase;
		private ImmutableList<CppTts.CppTtComp> ttComps;
		private HashMap<Long, CppTts.CppTtComp> ttCompsByPtrs;
		
		/**
		 * Built on an existing base in the same way the base is built on a def; the base must
		 * outlive this comp.
		 */
		public static CppGroupComp create(CppGroupBase groupBase, ImmutableList<CppTts.CppTtComp> ttComps) {
			long[] ttCompPtrs = new long[ttComps.size()];
			for (int i = 0; i < ttComps.size(); ++i)
				ttCompPtrs[i] = ttComps.get(i).getPointer();
			
			final long groupCompPtr = WrpGroups.WrpGroupComp.create(groupBase.getPointer(), ttCompPtrs, ttCompPtrs.length);
			return new CppGroupComp(groupCompPtr, groupBase, ttComps);
		}
		
		private CppGroupComp(long groupCompPtr, CppGroupBase groupBase, ImmutableList<CppTts.CppTtComp> ttComps) {
			super(groupCompPtr);
			this.groupBase = groupBase;
			this.ttComps = ttComps;
			
			ttCompsByPtrs = new HashMap<Long, CppTts.CppTtComp>();
			for (CppTts.CppTtComp ttComp : ttComps) {
				ttCompsByPtrs.put(ttComp.getPointer(), ttComp);
			}
		}
		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupComp.dispose(getPointer());
			this.ttComps = null;
			this.ttCompsByPtrs = null;
			this.groupBase = null;
		}
		
		public CppTts.CppTtComp getTtCompByPtr(long ptr) { return this.ttCompsByPtrs.get(ptr); }
		public CppGroupBase getGroupBase() { return this.groupBase; }
		public ImmutableList<CppTts.CppTtComp> getTtComps() { return this.ttComps; }
	}
	
	
	/**
	 * Not itself a native object: it owns the def and the lazily created base and comp, while the
	 * timetables are only referenced.
	 */
	public static class CppGroup implements IDisposable {
		private CppGroupBase groupBase;
		private CppGroupComp groupComp;
		
		private final GroupIdNormal groupIdNormal;
		/**
		 * True only when more than one timetable is of city type; for example, two city timetables
		 * and one other give true, and a single city timetable gives false.
		 */
		private final boolean hasMultipleCityTts;
		private ImmutableList<CppTts.CppTt> tts;
		/**
		 * Maps each timetable ident to its position in tts; with duplicate idents the last index
		 * is kept, while groupIdNormal still lists every ident in order.
		 */
		private ImmutableMap<String, Integer> identToInds;
		private CppGroupDef groupDef;
		
		public static CppGroup create(ImmutableList<CppTts.CppTt> tts) {
			ImmutableList.Builder<CppTts.CppTtDef> ttDefsBuilder = ImmutableList.builder();
			for (CppTts.CppTt t : tts)
				ttDefsBuilder.add(t.getTtDef());
			CppGroupDef groupDef = CppGroupDef.create(ttDefsBuilder.build());
			
			return new CppGroup(tts, groupDef);
		}
		
		private CppGroup(ImmutableList<CppTts.CppTt> tts, CppGroupDef groupDef) {
			ImmutableList.Builder<String> builder = ImmutableList.builder();
			HashMap<String, Integer> identToIndsMap = new HashMap<String, Integer>();
			
			int cityTtsTotalCount = 0;
			for (int i = 0; i < tts.size(); ++i) {
				final CppTts.CppTt tt = tts.get(i);
				builder.add(tt.getIdent());
				identToIndsMap.put(tt.getIdent(), i);
				
				if (tt.getTtType() == CppTts.CppTt.TT_TYPE_CITY) // city timetable
					cityTtsTotalCount++;
			}
			this.groupIdNormal = new GroupIdNormal(builder.build());
			this.hasMultipleCityTts = (cityTtsTotalCount > 1);
			
			this.tts = tts;
			this.identToInds = ImmutableMap.copyOf(identToIndsMap);
			this.groupDef = groupDef;
		}
		
		public GroupIdNormal getGroupIdNormal() { return this.groupIdNormal; }
		public boolean hasMultipleCityTts() { return this.hasMultipleCityTts; }
		public ImmutableList<CppTts.CppTt> getTts() { return this.tts; }
		public CppGroupDef getGroupDef() { return this.groupDef; }
		
		/**
		 * Creates the base on first call from each timetable's base and then returns the cached
		 * one; after releaseBaseComp the next call rebuilds it.
		 */
		public CppGroupBase getGroupBase(CppContextWrp context) throws TaskException {
			if (groupBase == null) {
				ImmutableList.Builder<CppTts.CppTtBase> ttBasesBuilder = ImmutableList.builder();
				for (CppTts.CppTt t : tts)
					ttBasesBuilder.add(t.getTtBase(context));
				groupBase = CppGroupBase.create(groupDef, ttBasesBuilder.build());
			}
			
			return groupBase;
		}
		
		public CppGroupComp getGroupComp(CppContextWrp context) throws TaskException {
			if (groupComp == null) {
				ImmutableList.Builder<CppTts.CppTtComp> ttCompsBuilder = ImmutableList.builder();
				for (CppTts.CppTt t : tts)
					ttCompsBuilder.add(t.getTtComp(context));
				// Calling getGroupBase here means asking for the comp also creates the base if it
				// is missing.
				groupComp = CppGroupComp.create(getGroupBase(context), ttCompsBuilder.build());
			}
			
			return groupComp;
		}
		
		public CppTts.CppTt getTtByIdent(String ttIdent) {
			return tts.get(getTtIndByIdent(ttIdent));
		}
		/**
		 * An unknown ident makes the map return null, and unboxing that throws
		 * NullPointerException, so callers not sure of the ident should use containsTtByIdent
		 * first.
		 */
		public int getTtIndByIdent(String ttIdent) {
			return identToInds.get(ttIdent);
		}
		public boolean containsTtByIdent(String ttIdent) {
			return identToInds.containsKey(ttIdent);
		}
		
		/**
		 * Frees only the comp tier, keeping the base for later reuse.
		 */
		public void releaseComp() {
			if (groupComp != null) {
				groupComp.dispose();
				groupComp = null;
			}
		}
		
		/**
		 * Comp is released first because it was built on the base.
		 */
		public void releaseBaseComp() {
			releaseComp();
			
			if (groupBase != null) {
				groupBase.dispose();
				groupBase= null;
			}
		}
		@Override
		public void dispose() {
			// Using groupDef as the disposed marker makes a second dispose call a no-op; the
			// timetables themselves are not disposed, only the reference dropped.
			if (groupDef != null) {
				releaseBaseComp();
				groupDef.dispose();
				groupDef = null;
				
				tts = null;
			}
		}
	}
}
