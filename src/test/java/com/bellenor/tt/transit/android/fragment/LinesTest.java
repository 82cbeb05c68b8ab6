package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.clickRowWith;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Job 6: the drawer's routes screen suggests the lines for a typed name and opens the route of
 * one; a stop of the route lists the line's departures there, and one of them opens its trip.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * Drawer "routes", "2" typed and line 2 picked; returns the list of its route, shown once it
	 * ends at the direction given.
	 */
	private static RecyclerView routeOfLine2(MainActivity main) {
		main.findViewById(R.id.routes).performClick();
		waitFor(() -> current(main) instanceof VaFragment);
		((EditText) current(main).getView().findViewById(R.id.edit_text)).setText("2");
		RecyclerView suggestions = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(suggestions).contains("Stadium → Harbour"));
		clickRowWith(suggestions, "Stadium → Harbour");
		waitFor(() -> current(main) instanceof VehDetailFragment);
		RecyclerView route = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(route).size() > 2);
		return route;
	}

	/**
	 * The stops of the route, after its header (the line and the direction).
	 */
	private static List<String> stopsOf(RecyclerView route) {
		List<String> texts = shownTexts(route);
		return texts.subList(2, texts.size());
	}

	@Test
	public void lineOpensItsRouteWhoseStopListsTheLinesTrips() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView route = routeOfLine2(main);
		assertEquals(Arrays.asList("Stadium", "Hospital", "Old Town", "University", "Harbour"), stopsOf(route));

		clickRowWith(route, "Old Town");
		waitFor(() -> current(main) instanceof FdDetailStopFragment);
		RecyclerView departures = current(main).getView().findViewById(R.id.recycler_view);
		// every run of line 2 leaves Old Town at minute 59
		waitFor(() -> shownTexts(departures).stream().anyMatch(t -> t.endsWith(":59 AM") || t.endsWith(":59 PM")));
		String time = shownTexts(departures).stream().filter(t -> t.endsWith(":59 AM") || t.endsWith(":59 PM")).findFirst().get();
		clickRowWith(departures, time);

		waitFor(() -> current(main) instanceof TripDetailFragment);
		RecyclerView trip = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(trip).contains("Old Town"));
		List<String> texts = shownTexts(trip);
		assertTrue(texts.toString(), texts.indexOf("Stadium") < texts.indexOf("Old Town") && texts.stream().anyMatch(t -> t.endsWith(time)));
	}

	@Test
	public void routeTurnsToTheOppositeDirection() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView route = routeOfLine2(main);
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.opposite_dir).isVisible());
		assertTrue(shadowOf(main).clickMenuItem(R.id.opposite_dir));
		waitFor(() -> shownTexts(route).get(1).equals("Stadium"));
		assertEquals(Arrays.asList("Harbour", "University", "Old Town", "Hospital", "Stadium"), stopsOf(route));
	}

	@Test
	public void stopOfTheRouteTurnsToTheOppositeDirection() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		clickRowWith(routeOfLine2(main), "Old Town");
		waitFor(() -> current(main) instanceof FdDetailStopFragment);
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.opposite_dir).isVisible());
		assertTrue(shadowOf(main).clickMenuItem(R.id.opposite_dir));
		// every run of line 2 towards Stadium leaves Old Town at minute 25
		waitFor(() -> shownTexts(current(main).getView().findViewById(R.id.recycler_view)).stream().anyMatch(t -> t.endsWith(":25 AM") || t.endsWith(":25 PM")));
	}
}
