/*
 * Joda-Time helpers: cutting a DateTime down to whole minutes, and fixed UTC extreme values for
 * date-times, dates and durations.
 */
package com.bellenor.tt.cg.an.cmn;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class CmnUtils {

	public static class CmnDateTimeUtils {
		/**
		 * Truncates rather than rounds: 10:15:59.900 becomes 10:15:00.000, and the zone and larger
		 * fields stay as they were.
		 */
		public static DateTime roundToMinute(DateTime dt) {
			return dt.withSecondOfMinute(0).withMillisOfSecond(0);
		}
	}

	public static class CmnConstants {
		
		public static final DateTime MIN_VALUE_DATE_TIME_UTC = new DateTime(0L, DateTimeZone.UTC);
		public static final DateTime MAX_VALUE_DATE_TIME_UTC = new DateTime(Long.MAX_VALUE, DateTimeZone.UTC);
		public static final DateMidnight MIN_VALUE_DATE_MIDNIGHT_UTC = new DateMidnight(0L, DateTimeZone.UTC);
		public static final DateMidnight MAX_VALUE_DATE_MIDNIGHT_UTC = new DateMidnight(Long.MAX_VALUE, DateTimeZone.UTC);
		
		/**
		 * Uses Long.MIN_VALUE milliseconds, whereas the minimum instants above sit at millisecond
		 * 0.
		 */
		public static final Duration MIN_VALUE_DURATION = new Duration(Long.MIN_VALUE);
	}
	
}
