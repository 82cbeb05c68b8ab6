package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.searchJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.view.FjDetailTrip;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Job 1: the search form, with a start time picked in its dialog, finds the journeys between two
 * stops; the results list them, and a tap on one opens its detail with its trips. Results and
 * detail of a time more than six hours ahead let the main thread rest. A saved place given by
 * its coordinates is a start too, with the search options never saved, and its walk to the stop
 * is measured exactly.
 */
@RunWith(RobolectricTestRunner.class)
public class FindJourneysTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void formFindsJourneysAndOpensTheDetailOfOne() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView list = findJourneys(main, "Central", "Harbour", "1030");
		assertEquals(1, GlobalContext.get().getFjParamsDb().getHistItems().size());

		ViewGroup trips = firstJourneyDetail(main, list);
		int tripViews = 0;
		for (int i = 0; i < trips.getChildCount(); i++) {
			if (trips.getChildAt(i) instanceof FjDetailTrip) tripViews++;
		}
		// line 1 at 10:40 to Old Town, then line 2 to Harbour at 11:07
		assertEquals(2, tripViews);
		List<String> texts = shownTexts(trips);
		assertTrue(texts.toString(), texts.contains("10:40 AM") && texts.contains("11:07 AM"));
	}

	@Test
	public void findsAJourneyFromASavedPlaceWithTheOptionsNeverSaved() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		// "Home" is a point near Market Square, not a stop
		PlacesDb places = GlobalContext.get().getPlacesDb();
		CustomPlaces.NamedPlace point = new CustomPlaces.NamedPlace(new LocPoint(48209000, 16376000), "Home", "");
		places.addUserPlace(point, "Home", "");
		RecyclerView list = findJourneys(main, places.getUserPlace(point), stop("Harbour"), "1030");

		// the journey begins with the walk from Home to a stop
		List<String> texts = shownTexts(firstJourneyDetail(main, list));
		assertTrue(texts.toString(), texts.get(0).startsWith("Home \u2192 " + main.getString(R.string.transfer) + " "));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.custom_place_couldnt_get_exact_distances)));
	}

	@Test
	public void resultsMoreThanSixHoursAheadLetTheMainThreadRest() throws Exception {
		// 10:30 is eight and a half hours after 02:00, so the times to departure show the date
		DateTimeUtils.setCurrentMillisFixed(new DateMidnight().minusDays(1).getMillis() + 2 * 3600000L);
		MainActivity main = SearchTestUtils.startWithTimetable();
		searchJourneys(main, "Central", "Harbour", "1030");
		runUntilRested(() -> current(main) instanceof FjResultFragment && ((RecyclerView) current(main).getView().findViewById(R.id.recycler_view)).getChildCount() > 1);
		((RecyclerView) current(main).getView().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		// the detail's time to departure shows the date
		runUntilRested(() -> current(main) instanceof FjDetailFragment && ((ViewGroup) current(main).getView().findViewById(R.id.root_trips)).getChildCount() > 1);
	}

	/**
	 * Runs the main thread one message at a time, since an idle of the looper never ends while a
	 * view posts itself again at once; the clock moves on only when nothing is due.
	 */
	private static void runUntilRested(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; !condition.getAsBoolean() || !looper.isIdle(); i++) {
			assertTrue("the main thread never rests", i < 10000);
			if (looper.isIdle()) {
				Thread.sleep(10);
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			} else {
				looper.runOneTask();
			}
		}
	}
}
