/*
 * Builds map items for the stops of a single trip, plus the shape points between consecutive
 * stops, and hands them to the base overlay for drawing. Nothing is added unless both the boarding
 * and the alighting stop have valid locations. In that case the overlay is still populated, so it
 * ends up empty, and false is returned.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;

import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyIntermPoint;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopBase.Type;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopTripInterm;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.google.android.maps.MapView;

public class BalloonItemizedOverlayTripDetail extends BalloonItemizedOverlayJourneyStopsBase {
	private Journeys.TripDetail tripDetail;
	private com.bellenor.tt.transit.android.utils.Places.Location myLocation;

	public BalloonItemizedOverlayTripDetail(Context context, MapView mapView) {
		super(context, mapView);
	}

	public Journeys.TripDetail getTripDetail() {
		return tripDetail;
	}

	public com.bellenor.tt.transit.android.utils.Places.Location getMyLocation() {
		return myLocation;
	}

	/**
	 * Clears the previous items before adding new ones. Every trip stop is considered, not only
	 * those between the boarding and alighting stops.
	 */
	public boolean setTripDetail(Journeys.TripDetail tripDetail, com.bellenor.tt.transit.android.utils.Places.Location myLocation) {
		this.tripDetail = tripDetail;
		this.myLocation = myLocation;
		super.clearItems();

		final Journeys.TripDetail t = tripDetail;

		if (com.bellenor.tt.transit.android.utils.Places.Location.getIsNotNullAndValid(t.getTripStopFrom().getStop().getLocation(myLocation))
				&& com.bellenor.tt.transit.android.utils.Places.Location.getIsNotNullAndValid(t.getTripStopTo().getStop().getLocation(myLocation))) {

			for (int i = 0; i < t.getTripStops().size(); i++) {
				Journeys.TripStop ts = t.getTripStops().get(i);
				if (com.bellenor.tt.transit.android.utils.Places.Location.getIsNotNullAndValid(ts.getStop().getLocation(myLocation))) {
					// The type comes from the stop's position in the full stop list. For example,
					// with from-index 2 and to-index 5, stop 2 is START, stop 5 is END, and stops
					// 0, 1, 3, 4 and 6 are INTERM.
					addItem(new JourneyStopTripInterm(t, ts, getContext(), i == t.getTripStopFrom().getIndex() ? Type.START :
								i == t.getTripStopTo().getIndex() ? Type.END : Type.INTERM));
				}

				// The last stop has no following stop, so there are no points after it.
				if (i < t.getTripStops().size()-1) {
					addIntermPointsBetween(t, i);
				}
			}

			super.populate();

			return true;
		} else {
			// Populating the cleared list keeps the overlay consistent with its now empty
			// contents.
			super.populate();
			return false;
		}
	}

	/**
	 * Same scheme as the journey overlay. Consecutive entries of the stop-to-point mapping bound
	 * the shape points added between two stops, both ends excluded.
	 */
	private void addIntermPointsBetween(Journeys.TripDetail t, int tripStopInd1) {
		int from = t.getTripStopsToIntermPoints().get(tripStopInd1) + 1;
		int to = t.getTripStopsToIntermPoints().get(tripStopInd1+1);
		for (int i = from; i < to; i++) {
			com.bellenor.tt.transit.android.utils.Places.Location loc = t.getIntermPoints().get(i);
			if (com.bellenor.tt.transit.android.utils.Places.Location.getIsNotNullAndValid(loc)) {
				addItem(new JourneyIntermPoint(loc, t.getTripColor()));
			}
		}
	}
}
