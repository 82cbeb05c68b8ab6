/*
 * Shows a horizontal pager of 200 consecutive days centered on the date captured at construction,
 * with previous and next buttons. getDateByIndex and getIndexByDate map between page index and
 * date, with index 100 standing for today. setDate clamps to the range and pages without
 * animation. Selecting a page reports the new date to OnDateChangedListener, and tapping any date
 * label forwards a click on the pager to onViewPagerClickListener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.adapter.RecyclingPagerAdapter;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class DateHorizontalPicker extends RelativeLayout {

	/**
	 * Index 0 is today minus 100 days and index 199 is today plus 99 days.
	 */
	private static final int DAYS_COUNT = 200;

	private final ViewPager datePager;
	private final View btnPrev;
	private final View btnNext;
	
	private Adapter adapter;
	
	/**
	 * Captured once and never updated, so the window and isTodaySelected stay anchored to the
	 * construction day.
	 */
	private DateMidnight today = new DateMidnight();

	private OnClickListener onViewPagerClickListener;
	private OnDateChangedListener onDateChangedListener;
	
	public DateHorizontalPicker(Context context) {
		this(context, null);
	}

	public DateHorizontalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.date_horizontal_picker, this);
		
		btnPrev = findViewById(R.id.btn_prev);
		datePager = (ViewPager)findViewById(R.id.date_pager);
		btnNext = findViewById(R.id.btn_next);
		

		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at 0 so the first day stays first; the next button mirrors this at 199.
				datePager.setCurrentItem(Math.max(0, datePager.getCurrentItem() - 1), true);
			}
		});
		
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePager.setCurrentItem(Math.min(DAYS_COUNT - 1, datePager.getCurrentItem() + 1), true);
			}
		});
		
		adapter = new Adapter();
		datePager.setAdapter(adapter);
		// Keeps two pages built on each side of the current one.
		datePager.setOffscreenPageLimit(2);
		
		datePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				if (onDateChangedListener != null)
					onDateChangedListener.onDateChanged(getDate());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
				
		// Runs while onDateChangedListener is still null, so the initial position is not reported.
		setDate(today);
	}

	public DateMidnight getDate() {
		return getDateByIndex(datePager.getCurrentItem());
	}
	
	public boolean isTodaySelected() {
		return getDateByIndex(datePager.getCurrentItem()).equals(today);
	}
	
	public void setDate(DateMidnight date) {
		// Example: a date 150 days ahead gives index 250, clamped to 199; a date 120 days back
		// gives -20, clamped to 0.
		int pos = Math.max(0, Math.min(DAYS_COUNT - 1, getIndexByDate(date)));
		datePager.setCurrentItem(pos, false);
	}
			
	public void setOnViewPagerClickListener(OnClickListener l) {
		onViewPagerClickListener = l;
	} 
	
	public void setOnDateChangedListener(OnDateChangedListener l) {
		onDateChangedListener = l;		
	}

    private DateMidnight getDateByIndex(int i) {
    	return today.plusDays(i - (DAYS_COUNT / 2));
    }
    
    private int getIndexByDate(ReadableInstant d) {
    	// Converting to DateMidnight first makes any time of day count as its calendar date.
    	return Days.daysBetween(today, new DateMidnight(d)).getDays() + (DAYS_COUNT / 2);
    }

    public interface OnDateChangedListener {
    	public void onDateChanged(DateMidnight newDate);
    }
    
	private class Adapter extends RecyclingPagerAdapter {
		private OnClickListener onItemClickListener;
		
		Adapter() {
			onItemClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onViewPagerClickListener != null) {
						// Passes the pager rather than the tapped label, so listeners see one
						// source view for every date.
						onViewPagerClickListener.onClick(datePager);
					}
				}
			};
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// A recycled convertView already has its styling and click listener, so only new views
			// are set up; the text is set on every call.
			TextView v = (TextView)convertView;
			if (v == null) {
				v = new TextView(getContext());
				v.setGravity(Gravity.CENTER);
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_title));
				v.setTextColor(getResources().getColor(R.color.text_primary));				
				v.setBackgroundResource(R.drawable.list_selector_holo);
				v.setClickable(true);
				v.setFocusable(true);
				v.setOnClickListener(onItemClickListener);
			}
			
			v.setText(TimeAndDistanceUtils.getDateToString(getContext(), getDateByIndex(position)));
			return v;
		}

		@Override
		public int getCount() {
			return DAYS_COUNT;
		}
	}	
}
