package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.dialog.TripRestrictionsDialog;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 9: a journey's detail asks the connections service for its price and restrictions, shows the
 * price of each tariff, and a tap on the restrictions lists them in their dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyPriceTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * Line 1 from Central Station to Old Town, then line 2 to Harbour: 2.2 km, at 1.00 EUR and
	 * 0.40 EUR a km for an adult; each line has a restriction.
	 */
	@Test
	public void journeyDetailShowsItsPriceAndOpensItsRestrictions() throws Exception {
		WsStandIn.start();
		MainActivity main = SearchTestUtils.startWithTimetable();
		firstJourneyDetail(main, findJourneys(main, "Central", "Harbour", "1030"));
		Fragment detail = current(main);
		View price = detail.getView().findViewById(R.id.root_price);
		waitFor(price::isShown);
		List<String> texts = shownTexts(price);
		assertTrue(texts.toString(), texts.contains("Central Station - Harbour") && texts.contains("1.89 EUR (2.2 km)"));

		View restrictions = detail.getView().findViewById(R.id.root_restrictions);
		assertEquals("1 exception, 1 exclusion", ((TextView) restrictions.findViewById(R.id.txt_restrictions)).getText().toString());
		restrictions.performClick();
		waitFor(() -> restrictionsDialog(detail) != null && restrictionsDialog(detail).getDialog() != null && restrictionsDialog(detail).getDialog().isShowing());
		texts = shownTexts(restrictionsDialog(detail).getDialog().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Day passes are not valid on line 2"));
	}

	private static TripRestrictionsDialog restrictionsDialog(Fragment detail) {
		for (Fragment f : detail.getChildFragmentManager().getFragments()) {
			if (f instanceof TripRestrictionsDialog) return (TripRestrictionsDialog) f;
		}
		return null;
	}
}
