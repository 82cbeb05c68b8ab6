/*
 * Wraps JniUtility calls for checking timetable files and for converting between single int date
 * or time values and their parts, using the same holder-and-status pattern as the other wrappers.
 * Methods that split a value write all but the last part into JniInt holders the caller supplies,
 * and return that last part, the year or the minute.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniUtility;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniBoolean;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

public class WrpUtility {
	public static class Utility {
		
		/**
		 * The match result is whatever native writes into outCrcMatch; a failed call throws
		 * instead of returning false.
		 */
		public static boolean CheckTimetableCRC(int fileNameS) {
			JniBoolean outCrcMatch = new JniBoolean();
			if(JniUtility.UtilityXCheckTimetableCRC(fileNameS, outCrcMatch)!= 0) throw new RuntimeException();
			return outCrcMatch.value;
		}
		
		/**
		 * The hash array is passed as given; Java neither copies it nor checks its length.
		 */
		public static boolean CheckSameHash(int fileNameS, byte[] hash) {
			JniBoolean outMatch = new JniBoolean();
			if(JniUtility.UtilityXCheckSameHash(fileNameS, hash, outMatch)!= 0) throw new RuntimeException();
			return outMatch.value;
		}
		
		/**
		 * outDay and outMonth belong to the caller and are filled by the native call; only the
		 * year comes back as the return value.
		 */
		public static int GetDate_DMY(int date, JniInt outDay, JniInt outMonth){
			JniInt outYear = new JniInt();
			if(JniUtility.UtilityXGetDateXDMY(date, outDay, outMonth, outYear) != 0) throw new RuntimeException();
			return outYear.value;
		}
		
		public static int GetTime_HM(int time, JniInt outHour){
			JniInt outMinute = new JniInt();
			if(JniUtility.UtilityXGetTimeXHM(time, outHour, outMinute) != 0) throw new RuntimeException();
			return outMinute.value;
		}

		/**
		 * Fills four caller-supplied holders and returns the minute, so one call yields all five
		 * parts.
		 */
		public static int GetDateTime_DMY_HM(int dateTime, JniInt outDay, JniInt outMonth, JniInt outYear, JniInt outHour){
			JniInt outMinute = new JniInt();
			if(JniUtility.UtilityXGetDateTimeXDMYXHM(dateTime, outDay, outMonth, outYear, outHour, outMinute) != 0) throw new RuntimeException();
			return outMinute.value;
		}
		
		/**
		 * This and the next two methods go the other way, building one int from its parts, with no
		 * range checks in Java on day, month, year, hour or minute.
		 */
		public static int GetDMY_Date(int day, int month, int year) {
			JniInt outDate = new JniInt();
			if(JniUtility.UtilityXGetDMYXDate(day, month, year, outDate) != 0) throw new RuntimeException();
			return outDate.value;
		}
		
		public static int GetHM_Time(int hour, int minute) {
			JniInt outTime = new JniInt();
			if(JniUtility.UtilityXGetHMXTime(hour, minute, outTime) != 0) throw new RuntimeException();
			return outTime.value;
		}

		public static int GetDMY_HM_DateTime(int day, int month, int year, int hour, int minute) {
			JniInt outDateTime= new JniInt();
			if(JniUtility.UtilityXGetDMYXHMXDateTime(day, month, year, hour, minute, outDateTime) != 0) throw new RuntimeException();
			return outDateTime.value;
		}
	}
}
