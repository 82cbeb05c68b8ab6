/*
 * Keeps Google Map markers in step with the places found around the visible area, turns a
 * long-press into a point that is then reverse-geocoded, and opens info windows or a list dialog
 * for markers that overlap. Camera moves call refreshPm, which throttles and widens the viewport
 * and starts a background task; onTaskCompleted then drops stale markers and adds new ones.
 * MarkersDb indexes every shown marker both by place id and by marker id, and marker additions and
 * removals update both indexes together with the map. Map listeners and broadcast receivers are
 * attached in onMapAndFragmentReady and detached in onMapRemove. The selected marker survives
 * recreation through SavedState.
 */
package com.bellenor.tt.transit.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg;
import com.bellenor.tt.cg.an.google.WsGoogleApis;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Abstract base map fragment that is itself the map's click, long-click, camera and info-window
 * listener and its info window adapter, and receives results of its own background tasks.
 */
public abstract class PmMapFragment2 extends MainMapFragment implements TaskInterfaces.ITaskResultListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
    private static final String TAG = PmMapFragment2.class.getSimpleName();
    public static final String FRAGMENT_TAG = PmMapFragment2.class.getName();

    /**
     * Sentinel for "nothing fetched yet"; resetting the last bounds to it makes the next refreshPm
     * compare the viewport against point (0,0) instead of the previous viewport, which normally
     * starts a new fetch.
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(0, 0);

    /**
     * Task names are the keys under which taskHandler runs the tasks; containsTask on them is used
     * to tell whether a fetch or a geocode is still in progress.
     */
    private static final String TASK_GET_PLACES_ON_MAP = "TASK_GET_PLACES_ON_MAP";
    private static final String TASK_GOOGLE_GEOCODE = "TASK_GOOGLE_GEOCODE";

    private GlobalContext gct;
    private MapPinCache mapPinCache;
    private CmnPlacesOnMapAlg.PmAlgId pmAlgId;
    /**
     * Viewport and zoom of the last started fetch, compared in refreshPm to decide whether a new
     * fetch is worth it.
     */
    private LatLng lastNeBound = DEFAULT_LAT_LNG;
    private LatLng lastSwBound = DEFAULT_LAT_LNG;
    private int lastZoom = 0;
    /**
     * Replaced by an empty instance in onMapAndFragmentReady right after the map is cleared, so it
     * never refers to markers of a cleared map.
     */
    private MarkersDb currentMarkers = new MarkersDb();
    private TaskHandler taskHandler;
    /**
     * Marker whose info window was opened last; it can point at a marker that has since been
     * removed, so lookups through currentMarkers may return null.
     */
    private Marker selectedMarker;

    private PlaceDialog placeDialog;

    public GlobalContext getGct() {
        return gct;
    }

    /**
     * Looks the marker up by its map id; null when the marker is not tracked.
     */
    public MarkerWithPlace getMarkerWithPlace(Marker marker) {
        if (currentMarkers != null) {
            return currentMarkers.get(marker);
        } else return null;
    }

    /**
     * Shows a place: if it has a marker, either opens that marker's info window (optionally moving
     * the camera and, with overrideZoom, zooming to the place's preferred level) or, when
     * showPlaceDialog is set and other markers lie within 10 of it, opens PlaceDialog listing them
     * all. Without a marker, the current-location id pans to the device position and a place with
     * no valid location gets a one-entry dialog; a place with a valid location but no marker is
     * ignored.
     */
    public void showInfoWindow(CmnPlaces.IPlaceDesc place, boolean animate, boolean overrideZoom, boolean showPlaceDialog) {
        if (selectedMarker != null) selectedMarker.hideInfoWindow();
        if (!isMapAndFragmentReady())
            return;

        // Lookup is by place id, not by object identity, so any descriptor with the same id finds
        // the marker.
        MarkerWithPlace toShow = currentMarkers.get(place.getPlaceId());
        if (toShow != null) {
            Marker marker = toShow.getMarker();
            // With showPlaceDialog false the empty list forces the plain info-window branch even
            // if markers overlap.
            List<MarkerWithPlace> onSameSpot = showPlaceDialog ? currentMarkers.getMarkersOnSameSpot(place) : new ArrayList<MarkerWithPlace>();
            if (onSameSpot.size() == 0) {
                selectedMarker = marker;
                marker.showInfoWindow();
                if (animate) {
                    CameraPosition.Builder cameraPosBld = CameraPosition.builder().target(marker.getPosition());
                    if (overrideZoom)
                        cameraPosBld.zoom(place.getPrefferedZoomLevel());
                    changeCamera(cameraPosBld.build(), true, true, null);
                }
            } else {
                ImmutableList.Builder<PlaceWtMarkerInfo> lst = ImmutableList.builder();
                // The requested place is added first so it heads the dialog list, followed by its
                // neighbours.
                lst.add(new PlaceWtMarkerInfo(place, toShow.getMarkerType(), marker.getId()));
                for (MarkerWithPlace i : onSameSpot)
                    lst.add(new PlaceWtMarkerInfo(i.getPlace(), i.getMarkerType(), i.getMarker().getId()));

                placeDialog = PlaceDialog.newInstance(new PlaceDialogParam(lst.build()));
                placeDialog.setTargetFragment(this, 0);
                placeDialog.show(getFragmentManager(), PlaceDialog.FRAGMENT_TAG);
            }
        } else {
            // The current-location id has its own handling: the camera moves to the device
            // location only when that location is valid and animate is true; otherwise nothing
            // happens.
            if (EqualsUtils.equalsCheckNull(place.getPlaceId(), CustomPlaces.CurrentLoc.singleton())) {
                LocPoint lp = LocationUtils.getCurrLocPointOrInvalid(getActivity());
                if (lp.isValid() && animate) {
                    CameraPosition.Builder cameraPosBld = CameraPosition.builder().target(LocationUtils.createLatLng(lp));
                    if (overrideZoom)
                        cameraPosBld.zoom(place.getPrefferedZoomLevel());
                    changeCamera(cameraPosBld.build(), true, true, null);
                }
            } else if (!place.getLocPoint(LocPoint.INVALID).isValid()) {
                // place without a location - show it in a dialog
                placeDialog = PlaceDialog.newInstance(new PlaceDialogParam(ImmutableList.of(new PlaceWtMarkerInfo(place, 0, ""))));
                placeDialog.setTargetFragment(this, 0);
                placeDialog.show(getFragmentManager(), PlaceDialog.FRAGMENT_TAG);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get(getActivity());
        mapPinCache = gct.getMapPinCache();
        // The task handler comes from the view model tied to this fragment, and tasks started
        // through it report back in onTaskCompleted.
        taskHandler = BaseViewModel.loadFor(this).getTaskHandler();

        // Re-attaches to a PlaceDialog that the fragment manager restored, so hideInfoWindowIfAny
        // can still dismiss it.
        placeDialog = (PlaceDialog) getFragmentManager().findFragmentByTag(PlaceDialog.FRAGMENT_TAG);

        if (savedInstanceState != null) {
            // onSaveInstanceState always stores a SavedState under FRAGMENT_TAG, so it is present
            // whenever this fragment saved state; restoring is deferred because markers need the
            // map.
            final SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    if (savedState.selectedPlace != null) {
                        // Re-creates the selected marker, replacing a tracked one of another type,
                        // then reopens its info window without camera movement or dialog.
                        selectedMarker = addMarkerIfValidLocPoint(map, savedState.selectedPlace, savedState.selectedMarkerType, true);
                        if (savedState.selectedMarkerInfoWindow)
                            showInfoWindow(savedState.selectedPlace, false, false, false);
                    }
                }
            });
        }
    }

    @Override
    public void onMapAndFragmentReady(final GoogleMapWrp map) {
        // Resetting the last bounds and zoom makes the first camera event after the map is ready
        // fetch places again, since all old markers are cleared just below.
        lastNeBound = lastSwBound = DEFAULT_LAT_LNG;
        lastZoom = 0;
        currentMarkers = new MarkersDb();

        map.clear();

        super.onMapAndFragmentReady(map);

        map.addOnMarkerClickListener(this);
        map.addOnMapLongClickListener(this);
        map.addOnCameraMoveListener(this);
        map.addOnInfoWindowClickListener(this);
        map.addInfoWindowAdapter(this);

        // Registered here and unregistered in onMapRemove; the two calls must stay paired.
        onSelectedGroupChangedReceiver.register(getActivity());
        onPlacesDbChangedReceiver.register(getActivity(), true);
    }

    @Override
    public void onMapRemove(GoogleMapWrp map) {
        super.onMapRemove(map);

        onSelectedGroupChangedReceiver.unregister(getActivity());
        onPlacesDbChangedReceiver.unregister(getActivity());

        map.removeOnMarkerClickListener(this);
        map.removeOnMapLongClickListener(this);
        map.removeOnCameraMoveListener(this);
        map.removeOnInfoWindowClickListener(this);
        map.removeInfoWindowAdapter(this);

        // Cleared so getPmAlgId rebuilds it, for the then selected group, on the next fetch.
        pmAlgId = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selected marker is saved, and only if it is still tracked and its place is not
        // a group POI; otherwise an empty SavedState is written.
        MarkerWithPlace selectedMarkerPlace = selectedMarker != null ? currentMarkers.get(selectedMarker) : null;
        if (selectedMarkerPlace != null && keepSelectedMarker(selectedMarkerPlace.getPlace())) {
            outState.putParcelable(FRAGMENT_TAG, new SavedState(
                    selectedMarkerPlace.getPlace(), selectedMarkerPlace.getMarkerType(),
                    selectedMarkerPlace.getMarker().isInfoWindowShown()));
        } else {
            outState.putParcelable(FRAGMENT_TAG, new SavedState(null, 0, false));
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // A long-press drops an unnamed place at the pressed point and starts geocoding it.
        if (isMapAndFragmentReady())
            showInfoWindow(getMap(), latLng);
    }

    @Override
    public void onCameraMove() {
        // Called on every camera move; refreshPm itself skips most of these calls while a fetch
        // runs or the viewport barely moved.
        if (isMapAndFragmentReady())
            refreshPm(getMap());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Analytics event with empty label and zero value.
        gct.getAnalytics().sendEvent("BaseMap", "OnTap:MapMarker", "", 0L);
        MarkerWithPlace toShow = currentMarkers.get(marker);
        if (toShow != null)
            showInfoWindow(toShow.getPlace(), true, false, true);
        // Returning true consumes the click, so the map's own default of centering and opening the
        // window is not run; showInfoWindow does that instead.
        return true;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * While any geocode runs, every marker gets the loading layout. Returning null makes the map
     * fall back to getInfoContents, which also returns null, so an untracked marker gets the map's
     * default window.
     */
    @Override
    public final View getInfoWindow(Marker marker) {
        if (taskHandler.containsTask(TASK_GOOGLE_GEOCODE)) {
            return LayoutInflater.from(getActivity()).inflate(R.layout.pm_info_window_loading, null);
        } else {
            MarkerWithPlace place = currentMarkers.get(marker);
            if (place != null)
                return getInfoWindowInherited(getActivity(), place.getPlace(), place.getMarkerType(), marker.getId(), false);
            else
                return null;
        }
    }

    @Override
    public final void onInfoWindowClick(Marker marker) {
        MarkerWithPlace place = getMarkerWithPlace(marker);
        // The click is ignored only for an unnamed place while geocoding is still running; other
        // places always open their details.
        if (place != null && (!(place.getPlace() instanceof CustomPlaces.UnnamedPlace) || !taskHandler.containsTask(TASK_GOOGLE_GEOCODE))) {
            marker.hideInfoWindow();

            onInfoWindowClick(place.getPlace());
        }
    }

    /**
     * Builds the info window view for a place. For the map, the last built view is reused while
     * its tag matches markerId, so repeated redraws of the same marker skip inflation; dialog
     * views are always built fresh and are never cached.
     */
    public View getInfoWindowInherited(Context ctx, final CmnPlaces.IPlaceDesc place, int markerType, String markerId, boolean forDialog) {
        View v;
        // The tag is always set to a marker id before a view is cached, so getTag is non-null
        // here.
        if (!forDialog && infoWindow != null && infoWindow.getTag().equals(markerId)) {
            v = infoWindow;
        } else {
            v = LayoutInflater.from(ctx).inflate(R.layout.pm_info_window, null);
            setupInfoWindowCore(v, place);

            v.setTag(markerId);
            // Building a dialog view clears the cache, so the next map info window is inflated
            // again.
            infoWindow = forDialog ? null : v;

            if (forDialog)
                ((BoundedLinearLayout) v).setMaximumWidth(0);
        }

        return v;
    }

    /**
     * Opens the stop detail dialog for the place with the selected group, the current time and no
     * location, only if the fragment is attached and GlobalContext allows the feature.
     */
    public void onInfoWindowClick(CmnPlaces.IPlaceDesc place) {
        if (getActivity() != null && gct.checkCanUseAppFeature(getActivity(), 16L)) {
            StopDetailDialog stopDepDialog = StopDetailDialog.newInstance(
                    new StopDetailDialog.StopDetailDialogParam(gct.getCommonDb().getSelectedGroupId(),
                            place.getPlaceId(), place.getName(gct), LocPoint.INVALID, new DateTime()));
            stopDepDialog.setTargetFragment(this, 0);
            stopDepDialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
        }
    }

    /**
     * Handles both task kinds. A places result replaces the type 0 markers not in the new set and
     * adds missing ones; a geocode result turns the selected unnamed marker into a named one, or
     * reports the error. Any other task name throws.
     */
    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle extras) {
        if (taskName.equals(TASK_GET_PLACES_ON_MAP)) {
            CmnPlacesOnMapAlg.PmGetPlacesOnMapResult computed = (CmnPlacesOnMapAlg.PmGetPlacesOnMapResult) result;
            if (computed.isValidResult()) {
                if (isMapAndFragmentReady()) {
                    // Set of returned ids makes the stale check below a constant-time lookup per
                    // marker.
                    HashSet<CmnPlaces.IPlaceId> all = new HashSet<CmnPlaces.IPlaceId>();
                    for (CmnPlaces.IPlaceDesc place : computed.places) {
                        all.add(place.getPlaceId());
                    }

                    Iterator<Map.Entry<CmnPlaces.IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
                    while (it.hasNext()) {
                        MarkerWithPlace place = it.next().getValue();
                        // A marker is removed only if it is not in the new result, its info window
                        // is closed and it has type 0; markers of other types are left alone.
                        if (!all.contains(place.getPlace().getPlaceId()) && !place.getMarker().isInfoWindowShown() && place.getMarkerType() == 0) {
                            // The selected marker is kept unless its place is a group POI, which
                            // keepSelectedMarker lets go.
                            if (selectedMarker == null || !selectedMarker.getId().equals(place.getMarker().getId()) || !keepSelectedMarker(place.getPlace())) {
                                place.getMarker().remove();
                                // Removal goes through the iterator so the place-id map is not
                                // modified behind the running loop.
                                currentMarkers.remove(place, it);
                            }
                        }
                    }

                    for (CmnPlaces.IPlaceDesc place : computed.places) {
                        // Existing markers are left as they are, since rewriteIfTypeChanged is
                        // false; only places without a marker get a new one, and places without a
                        // valid location are skipped.
                        addMarkerIfValidLocPoint(getMap(), place, 0, false);
                    }
                } else {
                    // map not ready - force the next refresh
                    lastSwBound = DEFAULT_LAT_LNG;
                }
            }

            // Runs again after every places result, valid or not, so camera moves that refreshPm
            // dropped while the task ran are picked up.
            if (isMapAndFragmentReady())
                refreshPm(getMap());
        } else if (taskName.equals(TASK_GOOGLE_GEOCODE)) {
            if (isMapAndFragmentReady()) {
                GeocodeResult geocodeResult = (GeocodeResult) result;
                MarkerWithPlace place = selectedMarker != null ? getMarkerWithPlace(selectedMarker) : null;
                // The result is applied only if the selected marker is still the unnamed place at
                // the geocoded point; an older or superseded geocode is ignored.
                if (place != null && place.getPlace() instanceof CustomPlaces.UnnamedPlace
                        && ((CustomPlaces.UnnamedPlace) place.getPlace()).getLocPoint().equals(geocodeResult.getParam().locPoint)) {
                    if (result.isValidResult()) {
                        removeMarker(place);

                        // Splits the joined address lines into a name and a description for the
                        // new named place.
                        CommonClasses.Couple<String, String> nameDesc = WsGoogleApis.GoogleUtils.generateNameDesc(geocodeResult.address);
                        CustomPlaces.NamedPlace namedPlace = new CustomPlaces.NamedPlace(
                                geocodeResult.getParam().locPoint, nameDesc.getFirst(), nameDesc.getSecond());
                        addMarkerIfValidLocPoint(getMap(), namedPlace, 0, false);

                        // Opening the info window also makes the new named marker the selected
                        // one.
                        showInfoWindow(namedPlace, false, false, false);
                    } else {
                        // Reopening the window makes the map redraw it through getInfoWindow,
                        // replacing the loading view with the place view.
                        place.getMarker().showInfoWindow();

                        TaskErrors.TaskError.showToast(gct, result.getError());
                    }
                }
            }
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Checks by place id only; the map marker is removed after both indexes are updated.
     */
    protected void removeMarker(MarkerWithPlace place) {
        if (currentMarkers.contains(place.getPlace().getPlaceId())) {
            currentMarkers.remove(place);
            place.getMarker().remove();
        }
    }

    @Override
    public void hideInfoWindowIfAny() {
        if (selectedMarker != null)
            selectedMarker.hideInfoWindow();
        // The reference is cleared so a later call does not dismiss the same dialog twice.
        if (placeDialog != null) {
            placeDialog.dismiss();
            placeDialog = null;
        }
    }

    /**
     * Re-creates every marker of one type as another type. Matches are collected first because
     * re-creating a marker removes and adds index entries, which must not happen while iterating.
     */
    protected void switchMarkersType(GoogleMapWrp map, int fromMarkerType, int toMarkerType) {
        ArrayList<MarkerWithPlace> toProcess = new ArrayList<MarkerWithPlace>();

        Iterator<Map.Entry<CmnPlaces.IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
        while (it.hasNext()) {
            MarkerWithPlace place = it.next().getValue();
            if (place.getMarkerType() == fromMarkerType) {
                toProcess.add(place);
            }
        }

        for (MarkerWithPlace place : toProcess) {
            addMarkerIfValidLocPoint(map, place.getPlace(), toMarkerType, true);
        }
    }

    /**
     * Returns the marker for the place, creating it if needed. An existing marker is returned as
     * is unless its type differs and rewriteIfTypeChanged is set; then it is removed and
     * re-created with the new type, keeping an open info window open. Returns null, adding
     * nothing, when the place has no valid location.
     */
    protected Marker addMarkerIfValidLocPoint(GoogleMapWrp map, CmnPlaces.IPlaceDesc place, int markerType, boolean rewriteIfTypeChanged) {
        MarkerWithPlace markerWithPlace = currentMarkers.get(place.getPlaceId());
        boolean isInfoVisible = false;
        if (markerWithPlace != null && markerWithPlace.getMarkerType() != markerType && rewriteIfTypeChanged) {
            isInfoVisible = markerWithPlace.getMarker().isInfoWindowShown();
            removeMarker(markerWithPlace);
            markerWithPlace = null;
        }

        Marker marker;
        if (markerWithPlace == null) {
            LocPoint p = place.getLocPoint(LocPoint.INVALID);
            if (!p.isValid())
                return null;

            // Pin colors come from the place's styled icon, and the pin cache builds the options
            // for the given marker type and pin size; title and snippet carry the place name and
            // description.
            MarkerOptions mo = mapPinCache.createMarkerOptions(
                    place.getStyledIcon(gct).getDefaultColor(getContext()), place.getStyledIcon(gct).getColorByTag(CmnClasses.ColorWtTag.TAG_SECONDARY_COLOR), place.getShowSmallPin(), false, markerType)
                    .position(LocationUtils.createLatLng(p)).title(place.getName(gct)).snippet(place.getDesc(gct));

            marker = map.addMarker(mo);

            // MarkersDb.add throws on a duplicate place or marker id; the lookup above ensures the
            // place id is free here.
            markerWithPlace = currentMarkers.add(marker, place, markerType);
        } else {
            marker = markerWithPlace.getMarker();
        }
        if (isInfoVisible)
            marker.showInfoWindow();
        return marker;
    }

    /**
     * Created lazily for the selected group and cached until a group change, a recents change or
     * map removal clears it.
     */
    private CmnPlacesOnMapAlg.PmAlgId getPmAlgId() {
        if (pmAlgId == null)
            pmAlgId = gct.getPlacesDb().createPmAlgId(gct.getCommonDb().getSelectedGroupId());
        return pmAlgId;
    }

    /**
     * Zoom is rounded up unless its fraction is below 0.05: 12.05 gives (int) 13.0 = 13, while
     * 12.04 gives (int) 12.99 = 12. Nothing happens if the camera position or visible region is
     * null.
     */
    private void refreshPm(GoogleMapWrp map) {
        CameraPosition pos = map.getCameraPosition();
        VisibleRegion region = map.getProjection().getVisibleRegion();
        if (pos != null && region != null) {
            refreshPm(
                    region.latLngBounds.southwest,
                    region.latLngBounds.northeast,
                    (int) (pos.zoom + 0.95));
        }
    }

    /**
     * Zoom below 1 is ignored. A new fetch starts only when no fetch is running, and the viewport
     * or zoom differs. It also requires that the zoom changed or some corner moved by at least
     * half the viewport span in either axis. The fetched area is the viewport widened by half a
     * span on each side.
     */
    private void refreshPm(LatLng swBound, LatLng neBound, int zoom) {
        if (zoom < 1)
            return;

        if (!swBound.equals(lastSwBound) || !neBound.equals(lastNeBound) || lastZoom != zoom) {
            if (!taskHandler.containsTask(TASK_GET_PLACES_ON_MAP)) {
                double swLatLocal = swBound.latitude;
                double swLonLocal = swBound.longitude;
                double neLatLocal = neBound.latitude;
                double neLonLocal = neBound.longitude;

                // Unwraps the northeast corner so it is not below the southwest one. Across the
                // antimeridian, sw lon 179.9 and ne lon -179.9 give -179.9 + 180 = 0.1, then
                // 180.1, a span of 0.2 degrees.
                while (neLatLocal < swLatLocal) {
                    // we shift latNe
                    neLatLocal += 90;
                }
                while (neLonLocal < swLonLocal) {
                    // we shift lonNe
                    neLonLocal += 180;
                }

                // Spans are in microdegrees: a viewport from lat 50.0 to 50.1 gives latSpan
                // 100000, so a corner must move at least 50000, i.e. 0.05 degrees, to trigger a
                // fetch.
                int latSpan = (int) ((neLatLocal - swLatLocal) * 1e6);
                int lonSpan = (int) ((neLonLocal - swLonLocal) * 1e6);
                int realLatitude = (int) (swBound.latitude * 1E6);
                int realLongitude = (int) (swBound.longitude * 1E6);

                // kontroluju, zda se neco vubec zmenilo
                if (lastZoom != zoom
                        || (int) (Math.abs(lastSwBound.latitude - swBound.latitude) * 1e6) >= latSpan / 2
                        || (int) (Math.abs(lastSwBound.longitude - swBound.longitude) * 1e6) >= lonSpan / 2
                        || (int) (Math.abs(lastNeBound.latitude - neBound.latitude) * 1e6) >= latSpan / 2
                        || (int) (Math.abs(lastNeBound.longitude - neBound.longitude) * 1e6) >= lonSpan / 2) {
                    LogUtils.d(TAG, "refreshPm: proslo");

                    // Stored only when a fetch starts, so small pans add up until one of them
                    // passes the half-span threshold.
                    lastSwBound = swBound;
                    lastNeBound = neBound;
                    lastZoom = zoom;

                    // With lat 50.0 to 50.1 the requested box runs from 50.0 - 0.05 = 49.95 to
                    // 50.0 + 0.1 + 0.05 = 50.15; LocPoint normalizes values that leave the valid
                    // ranges.
                    LocPoint lowerLeft = new LocPoint(
                            LocPoint.normalizeLat(realLatitude - latSpan / 2),
                            LocPoint.normalizeLng(realLongitude - lonSpan / 2));

                    LocPoint upperRight = new LocPoint(
                            LocPoint.normalizeLat(realLatitude + latSpan + latSpan / 2),
                            LocPoint.normalizeLng(realLongitude + lonSpan + lonSpan / 2));

                    CmnPlacesOnMapAlg.PmGetPlacesOnMapParam param = gct.getFactory().createPmGetPlacesOnMapParam(
                            getPmAlgId(), lowerLeft, upperRight, lastZoom);
                    taskHandler.executeTask(TASK_GET_PLACES_ON_MAP, param, null, true);
                } else {
                    LogUtils.d(TAG, "refreshPm: zahozeno");
                }
            }
        }
    }

    /**
     * The layout must contain the views text1 and text2; they get the place name and its styled
     * description.
     */
    protected void setupInfoWindowCore(View ret, CmnPlaces.IPlaceDesc place) {
        TextView text1 = (TextView) ret.findViewById(R.id.text1);
        TextView text2 = (TextView) ret.findViewById(R.id.text2);

        text1.setText(place.getName(getGct()));
        text2.setText(CustomHtml.fromPoiDesc(ret.getContext(), place, false));
    }

    /**
     * Drops an unnamed place at the point and opens its info window with a camera move. Any
     * running geocode is cancelled first so only the newest point's result arrives; while the new
     * one runs, getInfoWindow shows the loading layout.
     */
    protected void showInfoWindow(GoogleMapWrp map, LatLng latLng) {
        CustomPlaces.UnnamedPlace newPlace = new CustomPlaces.UnnamedPlace(LocationUtils.createLocPoint(latLng));
        GeocodeParam p = new GeocodeParam(newPlace.getLocPoint());
        // pozor rusim vsechny ostatni geocody
        taskHandler.cancelTask(TASK_GOOGLE_GEOCODE);
        taskHandler.executeTask(TASK_GOOGLE_GEOCODE, p, null, true);

        addMarkerIfValidLocPoint(map, newPlace, 0, false);
        showInfoWindow(newPlace, true, false, false);
    }

    protected MarkerWithPlace getMarkerWithPlace(CmnPlaces.IPlaceId placeId) {
        return currentMarkers.get(placeId);
    }

    /**
     * Unlike hideInfoWindowIfAny, this keeps the placeDialog reference.
     */
    protected void dismissPlaceDialog() {
        if (placeDialog != null)
            placeDialog.dismiss();
    }

    /**
     * Two indexes over the same shown markers, by place id and by map marker id; every add and
     * remove must update both so lookups from either side agree.
     */
    private static class MarkersDb {
        private final HashMap<CmnPlaces.IPlaceId, MarkerWithPlace> markersByPlaceId = new HashMap<CmnPlaces.IPlaceId, MarkerWithPlace>();
        private final HashMap<String, MarkerWithPlace> markersByMarkerId = new HashMap<String, MarkerWithPlace>();

        public boolean contains(CmnPlaces.IPlaceId placeId) {
            return markersByPlaceId.containsKey(placeId);
        }

        public MarkerWithPlace get(CmnPlaces.IPlaceId placeId) {
            return markersByPlaceId.get(placeId);
        }

        public MarkerWithPlace get(Marker marker) {
            return markersByMarkerId.get(marker.getId());
        }

        public MarkerWithPlace add(Marker marker, CmnPlaces.IPlaceDesc place, int markerType) {
            MarkerWithPlace p = new MarkerWithPlace(marker, place, markerType);
            if (markersByPlaceId.put(place.getPlaceId(), p) != null)
                throw new RuntimeException("MarkerWithPlace already added! (by placeId)");
            if (markersByMarkerId.put(marker.getId(), p) != null)
                throw new RuntimeException("MarkerWithPlace already added! (by markerId)");
            return p;
        }

        /**
         * Removes the entry from the marker-id index directly and from the place-id index through
         * the iterator, which must currently point at this entry's place id.
         */
        public void remove(MarkerWithPlace place, Iterator<Map.Entry<CmnPlaces.IPlaceId, MarkerWithPlace>> it) {
            if (markersByMarkerId.remove(place.getMarker().getId()) == null)
                throw new RuntimeException("MarkersDb: Inconsistent remove");
            it.remove();
        }

        /**
         * Throws when the two indexes held different entries; if neither holds the entry, both
         * removals return null and nothing is thrown.
         */
        public void remove(MarkerWithPlace place) {
            if (markersByPlaceId.remove(place.getPlace().getPlaceId()) !=
                    markersByMarkerId.remove(place.getMarker().getId()))
                throw new RuntimeException("MarkersDb: Inconsistent remove (2)");
        }

        public Iterator<Map.Entry<CmnPlaces.IPlaceId, MarkerWithPlace>> getIterator() {
            return markersByPlaceId.entrySet().iterator();
        }

        /**
         * Returns other tracked places lying within 10 of the given one, as measured by
         * LocPoint.getDistanceFrom. A box reaching 15 to the north, east, south and west is
         * checked first as a cheap prefilter before the exact distance. Callers pass places that
         * already have a marker, so the location is present.
         */
        public List<MarkerWithPlace> getMarkersOnSameSpot(CmnPlaces.IPlaceDesc place) {
            List<MarkerWithPlace> res = new ArrayList<MarkerWithPlace>();
            LocPoint t = place.getLocPoint(null);

            final double distance = 15.0;

            // points at the given distance to N,E,S,W from point t
            LocPoint maxPointLat = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(t.getLatitude(), t.getLongitude(), distance, 0.0);
            LocPoint maxPointLon = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(t.getLatitude(), t.getLongitude(), distance, 90.0);
            LocPoint minPointLat = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(t.getLatitude(), t.getLongitude(), distance, 180.0);
            LocPoint minPointLon = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(t.getLatitude(), t.getLongitude(), distance, 270.0);

            for (MarkerWithPlace place2 : markersByPlaceId.values()) {
                LocPoint p2 = place2.getPlace().getLocPoint(null);
                if (    p2.getLatitudeE6() <= maxPointLat.getLatitudeE6() &&
                        p2.getLatitudeE6() >= minPointLat.getLatitudeE6() &&
                        p2.getLongitudeE6() <= maxPointLon.getLongitudeE6() &&
                        p2.getLongitudeE6() >= minPointLon.getLongitudeE6()) {
                    // The place itself is excluded by comparing place ids.
                    if (place2.getPlace().getLocPoint(null).getDistanceFrom(t) < 10 && !EqualsUtils.equalsCheckNull(place2.getPlace().getPlaceId(), place.getPlaceId()))
                        res.add(place2);
                }
            }
            return res;
        }
    }

    /**
     * Ties a map marker to the place it shows and the marker type it was drawn with.
     */
    protected static class MarkerWithPlace {
        private final Marker marker;
        private final CmnPlaces.IPlaceDesc place;
        private final int markerType;

        public MarkerWithPlace(Marker marker, CmnPlaces.IPlaceDesc place, int markerType) {
            this.marker = marker;
            this.place = place;
            this.markerType = markerType;
        }

        public Marker getMarker() {
            return marker;
        }

        public CmnPlaces.IPlaceDesc getPlace() {
            return place;
        }

        public int getMarkerType() {
            return markerType;
        }
    }

    /**
     * Last map info window view, tagged with its marker id; see getInfoWindowInherited.
     */
    private View infoWindow;

    /**
     * Group POIs are not kept as the selected marker: they may be removed when a fetch no longer
     * returns them, and they are not saved across recreation.
     */
    private static boolean keepSelectedMarker(CmnPlaces.IPlaceDesc place) {
        return place.getPlaceId().getPlaceType() != CmnPlaces.PlaceType.GROUP_POI;
    }

    /**
     * On a group change the algorithm id is dropped and the last bounds reset, so the next refresh
     * fetches places for the new group.
     */
    private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
        @Override
        public void onSelectedGroupChanged(CmnClasses.IGroupId groupId) {
            pmAlgId = null;
            lastSwBound = DEFAULT_LAT_LNG;
            if (isMapAndFragmentReady())
                refreshPm(getMap());
        }
    };

    /**
     * Only a change of recents is handled. Each tracked place for which PlacesDb returns a
     * replacement is removed, then re-added with the same marker type after the loop, because
     * adding while iterating would break the iterator; the algorithm id is also rebuilt next time.
     */
    private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver() {
        @Override
        public void onPlacesDbChangedReceiver(boolean invalidateAllData, boolean recentsChanged, boolean starsChanged) {
            if (recentsChanged) {
                ArrayList<CommonClasses.Couple<CmnPlaces.IPlaceDesc, Integer>> newPlacesWithType = new ArrayList<CommonClasses.Couple<CmnPlaces.IPlaceDesc, Integer>>();

                PlacesDb placesDb = gct.getPlacesDb();
                Iterator<Map.Entry<CmnPlaces.IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
                while (it.hasNext()) {
                    MarkerWithPlace place = it.next().getValue();
                    CmnPlaces.IPlaceDesc fixedPlace = placesDb.tryFixUserPlace(place.getPlace());
                    if (fixedPlace != null) {
                        newPlacesWithType.add(new CommonClasses.Couple<CmnPlaces.IPlaceDesc, Integer>(fixedPlace, Integer.valueOf(place.getMarkerType())));
                        place.getMarker().remove();
                        currentMarkers.remove(place, it);
                    }
                }

                if (isMapAndFragmentReady()) {
                    for (CommonClasses.Couple<CmnPlaces.IPlaceDesc, Integer> newPlaceWithType : newPlacesWithType) {
                        addMarkerIfValidLocPoint(getMap(), newPlaceWithType.getFirst(), newPlaceWithType.getSecond(), true);
                    }
                }

                pmAlgId = null;
            }
        }
    };

    /**
     * Parcelable entry of PlaceDialog's list: a place, its marker type and marker id. save must
     * write the fields in the order the reading constructor reads them.
     */
    public static class PlaceWtMarkerInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<PlaceWtMarkerInfo> CREATOR = new ApiBase.ApiCreator<PlaceWtMarkerInfo>() {
            @Override
            public PlaceWtMarkerInfo create(ApiDataIO.ApiDataInput in) {
                return new PlaceWtMarkerInfo(in);
            }

            @Override
            public PlaceWtMarkerInfo[] newArray(int size) {
                return new PlaceWtMarkerInfo[size];
            }
        };

        private final CmnPlaces.IPlaceDesc place;
        private final int markerType;
        private final String markerId;

        public PlaceWtMarkerInfo(CmnPlaces.IPlaceDesc place, int markerType, String markerId) {
            this.place = place;
            this.markerType = markerType;
            this.markerId = markerId;
        }

        public PlaceWtMarkerInfo(ApiDataIO.ApiDataInput in) {
            place = (CmnPlaces.IPlaceDesc) in.readParcelableWithName();
            markerType = in.readInt();
            markerId = in.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeWithName(place, flags);
            out.write(markerType);
            out.write(markerId);
        }

        public CmnPlaces.IPlaceDesc getPlace() {
            return place;
        }

        public int getMarkerType() {
            return markerType;
        }

        public String getMarkerId() {
            return markerId;
        }
    }

    /**
     * Parcelable argument of PlaceDialog carrying the list of places to show, read back through
     * PlaceWtMarkerInfo's creator.
     */
    public static class PlaceDialogParam extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<PlaceDialogParam> CREATOR = new ApiBase.ApiCreator<PlaceDialogParam>() {
            @Override
            public PlaceDialogParam create(ApiDataIO.ApiDataInput in) {
                return new PlaceDialogParam(in);
            }

            @Override
            public PlaceDialogParam[] newArray(int size) {
                return new PlaceDialogParam[size];
            }
        };

        private final ImmutableList<PlaceWtMarkerInfo> places;

        public PlaceDialogParam(ImmutableList<PlaceWtMarkerInfo> places) {
            this.places = places;
        }

        public PlaceDialogParam(ApiDataIO.ApiDataInput in) {
            places = in.readImmutableList(PlaceWtMarkerInfo.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(places, flags);
        }

        public ImmutableList<PlaceWtMarkerInfo> getPlaces() {
            return places;
        }
    }

    /**
     * Dialog listing places as tappable info window views; a tap opens the place's details through
     * the target fragment, which must be a PmMapFragment2 set via setTargetFragment.
     */
    public static class PlaceDialog extends DialogFragment {
        public static final String FRAGMENT_TAG = PlaceDialog.class.getName();

        public static PlaceDialog newInstance(PlaceDialogParam param) {
            return FragmentUtils.setArgumentParcelable(new PlaceDialog(), param);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PlaceDialogParam dialogParam = (PlaceDialogParam) FragmentUtils.getArgumentParcelable(this);
            PmMapFragment2 targetFragment = (PmMapFragment2) getTargetFragment();
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true).create();

            final LinearLayout l;
            l = new LinearLayout(dialog.getContext());
            l.setOrientation(LinearLayout.VERTICAL);

            int paddingHor = getResources().getDimensionPixelOffset(R.dimen.card_in_hor_padding);
            int paddingVert = getResources().getDimensionPixelOffset(R.dimen.card_in_vert_padding);
            for (PlaceWtMarkerInfo p1 : dialogParam.getPlaces()) {
                // A thin divider goes between entries, never before the first one.
                if (l.getChildCount() > 0) {
                    View v = new View(dialog.getContext());
                    v.setBackgroundResource(R.color.divider);
                    l.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp0_5));
                }

                final CmnPlaces.IPlaceDesc place = p1.getPlace();
                // forDialog true makes the map fragment build a fresh view and leave its cached
                // map info window unused.
                View v = targetFragment.getInfoWindowInherited(dialog.getContext(), p1.getPlace(), p1.getMarkerType(), p1.getMarkerId(), true);
                v.setBackgroundResource(R.drawable.list_selector_holo);

                v.setPadding(paddingHor, paddingVert, paddingHor, paddingVert);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target fragment is looked up again at tap time, and a null target
                        // ignores the tap and keeps the dialog open.
                        PmMapFragment2 targetFragment = (PmMapFragment2) getTargetFragment();
                        if (targetFragment != null) {
                            targetFragment.onInfoWindowClick(place);
                            dismiss();
                        }
                    }
                });
                l.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // A lone place without a valid location, as opened from showInfoWindow, gets an extra
            // note telling that it has no location.
            if (dialogParam.getPlaces().size() == 1 && !dialogParam.getPlaces().get(0).getPlace().getLocPoint(LocPoint.INVALID).isValid()) {
                TextView tv = new TextView(dialog.getContext());
                tv.setTextAppearance(dialog.getContext(), R.style.TextAppearance_Small_Italic);
                tv.setText(R.string.map_place_doesnt_have_loc);
                tv.setPadding(paddingHor, 0, paddingHor, paddingVert);
                tv.setTextColor(getResources().getColor(R.color.text_secondary));
                l.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            l.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Wrapped in a scroll view so a long list of overlapping places stays reachable.
            ScrollView scrollView = new ScrollView(dialog.getContext());
            scrollView.addView(l);

            dialog.setView(scrollView);

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            // The fixed width is applied in onStart, when the dialog window exists.
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_fix_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Selected marker state kept across recreation; selectedPlace is written as optional so the
     * empty state with null round-trips.
     */
    private static class SavedState extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public final CmnPlaces.IPlaceDesc selectedPlace;
        public final int selectedMarkerType;
        public final boolean selectedMarkerInfoWindow;

        public SavedState(CmnPlaces.IPlaceDesc selectedPlace, int selectedMarkerType, boolean selectedMarkerInfoWindow) {
            this.selectedPlace = selectedPlace;
            this.selectedMarkerType = selectedMarkerType;
            this.selectedMarkerInfoWindow = selectedMarkerInfoWindow;
        }

        public SavedState(ApiDataIO.ApiDataInput in) {
            selectedPlace = (CmnPlaces.IPlaceDesc) in.readOptParcelableWithName();
            selectedMarkerType = in.readInt();
            selectedMarkerInfoWindow = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeOptWithName(selectedPlace, flags);
            out.write(selectedMarkerType);
            out.write(selectedMarkerInfoWindow);
        }
    }

    /**
     * Reverse-geocodes one point with the Android Geocoder, asking for at most one address and
     * joining its lines with newlines. A null or empty result, no address lines or any exception
     * yields an error result with a null address.
     */
    private static class GeocodeParam extends TaskCommon.TaskParam {
        private final TaskCommon.TaskExecutionSettings TASK_EXECUTION_SETTINGS = new TaskCommon.TaskExecutionSettings("GeocodeParam", false);

        final LocPoint locPoint;

        private GeocodeParam(LocPoint locPoint) {
            this.locPoint = locPoint;
        }

        @Override
        public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext ctx) {
            return TASK_EXECUTION_SETTINGS;
        }

        @Override
        public GeocodeResult createResultUncached(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task) throws TaskErrors.TaskException {
            try {
                List<Address> address = new Geocoder(ctx.getAndroidContext()).getFromLocation(locPoint.getLatitude(), locPoint.getLongitude(), 1);
                if (address == null || address.size() < 1)
                    return createErrorResult(ctx, task, TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(this, task)));
                else {
                    StringBuilder res = new StringBuilder();

                    // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is
                    // skipped and the empty text leads to the error result below.
                    for (int i = 0; i <= address.get(0).getMaxAddressLineIndex(); i++) {
                        if (res.length() > 0) res.append('\n');
                        res.append(address.get(0).getAddressLine(i));
                    }

                    if (res.length() > 0)
                        return new GeocodeResult(this, TaskErrors.BaseError.createOk(this, task), res.toString());
                    else
                        return createErrorResult(ctx, task, TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(this, task)));
                }
            } catch (Exception ex) {
                return createErrorResult(ctx, task, TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(this, task, ex, "")));
            }
        }

        @Override
        public GeocodeResult createErrorResult(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new GeocodeResult(this, error, null);
        }
    }

    /**
     * Result of a geocode: the joined address lines, or null when the task failed.
     */
    private static class GeocodeResult extends TaskCommon.TaskResult<GeocodeParam> {
        final String address;

        public GeocodeResult(GeocodeParam param, TaskErrors.ITaskError error, String address) {
            super(param, error);
            this.address = address;
        }
    }
}
