/*
 * Native conversions between single-int times, dates and date-times and their separate parts, plus
 * two checks made through a handle. In each pair, one method returns one int built from its parts,
 * and its partner splits an int into several JniInt holders, because a JNI call returns only one
 * value.
 */
package com.bellenor.tt.transit.android.cg.jni;

import com.bellenor.tt.transit.android.cg.jni.Utility.JniBoolean;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

public class JniUtility {
	public static native int UtilityXGetHMXTime(int time, int rusttPtr, JniInt err);
	public static native int UtilityXGetTimeXHM(int time, JniInt timeH, JniInt timeM);

	public static native int UtilityXGetDMYXDate(int dayNumber, int lastDate, int rusttPtr, JniInt err);
	public static native int UtilityXGetDateXDMY(int date, JniInt day, JniInt month, JniInt year);

	public static native int UtilityXGetDMYXHMXDateTime(int day, int month, int year, int hour, int minute, JniInt err);
	public static native int UtilityXGetDateTimeXDMYXHM(int dateTime, JniInt day, JniInt month, JniInt year, JniInt hour, JniInt minute);

	/**
	 * The hash is passed as raw bytes, and the outcome of the comparison comes back through the
	 * JniBoolean holder.
	 */
	public static native int UtilityXCheckSameHash(int rusttPtr, byte[] sha3Hash, JniBoolean err);

	public static native int UtilityXCheckTimetableCRC(int rusttPtr, JniBoolean err);
}
