/*
 * Keeps the form's path as an FjPathInfo, stored in the saved state across recreation, and marks
 * the map content changed whenever setPathInfo receives a different path. The base map fragment
 * calls onShowMapContent to draw the pins, changeCameraToDefaultIfCan to frame the path and
 * getInfoWindowInherited to build the popup of a pin. The popup's buttons do not change the path
 * here but broadcast the chosen place with a reason and a via action, which a registered subclass
 * of OnPlaceOnMapSelectedReceiver receives and applies to the form.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.databinding.FjParamMapInfoWindowBinding;
import com.bellenor.tt.cg.an.app.databinding.FjParamMapInfoWindowRemoveViaBinding;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * The map of the journey search form in bottom-panel mode. It shows the places of the path with
 * start, via and end pins, and the info window of a place sets it as start, end or via, or
 * removes a via, through OnPlaceOnMapSelectedReceiver.
 */
public class FjParamMapFragment2 extends PmMapFragment2 {
	/**
	 * The class name, used as the tag of this fragment.
	 */
	public static final String FRAGMENT_TAG = FjParamMapFragment2.class.getName();

	/**
	 * Null until set or restored; with null, no path pins are drawn and the camera can only move
	 * to the last known location.
	 */
	private FjCommonClasses.FjPathInfo pathInfo;
	/**
	 * Last info window built for a live marker, reused while its tag matches the requested cache
	 * id; cached builds set it back to null.
	 */
	private View infoWindow;

	public static FjParamMapFragment2 newInstance() {
		return new FjParamMapFragment2();
	}

	public void setPathInfo(final FjCommonClasses.FjPathInfo pathInfo) {
		// Before the saved state is restored the call is deferred and replayed, so the value
		// restored in onCreate cannot overwrite this newer path.
		if (!isStateRestored()) {
			runWhenStateRestored(new Runnable() {
				@Override
				public void run() {
					setPathInfo(pathInfo);
				}
			});
		} else if (!EqualsUtils.equalsCheckNull(this.pathInfo, pathInfo)) {
			// An equal path, null included, is ignored, so the map is not redrawn for nothing.
			this.pathInfo = pathInfo;
			setMapContentChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Uses the same key as onSaveInstanceState.
			pathInfo = savedInstanceState.getParcelable("pathInfo");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pathInfo", pathInfo);
	}

	@Override
	public boolean onShowMapContent(GoogleMapWrp map) {
		// Start, end and via pins left from an earlier path are switched to the normal type before
		// the current path is drawn.
		switchMarkersType(map, MapPinCache.MARKER_TYPE_START, MapPinCache.MARKER_TYPE_NORMAL);
		switchMarkersType(map, MapPinCache.MARKER_TYPE_END, MapPinCache.MARKER_TYPE_NORMAL);
		switchMarkersType(map, MapPinCache.MARKER_TYPE_VIA, MapPinCache.MARKER_TYPE_NORMAL);

		if (pathInfo != null) {
			for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
				// Group 0 is the start, the last group the end, and any between are vias. Example:
				// with 3 groups, 0 is start, 1 via and 2 end; with one group the test for 0 comes
				// first, so it is the start.
				int markerType = i == 0 ? MapPinCache.MARKER_TYPE_START : i + 1 == pathInfo.getPlaceGroupCount() ? MapPinCache.MARKER_TYPE_END : MapPinCache.MARKER_TYPE_VIA;
				// Every place of a group gets the group's pin type.
				for (CmnPlaces.IPlaceDesc place : pathInfo.getPlaceGroupAt(i).getPlaces())
					addMarkerIfValidLocPoint(map, place, markerType, true);
			}
		}

		// The camera is reset only when the path changes, not each time the map comes back.
		return false;
	}

