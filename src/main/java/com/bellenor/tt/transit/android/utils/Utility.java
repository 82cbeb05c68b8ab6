package com.bellenor.tt.transit.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import com.bellenor.tt.transit.android.Common;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.ui.widget.WheelDateTimePicker;

import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;

/**
 * The helpers of the screens: those of ServiceUtility (language, country, screen density, device
 * and user info) and the texts of times, durations, distances, file sizes and licences, sharing,
 * calendar events and small dialogs.
 */
public class Utility extends ServiceUtility
{
	public interface OnWheelDateTimePickerDialogDismissListener
	{
		void onDismiss(DateTime selectedDateTime);
	}
	
	public static int getPixelsFromDp(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * In the device's 12 or 24 hour format.
	 */
	public static String getTimeToString(Context context, DateTime time)
	{
		return DateFormat.getTimeFormat(context).format(time.toDate());
	}
	
	public static String getDateTimeString(Context context, DateTime dateTime)
	{
		return DateFormat.getDateFormat(context).format(dateTime.toDate()) + " " + getTimeToString(context, dateTime);
	}
	
	public static String getDateStringDDMMYYYY(Context context, ReadableInstant date)
	{
		return DateTimeFormat.forPattern("dd.MM.yyyy").print(date);
	}
	
	/**
	 * Whole minutes, with hours from 60 minutes on, e.g. "1 h 5 min".
	 */
	public static String getDurationToString(Context context, Duration duration)
	{
		final long min = duration.getStandardMinutes();
		return (min >= 60 ? (min / 60) + " " + context.getString(R.string.hour_abbrev) + " " : "")
				+ (min % 60) + " " + context.getString(R.string.minute_abbrev);
	}
	
	/**
	 * Metres below one kilometre, else kilometres with one decimal, e.g. "850 m", "1.9 km".
	 */
	private static String getDistanceToString(Context context, int distance)
	{
		return distance < 1000 ? distance + " " + context.getString(R.string.meter_abbrev)
				: String.format(Locale.US, "%.1f", distance / 1000.0) + " " + context.getString(R.string.km_abbrev);
	}
	
	public static String getDurationDistanceString(Context context, Duration duration, int distance)
	{
		return getDurationToString(context, duration) + ", " + getDistanceToString(context, distance);
	}
	
	public static String getTotalDurationDistanceString(Context context, Duration duration, int distance)
	{
		return getDurationDistanceString(context, duration, distance);
	}
	
	public static String getTransferString(Context context, Duration duration, int distance)
	{
		return context.getString(R.string.transfer) + " " + getDurationDistanceString(context, duration, distance);
	}
	
	/**
	 * "in 5 min" before the departure, "5 min ago" after it.
	 */
	public static String getTimeToDepartureString(Context context, DateTime departure)
	{
		final long ms = departure.getMillis() - System.currentTimeMillis();
		return context.getString(ms < 0 ? R.string.time_ago : R.string.in_time).replace("^d^", getDurationToString(context, new Duration(Math.abs(ms))));
	}
	
	/**
	 * In megabytes with one decimal.
	 */
	public static String getFileSizeToString(Context context, int bytes, boolean withUnit)
	{
		return String.format(Locale.US, "%.1f", bytes / 1048576.0) + (withUnit ? " " + context.getString(R.string.megabyte_abbrev) : "");
	}
	
	/**
	 * E.g. "1.2/3.4 MB".
	 */
	public static String getFileSizePartOfWhole(Context context, int part, int whole, boolean withUnit)
	{
		return getFileSizeToString(context, part, false) + "/" + getFileSizeToString(context, whole, withUnit);
	}
	
	public static String getLicenseState(Context context, DateMidnight licenceTo)
	{
		if (!licenceTo.isAfter(Common.INVALID_DATE))
			return context.getString(R.string.invalid_her);
		else if (!licenceTo.isBefore(Common.INFINITE_DATE))
			return context.getString(R.string.unlimited_her);
		else
			return getDateStringDDMMYYYY(context, licenceTo);
	}
	
	public static void shareText(Activity activity, String text)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}
	
	public static void addTripToCalendar(Context context, Journeys.Trip trip)
	{
		addToCalendar(context, trip.getTripName(), trip.generateTextDesc(context, true), trip.getDateTimeFrom(), trip.getDateTimeTo());
	}
	
	public static void addJourneyToCalendar(Context context, Journeys.Journey journey)
	{
		addToCalendar(context, journey.generateTextDesc(context, false), journey.generateTextDesc(context, true), journey.getDateTimeFrom(), journey.getDateTimeTo());
	}
	
	private static void addToCalendar(Context context, String title, String description, DateTime begin, DateTime end)
	{
		final Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getMillis());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getMillis());
		context.startActivity(intent);
	}
	
	public static void showMessageBox(Activity activity, int titleId, int messageId, DialogInterface.OnClickListener onOk)
	{
		new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, onOk)
			.show();
	}
	
	/**
	 * Android 2.2 loses the network of applications installed on the SD card, so an empty answer
	 * of the server there is explained to the user.
	 */
	public static void checkFroyoSDBug(Activity activity)
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
			showMessageBox(activity, R.string.warning, R.string.froyo_sd_bug, null);
	}
	
	public static Dialog createWheelDateTimePickerDialog(Activity activity, DateTime dateTime, final OnWheelDateTimePickerDialogDismissListener listener)
	{
		final WheelDateTimePicker picker = new WheelDateTimePicker(activity);
		picker.setSelectedDateTime(dateTime);
		return new AlertDialog.Builder(activity)
			.setView(picker)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDismiss(picker.getSelectedDateTime());
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
	}
}
