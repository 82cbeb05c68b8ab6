/*
 * Declares standalone JNI helpers: two checks against a ttDef handle, opening and closing a log,
 * and three pairs of date/time conversions. In each pair, one method takes the components and
 * returns an int, and its partner takes that int and writes the components into JniInt holders.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.wrp.Utility.JniInt;

public class WrpUtility {
	/**
	 * Takes a ttDef handle and a byte array, the same argument shapes as WrpTtDef.getHash.
	 */
	public static native boolean checkSameHash(long ttDefCPtr, byte[] hash);
	public static native boolean checkTimetableCRC(long ttDefCPtr);
	
	public static native void openLogFile(long logPathCPtr);
	/**
	 * Takes no argument because openLogFile returns no handle.
	 */
	public static native void closeLogFile();
		
	public static native int getDMY_Date(int day, int month, int year);
	public static native void getDate_DMY(int date, JniInt day, JniInt month, JniInt year);
	public static native int getDMY_HM_DateTime(int day, int month, int year, int hour, int minute);
	public static native void getDateTime_DMY_HM(int datetime, JniInt day, JniInt month, JniInt year, JniInt hour, JniInt minute);
	public static native int getHM_Time(int hour, int minute);
	public static native void getTime_HM(int time, JniInt hour, JniInt minute);
}
