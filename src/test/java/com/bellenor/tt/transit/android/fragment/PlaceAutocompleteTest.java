/*
 * Drives the place field of the stations screen through its autocomplete fragment and checks that
 * a place picked from typed suggestions, or from a stop pin on the select-on-map map, comes back
 * into that field. openAutocomplete fills the fields main, stations and ac, and rows,
 * typeAndWaitFor and placeField all read them, so every test calls it first. WsStandIn.start runs
 * once before any test of the class, and rows lays the list out at a fixed size before reading it,
 * since a RecyclerView creates its row views only during layout.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.tapInInfoWindow;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.tapPin;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.ImmutableList;

import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Job 7: the place field of the stations screen opens the autocomplete, which suggests the
 * timetable's stops, the saved places and Google places, or lets the place be chosen on the map;
 * the chosen place comes back to the field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaceAutocompleteTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * Set by openAutocomplete and null until it runs.
	 */
	private MainActivity main;
	private FdPreviewFragment stations;
	private Ac2Fragment ac;

	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	private void openAutocomplete() throws Exception {
		main = AppTestUtils.startMainActivity();
		GlobalContext gct = GlobalContext.get();
		// The timetable group is chosen before the stations screen is opened.
		gct.getCommonDb().setSelectedGroupId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)));
		main.findViewById(R.id.stations).performClick();
		waitFor(() -> current(main) instanceof FdPreviewFragment);
		stations = (FdPreviewFragment) current(main);
		stations.getView().findViewById(R.id.param_place).performClick();
		// The autocomplete is looked up by its tag in the activity's fragment manager, not as the
		// fragment in the main frame.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FdPreviewFragment:Ac2Fragment") != null);
		ac = (Ac2Fragment) main.getSupportFragmentManager().findFragmentByTag("FdPreviewFragment:Ac2Fragment");
		// Waits until the fragment is resumed, so its field and list exist before anything is
		// typed.
		waitFor(ac::isResumed);
	}

	private List<String> rows() {
		RecyclerView list = ac.getView().findViewById(R.id.recycler_view);
		// Both sizes are exact: 360 matches the screen width set by the class qualifier, and 2000
		// is taller than the 800dp screen, so more rows get bound and read than the screen would
		// show.
		list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 2000);
		return shownTexts(list);
	}

	/**
	 * setText replaces the whole field, so a second call does not append to the first text.
	 */
	private void typeAndWaitFor(String text, String row) {
		((EditText) ac.getView().findViewById(R.id.edit_text)).setText(text);
		waitFor(() -> rows().contains(row));
	}

	private List<String> placeField() {
		return shownTexts(stations.getView().findViewById(R.id.param_place));
	}

	@Test
	public void suggestsStopsSavedPlacesAndGooglePlacesAndReturnsTheChosenOne() throws Exception {
		GlobalContext gct = GlobalContext.get();
		// the Google key comes with the timetable catalogue
		ITaskParam catalogue = (ITaskParam) gct.createTiParam();
		gct.getCommonDb().setTiResult((ICgwsTiResult) catalogue.createResult(gct, new TaskSimple(catalogue, null)));
		// The row shown is the name passed here, "Home", not the "Garden" of the place itself; the
		// places are seeded before the autocomplete opens.
		gct.getPlacesDb().addUserPlace(new CustomPlaces.NamedPlace(new LocPoint(48215000, 16380000), "Garden", "Home street 5"), "Home", "Home street 5");
		openAutocomplete();

		typeAndWaitFor("Hom", "Home");
		// The second typing replaces "Hom"; "Mark" brings up the stop Market Square.
		typeAndWaitFor("Mark", "Market Square");
		// Rows from the Google places service end with this string resource.
		String google = main.getString(R.string.ac_google_ac_item_suffix);
		waitFor(() -> rows().stream().anyMatch(row -> row.endsWith(google)));

		RecyclerView list = ac.getView().findViewById(R.id.recycler_view);
		View googleRow = null;
		// Keeps the last child whose texts end with the suffix; the wait above means at least one
		// such row exists.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shownTexts(list.getChildAt(i)).stream().anyMatch(row -> row.endsWith(google)))
				googleRow = list.getChildAt(i);
		}
		googleRow.performClick();
		// The autocomplete is gone once its tag no longer finds a fragment.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FdPreviewFragment:Ac2Fragment") == null);
		waitFor(() -> placeField().contains("Market Square"));
	}

	@Test
	public void returnsAPlaceChosenOnTheMap() throws Exception {
		openAutocomplete();
		// Checked first, so the final check proves that the pick on the map set the field.
		assertFalse(placeField().contains("Old Town"));
		Toolbar toolbar = ac.getView().findViewById(R.id.action_bar);
		// Fires the menu action directly, with no flags, rather than tapping the toolbar.
		toolbar.getMenu().performIdentifierAction(R.id.select_on_map, 0);
		waitFor(() -> ac.getMapFragment() instanceof SelectPlaceOnMapFragment2);
		SelectPlaceOnMapFragment2 mapFragment = (SelectPlaceOnMapFragment2) ac.getMapFragment();
		// A one-element array, because the callback cannot assign a local variable.
		GoogleMapWrp[] map = new GoogleMapWrp[1];
		main.getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && mapFragment.isMapAndFragmentReady());
		// the user moves the map to the town
		map[0].moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(new LocPoint(48212000, 16380000)), 15)));

		IPlaceDesc oldTown = stop("Old Town");
		// The stop's pin appears only once the map shows its area, so this waits for it.
		waitFor(() -> mapFragment.getMarkerWithPlace(oldTown.getPlaceId()) != null);
		Marker pin = mapFragment.getMarkerWithPlace(oldTown.getPlaceId()).getMarker();
		tapPin(main, map[0], pin);
		tapInInfoWindow(main, map[0], mapFragment, pin, R.id.btn_select);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FdPreviewFragment:Ac2Fragment") == null);
		waitFor(() -> placeField().contains("Old Town"));
		// Once the place is chosen, the map view is no longer visible.
		assertTrue(main.findViewById(R.id.map_view).getVisibility() != View.VISIBLE);
	}

	@Test
	public void suggestsAStopByAnyWordOfItsName() throws Exception {
		openAutocomplete();
		// "Park" is the second word of "North Park", yet it still brings the stop up.
		typeAndWaitFor("Park", "North Park");
	}
}
