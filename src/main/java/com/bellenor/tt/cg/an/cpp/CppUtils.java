/*
 * Converts values that cross the JNI boundary between Java types and their native forms. It covers
 * integer-encoded dates, times and durations, UTF-8 native strings, multilingual strings, location
 * points and lines, packed colors, place-id helpers and characters for the timetable font. Native
 * objects are passed as long pointers. Read methods copy the data out, then dispose the native
 * object only when the caller's flag asks for it. Create methods return a CppNatObj that owns the
 * new native object and carries its disposer. Date and time conversions use negative ints, or -1
 * when writing, to mean no value, matched by the CmnConstants minimum sentinels on the Java side.
 */
package com.bellenor.tt.cg.an.cpp;

import android.graphics.Color;
import android.util.SparseBooleanArray;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CustomPlaceUtils;
import com.bellenor.tt.cg.an.cpp.CppPlaces.GroupPoiIdUtils;
import com.bellenor.tt.cg.an.cpp.CppPlaces.IPlaceIdUtils;
import com.bellenor.tt.cg.an.wrp.Utility.JniInt;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpLocation;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpLocation.WrpLocLine;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpLocation.WrpLocPoint;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpMString;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpString;
import com.bellenor.tt.cg.an.wrp.WrpUtility;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class CppUtils {

    public static class CppDateTimeUtils {
        /**
         * A negative value gives the minimum sentinel date. Otherwise the native helper splits the
         * int into day, month and year through JniInt out-parameters.
         */
        public static DateMidnight getDateFromCpp(int dateValue) {
            if(dateValue < 0) {
                return CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
            } else {
                JniInt day = new JniInt(), month = new JniInt(), year = new JniInt();
                WrpUtility.getDate_DMY(dateValue, day, month, year);
                return new DateMidnight(year.value, month.value, day.value);
            }
        }
        /**
         * Works like getDateFromCpp but also reads hour and minute, with seconds and millis set to
         * zero. The result is built in the default zone, with a fallback for local times that fall
         * in a gap.
         */
        public static DateTime getDateTimeFromCpp(int dateTimeValue) {
            if(dateTimeValue < 0) {
                return CmnConstants.MIN_VALUE_DATE_TIME_UTC;
            } else {
                JniInt day = new JniInt(), month = new JniInt(), year = new JniInt(), hour = new JniInt(), min = new JniInt();
                WrpUtility.getDateTime_DMY_HM(dateTimeValue, day, month, year, hour, min);
                return getDateTimeWtCurrentTimeZone(year.value, month.value, day.value, hour.value, min.value, 0, 0);
            }
        }
        /**
         * The native timespan counts whole minutes.
         */
        public static Duration getTimeSpanFromCpp(int value) {
            if(value < 0) {
                return CmnConstants.MIN_VALUE_DURATION;
            } else {
                return Duration.standardMinutes(value);
            }
        }
        /**
         * This 32-bit variant counts seconds rather than minutes.
         */
        public static Duration getTimeSpan32FromCpp(int value) {
            if(value < 0) {
                return CmnConstants.MIN_VALUE_DURATION;
            } else {
                return Duration.standardSeconds(value);
            }
        }

        /**
         * Only the date fields are passed, so the time of day is dropped. Only a value equal to
         * the sentinel becomes -1.
         */
        public static int getCppDate(DateTime value) {
            if(value.equals(CmnConstants.MIN_VALUE_DATE_TIME_UTC)) {
                return -1;
            } else {
                return WrpUtility.getDMY_Date(value.getDayOfMonth(), value.getMonthOfYear(), value.getYear());
            }
        }
        public static int getCppDate(DateMidnight value) {
            if(value.equals(CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC)) {
                return -1;
            } else {
                return WrpUtility.getDMY_Date(value.getDayOfMonth(), value.getMonthOfYear(), value.getYear());
            }
        }
        /**
         * The result has minute precision. Seconds and millis are dropped, not rounded.
         */
        public static int getCppDateTime(DateTime value) {
            if(value.equals(CmnConstants.MIN_VALUE_DATE_TIME_UTC)) {
                return -1;
            } else {
                return WrpUtility.getDMY_HM_DateTime(value.getDayOfMonth(), value.getMonthOfYear(), value.getYear(), value.getHourOfDay(), value.getMinuteOfHour());
            }
        }
        /**
         * Rounds seconds to minutes with a special low end. Under 15 s gives 0 and 15 to 60 s
         * gives 1. Longer spans round to the nearest minute: 89 s gives (89+30)/60 = 1, and 90 s
         * gives 120/60 = 2.
         */
        public static int getCppTimeSpan(Duration value) {
            if(value.equals(CmnConstants.MIN_VALUE_DURATION)) {
                return -1;
            } else {
                long s = value.getStandardSeconds();
                if(s < 15)
                    return 0;
                else if(s <= 60)
                    return 1;
                else
                    return (int)((s + 30) / 60);
            }
        }
        /**
         * Sends seconds, the inverse of getTimeSpan32FromCpp.
         */
        public static int getCppTimeSpan32(Duration value) {
            if(value.equals(CmnConstants.MIN_VALUE_DURATION)) {
                return -1;
            } else {
                return (int)value.getStandardSeconds();
            }
        }

        /**
         * Normalises min into 0..1439 by moving whole days, so the minute may run past either end
         * of the day. For example, day 5 with min 1500 becomes day 6 with min 60, giving 01:00.
         * Day 5 with min -30 becomes day 4 at 23:30.
         */
        public static DateTime getDateTime(DateMidnight date, int min) {
            while(min < 0) { min += 1440; date = date.plusDays(-1); }
            while(min >= 1440) { min -= 1440; date = date.plusDays(1); }
            return getDateTimeWtCurrentTimeZone(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), min / 60, min % 60, 0, 0)
                    .plusDays((min / 1440));
        }

        private static DateTime getDateTimeWtCurrentTimeZone(int year, int month, int day, int hour, int minute, int second, int millis) {
            try {
                return new DateTime(year, month, day, hour, minute, second, millis);
            } catch(Exception e) {
                // the local time may not exist in the default zone (DST gap), so use a fixed offset instead
                DateTimeZone zone = DateTimeZone.getDefault();
                // The offsets on 1 January and 1 June are compared and the larger is kept. That
                // picks the daylight-saving offset whichever hemisphere the zone lies in. The
                // returned DateTime then carries this fixed-offset zone instead of the default
                // zone.
                int offset1 = zone.getOffset(new DateTime(year, 1, 1, 0, 0));
                int offset2 = zone.getOffset(new DateTime(year, 6, 1, 0, 0));
                DateTimeZone newZone = DateTimeZone.forOffsetMillis(Math.max(offset1, offset2));

                return new DateTime(year, month, day, hour, minute, second, millis, newZone);
            }
        }
    }

    public static class CppStringUtils {
        /**
         * The native length is a byte count, so the buffer holds the raw UTF-8 bytes before
         * decoding. Disposal runs only after the copy is decoded. Once the flag is true, the
         * caller must not use stringCPtr again.
         */
        public static String getFromCpp(long stringCPtr, boolean mustDisposeCPtr) {
            byte[] utf8Buff = new byte[WrpString.getStringLength(stringCPtr)];

            WrpString.getString(stringCPtr, utf8Buff);
            String ret;
            try {
                ret = new String(utf8Buff, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this branch is not reached in
                // practice.
                throw new RuntimeException();
            }

            if(mustDisposeCPtr) WrpString.dispose(stringCPtr);
            return ret;
        }
        /**
         * The string is encoded to UTF-8 and passed with its byte length. The returned object owns
         * the native string and releases it through WrpString.dispose.
         */
        public static CppNatObj create(String value) {
            byte[] utf8Buff;
            try {
                utf8Buff = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException();
            }
            return CppNatObjImpl.createMustDispose(WrpString.create(utf8Buff, utf8Buff.length), new ICppExplDisposable() {
                @Override public void dispose(long cPtr) {
                    WrpString.dispose(cPtr);
                }
            });
        }
    }

    public static class CppMStringUtils {
        /**
         * Returns null when the native lookup gives no translation for langId. The translation
         * pointer is read without disposing it. Only mStringCPtr is disposed, after the copy, and
         * only when the flag is set.
         */
        public static String getFromCpp(long mStringCPtr, int langId, boolean mustDisposeCPtr) {
            String ret = null;
            long transationCPtr = WrpMString.getStringInLangCS(mStringCPtr, langId);
            if(transationCPtr != 0)
                ret = CppStringUtils.getFromCpp(transationCPtr, false);
            if(mustDisposeCPtr) WrpMString.dispose(mStringCPtr);
            return ret;
        }
        /**
         * Uses a different native lookup than getFromCpp. Any non-zero pointer counts as a
         * translation.
         */
        public static boolean containsTransl(long mStringCPtr, int langId) {
            return WrpMString.getTranslationByLangCPtr(mStringCPtr, langId) != 0;
        }
    }

    public static class CppLocationUtils {
        /**
         * A zero pointer gives LocPoint.INVALID and nothing is disposed. Coordinates travel as E6
         * integers in both directions.
         */
        public static LocPoint getLocPointFromCpp(long cPtr, boolean disposeAfterUse) {
            if(cPtr != 0) {
                LocPoint res = new LocPoint(WrpLocPoint.getLatE6(cPtr),
                        WrpLocPoint.getLonE6(cPtr));
                if(disposeAfterUse)
                    WrpLocation.dispose(cPtr);
                return res;
            } else {
                return LocPoint.INVALID;
            }
        }

        /**
         * Each point pointer inside the line is read with disposal off. When asked, only the line
         * itself is disposed, after all points are copied. A zero pointer gives an empty list.
         */
        public static ImmutableList<LocPoint> getLocLineFromCpp(long cPtr, boolean disposeAfterUse) {
            if(cPtr != 0) {
                ImmutableList.Builder<LocPoint> ret = ImmutableList.builder();

                int locPointsCount = WrpLocLine.getLocPointsCount(cPtr);
                for(int i = 0; i < locPointsCount; i++)
                    ret.add(getLocPointFromCpp(WrpLocLine.getLocPointAtCPtr(cPtr, i), false));

                if(disposeAfterUse)
                    WrpLocation.dispose(cPtr);
                return ret.build();
            } else {
                return ImmutableList.of();
            }
        }

        /**
         * The disposer uses WrpLocation.dispose, the same call the read methods use for points.
         */
        public static CppNatObj createCppLocPoint(final LocPoint point) {
            return CppNatObjImpl.createMustDispose(WrpLocPoint.create(point.getLatitudeE6(), point.getLongitudeE6()),
                    new ICppExplDisposable() {
                        @Override public void dispose(long cPtr) {
                            WrpLocation.dispose(cPtr);
                        }
                    });
        }
    }

    public static class CppColorUtils {
        /**
         * The native color stores red in bits 0-7, green in 8-15, blue in 16-23 and transparency
         * in 24-31. Alpha is therefore 0xff minus the top byte. For example, 0x00FF0000 gives
         * opaque blue, and a top byte of 0xff gives fully transparent.
         */
        public static int getColorFromCpp(int cppColor) {
            return Color.argb(0xff - ((cppColor >> 24) & 0xff), cppColor & 0xff, (cppColor >> 8) & 0xff, (cppColor >> 16) & 0xff);
        }
    }

    public static class CppPlaceUtils {
        /**
         * Both helpers are single shared instances that every getter below hands out.
         */
        public final static CppPlaces.GroupPoiIdUtils GROUP_POI_ID_UTILS = new CppPlaces.GroupPoiIdUtils();
        public final static CppPlaces.CustomPlaceUtils CUSTOM_PLACE_UTILS = new CppPlaces.CustomPlaceUtils();

        public static IPlaceIdUtils getPlaceIdUtils(IPlaceId placeId) {
            // Any place type other than GROUP_POI gets the custom-place helper.
            return placeId.getPlaceType() == PlaceType.GROUP_POI ? GROUP_POI_ID_UTILS : CUSTOM_PLACE_UTILS;
        }
        public static GroupPoiIdUtils getGroupPoiIdUtils() { return GROUP_POI_ID_UTILS; }
        public static CustomPlaceUtils getCustomPlaceUtils() { return CUSTOM_PLACE_UTILS; }
    }

    // maps characters the timetable font does not support to 0
    public static class CppTtFontUtils {
        /**
         * Holds the accepted code points. A code point absent from the array counts as
         * unsupported.
         */
        private final static SparseBooleanArray acceptableTtFontChars = new SparseBooleanArray();
        static {
            // The ASCII ranges include 33 to 126 except 39 and 96. Space (32) is not included.
            for (int i = 33; i <= 38; i++)
                acceptableTtFontChars.put(i, true);
            for (int i = 40; i <= 95; i++)
                acceptableTtFontChars.put(i, true);
            for (int i = 97; i <= 126; i++)
                acceptableTtFontChars.put(i, true);

            // Only these chosen points from the 161-253 range are accepted.
            acceptableTtFontChars.put(161, true);
            for (int i = 164; i <= 172; i++)
                acceptableTtFontChars.put(i, true);
            for (int i = 174; i <= 186; i++)
                acceptableTtFontChars.put(i, true);
            for (int i = 188; i <= 194; i++)
                acceptableTtFontChars.put(i, true);
            acceptableTtFontChars.put(209, true);
            for (int i = 233; i <= 253; i++)
                acceptableTtFontChars.put(i, true);
        }
        /**
         * The lookup defaults to false, so any unlisted value, including negatives and space,
         * becomes 0. Accepted values come back unchanged: 65 stays 65, while 39 gives 0.
         */
        public static int checkTtFontChar(int value) {
            if(!acceptableTtFontChars.get(value, false))
                value = 0;
            return value;
        }
    }
}
