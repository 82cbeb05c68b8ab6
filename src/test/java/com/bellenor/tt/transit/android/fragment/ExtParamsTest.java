/*
 * Runs searches with changed extended options and checks where the change ends up.
 * changeForThisSearch carries the round trip: it opens the options screen from the form, builds
 * that activity from the captured intent, applies a change, and answers the save question with its
 * negative button. It then hands the result back to the main activity. The first two tests check
 * the last search parameters against the stored defaults, or check the shown journey times. The
 * third test sets a remembered answer, so leaving the options screen saves without asking.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjExtParamActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.FjCommonClasses.VehCatIdWithState;
import com.bellenor.tt.transit.android.common.GlobalContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;

/**
 * Job 2: the extended options opened from the search form forbid a vehicle category for the
 * current search only, and the next search carries that; the search keeps to the options.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtParamsTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * The extended options opened from the search form, changed once they show (with the vehicle
	 * categories) and kept for this search only.
	 */
	private static void changeForThisSearch(MainActivity main, Consumer<FjExtParamActivity> change) {
		// The cast fails unless the search form is the current fragment.
		FjParamFragment form = (FjParamFragment) current(main);
		// More options is clicked first so that the advanced-settings row is there to click.
		form.getView().findViewById(R.id.btn_more_options).performClick();
		form.getView().findViewById(R.id.root_adv_settings).performClick();
		// Robolectric does not start the activity itself, so the intent is taken here. The same
		// intent routes the result back later.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

		FjExtParamActivity ext = Robolectric.buildActivity(FjExtParamActivity.class, intent).setup().get();
		// The vehicle categories are filled in after setup, so the change waits until the view
		// tagged 2 exists.
		waitFor(() -> ext.getWindow().getDecorView().findViewWithTag(2) != null);
		change.accept(ext);
		// Back does not finish the screen at once: it raises the save question, which is found by
		// its fragment tag.
		ext.onBackPressed();
		waitFor(() -> ext.getSupportFragmentManager().findFragmentByTag(FjExtParamActivity.FjExtParamQuestionDialog.FRAGMENT_TAG) != null);
		DialogFragment question = (DialogFragment) ext.getSupportFragmentManager().findFragmentByTag(FjExtParamActivity.FjExtParamQuestionDialog.FRAGMENT_TAG);
		((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative answer keeps the change for this search only, and the activity then
		// finishes.
		waitFor(ext::isFinishing);
		// Passes the options screen's result code and data to the main activity under the original
		// request, as the system would on return.
		shadowOf(main).receiveResult(intent, shadowOf(ext).getResultCode(), shadowOf(ext).getResultIntent());
	}

	@Test
	public void forbiddenVehicleCategoryGoesIntoTheNextSearch() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		// vehicle category 2: Bus
		changeForThisSearch(main, ext -> ext.getWindow().getDecorView().findViewWithTag(2).performClick());

		FjParamFragment form = (FjParamFragment) current(main);
		form.setPlaceFrom(stop("Central"));
		form.setPlaceTo(stop("Harbour"));
		form.getView().findViewById(R.id.btn_find_journeys).performClick();
		waitFor(() -> current(main) instanceof FjResultFragment);

		GlobalContext gct = GlobalContext.get();
		// Each category except id 2 must stay enabled, and id 2 must be disabled.
		for (VehCatIdWithState vehCat : gct.getFjParamsDb().getLastParam().getExtParams().getVehCatIdWithStates()) {
			assertEquals(vehCat.getVehCatId() != 2, vehCat.getEnabled());
		}
		// The timetable offers exactly two vehicle categories.
		assertEquals(2, gct.getFjParamsDb().getLastParam().getExtParams().getVehCatIdWithStates().size());
		// only for this search: the defaults keep every category
		for (VehCatIdWithState vehCat : gct.getCommonDb().getDefaultFjExtParams().getVehCatIdWithStates()) {
			assertTrue(vehCat.getEnabled());
		}
	}

	@Test
	public void minInterchangeTimeLeavesOutShorterChanges() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		// 15 min
		changeForThisSearch(main, ext -> ((Spinner) ext.findViewById(R.id.spinner_min_interchange_time)).setSelection(4));

		List<String> texts = shownTexts(firstJourneyDetail(main, findJourneys(main, "Central", "Harbour", "1030")));
		// line 1 at 10:40 reaches Old Town 13 minutes before line 2 leaves for Harbour, so the next line 2, at 12:07
		assertTrue(texts.toString(), texts.contains("10:40 AM") && texts.contains("12:07 PM"));
	}

	@Test
	public void rememberedSaveAnswerMakesTheChangeTheDefault() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		// A remembered answer of 1 skips the save question altogether.
		GlobalContext gct = GlobalContext.get();
		// the question was answered "save" with its box checked before
		gct.getUsageDb().setFjExtParamAction(1);
		FjParamFragment form = (FjParamFragment) current(main);
		form.getView().findViewById(R.id.btn_more_options).performClick();
		form.getView().findViewById(R.id.root_adv_settings).performClick();
		FjExtParamActivity ext = Robolectric.buildActivity(FjExtParamActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> ext.getWindow().getDecorView().findViewWithTag(2) != null);
		ext.getWindow().getDecorView().findViewWithTag(2).performClick();
		ext.onBackPressed();

		// With the answer remembered, back finishes the screen at once, with no dialog to answer.
		assertTrue(ext.isFinishing());
		// The change goes straight into the stored defaults, not into one search.
		List<VehCatIdWithState> defaults = gct.getCommonDb().getDefaultFjExtParams().getVehCatIdWithStates();
		assertEquals(2, defaults.size());
		for (VehCatIdWithState vehCat : defaults) {
			assertEquals(vehCat.getVehCatId() != 2, vehCat.getEnabled());
		}
	}
}
