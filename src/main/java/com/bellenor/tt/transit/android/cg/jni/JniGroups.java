/*
 * Declares static native calls, implemented outside Java, that build groups in three levels. A
 * GroupDef is made from an array of timetable definitions, a GroupBase from a GroupDef plus
 * timetable bases, and a GroupComp from a GroupBase plus timetable components. Each higher level
 * reads its parent back, and every level lists its members by count and index.
 */
package com.bellenor.tt.transit.android.cg.jni;

public class JniGroups {
	public static native int GroupDefXCreate(int[] pGroupTtDefs, int groupTtDefsSize, Utility.JniInt pIRet);
	public static native int GroupDefXDispose(int thisPointer);

	public static native int GroupDefXGetTtDefCount(int thisPointer, Utility.JniInt pIRet);
	public static native int GroupDefXGetTtDefAt(int thisPointer, int index, Utility.JniInt pIRet);

	/**
	 * Each level takes its parent's pointer first, followed by an int array and its size.
	 */
	public static native int GroupBaseXCreate(int groupDefPointer, int[] pTtBases, int ttBasesSize, Utility.JniInt pIRet);
	public static native int GroupBaseXDispose(int thisPointer);

	public static native int GroupBaseXGetGroupDef(int thisPointer, Utility.JniInt pIRet);

	public static native int GroupBaseXGetTtBaseCount(int thisPointer, Utility.JniInt pIRet);
	public static native int GroupBaseXGetTtBaseAt(int thisPointer, int index, Utility.JniInt pIRet);

	public static native int GroupCompXCreate(int groupBasePointer, int[] pTtComps, int ttCompsSize, Utility.JniInt pIRet);
	public static native int GroupCompXDispose(int thisPointer);

	public static native int GroupCompXGetGroupBase(int thisPointer, Utility.JniInt pIRet);

	public static native int GroupCompXGetTtCompCount(int thisPointer, Utility.JniInt pIRet);
	public static native int GroupCompXGetTtCompAt(int thisPointer, int index, Utility.JniInt pIRet);

}
