/*
 * Builds the map items for a whole journey and hands them, in travel order, to the base overlay,
 * which draws them as markers and a colored path. The order is an optional start transfer, then
 * each trip's first stop, inner stops and shape points, then a connector to the next trip, and
 * finally an end item. Two loop variables, lastTrip and lastTransfer, carry over between trips and
 * decide which connector item joins two consecutive drawn trips. Each call clears the base lists
 * first and calls populate last. The result reports whether all, some or none of the trips could
 * be placed.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;

import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyIntermPoint;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopBase.Type;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTransferFrom;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTransferTo;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTransferTrip;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripFrom;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripInterm;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripTo;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripTransfer;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripTrip;
import com.bellenor.tt.transit.android.utils.Journeys.JourneyExt;
import com.bellenor.tt.transit.android.utils.Journeys.Transfer;
import com.bellenor.tt.transit.android.utils.Journeys.TripExt;
import com.bellenor.tt.transit.android.utils.Journeys.TripExtTransfer;
import com.bellenor.tt.transit.android.utils.Journeys.TripStop;
import com.bellenor.tt.transit.android.utils.Places.Location;
import com.google.android.maps.MapView;

public class BalloonItemizedOverlayJourneyExt extends BalloonItemizedOverlayJourneyStopsBase {
	private JourneyExt journeyExt;
	private Location myLocation;

	public BalloonItemizedOverlayJourneyExt(Context context, MapView mapView) {
		super(context, mapView);
	}

	public JourneyExt getJourneyExt() {
		return journeyExt;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	/**
	 * Rebuilds every item from scratch. Trips whose first or last stop has no valid location are
	 * skipped, and the returned enum records which of those cases occurred.
	 */
	public JourneyExtDrawingResult setJourneyExt(JourneyExt journeyExt, Location myLocation) {
		this.journeyExt = journeyExt;
		this.myLocation = myLocation;

		// Empties both base lists and resets the bounding box, so that calling this again replaces
		// the previous journey's items instead of adding to them.
		super.clearItems();

		boolean someTripDrawn = false;
		boolean someTripNotDrawn = false;

		TripExt lastTrip = null;
		Transfer lastTransfer = null;

		// The start transfer is shown only when its start place resolves to a valid location.
		// Storing it in lastTransfer makes the first drawn trip attach to it through a
		// transfer-to-trip item.
		if (journeyExt.getStartTransfer() != null && Location.getIsNotNullAndValid(journeyExt.getStartPlace().getLocation(myLocation))) {
			addItem(new JourneyStopTransferFrom(journeyExt.getStartTransfer(), myLocation, getContext(), Type.START));
			lastTransfer = journeyExt.getStartTransfer();
		}

		for (int i = 0; i < journeyExt.getTripTransfers().size(); i++) {
			final TripExtTransfer trt = journeyExt.getTripTransfers().get(i);
			final TripExt t = trt.getTrip();

			// A trip is drawn only when both its boarding and its alighting stop have valid
			// locations. Otherwise it is skipped entirely and counts toward someTripNotDrawn.
			if (Location.getIsNotNullAndValid(t.getTripStopFrom().getStop().getLocation(myLocation))
					&& Location.getIsNotNullAndValid(t.getTripStopTo().getStop().getLocation(myLocation))) {
				someTripDrawn = true;

				// When a previous trip was drawn, a transfer between them yields two items:
				// arrival into the transfer, then the transfer into this trip. Without a transfer,
				// the two stops merge into one item when their poi ids match. For example,
				// alighting at poi 7 and boarding at poi 7 gives one item, while poi 7 then poi 9
				// gives separate arrival and departure items.
				if (lastTrip != null) {
					if (lastTransfer != null) {
						addItem(new JourneyStopTripTransfer(lastTrip, lastTrip.getTripStopTo(), lastTransfer, getContext(), Type.INTERM));
						addItem(new JourneyStopTransferTrip(lastTransfer, t, t.getTripStopFrom(), getContext(), Type.INTERM));
					} else {
						if (lastTrip.getTripStopTo().getStop().getPoi().getId() == t.getTripStopFrom().getStop().getPoi().getId()) {
							addItem(new JourneyStopTripTrip(lastTrip, lastTrip.getTripStopTo(), t, t.getTripStopFrom(), getContext(), Type.INTERM));
						} else {
							addItem(new JourneyStopTripTo(lastTrip, lastTrip.getTripStopTo(), getContext(), Type.INTERM));
							addItem(new JourneyStopTripFrom(t, t.getTripStopFrom(), getContext(), Type.INTERM));
						}
					}
				} else {
					if (lastTransfer != null) {
						addItem(new JourneyStopTransferTrip(lastTransfer, t, t.getTripStopFrom(), getContext(), Type.INTERM));
					} else {
						// START is used only for trip 0 with no start transfer. If trip 0 was
						// skipped, the first drawn trip gets INTERM.
						addItem(new JourneyStopTripFrom(t, t.getTripStopFrom(), getContext(), i == 0 ? Type.START : Type.INTERM));
					}
				}

				// Adds the shape points between the boarding stop (index 0) and the next trip
				// stop. The loop below continues from there.
				addIntermPointsBetween(t, 0);

				// Indices 0 and size-1 are skipped because the connector and end items above
				// already represent the boarding and alighting stops. Each pass adds the stop and
				// then the points toward the following stop. For example, with 4 stops this adds
				// stops 1 and 2 plus segments 1→2 and 2→3, and segment 0→1 comes from the line
				// above.
				for (int tripStopInd = 1; tripStopInd < t.getIntermediateTripStops().size()-1; tripStopInd++) {
					TripStop ts = t.getIntermediateTripStops().get(tripStopInd);
					if (Location.getIsNotNullAndValid(ts.getStop().getLocation(myLocation))) {
						addItem(new JourneyStopTripInterm(t, ts, getContext(), Type.INTERM));
					}
					addIntermPointsBetween(t, tripStopInd);
				}

				lastTrip = t;
				// The transfer after this trip becomes the connector for the next drawn trip, or
				// the end item if no further trip is drawn.
				lastTransfer = trt.getTransferAfter();
			} else {
				someTripNotDrawn = true;
				// Dropping the transfer means the next drawn trip joins lastTrip directly rather
				// than through this skipped trip's transfer.
				lastTransfer = null;
			}
		}

		boolean lastTransferValid = false;
		// The final transfer is shown only if its destination resolves to a valid location.
		if (lastTransfer != null && Location.getIsNotNullAndValid(lastTransfer.getPlaceTo().getLocation(myLocation))) {
			lastTransferValid = true;
		}

		// The journey ends with the last trip's alighting stop, through the transfer to its
		// destination when that transfer is valid. If no trip was drawn, only a valid end transfer
		// is shown.
		if (lastTrip != null) {
			if (lastTransferValid) {
				addItem(new JourneyStopTripTransfer(lastTrip, lastTrip.getTripStopTo(), lastTransfer, getContext(), Type.INTERM));
				addItem(new JourneyStopTransferTo(lastTransfer, myLocation, getContext(), Type.END));
			} else {
				addItem(new JourneyStopTripTo(lastTrip, lastTrip.getTripStopTo(), getContext(), Type.END));
			}
		} else {
			if (lastTransferValid) {
				addItem(new JourneyStopTransferTo(lastTransfer, myLocation, getContext(), Type.END));
			}
		}

		// populate must come after every addItem so the overlay reads the final size and
		// createItem results.
		super.populate();

		// For example, 3 trips with 2 drawn gives SOME_TRIPS_DRAWN, and 0 trips drawn gives
		// NO_TRIPS_DRAWN.
		return someTripDrawn ? (someTripNotDrawn ? JourneyExtDrawingResult.SOME_TRIPS_DRAWN : JourneyExtDrawingResult.ALL_TRIPS_DRAWN) : JourneyExtDrawingResult.NO_TRIPS_DRAWN;
	}

	/**
	 * The mapping list gives, for each trip stop, its index in the shape-point list. Points
	 * strictly between two consecutive stops are added, so mapping values 4 and 8 add points 5, 6
	 * and 7. Invalid locations are skipped.
	 */
	private void addIntermPointsBetween(TripExt t, int tripStopInd1) {
		int from = t.getIntermTripStopsToIntermPoints().get(tripStopInd1) + 1;
		int to = t.getIntermTripStopsToIntermPoints().get(tripStopInd1+1);
		for (int i = from; i < to; i++) {
			Location loc = t.getIntermTripStopsIntermPoints().get(i);
			if (Location.getIsNotNullAndValid(loc)) {
				addItem(new JourneyIntermPoint(loc, t.getTripColor()));
			}
		}
	}

	public static enum JourneyExtDrawingResult {
		ALL_TRIPS_DRAWN, SOME_TRIPS_DRAWN, NO_TRIPS_DRAWN
	}
}
