/*
 * Main map fragment with no content of its own: it shows no markers and only moves the camera to
 * the device's last known location. Content is flagged as changed on first creation so the base
 * class runs its content and camera steps.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class EmptyMainMapFragment extends MainMapFragment {

	public static EmptyMainMapFragment newInstance()
	{
		return new EmptyMainMapFragment();	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored fragment skips this, leaving the content flag to whatever the base class
		// restores.
		if (savedInstanceState == null)
		{
			setMapContentChanged();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("tmp", true);
	}
	
	@Override
	public void changeCameraToDefaultIfCan(GoogleMapWrp mapWrp, boolean noAnim, final GoogleMap.CancelableCallback callback) {
		LocPoint curLoc = LocationHandler.getLastKnownLocPoint(GlobalContext.get().getAndroidContext());
		
		// The camera position can be null before the map is ready; only a near world view (zoom
		// below 4) is replaced, so zoom 2 jumps to the location at zoom 16 while zoom 10 is left
		// alone.
		if (curLoc.isValid() && mapWrp.getCameraPosition() != null && mapWrp.getCameraPosition().zoom < 4)
		{
			changeCamera(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(curLoc), 16), noAnim, true, callback);
		}
	}

	@Override
	public void hideInfoWindowIfAny() {
			
	}

	@Override
	public boolean onShowMapContent(GoogleMapWrp mapWrp) {
		return false;
	}

}
