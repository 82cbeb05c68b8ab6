/*
 * A horizontal picker built from three wheels: a day wheel spanning 366 dates around the current
 * day, and cyclic hour (00–23) and minute (00–59) wheels. Wheel positions map directly to values.
 * getSelectedDateTime adds the hour and minute indexes to the chosen day's midnight.
 * setSelectedDateTime does the reverse: the day adapter turns a date into a day index, and the
 * hour and minute of the DateTime become the other two indexes.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class WheelDateTimePicker extends LinearLayout  {

	/**
	 * Kept as a field because both the getter and setter need its index↔date mapping, which the
	 * plain WheelView does not expose.
	 */
	private final DayArrayAdapter dayAdapter;
	private final WheelView day;
	private final WheelView hour;
	private final WheelView minute;
	
	public WheelDateTimePicker(Context context) {
		this(context, null);
	}

	public WheelDateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater)context
            							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_date_time_picker, this, true);
		
		day = (WheelView)findViewById(R.id.day);
		dayAdapter = new DayArrayAdapter(context);
		day.setViewAdapter(dayAdapter);

		hour = (WheelView)findViewById(R.id.hour);
		// The hour and minute adapters start at 0, so a wheel index equals the hour or minute it
		// shows; both accessors rely on this.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(context, 0, 23, "%02d");
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		hour.setViewAdapter(hourAdapter);
		hour.setCyclic(true);

		minute = (WheelView)findViewById(R.id.mins);
		NumericWheelAdapter minAdapter = new NumericWheelAdapter(context, 0, 59, "%02d");
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		minute.setViewAdapter(minAdapter);
		minute.setCyclic(true);
	}
	
	/**
	 * Both time wheels run in ascending order: index 0 is 00 h and 00 min. Example: hour index 5
	 * and minute index 29 give 05:29 on the chosen day.
	 */
	public DateTime getSelectedDateTime() {
		return dayAdapter.getDateByIndex(day.getCurrentItem())
				.toDateTime()
				.plusHours(hour.getCurrentItem())
				.plusMinutes(minute.getCurrentItem());
	}
	
	public void setSelectedDateTime(DateTime dateTime) {	
		// The index is not clamped here. A date outside the adapter's span yields an index below 0
		// or above 365.
		int index = dayAdapter.getIndexByDate(dateTime);
		// The day wheel jumps without animation. Hour and minute use the single-argument
		// setCurrentItem.
		day.setCurrentItem(index, false);

		hour.setCurrentItem(dateTime.getHourOfDay());
		minute.setCurrentItem(dateTime.getMinuteOfHour());
	}
	

	/**
	 * The day adapter
	 */
	private static class DayArrayAdapter extends AbstractWheelTextAdapter {
		/**
		 * Halved with integer division to 182, which is the index of today; getItemsCount adds
		 * one, giving indices 0..365.
		 */
		private static final int DAYS_COUNT = 365;
		/**
		 * Fixed when the adapter is created, so "today" and every index↔date mapping stay tied to
		 * that day even if the picker outlives midnight.
		 */
		private final DateMidnight now = new DateMidnight();
		
		
		protected DayArrayAdapter(Context context) {
            super(context, R.layout.wheel_date_time_picker_day, NO_RESOURCE);
            setItemTextResource(R.id.wheel_date_time_picker_day_monthday);
		}
		
		public DateMidnight getDateByIndex(int index) {	
			return now.plusDays(DAYS_COUNT/2 - index);
		}
		
		public int getIndexByDate(ReadableInstant date)	{	
			// Inverse of getDateByIndex. A date 3 days ahead gives 182 − 3 = 179, and a date 10
			// days back gives 182 + 10 = 192. The date is truncated to midnight first, so the time
			// of day does not affect the index.
			return DAYS_COUNT/2 - Days.daysBetween(now, new DateMidnight(date)).getDays();
		}
				
		@Override
        public View getItem(int index, View convertView, ViewGroup parent) {
			int day = DAYS_COUNT/2 - index;
			DateMidnight dateTime = now.plusDays(day);
			ViewHolder viewHolder;
			
			// Views are recycled. A fresh view gets its two text views cached in a ViewHolder tag,
			// and a reused view reads them back from the tag.
			if (convertView == null) {
				convertView = super.getItem(index, convertView, parent);
				viewHolder = new ViewHolder((TextView)convertView.findViewById(R.id.wheel_date_time_picker_day_weekday),
											(TextView)convertView.findViewById(R.id.wheel_date_time_picker_day_monthday));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// Today's row shows the "today" string and blanks the weekday. Other rows show the
			// short weekday and "day.month name".
			if (day == 0) {
				viewHolder.getWeekDay().setText("");
				viewHolder.getMonthDay().setText(R.string.today);
				viewHolder.getMonthDay().setTextColor(0xFF0000F0);
			} else {
				viewHolder.getWeekDay().setText(dateTime.dayOfWeek().getAsShortText());
				viewHolder.getMonthDay().setText(dateTime.toString("d.MMMM"));
				// The color is set in both branches because a recycled view that once showed today
				// would otherwise keep today's color.
				viewHolder.getMonthDay().setTextColor(0xFF111111);
			}
			
            return convertView;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return "";
		}

		@Override
		public int getItemsCount() {
			return DAYS_COUNT + 1;
		}	
	}
	

	private static class ViewHolder {
		private final TextView weekDay;
		private final TextView monthDay;
		
		public ViewHolder(TextView weekDay, TextView monthDay) {
			this.weekDay = weekDay;
			this.monthDay = monthDay;
		}

		public TextView getWeekDay() {
			return weekDay;
		}

		public TextView getMonthDay() {
			return monthDay;
		}	
	}
}
