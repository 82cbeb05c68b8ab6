/*
 * Checks the older map screens for a journey and for its last trip, reached from the journey
 * detail's menu and from the trip's quick action. Each map screen is built from the intent its
 * source started. The stops overlay is found by type on each map, and its first-start and last-end
 * indexes are checked. After the journey-end menu item, the map centre's latitude must equal the
 * last end stop's.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.map.BalloonItemizedOverlayJourneyStopsBase;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 33: a journey and one of its trips on the older map screens, with their stops from start to
 * end; the menu moves the map to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	@Test
	public void journeyAndTripAreDrawnFromStartToEnd() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		OldScreensTestUtils.recordLicence();
		// The journey detail is reused below for the trip map, so both maps describe the same
		// journey.
		JourneyDetailActivity journey = OldScreensTestUtils.openFirstJourney(OldScreensTestUtils.searchJourneys());

		shadowOf(journey).clickMenuItem(R.id.show_on_map);
		Intent journeyMap = shadowOf(journey).getNextStartedActivity();
		assertEquals(JourneyMapActivity.class.getName(), journeyMap.getComponent().getClassName());
		JourneyMapActivity map = Robolectric.buildActivity(JourneyMapActivity.class, journeyMap).setup().get();
		BalloonItemizedOverlayJourneyStopsBase overlay = stops(map.findViewById(R.id.map));
		// A negative index would mean the overlay has no start stop.
		assertTrue(overlay.getFirstStartItemIndex() >= 0);
		// This menu item moves the map, so the end point is read afterwards and compared with the
		// new centre.
		shadowOf(map).clickMenuItem(R.id.journey_end);
		GeoPoint end = overlay.getItem(overlay.getLastEndItemIndex()).getPoint();
		// Only the latitudes are compared, so a move along the same latitude would also pass.
		assertEquals(end.getLatitudeE6(), ((MapView)map.findViewById(R.id.map)).getMapCenter().getLatitudeE6());

		TripCourse trip = OldScreensTestUtils.lastTripCourse(journey);
		OldScreensTestUtils.clickQuickAction((QuickActionSelector)trip.findViewById(R.id.quick_action_selector), R.string.quick_action_map);
		Intent tripMap = shadowOf(journey).getNextStartedActivity();
		assertEquals(TripMapActivity.class.getName(), tripMap.getComponent().getClassName());
		TripMapActivity tripMapActivity = Robolectric.buildActivity(TripMapActivity.class, tripMap).setup().get();
		// The trip's stops reach the overlay later than the screen is set up, so the test polls
		// until the overlay has items.
		AppTestUtils.waitFor(() -> stops(tripMapActivity.findViewById(R.id.map)).size() > 0);
		BalloonItemizedOverlayJourneyStopsBase tripStops = stops(tripMapActivity.findViewById(R.id.map));
		// The last end index must be greater than the first start index, so the trip runs from a
		// start stop to a later end stop.
		assertTrue(tripStops.getFirstStartItemIndex() >= 0 && tripStops.getLastEndItemIndex() > tripStops.getFirstStartItemIndex());
	}

	/**
	 * Returns the first overlay of the stops type among the map's overlays; if there is none it
	 * throws AssertionError, so the test fails with "no overlay" and not with a null pointer.
	 */
	private static BalloonItemizedOverlayJourneyStopsBase stops(MapView map) {
		for (Object o : map.getOverlays())
			if (o instanceof BalloonItemizedOverlayJourneyStopsBase)
				return (BalloonItemizedOverlayJourneyStopsBase)o;
		throw new AssertionError("no overlay");
	}
}
