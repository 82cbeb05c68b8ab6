package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionDrawDataRt;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionWtState;
import com.bellenor.tt.transit.android.view.FjResultTrip;
import com.bellenor.tt.transit.android.ws.WsHosts;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo.RtRealtimeTrip;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Job 9: the result list asks the connections service for the delays and platforms of the trips
 * under way, and the real-time service for the departures of the trips about to leave, and draws
 * the trips with them (rows of a phone-high screen draw their trips).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ResultDelaysTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	/**
	 * At 08:50 the 08:40 run of line 1 from Central Station is under way: boarded at Market Square
	 * at 08:44, on its first platform, the stand-in has it 1 minute late there.
	 */
	@Test
	public void resultListShowsTheDelayAndPlatformOfATripUnderWay() throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 3, 10, 8, 50).getMillis());
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView list = findJourneys(main, "Market", "North Park", "0830");
		waitFor(() -> !delayShown(list).isEmpty() && !delayShown(list).equals(main.getString(R.string.delay_loading)));
		assertEquals("Running 1 min late", delayShown(list));
		// the platform before the departure time
		assertEquals("1\u00a0\u00a0 8:44 AM", firstTrip(list).getOptDrawData().getStopTimeDepLayout(false).getText().toString());
	}

	/**
	 * With the connections service out of reach, the trip under way says so instead of drawing a
	 * delay that nobody sent.
	 */
	@Test
	public void resultListTellsThatTheDelayServiceIsOutOfReach() throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 3, 10, 8, 50).getMillis());
		MainActivity main = SearchTestUtils.startWithTimetable();
		System.setProperty(WsHosts.PROPERTY, "http://127.0.0.1:1");
		try {
			RecyclerView list = findJourneys(main, "Market", "North Park", "0830");
			waitFor(() -> !delayShown(list).isEmpty() && !delayShown(list).equals(main.getString(R.string.delay_loading)));
			assertEquals(main.getString(R.string.delay_err_connection_error), delayShown(list));
		} finally {
			WsStandIn.start();
		}
	}

	/**
	 * Line 10 has real-time departures from 30 minutes before a run leaves: at 08:00 the list asks
	 * for those of its 08:05 run from Market Square to the Airport, and its trip takes them.
	 */
	@Test
	public void resultListTakesTheRealTimeDeparturesOfATripAboutToLeave() throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 3, 10, 8, 0).getMillis());
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView list = findJourneys(main, "Market", "Airport", "0800");
		waitFor(() -> rtDepartures(list) != null);
		assertTrue(rtDepartures(list).size() > 0);
		for (RtRealtimeTrip departure : rtDepartures(list))
			assertEquals("10", departure.getName());
	}

	/**
	 * The real-time departures that the list's first trip draws with, once it has them.
	 */
	private static List<RtRealtimeTrip> rtDepartures(View list) {
		FjTripSectionWtState trip = firstTrip(list);
		return trip != null && trip.getOptDrawData() instanceof FjTripSectionDrawDataRt ? ((FjTripSectionDrawDataRt) trip.getOptDrawData()).getRtRecord().trips : null;
	}

	/**
	 * The delay row that the list's first trip draws, or "" while it draws none.
	 */
	private static String delayShown(View list) {
		FjTripSectionWtState trip = firstTrip(list);
		Layout delay = trip == null ? null : trip.getOptDrawData().getDelayLayoutIfAny(trip.isOnlineInfoLoading());
		return delay == null ? "" : delay.getText().toString();
	}

	/**
	 * The trip that the first trip view of the list draws, once it has its draw data.
	 */
	private static FjTripSectionWtState firstTrip(View row) {
		if (row instanceof FjResultTrip) {
			FjTripSectionWtState trip = ((FjResultTrip) row).getTrip();
			return trip != null && trip.getOptDrawData() != null ? trip : null;
		}
		if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				FjTripSectionWtState ret = firstTrip(((ViewGroup) row).getChildAt(i));
				if (ret != null) return ret;
			}
		}
		return null;
	}
}
