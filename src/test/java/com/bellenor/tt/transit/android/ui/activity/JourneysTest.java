package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.SearchTestUtils;
import com.bellenor.tt.transit.android.ui.widget.DateTimeSelector;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;

import kankan.wheel.widget.WheelView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

		// Returns the intent the search started, so the assertion can check its target before a
		// screen is built from it.
		Intent found = OldScreensTestUtils.searchJourneys();
		assertEquals(JourneysFoundActivity.class.getName(), found.getComponent().getClassName());
		JourneyDetailActivity journey = OldScreensTestUtils.openFirstJourney(found);
		TripCourse trip = OldScreensTestUtils.lastTripCourse(journey);
		// The last trip course's name must not be empty, which shows the detail was filled in.
		assertTrue(((TextView)trip.findViewById(R.id.trip_name)).getText().length() > 0);
	}

	@Test
	public void journeyWithAChangeIsFoundWithTheDefaultOptionsAndNamesItsLines() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		OldScreensTestUtils.recordLicence();

		JourneysFoundActivity results = Robolectric.buildActivity(JourneysFoundActivity.class, OldScreensTestUtils.searchJourneys("Stadium", "Airport")).setup().get();
		ListView list = results.findViewById(android.R.id.list);
		// getChildAt(1) needs a laid-out row, so the test waits for attached children as well as
		// for the adapter count.
		AppTestUtils.waitFor(() -> list.getAdapter().getCount() > 2 && list.getChildCount() > 1);
		// line 2 to University, then bus 10
		List<String> texts = SearchTestUtils.shownTexts(list.getChildAt(1));
		// The shown texts are in the message so a failure shows what the row held; both line
		// numbers must appear in the second row.
		assertTrue(texts.toString(), texts.contains("2") && texts.contains("10"));
	}

	@Test
	public void searchWithoutLicenceEndsAtTheLicenceMessage() throws Exception {
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();

		// No recordLicence call here, so the search reaches the licence check.
		JourneysFoundActivity results = Robolectric.buildActivity(JourneysFoundActivity.class, OldScreensTestUtils.searchJourneys()).setup().get();
		// ProgressDialog is a subclass of AlertDialog, so the wait skips the progress dialog shown
		// while searching and stops at the first other alert.
		AppTestUtils.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(results.getString(R.string.invalid_license_mess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void timePickerShowsTheFormTimeAndReturnsTheTimeTurnedTo() throws Exception {
		OldScreensTestUtils.setUpHost();
		JourneysActivity form = Robolectric.buildActivity(JourneysActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), JourneysActivity.class)).setup().get();
		DateTimeSelector field = form.findViewById(R.id.datetime_selector);
		// Sets the form time to 05:10 so the dialog's wheels have a known starting value.
		field.setDateTime(new DateTime().withTime(5, 10, 0, 0));
		form.findViewById(R.id.datetime_selector_edit_text).performClick();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		WheelView hour = dialog.findViewById(R.id.hour);
		WheelView minute = dialog.findViewById(R.id.mins);
		// shownTexts returns a list, so each wheel prints as a bracketed single entry; 05 and 10
		// come from the time set above.
		assertEquals("[05] [10]", SearchTestUtils.shownTexts(hour) + " " + SearchTestUtils.shownTexts(minute));
		// Index 7 on the hour wheel is hour 07; with the minute still at 10, the result checked
		// below is 07:10.
		hour.setCurrentItem(7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper, so it is run before the field
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07:10", field.getDateTime().toString("HH:mm"));
	}
}
