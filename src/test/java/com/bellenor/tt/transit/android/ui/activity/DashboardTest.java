/*
 * Checks that each of the older dashboard's four buttons starts its own screen: journeys,
 * departures, timetables and settings. The button ids and expected activity classes are matched by
 * index, and each click's intent is read before the next click.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellenor.tt.transit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 30: the older dashboard opens the journeys, departures, timetables and settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Test
	public void buttonsOpenTheMainScreens() {
		OldScreensTestUtils.setUpHost();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();

		// Kept the same length and order as screens, because entry i of one array is checked
		// against entry i of the other.
		int[] buttons = { R.id.dashboard_button_journeys, R.id.dashboard_button_departures, R.id.dashboard_button_timetables, R.id.dashboard_button_settings };
		Class<?>[] screens = { JourneysActivity.class, DeparturesActivity.class, TimetablesActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			dashboard.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each turn of the loop sees
			// only the intent its own click started.
			assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
