/*
 * Preview map that hides the shared marker types 1 to 3 and shows a marker for one place only.
 * setPlace waits until saved state is restored and flags content changed only when the place
 * differs. The default camera centres on the place at its preferred zoom.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class FdPreviewMapFragment2 extends PmMapFragment2 {

	public static final String FRAGMENT_TAG = FdPreviewMapFragment2.class.getName();
	
	private CmnPlaces.IPlaceDesc place;
	
	public static FdPreviewMapFragment2 newInstance()
	{
		return new FdPreviewMapFragment2();	
	}
	
	public void setPlace(final CmnPlaces.IPlaceDesc place)
	{
		// Calls made before restore are replayed once it completes, so they are compared against
		// the restored place.
		if (!isStateRestored()) {
			runWhenStateRestored(new Runnable() {
				@Override
				public void run() {
					setPlace(place);
				}
			});
		} else if (!EqualsUtils.equalsCheckNull(this.place, place)) {
			this.place = place;
			setMapContentChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		if (savedInstanceState != null)
		{
			place = (CmnPlaces.IPlaceDesc) savedInstanceState.getParcelable("place");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("place", place);
	}
	
	@Override
	public boolean onShowMapContent(GoogleMapWrp mapWrp) {
		// hide the marker types 1 to 3, then show only this place
		switchMarkersType(mapWrp, 1, 0);
		switchMarkersType(mapWrp, 2, 0);
		switchMarkersType(mapWrp, 3, 0);
		if (place != null)
		{
			// The marker is added as type 1; its final argument passes true.
			addMarkerIfValidLocPoint(mapWrp, place, 1, true);
		}
		
		// Returns true even with no place, after the other markers have been hidden.
		return true;
	}	
	
	@Override
	public void changeCameraToDefaultIfCan(GoogleMapWrp mapWrp, boolean noAnim, final GoogleMap.CancelableCallback callback) {		
		if (place != null)
		{
			// The place's location is worked out from the device's last known location, and an
			// invalid result leaves the camera where it is.
			LocPoint curPos = place.getLocPoint(LocationHandler.getLastKnownLocPoint(GlobalContext.get().getAndroidContext()));
			if (curPos.isValid())
			{
				changeCamera(CameraPosition.fromLatLngZoom(LocationUtils.createLatLng(curPos), place.getPrefferedZoomLevel()), noAnim, true, callback);
			}
		}
	}

}
