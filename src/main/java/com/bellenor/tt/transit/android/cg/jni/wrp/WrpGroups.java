/*
 * Builds a three-level chain of native group objects held as int handles. A GroupDef comes from
 * TtDef handles, a GroupBase from a GroupDef plus TtBase handles, and a GroupComp from a GroupBase
 * plus TtComp handles. Each level can return the handle of the level it was built from and index
 * into its own Tt handles. Every method reads its fresh Utility.JniInt holder only after a zero
 * native status.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniGroups;
import com.bellenor.tt.transit.android.cg.jni.Utility;

// Static wrappers over the native group calls; a non-zero native status becomes a RuntimeException.
public class WrpGroups {

	/**
	 * Create takes an array of TtDef handles with a separately passed length that is not checked
	 * against the array's size.
	 */
	public static class GroupDef {

	    public static int Create(int[] ttDefPtrs, int ttDefPtrsLength) {
	    	Utility.JniInt outGroupDefPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupDefXCreate(ttDefPtrs, ttDefPtrsLength, outGroupDefPtr) != 0) throw new RuntimeException();
	        return outGroupDefPtr.value;
	    }

	    public static void Dispose(int groupDefPtr) {
	    	if (JniGroups.GroupDefXDispose(groupDefPtr) != 0) throw new RuntimeException();
	    }

	    public static int GetTtDefCount(int groupDefPtr) {
	    	Utility.JniInt outTtDefCount = new Utility.JniInt(); 
	    	if (JniGroups.GroupDefXGetTtDefCount(groupDefPtr, outTtDefCount) != 0) throw new RuntimeException();
	        return outTtDefCount.value;
	    }

	    /**
	     * No bounds check is done here; callers keep ttDefIndex between 0 and GetTtDefCount minus
	     * one.
	     */
	    public static int GetTtDefAt(int groupDefPtr, int ttDefIndex) {
	    	Utility.JniInt outTtDefCPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupDefXGetTtDefAt(groupDefPtr, ttDefIndex, outTtDefCPtr) != 0) throw new RuntimeException();
	        return outTtDefCPtr.value;
	    }

	}


	/**
	 * Create needs a GroupDef handle, so GroupDef.Create runs first; GetGroupDef returns that
	 * handle again.
	 */
	public static class GroupBase {

	    public static int Create(int groupDefPtr, int[] ttBasePtrs, int ttBasePtrsLength) {
	    	Utility.JniInt outGroupBasePtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupBaseXCreate(groupDefPtr, ttBasePtrs, ttBasePtrsLength, outGroupBasePtr) != 0) throw new RuntimeException();
	        return outGroupBasePtr.value;
	    }

	    public static void Dispose(int groupBasePtr) {
	    	if (JniGroups.GroupBaseXDispose(groupBasePtr) != 0) throw new RuntimeException();
	    }

	    public static int GetGroupDef(int groupBasePtr) {
	    	Utility.JniInt outGroupDefCPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupBaseXGetGroupDef(groupBasePtr, outGroupDefCPtr) != 0) throw new RuntimeException();
	        return outGroupDefCPtr.value;
	    }

	    public static int GetTtBaseCount(int groupBasePtr) {
	    	Utility.JniInt outTtBaseCount = new Utility.JniInt(); 
	    	if (JniGroups.GroupBaseXGetTtBaseCount(groupBasePtr, outTtBaseCount) != 0) throw new RuntimeException();
	        return outTtBaseCount.value;
	    }

	    public static int GetTtBaseAt(int groupBasePtr, int ttBaseIndex) {
	    	Utility.JniInt outTtBaseCPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupBaseXGetTtBaseAt(groupBasePtr, ttBaseIndex, outTtBaseCPtr) != 0) throw new RuntimeException();
	        return outTtBaseCPtr.value;
	    }

	}


	/**
	 * Create needs a GroupBase handle from GroupBase.Create. FindJourneysAlg.Create in
	 * WrpFindJourneysAlg takes a handle of this kind.
	 */
	public static class GroupComp {

	    public static int Create(int groupBasePtr, int[] ttCompPtrs, int ttCompPtrsLength) {
	    	Utility.JniInt outGroupCompPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupCompXCreate(groupBasePtr, ttCompPtrs, ttCompPtrsLength, outGroupCompPtr) != 0) throw new RuntimeException();
	        return outGroupCompPtr.value;
	    }

	    public static void Dispose(int groupCompPtr) {
	    	if (JniGroups.GroupCompXDispose(groupCompPtr) != 0) throw new RuntimeException();
	    }

	    public static int GetGroupBase(int groupCompPtr) {
	    	Utility.JniInt outGroupBasePtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupCompXGetGroupBase(groupCompPtr, outGroupBasePtr) != 0) throw new RuntimeException();
	        return outGroupBasePtr.value;
	    }

	    public static int GetTtCompCount(int groupCompPtr) {
	    	Utility.JniInt outTtCompCount = new Utility.JniInt(); 
	    	if (JniGroups.GroupCompXGetTtCompCount(groupCompPtr, outTtCompCount) != 0) throw new RuntimeException();
	        return outTtCompCount.value;
	    }

	    /**
	     * As with the other At getters, the index is forwarded unchecked; the range is 0 to
	     * GetTtCompCount minus one.
	     */
	    public static int GetTtCompAt(int groupCompPtr, int ttCompIndex) {
	    	Utility.JniInt outTtCompCPtr = new Utility.JniInt(); 
	    	if (JniGroups.GroupCompXGetTtCompAt(groupCompPtr, ttCompIndex, outTtCompCPtr) != 0) throw new RuntimeException();
	        return outTtCompCPtr.value;
	    }

	}
	
}
