package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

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

/**
 * Job 2: the extended options opened from the search form forbid a vehicle category for the
 * current search only, and the next search carries that.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtParamsTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void forbiddenVehicleCategoryGoesIntoTheNextSearch() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		FjParamFragment form = (FjParamFragment) current(main);
		form.getView().findViewById(R.id.btn_more_options).performClick();
		form.getView().findViewById(R.id.root_adv_settings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

		FjExtParamActivity ext = Robolectric.buildActivity(FjExtParamActivity.class, intent).setup().get();
		// vehicle category 2: Bus
		waitFor(() -> ext.getWindow().getDecorView().findViewWithTag(2) != null);
		ext.getWindow().getDecorView().findViewWithTag(2).performClick();
		ext.onBackPressed();
		waitFor(() -> ext.getSupportFragmentManager().findFragmentByTag(FjExtParamActivity.FjExtParamQuestionDialog.FRAGMENT_TAG) != null);
		DialogFragment question = (DialogFragment) ext.getSupportFragmentManager().findFragmentByTag(FjExtParamActivity.FjExtParamQuestionDialog.FRAGMENT_TAG);
		((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(ext::isFinishing);
		shadowOf(main).receiveResult(intent, shadowOf(ext).getResultCode(), shadowOf(ext).getResultIntent());

		form.setPlaceFrom(stop("Central"));
		form.setPlaceTo(stop("Harbour"));
		form.getView().findViewById(R.id.btn_find_journeys).performClick();
		waitFor(() -> current(main) instanceof FjResultFragment);

		GlobalContext gct = GlobalContext.get();
		for (VehCatIdWithState vehCat : gct.getFjParamsDb().getLastParam().getExtParams().getVehCatIdWithStates()) {
			assertEquals(vehCat.getVehCatId() != 2, vehCat.getEnabled());
		}
		assertEquals(2, gct.getFjParamsDb().getLastParam().getExtParams().getVehCatIdWithStates().size());
		// only for this search: the defaults keep every category
		for (VehCatIdWithState vehCat : gct.getCommonDb().getDefaultFjExtParams().getVehCatIdWithStates()) {
			assertTrue(vehCat.getEnabled());
		}
	}
}
