/*
 * Checks that tapping a departure at 10:40 AM opens the trip detail, listing Central Station
 * before Market Square, then checks the symbols menu, then the coach order. The coach-order click
 * must capture the TrainOrderingActivity intent, whose screen then loads one line of HTML into its
 * web view. Every step goes through the fragment that current(main) returns, so each wait must
 * finish before the next lookup. The main activity is torn down after each test, and WsStandIn is
 * started once for the whole class.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.clickRowWith;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.departuresOfCentralStation;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.TrainOrderingActivity;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Jobs 5 and 17: a run from a stop's departures opens its trip detail, which lists its stops,
 * explains its symbols (here the platforms that the connections service tells) and opens the
 * train's coach order.
 */
@RunWith(RobolectricTestRunner.class)
public class TripDetailTest {
	/**
	 * Runs after each test so the next test starts a fresh MainActivity rather than reusing the
	 * one left from this test.
	 */
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * Static and run once before any test, because the trip stops and platforms are loaded through
	 * WsStandIn.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void departureOpensTripDetailWithSymbolsAndCoachOrder() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		// Opens the departures of Central Station on the timetable that startWithTimetable
		// installed; the 10:40 AM row below must appear in that list.
		FdDetailStopFragment departures = departuresOfCentralStation(main);
		clickRowWith(departures.getView().findViewById(R.id.recycler_view), "10:40 AM");
		// The click switches fragments on its own schedule, so the test polls until the current
		// fragment is a TripDetailFragment before it reads that fragment's view.
		waitFor(() -> current(main) instanceof TripDetailFragment);
		RecyclerView stops = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(stops).contains("Market Square"));
		List<String> texts = shownTexts(stops);
		// Puts the shown texts in the message so a failure shows the actual order; the check needs
		// Central Station to come earlier in the list than Market Square.
		assertTrue(texts.toString(), texts.indexOf("Central Station") < texts.indexOf("Market Square"));

		TripDetailFragment trip = (TripDetailFragment) current(main);
		// The symbols item becomes visible only once the trip has loaded, so clicking it earlier
		// would find it hidden.
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.symbols).isVisible());
		assertTrue(shadowOf(main).clickMenuItem(R.id.symbols));
		// The dialog is added to the trip fragment's child manager after the menu click, so the
		// lookup by SymbolsDialog.FRAGMENT_TAG waits until it is there.
		waitFor(() -> trip.getChildFragmentManager().findFragmentByTag(SymbolsDialog.FRAGMENT_TAG) != null);
		DialogFragment symbols = (DialogFragment) trip.getChildFragmentManager().findFragmentByTag(SymbolsDialog.FRAGMENT_TAG);
		// getDialog() stays null until the fragment has created its dialog, so both conditions are
		// polled together.
		waitFor(() -> symbols.getDialog() != null && symbols.getDialog().isShowing());
		assertTrue(shownTexts(symbols.getDialog().getWindow().getDecorView()).contains("Platform"));
		symbols.dismiss();

		// the coach order, below the stops
		waitFor(() -> {
			// RecyclerView.findViewById only finds rows that are attached, so each poll scrolls to
			// the last item, where the coach-order row lies after all the stops.
			stops.scrollToPosition(stops.getAdapter().getItemCount() - 1);
			return stops.findViewById(R.id.root_ordering) != null && stops.findViewById(R.id.root_ordering).isShown();
		});
		// past the notification permission that the main screen asks for at its start
		shadowOf(main).clearNextStartedActivities();
		stops.findViewById(R.id.root_ordering).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TrainOrderingActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent and does not launch it, so the ordering
		// screen is built here from that same intent.
		TrainOrderingActivity ordering = Robolectric.buildActivity(TrainOrderingActivity.class, intent).setup().get();
		WebView web = ordering.findViewById(R.id.web_view);
		waitFor(() -> web.getVisibility() == View.VISIBLE);
		// Reads the HTML passed to loadDataWithBaseURL, so the check covers the markup the screen
		// built, not what a browser would render.
		assertEquals("<p>Tram 1: Central Station - North Park</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}
}
