/*
 * Balloon view shown above a tapped stop marker. It is inflated from a layout and displays the
 * place text as its title, plus up to two rows, one for each trip the stop belongs to, with a
 * tinted icon, abbreviation, arrival time and departure time. setJourneyStop refills every field
 * and row visibility on each call, because the overlay reuses one instance for every tap. The
 * close button only hides the view, and the overlay's next tap makes it visible again.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopBase;
import com.bellenor.tt.transit.android.utils.Journeys.Trip;

public class BalloonOverlayJourneyStop extends FrameLayout {
	private final TextView title;

	private final TableRow tableRow1;
	private final TextView tripAbbrev1;
	private final TextView arrivalTime1;
	private final TextView departureTime1;

	private final TableRow tableRow2;
	private final TextView tripAbbrev2;
	private final TextView arrivalTime2;
	private final TextView departureTime2;

	private JourneyStopBase journeyStop;

	public BalloonOverlayJourneyStop(Context context) {
		// Both shorter constructors delegate down to the three-argument one, which does all the
		// setup.
		this(context, null);
	}

	public BalloonOverlayJourneyStop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BalloonOverlayJourneyStop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated directly into this FrameLayout, which is why findViewById below
		// can locate its children.
		inflater.inflate(R.layout.balloon_overlay_journey_stop, this);

		this.title = (TextView)findViewById(R.id.balloon_item_title);

		this.tableRow1 = (TableRow)findViewById(R.id.table_row1);
		this.tripAbbrev1 = (TextView)findViewById(R.id.trip_abbrev1);
		this.arrivalTime1 = (TextView)findViewById(R.id.arrival_time1);
		this.departureTime1 = (TextView)findViewById(R.id.departure_time1);

		this.tableRow2 = (TableRow)findViewById(R.id.table_row2);
		this.tripAbbrev2 = (TextView)findViewById(R.id.trip_abbrev2);
		this.arrivalTime2 = (TextView)findViewById(R.id.arrival_time2);
		this.departureTime2 = (TextView)findViewById(R.id.departure_time2);

		ImageView close = (ImageView)findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(GONE);
			}
		});
	}

	public JourneyStopBase getJourneyStop() {
		return journeyStop;
	}

	/**
	 * Rows are shown or hidden again on every call, so a reused balloon never keeps a row left
	 * over from a previous stop.
	 */
	public void setJourneyStop(JourneyStopBase journeyStop) {
		this.journeyStop = journeyStop;

		title.setText(journeyStop.getPlace().getText(getContext()));

		Trip trip1 = journeyStop.getTrip1();
		if (trip1 != null) {
			// The trip's icon bitmap is multiplied by the trip color, which tints it to match the
			// line drawn on the map.
			BitmapDrawable d = new BitmapDrawable(getContext().getResources(), trip1.getTripIcon());
			d.setColorFilter(trip1.getTripColor(), PorterDuff.Mode.MULTIPLY);
			tripAbbrev1.setText(trip1.getTripAbbrev());
			tripAbbrev1.setTextColor(trip1.getTripColor());
			tripAbbrev1.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			// The arrival time comes from getArrTime1, and the departure time from getTime1.
			arrivalTime1.setText(journeyStop.getArrTime1(getContext()));
			departureTime1.setText(journeyStop.getTime1(getContext()));
			tableRow1.setVisibility(View.VISIBLE);
		} else {
			tableRow1.setVisibility(View.GONE);
		}

		Trip trip2 = journeyStop.getTrip2();
		// Second row, for stops that also belong to a second trip. It is filled the same way as
		// the first row from the trip-2 getters.
		if (trip2 != null) {
			BitmapDrawable d = new BitmapDrawable(getContext().getResources(), trip2.getTripIcon());
			d.setColorFilter(trip2.getTripColor(), PorterDuff.Mode.MULTIPLY);
			tripAbbrev2.setText(trip2.getTripAbbrev());
			tripAbbrev2.setTextColor(trip2.getTripColor());
			tripAbbrev2.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			arrivalTime2.setText(journeyStop.getArrTime2(getContext()));
			departureTime2.setText(journeyStop.getTime2(getContext()));
			tableRow2.setVisibility(View.VISIBLE);
		} else {
			tableRow2.setVisibility(View.GONE);
		}
	}
}
