package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.SearchTestUtils;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Job 31: the older journey form takes its ends from the autocomplete screen and searches; the
 * results list the journeys and a journey opens its detail with the course of each trip.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {
	@Test
	public void searchFromTheFormShowsJourneysAndTheirDetail() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		OldScreensTestUtils.recordLicence();

		Intent found = OldScreensTestUtils.searchJourneys();
		assertEquals(JourneysFoundActivity.class.getName(), found.getComponent().getClassName());
		JourneyDetailActivity journey = OldScreensTestUtils.openFirstJourney(found);
		TripCourse trip = OldScreensTestUtils.lastTripCourse(journey);
		assertTrue(((TextView)trip.findViewById(R.id.trip_name)).getText().length() > 0);
	}

	@Test
	public void journeyWithAChangeIsFoundWithTheDefaultOptionsAndNamesItsLines() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		OldScreensTestUtils.recordLicence();

		JourneysFoundActivity results = Robolectric.buildActivity(JourneysFoundActivity.class, OldScreensTestUtils.searchJourneys("Stadium", "Airport")).setup().get();
		ListView list = results.findViewById(android.R.id.list);
		AppTestUtils.waitFor(() -> list.getAdapter().getCount() > 2 && list.getChildCount() > 1);
		// line 2 to University, then bus 10
		List<String> texts = SearchTestUtils.shownTexts(list.getChildAt(1));
		assertTrue(texts.toString(), texts.contains("2") && texts.contains("10"));
	}

	@Test
	public void searchWithoutLicenceEndsAtTheLicenceMessage() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();

		JourneysFoundActivity results = Robolectric.buildActivity(JourneysFoundActivity.class, OldScreensTestUtils.searchJourneys()).setup().get();
		AppTestUtils.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(results.getString(R.string.invalid_license_mess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
