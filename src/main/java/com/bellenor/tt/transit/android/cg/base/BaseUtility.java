/*
 * Converts between native timetable date and time integers and Joda types, and runs native checks
 * of a timetable file's CRC and of its hash against a given byte array. Dates and date-times are
 * split or packed by WrpUtility calls. Durations are scaled directly between whole minutes and
 * milliseconds.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.base.Utility.CppDisposer;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;
import com.bellenor.tt.transit.android.cg.jni.wrp.WrpUtility;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.base.BaseDateTime;

public class BaseUtility {
	public static class Utility {
		
		public static boolean checkTimetableCRC(String filename) {
			CppDisposer dsp = new CppDisposer();
			boolean ret = WrpUtility.Utility.CheckTimetableCRC(dsp.addP(BaseCommon.String.create(filename)));
			dsp.clear();
			return ret;
		}
		
		public static boolean checkSameHash(String filename, byte[] hash) {
			CppDisposer dsp = new CppDisposer();
			boolean ret = WrpUtility.Utility.CheckSameHash(dsp.addP(BaseCommon.String.create(filename)), hash);
			dsp.clear();
			return ret;
		}
		
		
		
		/**
		 * The native call returns the year and writes the day and month into the out holders.
		 */
		public static DateMidnight getJodaDate(int cppDate) {
			JniInt outDay = new JniInt(), outMonth = new JniInt();
			int year = WrpUtility.Utility.GetDate_DMY(cppDate, outDay, outMonth);
			return new DateMidnight(year, outMonth.value, outDay.value);
		}
		/**
		 * Native time spans are whole minutes: for example, 90 becomes 5,400,000 ms.
		 */
		static Duration getJodaDuration(int cppTimeSpan) {
			return new Duration(60000 * cppTimeSpan);
		}
		public static DateTimeZone getPragueDateTimeZone() {
			return DateTimeZone.forID("Europe/Prague");
		}
		public static DateTime getJodaDateTime(int cppDateTime) {
			return getJodaDateTime(cppDateTime, DateTimeZone.getDefault());
		}
		public static DateTime getJodaDateTimePrague(int cppDateTime) {
			return getJodaDateTime(cppDateTime, getPragueDateTimeZone());
		}
		public static DateTime getJodaDateTime(int cppDateTime, DateTimeZone zone) {
			JniInt outDay = new JniInt(), outMonth = new JniInt(), outYear = new JniInt(), outHour = new JniInt();
			// The native call returns the minute and fills day, month, year and hour. Seconds and
			// milliseconds are always set to 0.
			int min = WrpUtility.Utility.GetDateTime_DMY_HM(cppDateTime, outDay, outMonth, outYear, outHour);
			
			return new DateTime(outYear.value, outMonth.value, outDay.value, outHour.value, min, 0, 0, zone);
		}
		/**
		 * Minutes past date's midnight are split into hour and minute, and whole days are carried
		 * with plusDays. For example, 1530 minutes gives 01:30 on the next day. Leftover seconds
		 * are dropped, the result uses the default zone, and time must be non-negative because a
		 * negative remainder gives a negative hour.
		 */
		public static DateTime getJodaDateTime(DateMidnight date, Duration time) {
			int min = (int)(time.getStandardSeconds() / 60);
			
			return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), (min % 1440) / 60, (min % 1440) % 60, 0, 0).plusDays(min / 1440);
		}
		static int getCppDate(BaseDateTime jodaDate) {
			return WrpUtility.Utility.GetDMY_Date(jodaDate.getDayOfMonth(), jodaDate.getMonthOfYear(), jodaDate.getYear());
		}
		/**
		 * Truncates to whole minutes: for example, 90,500 ms gives 1.
		 */
		static int getCppTimeSpan(Duration jodaDuration) {
			return (int)(jodaDuration.getMillis() / 60000);
		}
		/**
		 * Reads the fields in the value's own zone and drops seconds, so packing then unpacking
		 * with getJodaDateTime keeps only minute precision.
		 */
		static int getCppDateTime(BaseDateTime jodaDateTime) {
			return WrpUtility.Utility.GetDMY_HM_DateTime(jodaDateTime.getDayOfMonth(), jodaDateTime.getMonthOfYear(), jodaDateTime.getYear(), jodaDateTime.getHourOfDay(), jodaDateTime.getMinuteOfHour());
		}
	}
}
