/*
 * Checks the older departures flow: the form takes Central as its place through the autocomplete
 * result and starts DeparturesFoundActivity on search. Tapping the second result opens
 * TripDetailActivity, whose course table ends up with more than one row. Each screen is built from
 * the intent the previous one started, because Robolectric records intents without launching them.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 32: the older departures form searches from a station; the results list the departures and
 * a departure opens the trip detail with the stops of its run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {
	@Test
	public void departuresFromAStationOpenTheTripDetail() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		// Without the recorded licence the search ends at a licence message instead of results, as
		// JourneysTest checks for journeys.
		OldScreensTestUtils.recordLicence();

		DeparturesActivity form = Robolectric.buildActivity(DeparturesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeparturesActivity.class)).setup().get();
		DeparturesParams params = form.findViewById(R.id.departures_params);
		// The place field is tapped only after the timetable selector has its infos.
		AppTestUtils.waitFor(() -> params.getTimetableSelector().getSelectedTtInfos() != null);
		params.getChildAt(params.indexOfChild(params.getTimetableSelector()) + 1).findViewById(R.id.place_selector_line_edit_text).performClick();
		ShadowActivity.IntentForResult autocomplete = shadowOf(form).getNextStartedActivityForResult();
		// Hands the form the result that pickPlace builds for "Central", as if the autocomplete
		// screen had returned it, so no autocomplete activity is built.
		shadowOf(form).receiveResult(autocomplete.intent, Activity.RESULT_OK, OldScreensTestUtils.pickPlace(autocomplete.intent, "Central"));
		params.getSearchButton().performClick();
		Intent found = shadowOf(form).getNextStartedActivity();
		assertEquals(DeparturesFoundActivity.class.getName(), found.getComponent().getClassName());

		DeparturesFoundActivity results = Robolectric.buildActivity(DeparturesFoundActivity.class, found).setup().get();
		ListView list = results.findViewById(android.R.id.list);
		// Results load in the background; waiting for more than two rows makes sure that position
		// 1, clicked next, exists.
		AppTestUtils.waitFor(() -> list.getAdapter().getCount() > 2);
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());

		TripDetailActivity trip = Robolectric.buildActivity(TripDetailActivity.class, detail).setup().get();
		// The view switcher shows child 1 only after the trip has loaded, so the table is read
		// after the switch.
		AppTestUtils.waitFor(() -> ((ViewSwitcher)trip.findViewById(R.id.view_switcher)).getDisplayedChild() == 1);
		assertTrue(((TableLayout)trip.findViewById(R.id.trip_course_table)).getChildCount() > 1);
	}
}
