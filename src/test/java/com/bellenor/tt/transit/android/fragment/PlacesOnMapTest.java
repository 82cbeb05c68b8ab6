/*
 * Exercises the map of the map-mode journey search and of the journey detail by sending touch
 * events to the activity's map wrapper layout at screen points got from the map projection.
 * openMapOfStops fills main, map and mapFragment, which pin and dialog then read, so the first two
 * tests call it before anything else; the third starts with a timetable and sets main and map
 * itself, leaving mapFragment unused. Pins are found through the map fragment's lookup by place
 * id, and pop-ups by their tag in the map fragment's parent fragment manager.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.standAt;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stop;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.tap;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.tapInInfoWindow;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.tapPin;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Job 8: the drawer's map shows the stops of the timetable as pins; a pin's info window sets the
 * start and via of the map-mode search or opens the stop pop-up, and a place pressed long on the
 * map is saved from its pop-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlacesOnMapTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	/**
	 * Set by openMapOfStops; map is filled by the getMapAsync callback.
	 */
	private MainActivity main;
	private GoogleMapWrp map;
	private FjParamMapFragment2 mapFragment;

	/**
	 * The device stands at Market Square with its location allowed; the drawer's map item turns the
	 * journey form into the map-mode search, whose map centres there.
	 */
	private void openMapOfStops() throws Exception {
		// The location is set before the activity starts and the map opens.
		standAt(48.2110, 16.3780);
		main = AppTestUtils.startMainActivity();
		// The timetable group is chosen before the map item is clicked.
		GlobalContext.get().getCommonDb().setSelectedGroupId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)));
		main.findViewById(R.id.map).performClick();
		// The cast holds only if the map item left the journey form in the main frame.
		FjParamFragment form = (FjParamFragment) current(main);
		waitFor(() -> form.getMapFragment() != null);
		mapFragment = form.getMapFragment();
		main.getMapAsync(m -> map = m);
		// Waits until the callback has handed over the map and its camera is at zoom 14 or closer.
		waitFor(() -> map != null && map.getCameraPosition().zoom >= 14);
	}

	/**
	 * Waits for the map fragment to hold a marker for the place's id, then returns the Google Maps
	 * marker inside that wrapper.
	 */
	private Marker pin(IPlaceDesc place) {
		waitFor(() -> mapFragment.getMarkerWithPlace(place.getPlaceId()) != null);
		return mapFragment.getMarkerWithPlace(place.getPlaceId()).getMarker();
	}

	/**
	 * Two waits: the fragment is added under the tag before its Dialog is created, and getDialog()
	 * stays null until it is.
	 */
	private DialogFragment dialog(String tag) {
		waitFor(() -> mapFragment.getParentFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) mapFragment.getParentFragmentManager().findFragmentByTag(tag);
		waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
		return dialog;
	}

	@Test
	public void pinsGiveTheMapSearchItsStartAndVia() throws Exception {
		openMapOfStops();
		Fragment form = current(main);
		View bottomPanel = form.getView().findViewById(R.id.bottom_panel);
		// Checked first, so the later check proves that the info window button set the start.
		assertFalse(shownTexts(bottomPanel).contains("Market Square"));

		Marker marketSquare = pin(stop("Market Square"));
		tapPin(main, map, marketSquare);
		// The from button of the info window makes the stop the search's start and closes the
		// window.
		tapInInfoWindow(main, map, mapFragment, marketSquare, R.id.btn_from);
		waitFor(() -> shownTexts(bottomPanel).contains("Market Square"));
		assertFalse(marketSquare.isInfoWindowShown());

		// the map centres on the start; the user zooms out to see the next stop
		map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(map.getCameraPosition().target, 14)));
		IPlaceDesc oldTown = stop("Old Town");
		Marker pin = pin(oldTown);
		tapPin(main, map, pin);
		tapInInfoWindow(main, map, mapFragment, pin, R.id.btn_via);
		waitFor(() -> shownTexts(bottomPanel).contains("Old Town"));
		// the via's own pin offers to remove it
		waitFor(() -> mapFragment.getMarkerWithPlace(oldTown.getPlaceId()).getMarkerType() == MapPinCache.MARKER_TYPE_VIA);
		// The marker is looked up again once its type is via, and the tap goes to that one.
		Marker viaPin = pin(oldTown);
		tapPin(main, map, viaPin);
		tapInInfoWindow(main, map, mapFragment, viaPin, R.id.btn_remove_via);
		waitFor(() -> !shownTexts(bottomPanel).contains("Old Town"));
		// Removing the via leaves Market Square's pin as the start.
		assertEquals(MapPinCache.MARKER_TYPE_START, mapFragment.getMarkerWithPlace(stop("Market Square").getPlaceId()).getMarkerType());
	}

	@Test
	public void aPinOpensTheStopPopUpAndAPlacePressedLongIsSavedFromItsOwn() throws Exception {
		openMapOfStops();
		Marker marketSquare = pin(stop("Market Square"));
		tapPin(main, map, marketSquare);
		// Tapping the stop name in the info window opens the stop pop-up.
		tapInInfoWindow(main, map, mapFragment, marketSquare, R.id.text1);
		DialogFragment popUp = dialog(StopDetailDialog.FRAGMENT_TAG);
		// The texts are read from the dialog window's decor view, which holds all of its content.
		View stopContent = popUp.getDialog().getWindow().getDecorView();
		// no licence is recorded, so the departures end at the app's own licence message
		waitFor(() -> shownTexts(stopContent).stream().anyMatch(t -> t.startsWith(main.getString(R.string.err_license_not_valid))));
		// The pop-up's first shown text is the stop's name.
		assertEquals("Market Square", shownTexts(stopContent).get(0));
		// The stop pop-up is cancelled before the long press, so the next pop-up can be told apart
		// from it.
		popUp.getDialog().cancel();

		Point p = map.getProjection().toScreenLocation(LocationUtils.createLatLng(new LocPoint(48209000, 16376000)));
		// The place is built from the point converted back from screen pixels, so it matches where
		// the press lands on the map, not the exact coordinates given above.
		CustomPlaces.UnnamedPlace place = new CustomPlaces.UnnamedPlace(LocationUtils.createLocPoint(map.getProjection().fromScreenLocation(p)));
		long t = SystemClock.uptimeMillis();
		// A long press: DOWN, then the looper runs a full second, longer than the platform's
		// long-press timeout, then UP at the same point with the same down time.
		main.getMapWrapperLayout().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.getMapWrapperLayout().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		// A marker for the unnamed place is found by its place id, and its info window opens by
		// itself after the long press.
		Marker pin = pin(place);
		waitFor(pin::isInfoWindowShown);

		tapInInfoWindow(main, map, mapFragment, pin, R.id.text1);
		// The tag still finds the cancelled stop pop-up until the new one replaces it, so this
		// waits for a different fragment before dialog() reads it.
		waitFor(() -> popUp != mapFragment.getParentFragmentManager().findFragmentByTag(StopDetailDialog.FRAGMENT_TAG));
		DialogFragment placePopUp = dialog(StopDetailDialog.FRAGMENT_TAG);
		View content = placePopUp.getDialog().getWindow().getDecorView();
		// a place that is no stop lists the stops around it
		waitFor(() -> shownTexts(content).contains(main.getString(R.string.stop_detail_stations_around)) && shownTexts(content).contains("Market Square"));
		((AlertDialog) placePopUp.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		// The neutral button of the place pop-up opens the naming dialog.
		DialogFragment naming = dialog(NameUserPlaceCandidateDialog.FRAGMENT_TAG);
		((EditText) naming.getDialog().findViewById(R.id.edit_text_name)).setText("Home");
		((AlertDialog) naming.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving goes through the places db, so this waits until the place is there.
		waitFor(() -> GlobalContext.get().getPlacesDb().containsUserPlace(place));
		assertEquals("Home", GlobalContext.get().getPlacesDb().getUserPlace(place).getName());
		// After saving, the map holds a marker for the user place now stored.
		assertNotNull(mapFragment.getMarkerWithPlace(GlobalContext.get().getPlacesDb().getUserPlace(place)));
	}

	@Test
	public void theJourneyDetailDrawsItsJourneyWhoseStopsOpenTheirDepartures() throws Exception {
		// Here main and map are set without openMapOfStops, so mapFragment is not used in this
		// test.
		main = SearchTestUtils.startWithTimetable();
		firstJourneyDetail(main, findJourneys(main, "Central", "Harbour", null));
		FjDetailFragment detail = (FjDetailFragment) current(main);
		// The detail's header view is waited for before it is clicked.
		waitFor(() -> detail.getView().findViewById(R.id.dummy_header) != null);

		// a tap on the header lowers the detail and shows the whole map
		detail.getView().findViewById(R.id.dummy_header).performClick();
		main.getMapAsync(m -> map = m);
		waitFor(() -> map != null && map.getCameraPosition().zoom >= 14);
		// the change of lines at Old Town
		Point p = map.getProjection().toScreenLocation(LocationUtils.createLatLng(stop("Old Town").getLocPoint(LocPoint.INVALID)));
		tap(main, p.x, p.y);
		// The point is worked out again in case the first tap moved the camera.
		p = map.getProjection().toScreenLocation(LocationUtils.createLatLng(stop("Old Town").getLocPoint(LocPoint.INVALID)));
		// The second tap lands 4 pixels above the info window's bottom edge, whose distance above
		// the pin comes from the pin cache, so it hits inside the window.
		tap(main, p.x, p.y - GlobalContext.get().getMapPinCache().getInfoWindowBottomOffsetPixels(0, -1, true, false, MapPinCache.MARKER_TYPE_NORMAL) - 4);

		// Here the pop-up belongs to the detail's child fragment manager, not to a map fragment's
		// parent.
		waitFor(() -> detail.getChildFragmentManager().findFragmentByTag(StopDetailDialog.FRAGMENT_TAG) != null);
		DialogFragment popUp = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag(StopDetailDialog.FRAGMENT_TAG);
		waitFor(() -> popUp.getDialog() != null && shownTexts(popUp.getDialog().getWindow().getDecorView()).contains("Harbour"));
		// The pop-up is titled with the stop where the lines change, and it lists the departures
		// towards Harbour.
		assertEquals("Old Town", shownTexts(popUp.getDialog().getWindow().getDecorView()).get(0));
	}
}
