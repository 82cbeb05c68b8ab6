/*
 * Searches from Central to Harbour at 10:30, saves the results through the snapshot menu item and
 * finds the drawer row by its discard button. Tapping the row records an intent for a new
 * MainActivity. That activity is built and waited on until it shows an FjResultFragment containing
 * 10:40 AM. Then the discard button from the first activity is tapped, and the test waits for the
 * snapshots database to be empty.
 */
package com.bellenor.tt.transit.android.common;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.fragment.FjResultFragment;
import com.bellenor.tt.transit.android.fragment.SearchTestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 15: the results' snapshot menu saves the search; the drawer lists it, a tap on it opens a
 * main screen on the saved results, and discarding it removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotsDrawerTest {
	@After
	public void destroyMainActivity() {
		// Destroys the main activity after each test.
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void snapshotInTheDrawerReopensItsScreen() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		findJourneys(main, "Central", "Harbour", "1030");
		shadowOf(main).clickMenuItem(R.id.snapshot);
		// The snapshot is saved asynchronously; its drawer row exists once its discard button
		// does.
		waitFor(() -> main.findViewById(R.id.btn_discard) != null);

		View discard = main.findViewById(R.id.btn_discard);
		// A click on the row, not on the discard button, reopens the saved search.
		ViewGroup row = (ViewGroup) discard.getParent();
		// the saved search's from and to places, then its time
		assertEquals("Harbour", ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString());
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// the sibling-trips tutorial was seen with the first results
		GlobalContext.get().getUsageDb().setDidShowTutorialFjSiblings(true);
		// Built from the recorded intent after the tutorial flag is set, so the reopened screen
		// shows the results directly.
		ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor(() -> current(reopened.get()) instanceof FjResultFragment
				&& shownTexts(current(reopened.get()).getView()).toString().contains("10:40 AM"));
		// Destroyed before discarding, so only the first main activity remains.
		reopened.destroy();

		discard.performClick();
		// Discarding is asynchronous, so the test waits for the snapshots list to be empty.
		waitFor(() -> GlobalContext.get().getSnapshotsDb().getSnapshots().isEmpty());
	}
}
