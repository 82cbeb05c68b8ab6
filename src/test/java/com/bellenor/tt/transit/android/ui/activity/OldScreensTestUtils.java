package com.bellenor.tt.transit.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.TtLicenses;
import com.bellenor.tt.transit.android.cg.RoutingService;
import com.bellenor.tt.transit.android.ui.widget.JourneysParams;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.SearchBar;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;

import org.joda.time.DateMidnight;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * What the tests of the older screens share: the host's part of binding RoutingService, the
 * stand-in timetable where the older engine loads it, and a licence recorded by the test.
 */
public class OldScreensTestUtils {
	/**
	 * Android creates the bound service and hands its binder to the connection; Robolectric leaves
	 * that to the test.
	 */
	public static void setUpHost() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RoutingService.class);
		RoutingService service = Robolectric.buildService(RoutingService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RoutingService.class), service.onBind(intent));
	}

	public static void installTimetable() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Files.copy(new File("stubs/data/" + AppTestUtils.TT_IDENT + ".cg").toPath(),
				new File(app.getDir("cg", 0), AppTestUtils.TT_IDENT + ".cg").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void recordLicence() {
		recordLicence(new DateMidnight().plusYears(1));
	}

	public static void recordLicence(DateMidnight licenseTo) {
		Context app = RuntimeEnvironment.getApplication();
		TtLicenses licenses = new TtLicenses(app);
		licenses.addOrChangeLicense(new TtLicenses.TtLicense(AppTestUtils.TT_IDENT, licenseTo, false));
		licenses.flush(app);
	}

	/**
	 * As the user does it: the selector opens its bar, and the action with this title is tapped.
	 */
	public static void clickQuickAction(QuickActionSelector selector, int titleId) {
		selector.performClick();
		ViewGroup row = (ViewGroup)((ViewGroup)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (((TextView)row.getChildAt(i)).getText().toString().equals(selector.getContext().getString(titleId))) {
				row.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no quick action " + selector.getContext().getString(titleId));
	}

	/**
	 * Runs the autocomplete screen that a form started for a place: types the text and picks the
	 * first suggestion. Returns the result the form receives.
	 */
	public static Intent pickPlace(Intent autocomplete, String text) {
		AutocompleteActivity ac = Robolectric.buildActivity(AutocompleteActivity.class, autocomplete).setup().get();
		ListView suggestions = ac.findViewById(android.R.id.list);
		((SearchBar)ac.findViewById(R.id.search_bar)).setSearchBarText(text);
		AppTestUtils.waitFor(() -> suggestions.getAdapter().getCount() > 0);
		shadowOf(suggestions).performItemClick(0);
		return shadowOf(ac).getResultIntent();
	}

	public static Intent searchJourneys() {
		return searchJourneys("Central", "North");
	}

	/**
	 * The journey form with both ends picked in the autocomplete screen, searched: returns the
	 * intent of the results screen.
	 */
	public static Intent searchJourneys(String from, String to) {
		JourneysActivity form = Robolectric.buildActivity(JourneysActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), JourneysActivity.class)).setup().get();
		JourneysParams params = form.findViewById(R.id.journeys_params);
		AppTestUtils.waitFor(() -> params.getTimetableSelector().getSelectedTtInfos() != null);
		String[] texts = { from, to };
		for (int i = 0; i < texts.length; i++) {
			params.getChildAt(params.indexOfChild(params.getTimetableSelector()) + 1 + i).findViewById(R.id.place_selector_line_edit_text).performClick();
			ShadowActivity.IntentForResult autocomplete = shadowOf(form).getNextStartedActivityForResult();
			shadowOf(form).receiveResult(autocomplete.intent, Activity.RESULT_OK, pickPlace(autocomplete.intent, texts[i]));
		}
		params.getSearchButton().performClick();
		return shadowOf(form).getNextStartedActivity();
	}

	/**
	 * The first journey of the results, opened and loaded.
	 */
	public static JourneyDetailActivity openFirstJourney(Intent found) {
		JourneysFoundActivity results = Robolectric.buildActivity(JourneysFoundActivity.class, found).setup().get();
		ListView list = results.findViewById(android.R.id.list);
		AppTestUtils.waitFor(() -> list.getAdapter().getCount() > 2);
		shadowOf(list).performItemClick(1);
		JourneyDetailActivity journey = Robolectric.buildActivity(JourneyDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
		AppTestUtils.waitFor(() -> ((ViewSwitcher)journey.findViewById(R.id.view_switcher)).getDisplayedChild() == 1);
		return journey;
	}

	/**
	 * The last trip of the journey's detail.
	 */
	public static TripCourse lastTripCourse(JourneyDetailActivity journey) {
		ViewGroup content = journey.findViewById(R.id.content);
		TripCourse trip = null;
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof TripCourse)
				trip = (TripCourse)content.getChildAt(i);
		return trip;
	}
}
