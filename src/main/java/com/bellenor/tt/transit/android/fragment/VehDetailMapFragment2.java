/*
 * Draws one direction of a vehicle's route on a Google map as stop markers and coloured polylines,
 * and hides intermediate stop markers when the camera is zoomed out past a threshold derived from
 * typical stop spacing. setVehPath stores the route and direction and flags the map content as
 * changed, after which onShowMapContent rebuilds everything and records the markers and route
 * bounds that the camera, info window and click callbacks later read. Marker lookups go through
 * the marker id, and an info-window click is passed on as a local broadcast carrying the stop step
 * index. Route and direction survive recreation through the saved instance state.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CommonClasses.Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopGroupPoi;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopPath;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class VehDetailMapFragment2 extends MainMapFragment implements GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener {
    public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.VehDetailMapFragment2";
    
    private GlobalContext gct;
    private MapPinCache mapPinCache;

    /**
     * Route currently shown, or null when nothing is to be drawn; it is saved and restored with
     * the instance state.
     */
    private CmnGroupFunc.GetVehPathResult vehPath;
    /**
     * Chooses the direction of the route: true draws vehPathFw, false draws vehPathBw.
     */
    private boolean fw;
    
    /**
     * Markers of the current drawing keyed by Marker.getId(), replaced as a whole on each redraw
     * so the map callbacks always see one complete set.
     */
    private ImmutableMap<String, MarkerWrp> markers = ImmutableMap.of();
    /**
     * Box around every drawn marker, null until a drawing has produced at least one marker.
     */
    private LatLngBounds vehPathBounds;
    
    private Marker lastMarkerWithInfoWindow;

    /**
     * Lowest camera zoom at which intermediate stop markers are shown; 0 keeps them visible at any
     * zoom.
     */
    private int minZoomIntermMarkers;
    /**
     * Visibility last applied to the intermediate markers, so a camera stop only touches markers
     * when the wanted state changes.
     */
    private boolean intermMarkersVisible;

    public static VehDetailMapFragment2 newInstance() {
        return new VehDetailMapFragment2();
    }

    /**
     * Calls made before the fragment state is restored are queued and replayed with the same
     * arguments, so a value given early is not lost or overwritten by restoration.
     */
    public void setVehPath(final CmnGroupFunc.GetVehPathResult vehPath, final boolean fw) {
        if (!isStateRestored()) {
            runWhenStateRestored(new Runnable() {
                @Override
                public void run() {
                    setVehPath(vehPath, fw);
                }
            });
            return;
        }

        // Only a different route or direction clears the old markers, zoom threshold and bounds;
        // an equal call leaves the current drawing alone.
        if (!EqualsUtils.equalsCheckNull(this.vehPath, vehPath) || this.fw != fw) {
            this.vehPath = vehPath;
            this.fw = fw;
            markers = ImmutableMap.of();
            minZoomIntermMarkers = 0;
            vehPathBounds = null;
            setMapContentChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pin cache supplies the marker options used by addMarker.
        gct = GlobalContext.get(getActivity());
        mapPinCache = gct.getMapPinCache();

        // Uses the same keys as onSaveInstanceState; on a first creation the fields keep their
        // defaults.
        if (savedInstanceState != null) {
            vehPath = savedInstanceState.getParcelable("vehPath");
            fw = savedInstanceState.getBoolean("fw");
        }
    }

    @Override
    public void onMapAndFragmentReady(GoogleMapWrp map) {
        super.onMapAndFragmentReady(map);

        // These three registrations are undone in onMapRemove, so the fragment receives map
        // callbacks only while it owns the map.
        map.addInfoWindowAdapter(this);
        map.addOnInfoWindowClickListener(this);
        map.addOnCameraIdleListener(this);
    }

    @Override
    public void onMapRemove(GoogleMapWrp map) {
        super.onMapRemove(map);
        
        map.removeInfoWindowAdapter(this);
        map.removeOnInfoWindowClickListener(this);
        map.removeOnCameraIdleListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("vehPath", vehPath);
        outState.putBoolean("fw", fw);
    }

    @Override
    public boolean onShowMapContent(GoogleMapWrp map) {
        // Everything is redrawn from scratch, so a redraw never leaves earlier markers or lines
        // behind.
        map.clear();

        if (vehPath != null) {
            HashMap<String, MarkerWrp> mrks = new HashMap<>();
            int color = vehPath.vehPath.styledIcon.getDefaultColor(getContext());

            VehPathDir currVehPath = fw ? vehPath.vehPath.vehPathFw : vehPath.vehPath.vehPathBw;

            int numSteps = currVehPath.vehStopDirs.size();
            ArrayList<Integer> s = new ArrayList<>();
            // For each stop, the first value is 1 if it only starts segments, 2 if it only ends
            // them and 0 if it does both; the second value stays true only while the stop has been
            // seen at most once in each role.
            HashMap<GroupPoiId, Couple<Integer, Boolean>> markerTypes = new HashMap<>();
            for (VehStopDir step : currVehPath.vehStopDirs) {
                for (VehStopPath path : step.vehStopPaths) {
                    checkMarkerType(markerTypes, path.groupPoiFrom.groupPoiId, 1);
                    checkMarkerType(markerTypes, path.groupPoiTo.groupPoiId, 2);
                }
            }
            
            PolylineOptions p;
            // Polylines still open for extension, keyed by the stop where they currently end.
            HashMap<GroupPoiId, ArrayList<PolylineOptions>> ps = new HashMap<>();
            for (int stepInd = 0; stepInd < numSteps; stepInd++) {
                VehStopDir step = currVehPath.vehStopDirs.get(stepInd);

                for (int pathInd = 0; pathInd < step.vehStopPaths.size(); pathInd++) {
                    VehStopPath path = step.vehStopPaths.get(pathInd);
                    VehStopGroupPoi gr1 = path.groupPoiFrom;
                    VehStopGroupPoi gr2 = path.groupPoiTo;
                    // A start or end point equal to LocPoint.INVALID gets no marker and no vertex,
                    // and such a segment adds nothing to the spacing list.
                    boolean addHomePoi = !LocPoint.INVALID.equals(gr1.locPoint);
                    boolean addDestPoi = !LocPoint.INVALID.equals(gr2.locPoint);

                    if (addHomePoi) {
                        Couple<Integer, Boolean> markerTypeMax = markerTypes.get(gr1.groupPoiId);
                        Marker marker = addMarker(map, currVehPath, markerTypeMax.getFirst(), stepInd, pathInd, true, color);
                        // A marker counts as intermediate only for a stop seen once as a start and
                        // once as an end, e.g. the middle stop of A-B, B-C; branch or terminal
                        // stops stay visible at every zoom.
                        mrks.put(marker.getId(), new MarkerWrp(marker, markerTypeMax.getFirst(), markerTypeMax.getSecond() && markerTypeMax.getFirst() == 0, stepInd, pathInd, true));
                    }

                    Couple<Integer, Boolean> markerTypeMax = markerTypes.get(gr2.groupPoiId);
                    // End markers are drawn only for stops that never start a segment, such as the
                    // last stop, since all others already got a marker as a start.
                    if (addDestPoi && markerTypeMax.getFirst() == 2) {
                        Marker marker = addMarker(map, currVehPath, markerTypeMax.getFirst(), stepInd, pathInd, false, color);
                        mrks.put(marker.getId(), new MarkerWrp(marker, markerTypeMax.getFirst(), markerTypeMax.getSecond() && markerTypeMax.getFirst() == 0, stepInd, pathInd, false));
                    }

                    // When a line already ends at this segment's start stop, the segment continues
                    // that line rather than starting a new one, so a chain A-B, B-C becomes one
                    // polyline.
                    ArrayList<PolylineOptions> currPs = ps.get(gr1.groupPoiId);
                    if (currPs == null) {
                        p = new PolylineOptions().width(ViewUtils.getPixelsFromDp(getContext(), 5.0f)).color(color);
                        if (addHomePoi)
                            p.add(LocationUtils.createLatLng(gr1.locPoint));
                    }
                    else {
                        // The newest line ending here is taken off the list; once it is extended
                        // it is filed again under the segment's end stop.
                        p = currPs.get(currPs.size() - 1);
                        currPs.remove(currPs.size() - 1);
                        if (currPs.size() == 0)
                            ps.remove(gr1.groupPoiId);
                    }

                    for (LocPoint locPoint : path.intermLine)
                        p.add(LocationUtils.createLatLng(locPoint));

                    if (addDestPoi) {
                        p.add(LocationUtils.createLatLng(gr2.locPoint));
                        if (addHomePoi) {
                            // Distances between two valid neighbouring stops feed the median
                            // below; a distance of 0 is skipped.
                            int dist = (int) gr1.locPoint.getDistanceFrom(gr2.locPoint);
                            if (dist > 0)
                                s.add(dist);
                        }
                    }

                    if (!ps.containsKey(gr2.groupPoiId))
                        ps.put(gr2.groupPoiId, new ArrayList<PolylineOptions>());

                    ps.get(gr2.groupPoiId).add(p);
                }
            }
            
            // Fixed before the zoom check and the bounds loop below, which both read the new map.
            markers = ImmutableMap.copyOf(mrks);
            for (ArrayList<PolylineOptions> f : ps.values())
                for (PolylineOptions p1 : f)
                    map.addPolyline(p1);

            // median distance between neighbouring stops - middle of the sorted list
            Collections.sort(s);
            // For an even count the upper middle is taken, e.g. sorted [100, 200, 300, 400] gives
            // index 2, so 300; no usable distance gives -1.
            int zoomMinDist = s.size() > 0 ? s.get(s.size() / 2) : -1;

            // Adding 0.5 before the cast rounds the zoom for the median spacing at a 24dp pixel
            // size, e.g. 14.6 becomes 15; a missing spacing gives 0, so no marker is ever hidden.
            minZoomIntermMarkers = zoomMinDist <= 0 ? 0 :
                (int) (LocationUtils.getZoomFrom(getResources(), zoomMinDist, getResources().getDimensionPixelSize(R.dimen.dp24)) + 0.5f);
            // Freshly added markers are visible, so the flag starts true and the refresh hides the
            // intermediate ones only if the current zoom is below the threshold.
            intermMarkersVisible = true;
            refreshMarkersVisibility(map);

            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (MarkerWrp m : markers.values())
                builder.include(m.marker.getPosition());
            // With no markers the bounds stay null and the default camera change does nothing.
            vehPathBounds = markers.isEmpty() ? null : builder.build();
        }

        return true;
    }

    @Override
    public void hideInfoWindowIfAny() {
        if (lastMarkerWithInfoWindow != null) {
            lastMarkerWithInfoWindow.hideInfoWindow();
            lastMarkerWithInfoWindow = null;
        }
    }

    @Override
    public void changeCameraToDefaultIfCan(GoogleMapWrp map, boolean needAnim, GoogleMap.CancelableCallback callback) {
        // Frames all drawn markers with the default padding; before a drawing exists the camera is
        // left where it is.
        if (vehPathBounds != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(vehPathBounds, getDefaultMapContentPadding());
            changeCamera(cameraUpdate, needAnim, true, callback);
        }
    }

    @Override
    public void onCameraIdle() {
        // The map can already be gone when the camera settles, in which case there is nothing to
        // refresh.
        GoogleMapWrp map = getMap();
        if (map != null)
            refreshMarkersVisibility(map);
    }
    
    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here leaves the whole window to getInfoWindow.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Remembered so hideInfoWindowIfAny can close this window later.
        lastMarkerWithInfoWindow = marker;
        MarkerWrp wrp = markers.get(marker.getId());
        View w = null;
        if (getActivity() != null && wrp != null && vehPath != null) {
            VehPathDir path = fw ? vehPath.vehPath.vehPathFw : vehPath.vehPath.vehPathBw;
            // The step and segment indices stored in the wrapper point back into the direction
            // currently drawn.
            VehStopPath vehStopPath = path.vehStopDirs.get(wrp.vehStopDirInd).vehStopPaths.get(wrp.vehPathInd);

            w = LayoutInflater.from(getActivity()).inflate(R.layout.veh_detail_info_window, null);
            TextView tv1 = w.findViewById(R.id.text1);
            TextView tv2 = w.findViewById(R.id.veh_name);
            TextView tv3 = w.findViewById(R.id.veh_dir_name);
            
            tv1.setText((wrp.start ? vehStopPath.groupPoiFrom : vehStopPath.groupPoiTo).name);
            tv2.setText(CustomHtml.fromSimpleVehName(getActivity(), vehPath.vehPath.vehName.getBaseShortName(), vehPath.vehPath.styledIcon, "", true, vehPath.vehPath.vehName.hasIdsRouteName()));
            // The direction line names the stop of the last step, after an arrow character.
            tv3.setText("\u21e8  " + path.vehStopDirs.get(path.vehStopDirs.size() - 1).groupPoi.name);
        }

        return w;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        final MarkerWrp wrp = markers.get(marker.getId());
        // Only markers of the current drawing send the step index; other markers and a detached
        // fragment send nothing.
        if (getActivity() != null && wrp != null)
            OnVehStopOnMapClickedReceiver.sendBroadcast(getActivity(), wrp.vehStopDirInd);
    }

    /**
     * Places the marker at the start or end stop of the given segment and uses the stop name as
     * its title.
     */
    private Marker addMarker(GoogleMapWrp map, VehPathDir currVehPath, int markerType, int stepInd, int pathInd, boolean start, int color) {
        VehStopPath vehStopPath = currVehPath.vehStopDirs.get(stepInd).vehStopPaths.get(pathInd);
        VehStopGroupPoi p = start ? vehStopPath.groupPoiFrom : vehStopPath.groupPoiTo;
        
        return map.addMarker(mapPinCache.createMarkerOptions(color, -1, true, false, markerType)
                .position(LocationUtils.createLatLng(p.locPoint))
                .title(p.name));
    }
    
    /**
     * Only markers flagged intermediate are switched; all others keep their visibility.
     */
    private void refreshMarkersVisibility(GoogleMapWrp map) {
        CameraPosition cp = map.getCameraPosition();
        
        boolean visible = cp.zoom >= minZoomIntermMarkers;
        // A zoom of 0 never changes anything, and nothing is touched while the wanted state
        // matches the last one applied.
        if (cp.zoom > 0 && visible != intermMarkersVisible) {
            intermMarkersVisible = visible;
            for (MarkerWrp m : markers.values())
                if (m.isInterm)
                    m.marker.setVisible(visible);
        }
    }
    
    /**
     * Merges one appearance of a stop into the table: e.g. first as a start gives (1, true), then
     * as an end gives (0, true), and any further appearance gives (0, false).
     */
    private void checkMarkerType(HashMap<GroupPoiId, Couple<Integer, Boolean>> hm, GroupPoiId id, int markerType) {
        Couple<Integer, Boolean> f = hm.get(id);
        if (f == null)
            hm.put(id, new Couple<>(markerType, true));
        else if (f.getFirst() == markerType || f.getFirst() == 0) {
            if (f.getSecond())
                hm.put(id, new Couple<>(f.getFirst(), false));
        }
        else
            hm.put(id, new Couple<>(0, f.getSecond()));
    }

    /**
     * Links a drawn marker to the segment and end it stands for, so callbacks can find the stop
     * again from a marker.
     */
    private static class MarkerWrp {
        public final Marker marker;
        public final int markerType;
        public final boolean isInterm;
        /**
         * Index of the step in vehStopDirs; this is the value broadcast when the marker's info
         * window is clicked.
         */
        public final int vehStopDirInd;
        public final int vehPathInd;
        public final boolean start;

        public MarkerWrp(Marker marker, int markerType, boolean isInterm, int vehStopDirInd, int vehPathInd, boolean start) {
            this.marker = marker;
            this.markerType = markerType;
            this.isInterm = isInterm;
            this.vehStopDirInd = vehStopDirInd;
            this.vehPathInd = vehPathInd;
            this.start = start;
        }
    }

    /**
     * Subclasses get the step index of a clicked stop marker through a local broadcast on a
     * class-specific action.
     */
    public static abstract class OnVehStopOnMapClickedReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
        private static final String ACTION = OnVehStopOnMapClickedReceiver.class.getName() + ".ACTION";

        public OnVehStopOnMapClickedReceiver() {
            super(ACTION);
        }

        public static void sendBroadcast(Context context, int vehStopDirInd) {
            sendBroadcast(context, new Intent(ACTION)
                    .putExtra("vehStopDirInd", vehStopDirInd));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            // An intent without the extra gives -1 to the subclass.
            final int vehStopDirInd = intent.getIntExtra("vehStopDirInd", -1);
            onVehStopOnMapClicked(vehStopDirInd);
        }

        public abstract void onVehStopOnMapClicked(int vehStopDirInd);
    }
}
