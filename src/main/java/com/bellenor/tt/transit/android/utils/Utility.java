/*
 * Static helpers for the app's screens, mostly thin forwards to TimeAndDistanceUtils, IntentUtils
 * and ViewUtils, plus a few that build intents and dialogs directly. Text helpers turn times,
 * durations, distances, byte counts and licence end dates into strings. Several of them combine
 * others: the transfer and total texts reuse getDurationDistanceString, the licence state reuses
 * the date format, and the trip and journey calendar helpers both go through one private intent
 * builder. The dialog helpers build an AlertDialog and, for the wheel picker, return it already
 * created but not shown.
 */
package com.bellenor.tt.transit.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.transit.android.Common;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.ui.widget.WheelDateTimePicker;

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
	/**
	 * Called only when OK is pressed; cancelling the dialog gives no callback.
	 */
	public interface OnWheelDateTimePickerDialogDismissListener
	{
		void onDismiss(DateTime selectedDateTime);
	}
	
	public static int getPixelsFromDp(Context context, int dp)
	{
		return ViewUtils.getPixelsFromDp(context, dp);
	}
	
	public static String getTimeToString(Context context, DateTime time)
	{
		return TimeAndDistanceUtils.getTimeToString(context, time);
	}
	
	public static String getDateTimeString(Context context, DateTime dateTime)
	{
		return TimeAndDistanceUtils.getDateTimeToString(context, dateTime);
	}
	
	/**
	 * The context is not used. The pattern prints a two-digit day and month and a four-digit year,
	 * separated by dots.
	 */
	public static String getDateStringDDMMYYYY(Context context, ReadableInstant date)
	{
		return DateTimeFormat.forPattern("dd.MM.yyyy").print(date);
	}
	
	public static String getDurationToString(Context context, Duration duration)
	{
		return TimeAndDistanceUtils.getDurationMinutesToString(context, duration);
	}
	
	public static String getDurationDistanceString(Context context, Duration duration, int distance)
	{
		return TimeAndDistanceUtils.getDurationDistanceString(context, duration, distance);
	}
	
	/**
	 * Returns the same text as getDurationDistanceString; the total and the per-leg strings are
	 * built the same way.
	 */
	public static String getTotalDurationDistanceString(Context context, Duration duration, int distance)
	{
		return getDurationDistanceString(context, duration, distance);
	}
	
	/**
	 * The localized transfer word and one space come before the duration and distance text.
	 */
	public static String getTransferString(Context context, Duration duration, int distance)
	{
		return context.getString(R.string.transfer) + " " + getDurationDistanceString(context, duration, distance);
	}
	
	/**
	 * The 0 and the new wrapper are fixed arguments, and anything written into the wrapper is not
	 * read here.
	 */
	public static String getTimeToDepartureString(Context context, DateTime departure)
	{
		return TimeAndDistanceUtils.getTimeToDepartureString(context, departure, 0, new CommonClasses.IntMutableWrp());
	}
	
	public static String getFileSizeToString(Context context, int bytes, boolean withUnit)
	{
		return TimeAndDistanceUtils.getMegabytesString(context, bytes, false, withUnit);
	}
	
	public static String getFileSizePartOfWhole(Context context, int part, int whole, boolean withUnit)
	{
		// Only the whole carries a unit, so with withUnit the result is the part, a slash, then
		// the whole followed by its unit.
		return TimeAndDistanceUtils.getMegabytesString(context, part, false, false) + "/" + TimeAndDistanceUtils.getMegabytesString(context, whole, false, withUnit);
	}
	
	public static String getLicenseState(Context context, DateMidnight licenceTo)
	{
		// The invalid check runs first, so a date at or before INVALID_DATE gives the invalid
		// text. A date at or after INFINITE_DATE gives the unlimited text, and any date strictly
		// between the two is printed as dd.MM.yyyy.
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
		// The chooser has a null title and lets the user pick the app that receives the plain
		// text.
		activity.startActivity(Intent.createChooser(intent, null));
	}
	
	public static void addTripToCalendar(Context context, Journeys.Trip trip)
	{
		// A trip uses its name as the event title. A journey has no name, so addJourneyToCalendar
		// uses its short text description as the title instead.
		addToCalendar(context, trip.getTripName(), trip.generateTextDesc(context, true), trip.getDateTimeFrom(), trip.getDateTimeTo());
	}
	
	public static void addJourneyToCalendar(Context context, Journeys.Journey journey)
	{
		addToCalendar(context, journey.generateTextDesc(context, false), journey.generateTextDesc(context, true), journey.getDateTimeFrom(), journey.getDateTimeTo());
	}
	
	private static void addToCalendar(Context context, String title, String description, DateTime begin, DateTime end)
	{
		context.startActivity(IntentUtils.createIntentAddToCalendar(context.getResources(), title, description, begin, end, null));
	}
	
	public static void showMessageBox(Activity activity, int titleId, int messageId, DialogInterface.OnClickListener onOk)
	{
		// Not cancelable, so back and outside taps do not close it and only OK does. With a null
		// onOk the button just dismisses the dialog.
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
		// Applies only on API level 8 exactly, and only when the FLAG_EXTERNAL_STORAGE bit is set
		// in the application flags.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
			showMessageBox(activity, R.string.warning, R.string.froyo_sd_bug, null);
	}
	
	public static Dialog createWheelDateTimePickerDialog(Activity activity, DateTime dateTime, final OnWheelDateTimePickerDialogDismissListener listener)
	{
		final WheelDateTimePicker picker = new WheelDateTimePicker(activity);
		// A view needs an id for Android to save and restore its state when the dialog is rebuilt.
		picker.setId(R.id.wheel_date_time_picker);
		picker.setSelectedDateTime(dateTime);
		Dialog dialog = new AlertDialog.Builder(activity)
			.setView(picker)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The selection is read at click time, so the listener gets what the wheels
					// show when OK is pressed.
					listener.onDismiss(picker.getSelectedDateTime());
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		// Dialog.create builds the dialog's views now, before the caller shows it.
		dialog.create();
		return dialog;
	}
}
