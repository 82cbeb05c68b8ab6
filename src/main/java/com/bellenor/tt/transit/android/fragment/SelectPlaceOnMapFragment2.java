/*
 * Map screen for picking a place: it shows place markers, moves the camera to the last known
 * location when zoomed far out, and builds info windows with a select button. Pressing that button
 * broadcasts the chosen place through the nested local receiver, whose subclasses get it in
 * onSelectPlaceOnMapSelected. Live info windows are remembered by cache id and reused, while info
 * windows built for caching are not kept.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SelectPlaceOnMapFragment2 extends PmMapFragment2 {
	public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment2";
	private static final String GA_CATEGORY = "SelectPlaceOnMap";

	private View infoWindow;

	public static SelectPlaceOnMapFragment2 newInstance() {
		return new SelectPlaceOnMapFragment2();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		// On recreation the base class restores mapContentSet from the bundle, so content is
		// marked changed only on first creation.
		if (savedInstanceState == null) {
			setMapContentChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FRAGMENT_TAG, true);
	}
	
	@Override
	public boolean onShowMapContent(GoogleMapWrp map) {
		switchMarkersType(map, 1, 0);
		switchMarkersType(map, 2, 0);
		switchMarkersType(map, 3, 0);
		
		// Returning false requests no extra camera move; one happens only if the base already had
		// one pending.
		return false;
	}

	@Override
	public void changeCameraToDefaultIfCan(GoogleMapWrp map, boolean animate, GoogleMap.CancelableCallback callback) {
		LocPoint selectPlaceLocPoint = LocationHandler.getLastKnownLocPoint(GlobalContext.get().getAndroidContext());
		// The camera moves only for a valid last location and a current zoom below 4: at zoom 3 it
		// goes to the location at zoom 16, at zoom 10 it stays; it waits for paddings.
		if (selectPlaceLocPoint.isValid() && map.getCameraPosition() != null && (map.getCameraPosition().zoom < 4)) {
			changeCamera(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(selectPlaceLocPoint), 16), animate, true, callback);
		}
	}

	@Override
	public View getInfoWindowInherited(Context context, final CmnPlaces.IPlaceDesc place, int curMarkerType, String infoWindowCacheId, boolean isCaching) {
		// A live window whose tag matches the cache id is returned as is; the tag is always set
		// before a window is stored.
		if (!isCaching && (infoWindow != null) && infoWindow.getTag().equals(infoWindowCacheId)) {
			return infoWindow;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View infoWindowsView = inflater.inflate(R.layout.select_place_on_map_info_window, null);
		setupInfoWindowCore(infoWindowsView, place);

		final View btnView = infoWindowsView.findViewById(R.id.btn_select);
		// A live window gets a touch listener bound to the place's marker; if no marker is found,
		// neither the listener nor setMarkerWithInfoWindow is applied.
		if (!isCaching) {
			OnInfoWindowElemTouchListener listener = new OnInfoWindowElemTouchListener(btnView, null, getResources().getDrawable(R.drawable.info_window_btn_pressed)) {
				@Override
				protected void onClickConfirmed(View view, Marker marker) {
					marker.hideInfoWindow();
					onSelectBtnClick(place);
				}
			};

			Marker marker = null;
			MarkerWithPlace mwp = getMarkerWithPlace(place.getPlaceId());
			if (mwp != null) {
				marker = mwp.getMarker();
			}

			if (marker != null) {
				listener.setMarker(marker);
				btnView.setOnTouchListener(listener);
				// The bottom offset comes from the pin cache, using the place's icon colors, pin
				// size and current marker type.
				setMarkerWithInfoWindow(marker, infoWindowsView, getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(
						place.getStyledIcon(getGct()).getDefaultColor(context), place.getStyledIcon(getGct()).getColorByTag(CmnClasses.ColorWtTag.TAG_SECONDARY_COLOR), place.getShowSmallPin(), false, curMarkerType));
			}
		} else {
			// A window built for caching uses a plain click listener instead of the marker-bound
			// touch listener.
			btnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectBtnClick(place);
				}
			});
		}

		infoWindowsView.setTag(infoWindowCacheId);
		// Only live windows are remembered for reuse.
		infoWindow = isCaching ? null : infoWindowsView;

		// set bounded width
		if (isCaching) {
			((BoundedLinearLayout)infoWindowsView).setMaximumWidth(0);
		}

		// Caching windows also get a maximum width of zero before being returned.
		return infoWindowsView;
	}

	private void onSelectBtnClick(CmnPlaces.IPlaceDesc place) {
		// The place is delivered to registered receivers rather than handled here.
		OnSelectPlaceOnMapSelectedReceiver.sendBroadcast(getContext(), place);
	}

	/**
	 * Local broadcast channel for the chosen place: the action is derived from this class's name,
	 * the place travels as a parcelable extra, and receipt calls the abstract callback.
	 */
	public static abstract class OnSelectPlaceOnMapSelectedReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
		private static final String BUNDLE_PLACE = "place";
		private static final String ACTION = OnSelectPlaceOnMapSelectedReceiver.class.getName() + ".ACTION";
		public OnSelectPlaceOnMapSelectedReceiver() {
			super(ACTION);
		}

		public static void sendBroadcast(Context c, final CmnPlaces.IPlaceDesc place) {
			sendBroadcast(c, new Intent(ACTION)
					.putExtra(BUNDLE_PLACE, place));
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			// The place is read back under the same key it was put with in sendBroadcast.
			CmnPlaces.IPlaceDesc place = intent.getParcelableExtra(BUNDLE_PLACE);
			onSelectPlaceOnMapSelected(place);
		}

		public abstract void onSelectPlaceOnMapSelected(CmnPlaces.IPlaceDesc place);
	}
}
