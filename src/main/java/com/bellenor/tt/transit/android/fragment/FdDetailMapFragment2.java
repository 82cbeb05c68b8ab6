/*
 * Shows one place as a single map marker with its own info window layout. setPlace waits until
 * saved state is restored, then stores the place and current location and flags the content as
 * changed. onShowMapContent rebuilds the marker and derives the default camera from it, which
 * changeCameraToDefaultIfCan then uses. The fragment acts as the info window adapter only while a
 * map is attached, and it keeps the last marker whose window it built so hideInfoWindowIfAny can
 * close it.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class FdDetailMapFragment2 extends MainMapFragment implements GoogleMap.InfoWindowAdapter {

	public static final String FRAGMENT_TAG = FdDetailMapFragment2.class.getName();
	
	private CameraPosition defCameraPosition;
	
	private CmnPlaces.IPlaceDesc place;
	private LocPoint currentLocPoint;
	
	private GlobalContext gct;
	private MapPinCache mapPinCache;
		
	private Marker lastMarkerWithInfoWindow;
		
	public static FdDetailMapFragment2 newInstance()
	{
		return new FdDetailMapFragment2();	
	}
	
	public void setPlace(final CmnPlaces.IPlaceDesc place, final LocPoint currentLocPoint)
	{
		if (!isStateRestored()) {
			// The deferred call runs setPlace again once state is restored, so the new values are
			// compared against the restored ones rather than blank fields.
			runWhenStateRestored(new Runnable() {
				@Override
				public void run() {
					setPlace(place, currentLocPoint);
				}
			});
		} else if (!EqualsUtils.equalsCheckNull(this.place, place) ||
				   !EqualsUtils.equalsCheckNull(this.currentLocPoint, currentLocPoint)) {
			this.place = place;
			this.currentLocPoint = currentLocPoint;
			// The default camera is cleared until onShowMapContent rebuilds it, so a camera reset
			// in between does nothing instead of moving to the old place.
			this.defCameraPosition = null;
			setMapContentChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		gct = GlobalContext.get(getActivity());	
		mapPinCache = gct.getMapPinCache();
		
		if (savedInstanceState != null)
		{
			place = (CmnPlaces.IPlaceDesc) savedInstanceState.getParcelable("place");
			currentLocPoint = (LocPoint) savedInstanceState.getParcelable("currentLocPoint");
		}
	}
	
	@Override
	public void onMapAndFragmentReady(GoogleMapWrp mapWrp) {
		super.onMapAndFragmentReady(mapWrp);
		mapWrp.addInfoWindowAdapter(this);
	}
	
	@Override
	public void onMapRemove(GoogleMapWrp mapWrp) {
		super.onMapRemove(mapWrp);
		mapWrp.removeInfoWindowAdapter(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("place", place);
		outState.putParcelable("currentLocPoint", currentLocPoint);
	}

	@Override
	public boolean onShowMapContent(GoogleMapWrp mapWrp) {
		// The map is cleared before the null check, so a null place still removes the previous
		// marker.
		mapWrp.clear();
		
		if (place == null)
			return false;
		
		// The pin takes the place icon's default colour and its secondary tag colour.
		MarkerOptions markerOpts = mapPinCache.createMarkerOptions(
				place.getStyledIcon(gct).getDefaultColor(getContext()),
				place.getStyledIcon(gct).getColorByTag(CmnClasses.ColorWtTag.TAG_SECONDARY_COLOR),
				true,
				false,
				MapPinCache.MARKER_TYPE_NORMAL)
			.position(LocationUtils.createLatLng(place.getLocPoint(currentLocPoint)))
			.title(place.getName(gct))
			.snippet(place.getDesc(gct));
		
		// The camera target is the position the added marker reports, zoomed to the place's
		// preferred level.
		defCameraPosition = CameraPosition.fromLatLngZoom(getMap().addMarker(markerOpts).getPosition(), place.getPrefferedZoomLevel());
		
		return true;
	}	
	

	@Override
	public void hideInfoWindowIfAny() {
		if (lastMarkerWithInfoWindow != null)
		{					
			lastMarkerWithInfoWindow.hideInfoWindow();
			lastMarkerWithInfoWindow = null;
		}
	}
	
	@Override
	public void changeCameraToDefaultIfCan(GoogleMapWrp mapWrp, boolean noAnim, final GoogleMap.CancelableCallback callback) {		
		if (defCameraPosition != null)
		{
			changeCamera(defCameraPosition, noAnim, true, callback);
		}
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here leaves the Maps default contents, used only when getInfoWindow
		// returns null.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// The marker is recorded before the activity check, so hideInfoWindowIfAny can still close
		// it when no view was built.
		lastMarkerWithInfoWindow = marker;
		if (getActivity() == null)
			return null;
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.pm_info_window, null);
		((TextView)v.findViewById(R.id.text1)).setText(marker.getTitle());
		TextView desc = (TextView)v.findViewById(R.id.text2);
		
		if (!TextUtils.isEmpty(marker.getSnippet()))
		{
			desc.setText(marker.getSnippet());
		}
		else
		{
			// An empty snippet hides the description line so the window shows the title alone.
			desc.setVisibility(View.GONE);
		}
		
		return v;
	}
}
