/*
 * Checks that the older journey form opens AutocompleteActivity for a place and that typing "Riv"
 * leaves only Riverside suggested. It also checks that picking Riverside returns RESULT_OK with a
 * Places.Place whose text is Riverside. The form's started intent is captured and used to build
 * the autocomplete screen, so both screens share the same extras.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.ui.widget.JourneysParams;
import com.bellenor.tt.transit.android.ui.widget.SearchBar;
import com.bellenor.tt.transit.android.utils.Places;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 34: the older autocomplete screen, opened for a place of the journey form, suggests the
 * stops that begin with the typed text and returns the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class AutocompleteTest {
	@Test
	public void typedTextSuggestsStopsAndThePickedOneIsReturned() throws Exception {
		OldScreensTestUtils.setUpHost();
		// The suggestions come from the timetable installed here; without it the list would stay
		// empty and the wait would not end.
		OldScreensTestUtils.installTimetable();
		JourneysActivity form = Robolectric.buildActivity(JourneysActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), JourneysActivity.class)).setup().get();
		JourneysParams params = form.findViewById(R.id.journeys_params);
		// The place field is wired up only once the timetable selector has its infos, so the click
		// waits for them.
		AppTestUtils.waitFor(() -> params.getTimetableSelector().getSelectedTtInfos() != null);
		// Takes the place row directly after the timetable selector in the params layout and taps
		// its text field.
		params.getChildAt(params.indexOfChild(params.getTimetableSelector()) + 1).findViewById(R.id.place_selector_line_edit_text).performClick();
		// The form starts the autocomplete for a result, so the intent is read from the for-result
		// queue rather than the plain one.
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(AutocompleteActivity.class.getName(), intent.getComponent().getClassName());

		AutocompleteActivity ac = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
		ListView suggestions = ac.findViewById(android.R.id.list);
		((SearchBar)ac.findViewById(R.id.search_bar)).setSearchBarText("Riv");
		AppTestUtils.waitFor(() -> suggestions.getChildCount() > 0);
		// Exactly one adapter row is expected, so the check would fail on any other stop starting
		// with "Riv" as well as on a missing match.
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("Riverside", ((TextView)suggestions.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		shadowOf(suggestions).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
		// The picked place comes back as a parcelable under BUNDLE_KEY_RESULT_PLACE in the result
		// intent.
		Places.Place place = shadowOf(ac).getResultIntent().getParcelableExtra(AutocompleteActivity.BUNDLE_KEY_RESULT_PLACE);
		assertEquals("Riverside", place.getText(ac));
	}
}
