/*
 * Formats dates, clock times, durations, distances, departure countdowns, transfer descriptions
 * and megabyte sizes as localised strings. Date output relies on two static SimpleDateFormat
 * instances that are rebuilt whenever the context's locale changes. Cached today, yesterday and
 * tomorrow values are refreshed on each getDateToString call, so the relative labels stay correct
 * across midnight. Time helpers follow the device's 12/24-hour setting, and several methods return
 * HTML fragments built with CustomHtml rather than plain text.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.style.CustomHtml;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeAndDistanceUtils {
	/**
	 * Locale the cached formats were built for. It is null until setupDateTimeFormats first runs,
	 * so every method that uses the formats calls that first.
	 */
	private static Locale dateTimeLocale = null;
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat dateFormatWithYear = null;
	/**
	 * Midnight of the current day and of the days either side, compared against in getDateToString
	 * for the relative-day words.
	 */
	private static DateMidnight today, yesterday, tomorrow;

	/**
	 * Created with the default locale when the class loads, so its decimal separator does not
	 * follow later locale changes; 1.5 becomes "1.50".
	 */
	private static final DecimalFormat twoDigitsAfterDecPoint = new DecimalFormat("0.00");

	static {
		refreshDates();
	}

	private static void refreshDates() {
		DateMidnight newToday = new DateMidnight();
		// All three values are replaced together, and only once the date has actually moved.
		if (!EqualsUtils.equalsCheckNull(TimeAndDistanceUtils.today, newToday)) {
			TimeAndDistanceUtils.today = newToday;
			yesterday = today.minusDays(1);
			tomorrow = today.plusDays(1);
		}
	}

	private static void setupDateTimeFormats(Context ctx) {
		// Falls back to the JVM default and then to English when no configuration locale is set.
		Locale locale = ctx.getResources().getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
			if (locale == null)
				locale = Locale.ENGLISH;
		}
		// Formats are rebuilt only when the locale differs from the one they were built for.
		if (EqualsUtils.equalsCheckNull(dateTimeLocale, locale))
			return;

		synchronized (TimeAndDistanceUtils.class) {
			dateTimeLocale = locale;

			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
			// Strips the year, any slashes or dashes before it and any non-letters after it, then
			// prefixes the weekday. For example, M/d/yy becomes "EEE M/d" and yyyy-MM-dd becomes
			// "EEE MM-dd".
			dateFormat.applyPattern("EEE " + dateFormat.toPattern().replaceAll("[\\-/]*y+[^\\p{Alpha}]*", ""));

			dateFormatWithYear = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
			// Every run of y becomes yyyy so the year always shows four digits; M/d/yy becomes
			// M/d/yyyy.
			dateFormatWithYear.applyPattern(dateFormatWithYear.toPattern().replaceAll("y+", "yyyy"));
		}
	}

	
	public static String getDateToString(Context ctx, DateTime dateTime) {
		return getDateToString(ctx, dateTime, true);
	}
	public static String getDateToString(Context ctx, DateTime dateTime, boolean omitToday) {
		return getDateToString(ctx, dateTime.toDateMidnight(), omitToday);
	}

	public static String getDateToString(Context ctx, DateMidnight date) {
		return getDateToString(ctx, date, true);
	}

	/**
	 * With omitToday, which the shorter overloads set to true, today, yesterday and tomorrow
	 * become localised words. Every other date uses the weekday format without a year.
	 */
	public static String getDateToString(Context ctx, DateMidnight date, boolean omitToday) {
		refreshDates();
		setupDateTimeFormats(ctx);

		if (omitToday) {
			if (date.isEqual(today))
				return ctx.getString(R.string.today);
			if (date.isEqual(yesterday))
				return ctx.getString(R.string.yesterday);
			if (date.isEqual(tomorrow))
				return ctx.getString(R.string.tomorrow);
		}

		return dateFormat.format(date.toLocalDate().toDate());
	}

	/**
	 * Never uses relative words, so the cached days are not refreshed here.
	 */
	public static String getDateToStringWithYear(Context ctx, DateMidnight date) {
		setupDateTimeFormats(ctx);

		return dateFormatWithYear.format(date.toLocalDate().toDate());
	}

	/**
	 * On 24-hour devices 21:05 stays "21:05". Otherwise AM or PM is chosen by the hour, so 12:30
	 * reads "12:30 PM" and 0:30 reads "12:30 AM".
	 */
	public static String getTimeToString(Context ctx, DateTime time) {
		if (android.text.format.DateFormat.is24HourFormat(ctx))
			return time.toString("H:mm");

		StringBuilder result = new StringBuilder(time.toString("h:mm"));
		result.append(time.getHourOfDay() >= 12 ? " PM" : " AM");			
		return result.toString();
	}

	public static String getTimeToStringHtml(Context ctx, DateTime time) {
		if (android.text.format.DateFormat.is24HourFormat(ctx))
			return time.toString("H:mm");

		StringBuilder result = new StringBuilder(time.toString("h:mm"));
		// The suffix has no space before it and is shown at half the text size.
		result.append(CustomHtml.getRelativeTextSizeTag(time.getHourOfDay() >= 12 ? "PM" : "AM", 0.5f));

		return result.toString();
	}

	public static String getTimeToStringNoAmPm(Context ctx, DateTime time) {
		if (android.text.format.DateFormat.is24HourFormat(ctx))
			return time.toString("H:mm");
		return time.toString("h:mm");
	}

	public static String getTripStopTimesHtml(Context ctx, DateTime inDateTime,
			DateTime outDateTime, boolean inTripStop, boolean outTripStop) {
		// Equal times collapse to one, which is bold at the trip's boarding or alighting stop.
		// Otherwise the arrival time is bold at the alighting stop and the departure time at the
		// boarding stop; "9:05 - 9:07" has 9:07 bold when boarding.
		if (inDateTime.isEqual(outDateTime)) {
			String result = getTimeToString(ctx, outDateTime);
			return inTripStop || outTripStop ? CustomHtml.getBoldTag(result) : result;
		}
		else {
			String inTime = getTimeToString(ctx, inDateTime);
			String outTime = getTimeToString(ctx, outDateTime);

			return (outTripStop ? CustomHtml.getBoldTag(inTime) : inTime)
					+ " - " + (inTripStop ? CustomHtml.getBoldTag(outTime) : outTime);			
		}
	}

	public static String getDateTimeToString(Context ctx, DateTime dateTime) {
		return getDateTimeToString(ctx, dateTime, true);
	}

	public static String getDateTimeToString(Context ctx, DateTime dateTime, boolean showToday) {
		// The flag is passed as omitToday, so true gives relative words instead of a date.
		return getDateToString(ctx, dateTime, showToday) + ", " + getTimeToString(ctx, dateTime);
	}

	public static String getDurationMinutesToString(Context ctx, Duration duration) {
		// Any partial minute rounds up: 61 s and 90 s both give 2, and 120 s also gives 2.
		int durationMinutes = (int)duration.getStandardMinutes();
		if ((int)(duration.getStandardSeconds() % 60) > 0)
			durationMinutes++;
		return getDurationMinutesToString(ctx, durationMinutes);
	}

	public static String getDurationMinutesToString(Context ctx, int durationMinutes) {
		// For example, 125 gives 2 hours and 5 minutes and 120 gives only the hours. 0 gives "0"
		// minutes, because minutes are shown whenever there are no hours.
		int h = durationMinutes / 60;
		int m = durationMinutes % 60;

		StringBuilder str = new StringBuilder();
		if (h > 0) {
			str.append(h).append(" ").append(ctx.getString(R.string.hour_abbrev));
		}
		if (m > 0 || h == 0) {
			if (str.length() > 0) str.append(" ");
			str.append(m).append(" ").append(ctx.getString(R.string.minute_abbrev));
		}

		return str.toString();
	}
	
	/**
	 * Builds an "in …" or "… ago" label for a departure measured from now. adjustedMsDiff receives
	 * a millisecond remainder within the label's current unit, which is seconds or minutes.
	 */
	public static String getTimeToDepartureString(Context ctx, DateTime dep, int depDelaySec, CommonClasses.IntMutableWrp adjustedMsDiff) {
		Duration dur = new Duration(new DateTime(), dep);
		// Only positive delays push the departure later; zero or negative delays are ignored.
		long msDiff = dur.getMillis() + (depDelaySec > 0 ? depDelaySec * 1000 : 0);  
		String depWhen;
		int unit;

		long msDiffAbs = Math.abs(msDiff);
		// 21600500 ms is six hours plus half a second. Beyond that in either direction, the date
		// label is returned. floorMod keeps the remainder to the next whole minute non-negative
		// for past times, and it is raised to at least 499.
		if (msDiffAbs >= 21600500L) {
			adjustedMsDiff.value = Math.max(499, (int)Math.floorMod(msDiff, 60000L));
			return getDateToString(ctx, dep);
		}

		// Within about a minute either side the label counts seconds, rounded half up: 1499 ms
		// gives 1 and 1500 ms gives 2. A count of zero always takes the "in" form.
		if (-59500 < msDiff && msDiff < 60500) {
			int sec = (int)(msDiffAbs / 1000);
			if (msDiffAbs % 1000 >= 500) sec++;
			
			depWhen = ctx.getString(msDiff < 0 && sec > 0 ? R.string.time_ago : R.string.in_time).replace("^d^", sec + " " + ctx.getString(R.string.second_abbrev));
			unit = 1000;
		}
		else {
			int min = (int)(msDiffAbs / 60000);
			// Future times round half up to the minute, so 90 s reads 2 minutes. Past times drop
			// the remainder unless it reaches 59.5 s, so −90 s reads 1 minute ago and −119.6 s
			// reads 2.
			if (msDiffAbs % 60000 >= (msDiff >= 0 ? 500 : 59500)) min++;
			
			depWhen = ctx.getString(msDiff < 0 && min > 0 ? R.string.time_ago : R.string.in_time).replace("^d^", getDurationMinutesToString(ctx, min));
			unit = 60000;
		}
		
		if (depDelaySec > 0)
			depWhen = depWhen + " " + ctx.getString(R.string.delay_included);

		// Past times count the remainder from the other end of the unit: −90000 ms in minutes
		// gives 60000 − 30000 = 30000. Values below 499 get another 1000 ms.
		adjustedMsDiff.value = (int)(msDiffAbs % unit);
		if (msDiff < 0) adjustedMsDiff.value = unit - adjustedMsDiff.value;
		
		if (adjustedMsDiff.value < 499) 
			adjustedMsDiff.value += 1000;
		
		return depWhen;
	}

	/**
	 * Metric output for a non-whole kilometre below 5 km is 0–999 m in metres and 1000–4999 m in
	 * km with one decimal. Whole kilometres and everything from 5 km are truncated to whole km.
	 * For example, 0 gives 0 m, 1234 gives 1.2 km, 3000 gives 3 km and 7890 gives 7 km.
	 */
	public static String getDistanceToString(Context ctx, int distance) {
		if (ctx.getResources().getBoolean(R.bool.units_metric)) {
			if (distance < 5000 && (distance % 1000 != 0 || distance == 0)) {
				if (distance >= 1000) {
					String result = new DecimalFormat("0.0").format((double)distance / 1000d);
					result += " " + ctx.getString(R.string.km_abbrev);
					return result;
				}
				else {
					return Integer.toString(distance) + " " + ctx.getString(R.string.meter_abbrev);
				}
			}
			else {
				return Integer.toString(distance / 1000) + " " + ctx.getString(R.string.km_abbrev);
			}
		}
		else {
			// imperial units; distance becomes thousandths of a mile
			double meters = distance;
			// Metres times 0.621371192 gives thousandths of a mile: 1609 m becomes 1000.
			distance = (int)Math.round(meters * 0.621371192);

			// Below 100 thousandths (about 161 m) the original metres are shown in feet, so 100 m
			// gives 328 ft. Up to 5 miles, a non-whole mile shows one decimal. Whole miles and
			// longer distances are truncated to whole miles.
			if (distance <= 5000 && (distance % 1000 != 0 || distance == 0)) {
				if (distance >= 100) {
					String result = new DecimalFormat("0.0").format((double)distance / 1000d);
					result += " " + ctx.getString(R.string.mi_abbrev);
					return result;
				}
				else {
					return (int)Math.round(meters * 3.2808399) + " " + ctx.getString(R.string.ft_abbrev);
				}
			}
			else {
				return Integer.toString(distance / 1000) + " " + ctx.getString(R.string.mi_abbrev);
			}
		}
	}

	public static String getDurationDistanceString(Context ctx, Duration duration, int distanceMeters) {
		StringBuilder sb = new StringBuilder();

		// A negative duration or distance leaves that part out. When both are shown, they are
		// joined by CustomHtml.getHardSpaces2(3).
		if (duration.getMillis() >= 0)
			sb.append(getDurationMinutesToString(ctx, duration));

		if (distanceMeters >= 0) {
			if (sb.length() > 0)
				sb.append(CustomHtml.getHardSpaces2(3));

			sb.append(getDistanceToString(ctx, distanceMeters));
		}

		return sb.toString();
	}

	public static String getTransferStringHtml(Context ctx, CmnFindJourneysAlg.FjTransfer transfer, boolean firstTransfer, boolean lastTransfer) {
		if (transfer == null) return "";

		StringBuilder transferStr = new StringBuilder();

		// Line breaks before the arrows are added only for an accurate transfer with a positive
		// distance.
		boolean addLineBreaks = transfer.getDistance() > 0 && transfer.isAccurate;
		// The start place appears only for a first transfer and the end place only for a last one,
		// so a transfer that is both shows both.
		if (firstTransfer) {                        
			transferStr.append(CustomHtml.getBoldTag(transfer.getInPlace().getName(GlobalContextBaseCommon.get())));
			transferStr.append(addLineBreaks ? "<BR />" : "");
			transferStr.append(" \u2192 ");
		}
		transferStr.append(ctx.getString(R.string.transfer));
		transferStr.append(" ").append(getDurationMinutesToString(ctx, transfer.getTimeSpan()));
		if (lastTransfer) {
			transferStr.append(addLineBreaks ? "<BR />" : "");
			transferStr.append(" \u2192 ");
			transferStr.append(CustomHtml.getBoldTag(transfer.getOutPlace().getName(GlobalContextBaseCommon.get())));
		}

		return transferStr.toString();
	}
	
	/**
	 * Only the total carries the unit; 524288 of 2097152 bytes gives "0.50/2.00" followed by the
	 * megabyte abbreviation.
	 */
	public static String getMegabytesProgress(Context ctx, int current, int total) {
		String size1 = getMegabytesString(ctx, current, false, false);
		String size2 = getMegabytesString(ctx, total, false, true);
		
		return size1 + "/" + size2;	
	}
	
	public static String getMegabytesString(Context ctx, long bytes, boolean lowPrecision, boolean withUnit) {
		// lowPrecision truncates to whole mebibytes with long division. Otherwise the value has
		// two decimals, so 1572864 bytes gives "1.50".
		String str = lowPrecision ? 
				String.valueOf(bytes / (1024 * 1024))
				: twoDigitsAfterDecPoint.format(bytes / (1024d * 1024d));
		return str + (withUnit ? " " + ctx.getString(R.string.megabyte_abbrev) : "");
	}

}
