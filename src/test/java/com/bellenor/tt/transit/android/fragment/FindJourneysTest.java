package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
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
		RecyclerView list = findJourneys(main, "Central", "Harbour", "1030");
		assertEquals(1, GlobalContext.get().getFjParamsDb().getHistItems().size());

		ViewGroup trips = firstJourneyDetail(main, list);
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
