/*
 * Compound view that shows one trip: its tinted icon and name, total duration and distance, a
 * table of stop rows with arrival and departure times, a delay label and a quick-action bar.
 * setTripExt lists only the intermediate stops of the ridden part, while setTripDetail lists the
 * whole course with the boarding and alighting stops in bold. Each call to setTrip rebuilds the
 * table from scratch and resets the delay label to an invalid delay stamped with the current time,
 * so any later setDelayInfo must come after it. Quick-action clicks are passed on, by type only,
 * to the listener set through setOnTripQuickActionClickListener.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class TripCourse extends RelativeLayout
{
	private final LayoutInflater inflater;
	
	private final TextView tripName;
	private final TableLayout tripCourseTable;
	private final TextView totalTime;
	private final QuickActionSelector quickActionSelector;
	private final DelayLabel delayLabel;
	
	private Journeys.TripExt trip;
	private boolean showOnlyStopsBetweenInOut;
	
	private OnTripQuickActionClickListener onTripQuickActionClickListener;
	
	
	public TripCourse(Context context) {
		this(context, null, 0);
	}

	public TripCourse(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TripCourse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.trip_course, this, true);
		
		tripName = (TextView) this.findViewById(R.id.trip_name);
		tripCourseTable = (TableLayout) this.findViewById(R.id.trip_course_table);
		totalTime = (TextView) this.findViewById(R.id.total_time);
		quickActionSelector = (QuickActionSelector) this.findViewById(R.id.quick_action_selector);
		delayLabel = (DelayLabel) this.findViewById(R.id.delay);
		
		// Actions are added in this order; the selector's item index is dropped in the callback
		// below, so only the type reaches the listener.
		quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.MAP);
		quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.SHARE);
		quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.CALENDAR);
		quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.LEGEND);
		
		quickActionSelector.setOnQuickActionClickListener(new QuickActionSelector.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClick(QuickActionSelector q, int itemIndex, QuickActionSelector.QuickActionType type) {
				onTripQuickActionClick(type);
			}
		});
	}
	
	public Journeys.TripExt getTrip() {
		return trip;
	}

	public boolean getShowOnlyStopsBetweenInOut() {
		return showOnlyStopsBetweenInOut;
	}

	public void setTripExt(Journeys.TripExt tripExt) {
		setTrip(tripExt, true);
	}
	
	/**
	 * The flag false makes setTrip cast the trip to TripDetail; that cast happens only on this
	 * path, so a plain TripExt must go through setTripExt.
	 */
	public void setTripDetail(Journeys.TripDetail tripDetail) {
		setTrip(tripDetail, false);
	}
	
	/**
	 * Rows left from a previous trip are removed before the new rows are appended to the course table.
	 */
	private void setTrip(Journeys.TripExt trip, boolean showOnlyStopsBetweenInOut) {
		this.trip = trip;
		this.showOnlyStopsBetweenInOut = showOnlyStopsBetweenInOut;
		tripCourseTable.removeAllViews();
		
		BitmapDrawable d = new BitmapDrawable(getContext().getResources(), trip.getTripIcon());
		d.setColorFilter(trip.getTripColor(), PorterDuff.Mode.MULTIPLY);
		// Trip icon left of the trip name
		tripName.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		tripName.setTextColor(trip.getTripColor());
		
		tripName.setText(trip.generateTripNameWithNotes(getContext()));
		totalTime.setText(Utility.getDurationDistanceString(getContext(), trip.getDuration(), trip.getDistance()));
		
		ImmutableList<Journeys.TripStop> tripStops =
				(showOnlyStopsBetweenInOut ? trip.getIntermediateTripStops() : ((Journeys.TripDetail)trip).getTripStops()); 

		// When the trip is reversed, from and to are swapped so that the bold test and the
		// strictly-between indent test at the range check use them as the lower and upper bound of
		// the stop list.
		int tripStopFromFwd = trip.isReversed() ? trip.getTripStopTo().getIndex() : trip.getTripStopFrom().getIndex();
		int tripStopToFwd = trip.isReversed() ? trip.getTripStopFrom().getIndex() : trip.getTripStopTo().getIndex();
		
		for (int i = 0; i < tripStops.size(); i++)
		{
			Journeys.TripStop tripStop = tripStops.get(i);
			
			// Long lists of intermediate stops are collapsed into a "..." row
			boolean more = (showOnlyStopsBetweenInOut && tripStops.size() > 10 && i == 5);
			
			// The first row never shows an arrival, middle stops whose arrival equals their
			// departure use the compact row, and the last row and the ellipsis row always use the
			// full layout.
			boolean noArr = false;
			if (i != 0)
			{
				if (i < tripStops.size() - 1 && tripStop.getArrivalTime().isEqual(tripStop.getDepartureTime()) && !more)
				{
					noArr = true;
				}
			}
			else
			{
				noArr = true;
			}
			
			inflater.inflate((noArr ? R.layout.trip_stop_table_row_no_arr : R.layout.trip_stop_table_row),
					tripCourseTable, true);
			
			// Inflating with attach set to true returns the parent, so the row just added is
			// fetched as the table's last child.
			TableRow row = (TableRow)tripCourseTable.getChildAt(tripCourseTable.getChildCount() - 1);
			TextView stop = (TextView)row.findViewById(R.id.stop);
			TextView notes = (TextView)row.findViewById(R.id.trip_stop_notes);
			// The compact layout is not searched for an arrival view; arr stays null and is only
			// used when noArr is false.
			TextView arr = (noArr ? null : (TextView)row.findViewById(R.id.arrival_time));
			TextView dep = (TextView)row.findViewById(R.id.departure_time);
			
			// In intermediate mode the list position is offset by the boarding stop's index to get
			// the index on the whole course, while in full mode the two are the same.
			int tripStopIndex = showOnlyStopsBetweenInOut ? trip.getTripStopFrom().getIndex() + i : i;
			
			if (more)
			{
				stop.setGravity(Gravity.CENTER_HORIZONTAL);
				stop.setText("...");
				dep.setGravity(Gravity.CENTER_HORIZONTAL);
				dep.setText("   ...");
				i = tripStops.size() - 6;
				
				continue;
			}
			
			// Bold is only used in full mode, and only for the boarding and alighting stops.
			boolean boldStop = (!showOnlyStopsBetweenInOut && (tripStopIndex == tripStopFromFwd || tripStopIndex == tripStopToFwd));			
			stop.setText(tripStop.getStop().generateTextWithNotes(getContext(), boldStop));
			if (tripStopIndex > tripStopFromFwd && tripStopIndex < tripStopToFwd)
			{
				stop.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.journey_detail_stop_intermediate_offset), 0, 0, 0);
			}
			
			Spanned tripStopNotesString = tripStop.generateTripStopNotesString(getContext());
			// Three spaces separate the notes from the stop name; a stop without notes gets an
			// empty string.
			CharSequence tripStopNotesStringSpaces = tripStopNotesString.length() > 0 ? TextUtils.concat("   ", tripStopNotesString) : "";
			notes.setText(tripStopNotesStringSpaces);
			
			if (!noArr)
			{
				arr.setText(Utility.getTimeToString(getContext(), tripStop.getArrivalTime()));
			}
			// The last row has no departure; INVISIBLE rather than GONE keeps its column width, so
			// the times stay aligned.
			if (i < tripStops.size() - 1)
			{
				dep.setText(Utility.getTimeToString(getContext(), tripStop.getDepartureTime()));
			}
			else
			{
				dep.setVisibility(View.INVISIBLE);
			}
		}
		
		// In intermediate mode, if the alighting stop is not the line's last stop, one extra row
		// names the terminal stop.
		if (showOnlyStopsBetweenInOut && trip.getTripStopTo().getIndex() < trip.getTripStopLast().getIndex())
		{
			inflater.inflate(R.layout.trip_stop_table_row_final, tripCourseTable, true);				
			TableRow row = (TableRow)tripCourseTable.getChildAt(tripCourseTable.getChildCount() - 1);
			TextView stop = (TextView)row.findViewById(R.id.stop);
			stop.setText(trip.getTripStopLast().getStop().getText(getContext()));
		}
		
		delayLabel.setDelayInfo(DelayInfoGetter.DelayInfo.createInvalid(trip, new DateTime()));
	}
	
	public boolean getShowInfoFromStation()
	{
		return delayLabel.getShowInfoFromStation();
	}
	
	public void setShowInfoFromStation(boolean value)
	{
		delayLabel.setShowInfoFromStation(value);
	}
	
	public DelayInfoGetter.DelayInfo getDelayInfo()
	{
		return delayLabel.getDelayInfo();
	}
	
	public void setDelayInfo(DelayInfoGetter.DelayInfo info)
	{
		delayLabel.setDelayInfo(info);
	}
	
	/**
	 * Clicks are ignored while no listener is set.
	 */
	protected void onTripQuickActionClick(QuickActionSelector.QuickActionType type)
	{
		if (onTripQuickActionClickListener != null)
		{
			onTripQuickActionClickListener.onTripQuickActionClick(this, type);
		}
	}
	
	public void setOnTripQuickActionClickListener(OnTripQuickActionClickListener l)
	{
		onTripQuickActionClickListener = l;
	}

	/**
	 * Receives the clicked course view and the chosen action type.
	 */
	public interface OnTripQuickActionClickListener {
    	void onTripQuickActionClick(TripCourse q, QuickActionSelector.QuickActionType type);
    }
}
