package com.bellenor.tt.transit.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.view.FdStopPreviewView;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeUtils;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the search screens share. The stand-in timetable (stubs/data/brookfield.cg)
 * runs line 1 from Central Station at 05:40 and every hour after, by Market Square to Old Town,
 * where line 2 goes on to Harbour.
 */
public class SearchTestUtils {
	/**
	 * The main screen once the timetable is chosen (as the first run's wizard leaves it) and has a
	 * licence, which only the tests record.
	 */
	public static MainActivity startWithTimetable() throws Exception {
		// runs due within minutes show countdowns and live info instead of their times; the tests
		// ask from 10:30, so the clock stands at 06:00 of the day unless a test has set its own
		if (Math.abs(DateTimeUtils.currentTimeMillis() - System.currentTimeMillis()) < 60000L)
			DateTimeUtils.setCurrentMillisFixed(new DateMidnight().getMillis() + 6 * 3600000L);
		MainActivity main = AppTestUtils.startMainActivity();
		GlobalContext gct = GlobalContext.get();
		gct.getCommonDb().setSelectedGroupId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)));
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateMidnight().plusDays(30)), false, ImmutableList.of());
		waitFor(() -> gct.getCommonDb().getAvailTtInfos() != null);
		// the device has been up for a while, as screens that refresh their online info now and
		// then take it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		return main;
	}

	/**
	 * The device stands at the point (degrees) with its location allowed, whichever context of the
	 * app asks for it.
	 */
	public static void standAt(double latitude, double longitude) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		for (Context c : new Context[] { app, GlobalContext.get().getAndroidContext() })
			shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * The first stop that the engine suggests for a name.
	 */
	public static IPlaceDesc stop(String name) {
		GlobalContext gct = GlobalContext.get();
		ITaskParam param = gct.getFactory().createAcGetSuggestionsParam(
				gct.getPlacesDb().createAcAlgId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)), null),
				name, LocPoint.INVALID, false, false, ImmutableList.of(), 1, 0);
		return ((AcGetSuggestionsResult) param.createResult(gct, new TaskSimple(param, null))).suggestions.get(0).placeDesc;
	}

	/**
	 * Starts the form's search between two stops, from a morning time (hh mm) where one is given.
	 */
	public static void searchJourneys(MainActivity main, String from, String to, String hhmm) {
		searchJourneys(main, stop(from), stop(to), hhmm);
	}

	/**
	 * Starts the form's search between two places, from a morning time (hh mm) where one is given.
	 */
	public static void searchJourneys(MainActivity main, IPlaceDesc from, IPlaceDesc to, String hhmm) {
		FjParamFragment form = (FjParamFragment) current(main);
		form.setPlaceFrom(from);
		form.setPlaceTo(to);
		if (hhmm != null) {
			form.getView().findViewById(R.id.btn_date_time).performClick();
			pickTime(form, hhmm);
		}
		form.getView().findViewById(R.id.btn_find_journeys).performClick();
	}

	/**
	 * The form's search between two stops, from a morning time (hh mm) where one is given; returns
	 * the result list once it shows journeys.
	 */
	public static RecyclerView findJourneys(MainActivity main, String from, String to, String hhmm) {
		return findJourneys(main, stop(from), stop(to), hhmm);
	}

	/**
	 * The form's search between two places, from a morning time (hh mm) where one is given; returns
	 * the result list once it shows journeys.
	 */
	public static RecyclerView findJourneys(MainActivity main, IPlaceDesc from, IPlaceDesc to, String hhmm) {
		searchJourneys(main, from, to, hhmm);
		waitFor(() -> current(main) instanceof FjResultFragment);
		RecyclerView list = current(main).getView().findViewById(R.id.recycler_view);
		waitFor(() -> list.getChildCount() > 1);
		return list;
	}

	/**
	 * Opens the first journey of the results; returns the detail's trips once they show.
	 */
	public static ViewGroup firstJourneyDetail(MainActivity main, RecyclerView results) {
		results.getChildAt(0).performClick();
		waitFor(() -> current(main) instanceof FjDetailFragment);
		ViewGroup trips = current(main).getView().findViewById(R.id.root_trips);
		waitFor(() -> trips.getChildCount() > 1);
		return trips;
	}

	/**
	 * Drawer "stations", then Central Station chosen in the place field of that screen; returns
	 * the list of the stops found for it.
	 */
	public static RecyclerView stopPreviewsOfCentralStation(MainActivity main) {
		main.findViewById(R.id.stations).performClick();
		waitFor(() -> current(main) instanceof FdPreviewFragment);
		choosePlace(main, R.id.param_place, "Central Station");
		RecyclerView previews = current(main).getView().findViewById(R.id.recycler_view1);
		waitFor(() -> previews.getChildAt(0) instanceof FdStopPreviewView);
		return previews;
	}

	/**
	 * Chooses the stop by its name for a place field (place or direction) of the stations screen.
	 */
	public static void choosePlace(MainActivity main, int paramId, String name) {
		current(main).getView().findViewById(paramId).performClick();
		waitFor(() -> current(main) instanceof Ac2Fragment && current(main).isResumed());
		Ac2Fragment ac = (Ac2Fragment) current(main);
		((EditText) ac.getView().findViewById(R.id.edit_text)).setText(name);
		RecyclerView suggestions = ac.getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(suggestions).contains(name));
		clickRowWith(suggestions, name);
		waitFor(() -> current(main) instanceof FdPreviewFragment);
	}

	/**
	 * The departures of Central Station, from 10:30 today.
	 */
	public static FdDetailStopFragment departuresOfCentralStation(MainActivity main) {
		stopPreviewsOfCentralStation(main).getChildAt(0).performClick();
		waitFor(() -> current(main) instanceof FdDetailStopFragment);
		FdDetailStopFragment stop = (FdDetailStopFragment) current(main);
		shadowOf(main).clickMenuItem(R.id.change_time);
		pickTime(stop, "1030");
		RecyclerView list = stop.getView().findViewById(R.id.recycler_view);
		waitFor(() -> shownTexts(list).contains("10:40 AM"));
		return stop;
	}

	public static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
	}

	/**
	 * Waits while the clock runs too, so that animations end and transitions run.
	 */
	public static void waitFor(BooleanSupplier condition) {
		AppTestUtils.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Types a morning time (hh mm) into the date and time dialog shown by the fragment and confirms it.
	 */
	public static void pickTime(Fragment owner, String hhmm) {
		waitFor(() -> owner.getChildFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG) != null);
		AlertDialog picker = (AlertDialog) ((DateTimePickerDialog) owner.getChildFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG)).getDialog();
		int[] digits = { R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9 };
		for (char c : hhmm.toCharArray()) {
			picker.findViewById(digits[c - '0']).performClick();
		}
		if (picker.findViewById(R.id.btn_am).isShown()) {
			picker.findViewById(R.id.btn_am).performClick();
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !picker.isShowing());
	}

	/**
	 * Taps the first row of the list that shows the text.
	 */
	public static void clickRowWith(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shownTexts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row with " + text + " in " + shownTexts(list));
	}

	public static List<String> shownTexts(View view) {
		List<String> ret = new ArrayList<>();
		if (view instanceof TextView && view.isShown()) {
			ret.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ret.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return ret;
	}

	/**
	 * A tap on the map at the screen point.
	 */
	public static void tap(MainActivity main, int x, int y) {
		long t = SystemClock.uptimeMillis();
		main.getMapWrapperLayout().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		main.getMapWrapperLayout().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static void tapPin(MainActivity main, GoogleMapWrp map, Marker pin) {
		Point p = map.getProjection().toScreenLocation(pin.getPosition());
		tap(main, p.x, p.y);
		waitFor(pin::isInfoWindowShown);
	}

	/**
	 * A tap on a view of the info window the map shows, which stands centred over its pin (once it
	 * no longer shows that it is loading).
	 */
	public static void tapInInfoWindow(MainActivity main, GoogleMapWrp map, PmMapFragment2 mapFragment, Marker pin, int viewId) {
		waitFor(() -> mapFragment.getInfoWindow(pin).findViewById(viewId) != null);
		View window = mapFragment.getInfoWindow(pin);
		View target = window.findViewById(viewId);
		int x = target.getWidth() / 2, y = target.getHeight() / 2;
		for (View v = target; v != window; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point p = map.getProjection().toScreenLocation(pin.getPosition());
		int bottom = p.y - GlobalContext.get().getMapPinCache().getInfoWindowBottomOffsetPixels(0, 0, true, false, mapFragment.getMarkerWithPlace(pin).getMarkerType());
		tap(main, p.x - window.getWidth() / 2 + x, bottom - window.getHeight() + y);
	}
}
