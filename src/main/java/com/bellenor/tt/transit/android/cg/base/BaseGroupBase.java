/*
 * Holds a native group pointer together with its TtBase objects, kept both as a list and as a map
 * keyed by integer. Nothing in this class assigns the fields; they are only read through the
 * getters.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class BaseGroupBase
{
	public static class GroupBase
	{
		private int groupBasePtr;
		private ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap;
		private ImmutableList<BaseTtBase.TtBase> ttBases;
		
		int getGroupBasePtr()
		{
			return groupBasePtr;
		}
		
		public ImmutableList<BaseTtBase.TtBase> getTtBases()
		{
			return ttBases;
		}
		
		ImmutableMap<Integer, BaseTtBase.TtBase> getTtBaseMap()
		{
			return ttBaseMap;
		}
	}
}
