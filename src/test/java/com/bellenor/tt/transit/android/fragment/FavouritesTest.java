/*
 * Checks the history and favourites tabs of the search form. The first test runs a search, marks
 * it favourite from the results menu and goes back to the form. It then reads the history tab
 * (index 1) and the favourites tab (index 2) through tab and page, and uses the favourite's fill
 * button. The second test adds history items straight to FjParamsDb and checks that a route is
 * kept once, newest first.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 14: a search made from the form goes into the form's history tab; marked favourite in the
 * results' menu, it shows in the favourites tab, whose fill button puts it back into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void searchGoesToHistoryAndFavouriteFillsTheForm() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		FjParamFragment form = (FjParamFragment) current(main);
		// The favourites tab is empty before any search is marked.
		assertEquals(List.of(), tab(form, 2));
		findJourneys(main, "Central", "Harbour", null);
		shadowOf(main).clickMenuItem(R.id.add_to_fav);

		main.getOnBackPressedDispatcher().onBackPressed();
		// The form must be resumed again before its tabs are read.
		waitFor(() -> current(main) instanceof FjParamFragment && current(main).isResumed());
		FjParamFragment back = (FjParamFragment) current(main);
		// The search went into history and the marked favourite into its tab, each shown by its
		// two stop names.
		assertEquals(List.of("Central Station", "Harbour"), tab(back, 1));
		assertEquals(List.of("Central Station", "Harbour"), tab(back, 2));

		// The origin is changed first, so the fill button is seen to replace it.
		back.setPlaceFrom(stop("Market"));
		((RecyclerView) page(back, 2).getView()).getChildAt(0).findViewById(R.id.btn_fill).performClick();
		List<String> path = shownTexts(back.getView().findViewById(R.id.param_path));
		assertTrue(path.toString(), path.contains("Central Station") && path.contains("Harbour"));
	}

	@Test
	public void historyKeepsARouteOnceNewestFirst() throws Exception {
		AppTestUtils.installTimetable();
		FjParamsDb db = GlobalContext.get().getFjParamsDb();
		// The route Central to Harbour with no via stops, as departures from now, with the default
		// options.
		FjParam there = new FjParam(new FjPathInfo(new PlaceGroup(ImmutableList.of(stop("Central")), false),
				new PlaceGroup(ImmutableList.of(stop("Harbour")), false), ImmutableList.of()), true, new DateTime(), FjExtParams.DEFAULT);
		GroupIdNormal group = new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT));
		db.addHistItem(there, group);
		// The reverse route counts as a different entry.
		db.addHistItem(there.cloneWithSwitchedDir(), group);
		// The same route at a later time adds no entry but moves it to the front. The list ends as
		// Central to Harbour, then the reverse.
		db.addHistItem(there.cloneWithStartDateTimeAndDepartures(new DateTime().plusHours(2), false), group);
		assertEquals("[Central Station -> Harbour, Harbour -> Central Station]", db.getHistItems().toString());
	}

	/**
	 * Selects the tab of the form and returns the texts of its list.
	 */
	private static List<String> tab(FjParamFragment form, int ind) {
		((TabLayout) form.getView().findViewById(R.id.indicator)).getTabAt(ind).select();
		// Selecting a tab moves the pager asynchronously, so the page is read only after the pager
		// reaches that index.
		waitFor(() -> ((ViewPager) form.getView().findViewById(R.id.pager)).getCurrentItem() == ind);
		return shownTexts(page(form, ind).getView());
	}

	private static Fragment page(FjParamFragment form, int ind) {
		// Pages are looked up by the tag "android:switcher:<pager id>:<index>" that a
		// FragmentPagerAdapter gives them. The method returns null until that page exists.
		return form.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + ind);
	}
}
