/*
 * Opens SettingsActivity from the main screen's drawer and switches the auto-updates
 * ListPreference off. It then checks the mode stored in SharedPrefDb, the preference summary, and
 * the unique periodic work of CheckUpdatesWorker. The work list is read before and after the
 * change, so the test can tell that a new request was enqueued.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 19: settings, opened from the drawer, keep a changed auto-update mode in the shared
 * preferences and schedule the update check anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void changingAutoUpdatesKeepsTheModeAndReschedulesTheCheck() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		main.findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		GlobalContext gct = GlobalContext.get();
		WorkManager wm = WorkManager.getInstance(gct.getAndroidContext());
		// The unique work name the app schedules under is the worker's class name plus :Periodic;
		// if it does not match exactly, both lists come back empty.
		String name = CheckUpdatesWorker.class.getName() + ":Periodic";
		List<WorkInfo> before = wm.getWorkInfosForUniqueWork(name).get();

		SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
		ListPreference autoUpdates = fragment.findPreference(settings.getString(R.string.pref_auto_updates_key));
		autoUpdates.setValue(settings.getString(R.string.pref_auto_updates_value_off));
		// Runs what the change posted to the main thread before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(UpdateDb.AUTO_UPDATES_OFF, gct.getSharedPrefDb().getAutoUpdatesMode());
		assertEquals(gct.getSharedPrefDb().getAutoUpdatesText(), autoUpdates.getSummary().toString());
		List<WorkInfo> after = wm.getWorkInfosForUniqueWork(name).get();
		// The last entry is the newest; its id must differ from every earlier one, which shows the
		// work was scheduled anew rather than kept.
		WorkInfo scheduled = after.get(after.size() - 1);
		assertEquals(WorkInfo.State.ENQUEUED, scheduled.getState());
		for (WorkInfo old : before)
			assertNotEquals(old.getId(), scheduled.getId());
	}
}