	@Override
	public void changeCameraToDefaultIfCan(GoogleMapWrp map, boolean animate, GoogleMap.CancelableCallback callback) {
		// The camera fits the located places of the path. Without any, it moves to the last known
		// location at zoom 16 while the map is still zoomed out below 4.
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		// Counts the located places so the camera can choose between bounds, one place, or
		// neither.
		int located = 0;
		CmnPlaces.IPlaceDesc lastLocated = null;
		for (int i = 0; pathInfo != null && i < pathInfo.getPlaceGroupCount(); i++) {
			for (CmnPlaces.IPlaceDesc place : pathInfo.getPlaceGroupAt(i).getPlaces()) {
				// Places without a valid location are left out of both the bounds and the count.
				LocPoint p = place.getLocPoint(LocPoint.INVALID);
				if (p.isValid()) {
					bounds.include(LocationUtils.createLatLng(p));
					lastLocated = place;
					located++;
				}
			}
		}

		if (located > 1) {
			// Two or more points give real bounds, framed with the base fragment's default
			// padding.
			changeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), getDefaultMapContentPadding()), animate, true, callback);
		} else if (located == 1) {
			// One place is centred at its own preferred zoom rather than at bounds around a single
			// point.
			changeCamera(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(lastLocated.getLocPoint(LocPoint.INVALID)), lastLocated.getPrefferedZoomLevel()), animate, true, callback);
		} else {
			LocPoint curLoc = LocationHandler.getLastKnownLocPoint(GlobalContext.get().getAndroidContext());
			// A null camera position leaves the camera where it is, as does an invalid last known
			// location.
			if (curLoc.isValid() && map.getCameraPosition() != null && map.getCameraPosition().zoom < 4) {
				changeCamera(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(curLoc), 16), animate, true, callback);
			}
		}
	}

	@Override
	public View getInfoWindowInherited(Context context, final CmnPlaces.IPlaceDesc place, int curMarkerType, String infoWindowCacheId, boolean isCaching) {
		// A live request for the same cache id returns the window built earlier with its touch
		// listeners; cached builds always make a new view.
		if (!isCaching && (infoWindow != null) && infoWindow.getTag().equals(infoWindowCacheId)) {
			return infoWindow;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; setupInfoWindowCore then fills in the place itself.
		ViewGroup infoWindowsView = (ViewGroup) inflater.inflate(R.layout.pm_info_window, null);
		setupInfoWindowCore(infoWindowsView, place);

		// A via place offers its removal; any other place can become the start, the end or a via.
		View[] btns;
		// Each pair is {reason, viaAction} as listed on sendBroadcast: remove-via is {2, 2}, and
		// from, to and via are {0, 0}, {1, 0} and {2, 0}, so the via button replaces the last via
		// or adds one.
		int[][] btnActions;
		if (curMarkerType == MapPinCache.MARKER_TYPE_VIA) {
			FjParamMapInfoWindowRemoveViaBinding binding = FjParamMapInfoWindowRemoveViaBinding.inflate(inflater, infoWindowsView, true);
			btns = new View[] { binding.btnRemoveVia };
			btnActions = new int[][] { { 2, 2 } };
		} else {
			FjParamMapInfoWindowBinding binding = FjParamMapInfoWindowBinding.inflate(inflater, infoWindowsView, true);
			btns = new View[] { binding.btnFrom, binding.btnTo, binding.btnVia };
			btnActions = new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 } };
		}

		Marker marker = null;
		// No marker may be found for the place; then a live window gets no touch listeners and is
		// not attached to a marker.
		MarkerWithPlace mwp = getMarkerWithPlace(place.getPlaceId());
		if (mwp != null) {
			marker = mwp.getMarker();
		}

		for (int i = 0; i < btns.length; i++) {
			final int reason = btnActions[i][0];
			final int viaAction = btnActions[i][1];
			// The map draws a live info window as an image, so its buttons need the marker-bound
			// touch listener; a cached view takes ordinary clicks, which also dismiss the place
			// dialog.
			if (!isCaching) {
				if (marker != null) {
					OnInfoWindowElemTouchListener listener = new OnInfoWindowElemTouchListener(btns[i], null, getResources().getDrawable(R.drawable.info_window_btn_pressed)) {
						@Override
						protected void onClickConfirmed(View view, Marker marker) {
							// Hides the window before sending, so the popup is gone when the
							// receiver changes the form.
							marker.hideInfoWindow();
							OnPlaceOnMapSelectedReceiver.sendBroadcast(getContext(), place, reason, viaAction, false);
						}
					};
					listener.setMarker(marker);
					btns[i].setOnTouchListener(listener);
				}
			} else {
				btns[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnPlaceOnMapSelectedReceiver.sendBroadcast(getContext(), place, reason, viaAction, false);
						dismissPlaceDialog();
					}
				});
			}
		}

		if (!isCaching && marker != null) {
			// The bottom offset depends on the pin's colours, size and marker type, so the window
			// is placed for the pin it belongs to.
			setMarkerWithInfoWindow(marker, infoWindowsView, getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(
					place.getStyledIcon(getGct()).getDefaultColor(context), place.getStyledIcon(getGct()).getColorByTag(CmnClasses.ColorWtTag.TAG_SECONDARY_COLOR), place.getShowSmallPin(), false, curMarkerType));
		}

		// The tag is the cache id compared in the reuse check at the top.
		infoWindowsView.setTag(infoWindowCacheId);
		// Only live views are kept for reuse.
		infoWindow = isCaching ? null : infoWindowsView;

		if (isCaching) {
			((BoundedLinearLayout) infoWindowsView).setMaximumWidth(0);
		}

		return infoWindowsView;
	}

	/**
	 * Local broadcast carrying the chosen place; subclasses implement onPlaceOnMapSelected and are
	 * registered to receive it.
	 */
	public static abstract class OnPlaceOnMapSelectedReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
		private static final String BUNDLE_PLACE = "place";
		private static final String BUNDLE_REASON = "reason";
		private static final String BUNDLE_VIA_ACTION = "viaAction";
		private static final String BUNDLE_PLACE_OF_INTERCHANGE = "placeOfInterchange";
		/**
		 * Built from the class name, so the action is unique to this receiver.
		 */
		private static final String ACTION = OnPlaceOnMapSelectedReceiver.class.getName() + ".ACTION";

		public OnPlaceOnMapSelectedReceiver() {
			super(ACTION);
		}

		/**
		 * reason: 0 start, 1 end, 2 via; viaAction (for a via): 0 replace the last via or add
		 * one, 1 add one, 2 remove the via holding the place.
		 */
		public static void sendBroadcast(Context c, CmnPlaces.IPlaceDesc place, int reason, int viaAction, boolean placeOfInterchange) {
			// The place travels as a Parcelable extra together with the reason, the via action and
			// the interchange flag.
			sendBroadcast(c, new Intent(ACTION)
					.putExtra(BUNDLE_PLACE, place)
					.putExtra(BUNDLE_REASON, reason)
					.putExtra(BUNDLE_VIA_ACTION, viaAction)
					.putExtra(BUNDLE_PLACE_OF_INTERCHANGE, placeOfInterchange));
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			CmnPlaces.IPlaceDesc place = intent.getParcelableExtra(BUNDLE_PLACE);
			// Missing extras fall back to reason 0 (start), via action 0 (replace the last via or
			// add one) and false.
			onPlaceOnMapSelected(place, intent.getIntExtra(BUNDLE_REASON, 0), intent.getIntExtra(BUNDLE_VIA_ACTION, 0),
					intent.getBooleanExtra(BUNDLE_PLACE_OF_INTERCHANGE, false));
		}

		public abstract void onPlaceOnMapSelected(CmnPlaces.IPlaceDesc place, int reason, int viaAction, boolean placeOfInterchange);
	}
}
