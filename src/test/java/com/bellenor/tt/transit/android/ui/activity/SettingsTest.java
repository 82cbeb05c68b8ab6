/*
 * Builds the older settings screen with RoutingService hosted, checks that its list shows a row
 * for each preference of the root screen, then calls the language preference's change listener
 * directly with the second entry value and expects acceptance plus the restart toast.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import com.bellenor.tt.transit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 36: the older settings screen lists the preferences; a new language is accepted and
 * announced for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void languageChangeIsAcceptedAndAnnounced() {
		// Must run before the activity is built: setup() runs onCreate through onResume, so any
		// binding made there finds the service's binder already registered.
		OldScreensTestUtils.setUpHost();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
		ListView list = settings.findViewById(android.R.id.list);
		// getPreferenceCount counts only the root screen's direct children, so this matches rows
		// of the top level only.
		assertEquals(settings.getPreferenceScreen().getPreferenceCount(), list.getAdapter().getCount());

		ListPreference language = (ListPreference)settings.getPreferenceScreen().findPreference(settings.getString(R.string.pref_language_key));
		// The listener is called directly rather than through the preference's dialog, so only its
		// return value and the toast are checked; true means the preference would store the value.
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, language.getEntryValues()[1]));
		assertEquals(settings.getString(R.string.lang_change_after_restart), ShadowToast.getTextOfLatestToast());
	}
}
