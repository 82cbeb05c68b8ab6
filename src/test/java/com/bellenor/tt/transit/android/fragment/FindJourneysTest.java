package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.pickTime;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.view.FjDetailTrip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 1: the search form, with a start time picked in its dialog, finds the journeys between two
 * stops; the results list them, and a tap on one opens its detail with its trips.
 */
@RunWith(RobolectricTestRunner.class)
public class FindJourneysTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void formFindsJourneysAndOpensTheDetailOfOne() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		FjParamFragment form = (FjParamFragment) current(main);
		form.setPlaceFrom(stop("Central"));
		form.setPlaceTo(stop("Harbour"));

		form.getView().findViewById(R.id.btn_date_time).performClick();
		pickTime(form, "1030");

		form.getView().findViewById(R.id.btn_find_journeys).performClick();
		waitFor(() -> current(main) instanceof FjResultFragment);
		RecyclerView list = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> list.getChildCount() > 1);
		assertEquals(1, GlobalContext.get().getFjParamsDb().getHistItems().size());

		list.getChildAt(0).performClick();
		waitFor(() -> current(main) instanceof FjDetailFragment);
		ViewGroup trips = current(main).getView().findViewById(R.id.root_trips);
		waitFor(() -> trips.getChildCount() > 1);
		int tripViews = 0;
		for (int i = 0; i < trips.getChildCount(); i++) {
			if (trips.getChildAt(i) instanceof FjDetailTrip) tripViews++;
		}
		// line 1 at 10:40 to Old Town, then line 2 to Harbour at 11:07
		assertEquals(2, tripViews);
		List<String> texts = shownTexts(trips);
		assertTrue(texts.toString(), texts.contains("10:40 AM") && texts.contains("11:07 AM"));
	}
}
