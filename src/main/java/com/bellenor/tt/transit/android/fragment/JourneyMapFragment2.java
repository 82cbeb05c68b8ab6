/*
 * Draws one journey on a Google map. Each trip section gets a polyline in its line colour with
 * stop markers, each walking transfer gets a transfer-coloured polyline, and markers show live
 * vehicle positions taken from the online info cache. onShowMapContent builds everything from
 * fragmentParam and records the drawn objects in tripPolylines, transfers and markers.
 * refreshOnlineInfo, onCameraIdle and onTaskCompleted later rework those same collections in
 * place. Intermediate stop markers are hidden below a zoom level derived from the median leg
 * length. Accurate transfers touching a custom place that have no intermediate line get a route
 * from a background task, which then replaces their polylines.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.itemsEqual;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;

// Can draw the online realtime position if there is trip desc spec in journey param
public class JourneyMapFragment2 extends MainMapFragment implements TaskInterfaces.ITaskResultListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener {
    public static final String FRAGMENT_TAG = JourneyMapFragment2.class.getName();
    /**
     * Task id used both to cancel a previous route lookup before starting a new one and to
     * dispatch the result in onTaskCompleted.
     */
    private static final String TASK_GET_TRANSFERS_DIRECTIONS_ONLINE = "TASK_GET_TRANSFERS_DIRECTIONS_ONLINE";

    /**
     * Taken from the BaseViewModel in onCreate rather than created here; it runs the transfer
     * route task and delivers its result to onTaskCompleted.
     */
    private TaskHandler taskHandler;

    private GlobalContext gct;
    /**
     * Restored in onCreate and written in onSaveInstanceState under the same key; while null,
     * onShowMapContent draws nothing and the info window and refresh methods bail out.
     */
    private JourneyMapFragment2Param fragmentParam;

    /**
     * Line width for trip and transfer polylines, 5 dp converted to pixels in onCreate.
     */
    private int polylineWidth;
    private MapPinCache mapPinCache;
    private int transferColor;

    /**
     * Keyed by the Google Marker id so the info window and click callbacks, which receive only a
     * Marker, can recover the section and stop it belongs to.
     */
    private final HashMap<String, MarkerWrp> markers = new HashMap<>();

    /**
     * Built from the markers in onShowMapContent and reset to null when the parameter changes, so
     * changeCameraToDefaultIfCan does nothing until a journey has been drawn.
     */
    private LatLngBounds journeyBounds;
    /**
     * Last visibility applied to intermediate markers; refreshMarkersVisibility touches the
     * markers only when the zoom crosses the threshold, not on every camera stop.
     */
    private boolean intermMarkersVisible;
    /**
     * Zoom at or above which intermediate stop markers show; 0 when no positive leg distance was
     * found, so they then stay visible at any zoom.
     */
    private int minZoomIntermMarkers;

    /**
     * Set by both info window callbacks so hideInfoWindowIfAny can close whichever window the map
     * last opened.
     */
    private Marker lastMarkerWithInfoWindow;
    /**
     * Transfers in journey order, each paired with its drawn polyline; onTaskCompleted finds
     * entries by transfer and swaps in a rerouted transfer and its new polyline at the same index.
     */
    private final ArrayList<CommonClasses.Couple<FjTransfer, Polyline>> transfers = new ArrayList<>();
    /**
     * Trip sections paired with their polylines, so refreshOnlineInfo can redraw each line without
     * rebuilding the markers.
     */
    private final ArrayList<CommonClasses.Couple<CmnGroupFunc.TripSectionDetail, Polyline>> tripPolylines = new ArrayList<>();

    public static JourneyMapFragment2 newInstance() {
        return new JourneyMapFragment2();
    }

    public void setFragmentParam(final JourneyMapFragment2Param fragmentParam) {
        // Before state restore the call is re-queued with the same argument, so the latest value
        // still applies once the fragment is restored.
        if (isStateRestored()) {
            // Equality covers group id, journey items, the trip-detail flag and the current
            // location, so setting an equal parameter again keeps the drawn map and its camera
            // state.
            if (!equalsCheckNull(this.fragmentParam, fragmentParam)) {
                this.fragmentParam = fragmentParam;

                // reset
                journeyBounds = null;
                // Marker, bound and polyline bookkeeping all refers to the old journey's section
                // indices, so it is dropped together with the old parameter.
                markers.clear();
                minZoomIntermMarkers = 0;

                transfers.clear();
                tripPolylines.clear();

                setMapContentChanged();
            }
        } else {
            runWhenStateRestored(new Runnable() {
                @Override
                public void run() {
                    setFragmentParam(fragmentParam);
                }
            });
        }
    }

    // Potreba si drzet aj zoznam namapovanych tripov
    public void refreshOnlineInfo() {
        // Deferred as a pending task while fragments cannot be committed; the queued call re-runs
        // the whole method later.
        if (isReadyToCommitFragments() == false) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    refreshOnlineInfo();
                }
            });
        } else {
            // An empty tripPolylines means the journey has not been drawn yet or has no trip
            // section, so there is nothing to redraw.
            if (fragmentParam == null || tripPolylines.size() <= 0 || getMap() == null)
                return;

            final GoogleMapWrp map = getMap();
            // Vehicle position markers are moved or added first, using the same online info cache
            // the line shapes come from.
            refreshCurrTripPositions(map);

            for (int i = 0; i < tripPolylines.size(); i++) {
                final CmnGroupFunc.TripSectionDetail section = tripPolylines.get(i).getFirst();
                final Polyline polyline = tripPolylines.get(i).getSecond();

                // Each trip line is removed and rebuilt because addTripSectionLine may now find
                // cached online coordinates for a stop and use them in place of the stored shape.
                polyline.remove();

                final int color = section.styledIcon.getDefaultColor(getContext());
                final PolylineOptions polylineOptions = new PolylineOptions().width(polylineWidth).color(color);

                // Same stop range as onShowMapContent: the whole trip in trip-detail mode,
                // otherwise boarding to alighting stop; each call also appends the following stop,
                // so the last stop is still reached.
                int stopInd = fragmentParam.isTripDetail ? 0 : section.inTripStopInd;
                int stopIndTo = fragmentParam.isTripDetail ? section.stops.size() - 1 : section.outTripStopInd;
                for (; stopInd < stopIndTo; stopInd++)
                    addTripSectionLine(polylineOptions, section, stopInd);

                final Polyline newPolyline = map.addPolyline(polylineOptions);
                // The pair is replaced at the same index, so later refreshes remove the polyline
                // that is now on the map.
                tripPolylines.set(i, new CommonClasses.Couple<>(section, newPolyline));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gct = GlobalContext.get();
        taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
        mapPinCache = gct.getMapPinCache();

        // 5 dp converted to pixels for the current screen density.
        polylineWidth = ViewUtils.getPixelsFromDp(getContext(), 5);
        transferColor = getResources().getColor(R.color.ic_color2);

        // Restores the parameter written under the same key in onSaveInstanceState, so a recreated
        // fragment can redraw without a new setFragmentParam call.
        if (savedInstanceState != null) {
            fragmentParam = savedInstanceState.getParcelable("fragmentParam");
        }
    }

    @Override
    public void onMapAndFragmentReady(final GoogleMapWrp map) {
        super.onMapAndFragmentReady(map);

        // The fragment serves as info window adapter, click listener and camera idle listener;
        // onMapRemove unregisters the same three.
        map.addInfoWindowAdapter(this);
        map.addOnInfoWindowClickListener(this);
        map.addOnCameraIdleListener(this);
    }

    @Override
    public void onMapRemove(final GoogleMapWrp map) {
        super.onMapRemove(map);
        map.removeInfoWindowAdapter(this);
        map.removeOnInfoWindowClickListener(this);
        map.removeOnCameraIdleListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fragmentParam", fragmentParam);
    }

    @Override
    public boolean onShowMapContent(final GoogleMapWrp map) {
        // Map and polyline lists are cleared before any early return, so a null parameter or an
        // invalid journey leaves an empty map with no stale polylines.
        map.clear();
        transfers.clear();
        tripPolylines.clear();

        if (fragmentParam == null)
            return false;

        // Every section must have valid in and out locations, resolved against the current
        // location; otherwise a toast is shown and the method returns true with nothing drawn.
        for (CmnGroupFunc.IJourneySectionDetail detail : fragmentParam.journey)
            if (!detail.getInPlace().getLocPoint(fragmentParam.currentLocPoint).isValid() ||
                    !detail.getOutPlace().getLocPoint(fragmentParam.currentLocPoint).isValid()) {
                Toast.makeText(getActivity(), R.string.map_path_doesnt_have_loc, Toast.LENGTH_SHORT).show();
                return true;
            }

        // Cleared only once the journey is known to be drawable; every marker added below is
        // registered here by id.
        markers.clear();

        final int journeySize = fragmentParam.journey.size();

        // Collects each positive leg length: stop to next stop inside trip sections, and the
        // straight line between transfer ends.
        ArrayList<Integer> distances = new ArrayList<>();

        for (int itemI = 0; itemI < journeySize; itemI++) {
            final CmnGroupFunc.IJourneySectionDetail item = fragmentParam.journey.get(itemI);
            if (item.isTripSection()) {
                CmnGroupFunc.TripSectionDetail section = (CmnGroupFunc.TripSectionDetail) item;

                // Add polyline to map
                final int color = section.styledIcon.getDefaultColor(getContext());
                final PolylineOptions polylineOptions = new PolylineOptions().width(polylineWidth).color(color);

                // Whole trip for trip detail, otherwise only the travelled part; also collects distances between stops
                int stopInd = fragmentParam.isTripDetail ? 0 : section.inTripStopInd;
                int stopIndTo = fragmentParam.isTripDetail ? section.stops.size() - 1 : section.outTripStopInd;
                for (; stopInd < stopIndTo; stopInd++) {
                    // Adds the stop marker and this stop's part of the line; the returned distance
                    // is -1 when either stop lacks a location, and such values are dropped.
                    int distance = addTripSection(map, markers, polylineOptions, itemI, journeySize, section, stopInd, color);
                    if (distance > 0)
                        distances.add(distance);
                }

                // If no trip section follows, also add the last stop of this section
                if (!(itemI + 1 < journeySize && fragmentParam.journey.get(itemI + 1).isTripSection()))
                    addTripSection(map, markers, polylineOptions, itemI, journeySize, section, stopIndTo, color);

                Polyline polyline = map.addPolyline(polylineOptions);
                tripPolylines.add(new CommonClasses.Couple<>(section, polyline));
            } else {
                // Any section that is not a trip section is treated as a transfer.
                FjTransfer transfer = (FjTransfer) fragmentParam.journey.get(itemI);
                // Start and end markers are placed only when the transfer opens or closes the
                // journey; a one-section journey gets both.
                Polyline polyline = addTransfer(map, markers, fragmentParam.currentLocPoint, itemI, transfer, itemI == 0, itemI + 1 == journeySize);
                transfers.add(new CommonClasses.Couple<>(transfer, polyline));

                int distance = (int) transfer.getInPlace().getLocPoint(fragmentParam.currentLocPoint).getDistanceFrom(transfer.getOutPlace().getLocPoint(fragmentParam.currentLocPoint));
                if (distance > 0)
                    distances.add(distance);
            }
        }

        // Sorted so the middle element is the median; for an even count this picks the upper one,
        // e.g. [200, 500, 800, 1200] gives index 2, i.e. 800.
        Collections.sort(distances); // ascending ordering (small to large)

        int medianDistance = -1;
        if (distances.size() > 0)
            medianDistance = distances.get(distances.size() / 2);

        minZoomIntermMarkers = 0;
        if (medianDistance > 0)
            minZoomIntermMarkers = (int) (LocationUtils.getZoomFrom(getResources(), medianDistance, getResources().getDimensionPixelSize(R.dimen.dp24)) + 0.5f);

        // New markers are visible when added, so the stored state is set to true; the refresh then
        // hides intermediate markers if the current zoom is below the threshold.
        intermMarkersVisible = true; // all markers are visible at this point
        refreshMarkersVisibility(map);

        final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (MarkerWrp marker : markers.values())
            boundsBuilder.include(marker.marker.getPosition());
        // Bounds are built before refreshCurrTripPositions adds vehicle markers, so the default
        // camera frames the stops and transfer ends only.
        journeyBounds = boundsBuilder.build();

        // refresh trip positions
        refreshCurrTripPositions(map);

        // Load lines online for accurate transfers to or from a custom place that have no line yet
        ImmutableList.Builder<FjTransfer> transfersWithoutLine = ImmutableList.builder();
        for (CommonClasses.Couple<FjTransfer, Polyline> item : transfers) {
            FjTransfer fjTransfer = item.getFirst();
            // Only accurate transfers without an intermediate line, with a custom place at either
            // end, qualify; this matches the two branches in createResultUncached, so each input
            // yields exactly one output.
            if (fjTransfer.intermLine.size() == 0 && fjTransfer.isAccurate && (fjTransfer.getInPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE || fjTransfer.getOutPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE))
                transfersWithoutLine.add(fjTransfer);
        }
        ImmutableList<FjTransfer> transfersWithoutLineL = transfersWithoutLine.build();
        if (transfersWithoutLineL.size() > 0) {
            final GetTransferDirectionsOnlineParam param = new GetTransferDirectionsOnlineParam(transfersWithoutLineL, fragmentParam.currentLocPoint);
            // Any earlier lookup is cancelled so only the route request for the current drawing is
            // pending.
            taskHandler.cancelTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE);
            taskHandler.executeTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE, param, null, true);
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
    public void changeCameraToDefaultIfCan(final GoogleMapWrp map, boolean instantly, GoogleMap.CancelableCallback callback) {
        // Padded to the default map content padding; with no bounds yet the callback is never
        // invoked.
        if (journeyBounds != null)
            changeCamera(CameraUpdateFactory.newLatLngBounds(journeyBounds, getDefaultMapContentPadding()), instantly, true, callback);
    }

    @Override
    public void onCameraIdle() {
        // refresh markers shos or hide
        final GoogleMapWrp map = getMap();
        // Marker visibility follows zoom changes only once the camera stops moving.
        if (map != null)
            refreshMarkersVisibility(map);
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Recorded before any early return so hideInfoWindowIfAny can still close this marker's
        // window.
        lastMarkerWithInfoWindow = marker;

        // Returning null here makes the Maps library fall back to getInfoContents, which also
        // returns null, so the default window is shown.
        if (fragmentParam == null || getActivity() == null)
            return null;

        MarkerWrp mw = markers.get(marker.getId());

        // indInSection -1 is set only for vehicle position markers created in
        // refreshCurrTripPositions.
        if (mw.indInSection == -1) {
            // This is TRIP POSITION MARKER

            View res = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window_trip, null);
            TextView tripName = (TextView) res.findViewById(R.id.trip_name);
            TextView tripPos = (TextView) res.findViewById(R.id.trip_pos);

            CmnGroupFunc.TripSectionDetail section = (CmnGroupFunc.TripSectionDetail) fragmentParam.journey.get(mw.sectionInd);
            // The position is looked up by the section's trip description, the same key
            // refreshCurrTripPositions uses to place the marker.
            CrwsCommon.CrwsTripPosition tripPosObj = (CrwsCommon.CrwsTripPosition) gct.getOnlineInfoCache().get(new CrwsCommon.CrwsTripPositionSpec(((CrwsCommon.CrwsTripSpec) section.onlineInfoSpec).tripDesc));

            tripName.setText(CustomHtml.fromSimpleVehName(getActivity(), section.tripName.getBaseShortName(), section.styledIcon, section.notes, true, true, section.tripName.hasIdsRouteName()));
            // Without a cached value the position line is hidden and only the trip name shows.
            if (tripPosObj != null && tripPosObj.cacheObjectInfo.hasValue()) {
                CrwsCommon.CrwsPositionInfo pi = tripPosObj.position;

                StringBuilder sb = new StringBuilder();

                // The localized strings contain a ^d^ placeholder that is replaced with the
                // station name or a formatted time.
                sb.append(getContext().getString(R.string.delay_info_from_station).replace("^d^", pi.station));
                // MIN_VALUE_DATE_TIME_UTC marks a missing time; a real departure is shown in
                // preference to a real arrival, and neither shows when both are missing.
                if (!EqualsUtils.equalsCheckNull(pi.realDep, CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC)) {
                    sb.append("\n");
                    sb.append(getContext().getString(R.string.delay_real_dep).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), pi.realDep)));
                } else if (!EqualsUtils.equalsCheckNull(pi.realArr, CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC)) {
                    sb.append("\n");
                    sb.append(getContext().getString(R.string.delay_real_arr).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), pi.realArr)));
                }

                tripPos.setText(CustomHtml.fromHtml(getContext(), sb.toString()));
            } else {
                tripPos.setVisibility(View.GONE);
            }

            // An interchange is the boarding stop of a trip section that directly follows another
            // trip section, the stop that got its marker instead of the previous section's last
            // stop.
            return res;
        } else if (mw.sectionInd > 0 && fragmentParam.journey.get(mw.sectionInd - 1).isTripSection() && fragmentParam.journey.get(mw.sectionInd).isTripSection() && mw.indInSection == ((CmnGroupFunc.TripSectionDetail) fragmentParam.journey.get(mw.sectionInd)).inTripStopInd) {
            // This is INTERCHANGE INFO WINDOW
            View res = LayoutInflater.from(getActivity()).inflate(R.layout.fj_detail_interchange_info_window, null);
            TextView stopName = (TextView) res.findViewById(R.id.stop_name);
            TextView tripName1 = (TextView) res.findViewById(R.id.trip1_name);
            TextView tripName1Time = (TextView) res.findViewById(R.id.trip1_time);
            TextView tripName2 = (TextView) res.findViewById(R.id.trip2_name);
            TextView tripName2Time = (TextView) res.findViewById(R.id.trip2_time);

            final CmnGroupFunc.TripSectionDetail trip1Sec = (CmnGroupFunc.TripSectionDetail) fragmentParam.journey.get(mw.sectionInd - 1);
            final CmnGroupFunc.TripSectionDetail trip2Sec = (CmnGroupFunc.TripSectionDetail) fragmentParam.journey.get(mw.sectionInd);

            // The first trip is shown at its alighting stop and the second at the marker's stop,
            // giving arrival and departure times at the change.
            final CmnGroupFunc.TripStop trip1TripStop = trip1Sec.stops.get(trip1Sec.outTripStopInd);
            final CmnGroupFunc.TripStop trip2TripStop = trip2Sec.stops.get(mw.indInSection);

            stopName.setText(trip2TripStop.name);
            tripName1.setText(CustomHtml.fromSimpleVehName(getActivity(), trip1Sec.tripName.getBaseShortName(), trip1Sec.styledIcon, trip1Sec.notes, true, true, trip1Sec.tripName.hasIdsRouteName()));
            // Arrival time is passed for both time arguments, and the connecting trip below uses
            // its departure time twice, so each row shows a single time.
            tripName1Time.setText(CustomHtml.fromHtml(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), trip1TripStop.inDateTime, trip1TripStop.inDateTime, false, false)));
            tripName2.setText(CustomHtml.fromSimpleVehName(getActivity(), trip2Sec.tripName.getBaseShortName(), trip2Sec.styledIcon, trip2Sec.notes, true, true, trip2Sec.tripName.hasIdsRouteName()));
            tripName2Time.setText(CustomHtml.fromHtml(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), trip2TripStop.outDateTime, trip2TripStop.outDateTime, false, false)));

            return res;
        } else {
            View res = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window, null);
            TextView stopName = (TextView) res.findViewById(R.id.stop_name);
            TextView tripName = (TextView) res.findViewById(R.id.trip_name);
            TextView tripTime = (TextView) res.findViewById(R.id.trip_time);

            // Otherwise the marker is either a stop of a trip section or an end of a transfer.
            if (fragmentParam.journey.get(mw.sectionInd).isTripSection()) {
                final CmnGroupFunc.TripSectionDetail journeyTripSection = (CmnGroupFunc.TripSectionDetail) fragmentParam.journey.get(mw.sectionInd);
                final CmnGroupFunc.TripStop journeyTripStation = journeyTripSection.stops.get(mw.indInSection);

                stopName.setText(journeyTripStation.name);
                tripName.setText(CustomHtml.fromSimpleVehName(getActivity(), journeyTripSection.tripName.getBaseShortName(), journeyTripSection.styledIcon, journeyTripSection.notes, true, true, journeyTripSection.tripName.hasIdsRouteName()));
                // marker type 1 = first stop, 2 = last stop
                tripTime.setText(CustomHtml.fromHtml(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), journeyTripStation.inDateTime, journeyTripStation.outDateTime, mw.markerType == MapPinCache.MARKER_TYPE_START, mw.markerType == MapPinCache.MARKER_TYPE_END)));
            } else {
                FjTransfer ft = (FjTransfer) fragmentParam.journey.get(mw.sectionInd);
                // For transfer markers indInSection 0 is the in place and 1 the out place, as set
                // in addTransfer.
                DateTime dt = mw.indInSection == 0 ? ft.getInDateTime() : ft.getOutDateTime();

                stopName.setText((mw.indInSection == 0 ? ft.getInPlace() : ft.getOutPlace()).getName(gct));
                // The transfer tag is built with -1 for both duration and distance.
                tripName.setText(CustomHtml.fromHtml(getActivity(), CustomHtml.getTransferTag(Duration.standardMinutes(-1), -1, getResources().getColor(R.color.ic_color2), getResources().getColor(R.color.text_secondary))));
                tripTime.setText(CustomHtml.fromHtml(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), dt, dt, mw.markerType == MapPinCache.MARKER_TYPE_START, mw.markerType == MapPinCache.MARKER_TYPE_END)));
            }
            return res;
        }
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // Recorded as well, in case the map calls this method without getInfoWindow.
        lastMarkerWithInfoWindow = marker;
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        MarkerWrp mw = markers.get(marker.getId());
        // indInSection >= 0 excludes vehicle markers; unknown marker ids and a missing parameter
        // or activity also open nothing.
        if (getActivity() != null && mw != null && mw.indInSection >= 0 && fragmentParam != null && gct.checkCanUseAppFeature(getActivity(), 16L)) {
            CmnGroupFunc.IJourneySectionDetail section = fragmentParam.journey.get(mw.sectionInd);

            final CmnPlaces.IPlaceId stopPlaceId;
            final String stopName;
            final DateTime stopRefDateTime;
            if (section instanceof CmnGroupFunc.TripSectionDetail) {
                CmnGroupFunc.TripSectionDetail tripSectionDetail = (CmnGroupFunc.TripSectionDetail) section;
                CmnGroupFunc.TripStop tripStop = tripSectionDetail.stops.get(mw.indInSection);

                stopPlaceId = tripStop.stationGroupPoiId;
                stopName = tripStop.name;
                // Trip stops use their arrival time as the reference time for the stop detail.
                stopRefDateTime = tripStop.inDateTime;
            } else {
                FjTransfer transfer = (FjTransfer) section;

                // Transfer endpoints are selected with the same 0/1 convention as in
                // getInfoWindow.
                stopPlaceId = (mw.indInSection == 0 ? transfer.getInPlace() : transfer.getOutPlace()).getPlaceId();
                stopName = (mw.indInSection == 0 ? transfer.getInPlace() : transfer.getOutPlace()).getName(gct);
                stopRefDateTime = mw.indInSection == 0 ? transfer.getInDateTime() : transfer.getOutDateTime();
            }

            StopDetailDialog.StopDetailDialogParam sharedParam = new StopDetailDialog.StopDetailDialogParam(fragmentParam.groupId, stopPlaceId, stopName, fragmentParam.currentLocPoint, stopRefDateTime);

            StopDetailDialog dialog = StopDetailDialog.newInstance(sharedParam);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
        }
    }

    @Override
    public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult result, Bundle savedInstance) {
        if (taskId.equals(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE)) {
            final GetTransferDirectionsOnlineResult res = (GetTransferDirectionsOnlineResult) result;

            if (res.isValidResult()) {
                // A result that arrives while the map is not ready is discarded; the next
                // onShowMapContent starts a new lookup.
                if (isMapAndFragmentReady()) {
                    // Maps each transfer to its index in transfers, relying on FjTransfer
                    // equality, so results can be matched even though they are separate objects.
                    HashMap<FjTransfer, Integer> transfersTmp = new HashMap<>();
                    for (int i = 0; i < transfers.size(); i++)
                        transfersTmp.put(transfers.get(i).getFirst(), i);

                    for (int i = 0; i < res.transfersOut.size(); i++) {
                        // transfersOut is parallel to the request list: createResultUncached emits
                        // one transfer per input, either rerouted or the original.
                        Integer transferInd = transfersTmp.get(res.getParam().transfers.get(i));
                        // A null index means the transfer is no longer drawn, for example because
                        // the journey changed after the request; that result entry is skipped.
                        if (transferInd != null) {
                            FjTransfer ft = res.transfersOut.get(i);
                            // The straight line is removed before the rerouted line is drawn, so
                            // each transfer keeps a single polyline.
                            transfers.get(transferInd).getSecond().remove();
                            Polyline polyline = addTransferLine(getMap(), fragmentParam.currentLocPoint, ft);
                            transfers.set(transferInd, new CommonClasses.Couple<>(ft, polyline));
                        }
                    }
                }
            } else
                TaskErrors.TaskError.showToast(gct, result.getError());
        } else
            throw new RuntimeException("Not implemented");
    }

    private void refreshMarkersVisibility(final GoogleMapWrp map) {
        final CameraPosition cameraPosition = map.getCameraPosition();
        // Example: with minZoomIntermMarkers 14, zoom 13.9 hides intermediate markers and zoom
        // 14.0 shows them.
        boolean intermMarkersVisible1 = cameraPosition.zoom >= minZoomIntermMarkers;
        // A camera zoom of 0 is ignored, so the stored state and the markers stay unchanged.
        boolean changed = cameraPosition.zoom > 0 && intermMarkersVisible1 != intermMarkersVisible;

        if (changed) {
            intermMarkersVisible = intermMarkersVisible1;
            for (MarkerWrp marker : markers.values())
                if (marker.isInterm)
                    marker.marker.setVisible(intermMarkersVisible1);
        }
    }

    private void refreshCurrTripPositions(final GoogleMapWrp map) {
        if (fragmentParam != null) {
            int journeySectionsCnt = fragmentParam.journey.size();
            // Indexed by journey section, holding at most one existing vehicle marker per section;
            // other markers are skipped by the -1 test.
            MarkerWrp[] currTripsExistingMarkers = new MarkerWrp[journeySectionsCnt];
            for (MarkerWrp marker : markers.values())
                if (marker.indInSection == -1 && marker.sectionInd >= 0 && marker.sectionInd < journeySectionsCnt)
                    currTripsExistingMarkers[marker.sectionInd] = marker;

            OnlineInfoClasses.OnlineInfoCache onlineInfoCache = gct.getOnlineInfoCache();

            for (int i = 0; i < fragmentParam.journey.size(); i++) {
                CmnGroupFunc.IJourneySectionDetail journeySection = fragmentParam.journey.get(i);
                if (journeySection.isTripSection()) {
                    CmnGroupFunc.TripSectionDetail section = (CmnGroupFunc.TripSectionDetail) journeySection;
                    // Only trip sections whose online spec is a CrwsTripSpec can have a position
                    // in the cache.
                    if (section.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec) {
                        CrwsCommon.CrwsTripPosition trip = (CrwsCommon.CrwsTripPosition) onlineInfoCache.get(new CrwsCommon.CrwsTripPositionSpec(((CrwsCommon.CrwsTripSpec) section.onlineInfoSpec).tripDesc));
                        // Requires a cached value with a valid location; otherwise an existing
                        // vehicle marker is left where it was.
                        if (trip != null && trip.cacheObjectInfo.hasValue() && trip.position.location.isValid()) {
                            MarkerWrp cachedMarker = currTripsExistingMarkers[i];
                            // An existing vehicle marker is moved rather than re-added, so
                            // repeated refreshes do not stack duplicate markers.
                            if (cachedMarker == null) {
                                // marker type 4 = current trip position
                                MarkerOptions currTripMarkerOptions = mapPinCache.createMarkerOptions(section.styledIcon.getDefaultColor(getContext()), -1, true, false, MapPinCache.MARKER_TYPE_TRIP)
                                        .position(LocationUtils.createLatLng(trip.position.location))
                                        .title(section.tripName.getBaseShortName());

                                // Stored with indInSection -1 and as non-intermediate, so zoom
                                // never hides it and a click never opens the stop dialog.
                                MarkerWrp currTripMarker = new MarkerWrp(map.addMarker(currTripMarkerOptions), MapPinCache.MARKER_TYPE_TRIP, false, i, -1);
                                markers.put(currTripMarker.marker.getId(), currTripMarker);
                            } else {
                                cachedMarker.marker.setPosition(LocationUtils.createLatLng(trip.position.location));
                            }
                        }
                    }
                }
            }
        }
    }

    private int addTripSection(GoogleMapWrp map, HashMap<String, MarkerWrp> markers, PolylineOptions polylineOptions, int sectionInd, int sectionCnt, CmnGroupFunc.TripSectionDetail section, int stopInd,
                                int color) {
        final CmnGroupFunc.TripStop stop = section.stops.get(stopInd);

        // 1 = first stop, 2 = last stop, 0 = other stop
        final int markerType;
        // START marks boarding in the first section and END marks alighting in the last section;
        // all other stops, including those outside the travelled range in trip-detail mode, get
        // NORMAL.
        if (sectionInd == 0 && stopInd == section.inTripStopInd)
            markerType = MapPinCache.MARKER_TYPE_START;
        else if (sectionInd + 1 == sectionCnt && stopInd == section.outTripStopInd)
            markerType = MapPinCache.MARKER_TYPE_END;
        else
            markerType = MapPinCache.MARKER_TYPE_NORMAL;

        // Example: ten stops, boarding 2, alighting 6, trip-detail mode: stops 0, 2, 6 and 9 stay
        // visible, and the rest are intermediate and hidden at low zoom.
        final boolean isIntermMarker = stopInd != section.inTripStopInd && stopInd != section.outTripStopInd && !(fragmentParam.isTripDetail && (stopInd == 0 || stopInd + 1 == section.stops.size()));

        // Create current marker
        if (!LocPoint.INVALID.equals(stop.locPoint)) {
            Marker marker = addMarker(map, stop, markerType, color);
            markers.put(marker.getId(), new MarkerWrp(marker, markerType, isIntermMarker, sectionInd, stopInd));
        }

        // The distance returned for this stop is passed back for the median calculation in
        // onShowMapContent.
        return addTripSectionLine(polylineOptions, section, stopInd);
    }

    private int addTripSectionLine(PolylineOptions polylineOptions, CmnGroupFunc.TripSectionDetail section, int stopInd) {
        final CmnGroupFunc.TripStop stop = section.stops.get(stopInd);
        final boolean isStopValid = !LocPoint.INVALID.equals(stop.locPoint);
        // True while a following stop lies inside the drawn range, e.g. boarding 2 and alighting
        // 5: stop 4 adds its shape and stop 5, stop 5 adds only itself.
        final boolean isNextStopValid = stopInd < (fragmentParam.isTripDetail ? section.stops.size() - 1 : section.outTripStopInd);

        // Add actual position to polyline
        if (isStopValid)
            polylineOptions.add(LocationUtils.createLatLng(stop.locPoint));

        // Add shape to polyline
        if (isNextStopValid) {
            // By default the shape comes from the stop's stored intermediate points.
            ImmutableList<LocPoint> nextIntermLine = stop.nextIntermLine;

            // Ak su online info pripojene tak prevzem shape z online info.
            if (stop.tripStopOnlineInfoSpec instanceof CrwsCommon.CrwsTripStopDesc) {
                CrwsCommon.CrwsTripStopDesc stopDesc = (CrwsCommon.CrwsTripStopDesc) stop.tripStopOnlineInfoSpec;
                CrwsCommon.CrwsTripStopCoordinates onlineNextIntermLine = (CrwsCommon.CrwsTripStopCoordinates) gct.getOnlineInfoCache().get(new CrwsCommon.CrwsTripStopCoordinatesSpec(stopDesc));
                // Cached online coordinates replace the stored shape only when the cache holds a
                // value for this stop's description.
                if (onlineNextIntermLine != null && onlineNextIntermLine.cacheObjectInfo.hasValue())
                    nextIntermLine = onlineNextIntermLine.coordinates;
            }

            for (LocPoint pi : nextIntermLine)
                polylineOptions.add(LocationUtils.createLatLng(pi));

            // Add next actual position to polyline
            if (!LocPoint.INVALID.equals(section.stops.get(stopInd + 1).locPoint)) {
                polylineOptions.add(LocationUtils.createLatLng(section.stops.get(stopInd + 1).locPoint));

                // Return distance from current stop to next stop
                if (isStopValid)
                    return (int)stop.locPoint.getDistanceFrom(section.stops.get(stopInd + 1).locPoint);
            }
        }

        return -1;
    }

    /**
     * Stop markers take their section's line colour and are titled with the stop name.
     */
    private Marker addMarker(GoogleMapWrp map, final CmnGroupFunc.TripStop station, int markerType, int color) {
        MarkerOptions options = mapPinCache.createMarkerOptions(color, -1, true, false, markerType)
                .position(LocationUtils.createLatLng(station.locPoint)).title(station.name);
        return map.addMarker(options);
    }

    /**
     * Only the first and last sections of the journey get markers here; a transfer in the middle
     * adds just its line.
     */
    private Polyline addTransfer(GoogleMapWrp map, HashMap<String, MarkerWrp> markers, LocPoint currentLocPoint, int sectionInd, FjTransfer transfer, boolean first, boolean last) {
        if (first) {
            Marker marker = addMarker(map, transfer.getInPlace(), MapPinCache.MARKER_TYPE_START);
            markers.put(marker.getId(), new MarkerWrp(marker, MapPinCache.MARKER_TYPE_START, false, sectionInd, 0));
        }

        if (last) {
            Marker marker = addMarker(map, transfer.getOutPlace(), MapPinCache.MARKER_TYPE_END);
            markers.put(marker.getId(), new MarkerWrp(marker, MapPinCache.MARKER_TYPE_END, false, sectionInd, 1));
        }

        return addTransferLine(map, currentLocPoint, transfer);
    }

    /**
     * Transfer lines run from the in place through intermLine to the out place; with no
     * intermediate points this is a straight two-point line.
     */
    private Polyline addTransferLine(GoogleMapWrp map, LocPoint currentLocPoint, FjTransfer transfer) {
        final PolylineOptions polylineOptions = new PolylineOptions().width(polylineWidth).color(transferColor);
        polylineOptions.add(LocationUtils.createLatLng(transfer.getInPlace().getLocPoint(currentLocPoint)));
        for (LocPoint pi : transfer.intermLine)
            polylineOptions.add(LocationUtils.createLatLng(pi));
        polylineOptions.add(LocationUtils.createLatLng(transfer.getOutPlace().getLocPoint(currentLocPoint)));
        return map.addPolyline(polylineOptions);
    }

    /**
     * Transfer place markers use the transfer colour, and their location is resolved against the
     * parameter's current location.
     */
    private Marker addMarker(GoogleMapWrp map, final CmnFindJourneysAlg.IFjTransferPlace station, int markerType) {
        MarkerOptions options = mapPinCache.createMarkerOptions(transferColor, -1, true, false, markerType)
                .position(LocationUtils.createLatLng(station.getLocPoint(fragmentParam.currentLocPoint))).title(station.getName(gct));
        return map.addMarker(options);
    }

    /**
     * Parcelable parameter describing the journey to draw; setFragmentParam and
     * onSaveInstanceState pass it, and equals decides whether the map must be rebuilt.
     */
    public static class JourneyMapFragment2Param extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<JourneyMapFragment2Param> CREATOR = new ApiBase.ApiCreator<JourneyMapFragment2Param>()
        {
            @Override
            public JourneyMapFragment2Param create(ApiDataIO.ApiDataInput in) { return new JourneyMapFragment2Param(in); }
            @Override
            public JourneyMapFragment2Param[] newArray(int size) { return new JourneyMapFragment2Param[size]; }
        };

        public final CmnClasses.IGroupId groupId;
        public final ImmutableList<CmnGroupFunc.IJourneySectionDetail> journey;
        public final boolean isTripDetail;
        public final LocPoint currentLocPoint;

        public JourneyMapFragment2Param(final CmnClasses.IGroupId groupId, final ImmutableList<CmnGroupFunc.IJourneySectionDetail> journey, final boolean isTripDetail, LocPoint currentLocPoint) {
            this.groupId = groupId;
            this.journey = journey;
            this.isTripDetail = isTripDetail;
            this.currentLocPoint = currentLocPoint;
        }

        /**
         * Reads the fields in the same order save writes them; changing one without the other
         * breaks restoring saved state.
         */
        public JourneyMapFragment2Param(ApiDataIO.ApiDataInput in) {
            this.groupId = (CmnClasses.IGroupId) in.readParcelableWithName();
            this.journey = in.readImmutableListWithNames();
            this.isTripDetail = in.readBoolean();
            this.currentLocPoint = in.readObject(LocPoint.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeWithName(groupId, flags);
            out.writeWithNames(journey, flags);
            out.write(isTripDetail);
            out.write(currentLocPoint, flags);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof JourneyMapFragment2Param))
                return false;

            final JourneyMapFragment2Param param = (JourneyMapFragment2Param) obj;
            // Journey lists are compared element by element, so a parameter rebuilt with equal
            // sections counts as equal.
            return param != null && (equalsCheckNull(this.groupId, param.groupId) && itemsEqual(this.journey, param.journey) && this.isTripDetail == param.isTripDetail && equalsCheckNull(this.currentLocPoint, param.currentLocPoint));
        }

        /**
         * Caches the hash; HASHCODE_INVALID means not computed yet, and a computed value equal to
         * it is stored as HASHCODE_INVALID_REPLACEMENT so it is not recomputed on every call.
         */
        private int _hash = HASHCODE_INVALID;

        @Override
        public int hashCode() {
            if (_hash == HASHCODE_INVALID) {
                // Combines the same four fields equals compares, using 29 as multiplier on a seed
                // of 17.
                int res = 17;
                res = 29 * res + hashCodeCheckNull(this.groupId);
                res = 29 * res + itemsHashCode(this.journey);
                res = 29 * res + (this.isTripDetail ? 1 : 0);
                res = 29 * res + hashCodeCheckNull(this.currentLocPoint);
                _hash = res == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : res;
            }

            return _hash;
        }

    }

    /**
     * Ties a map marker to its place in the journey for the info window, click and visibility
     * code.
     */
    private static class MarkerWrp {
        final Marker marker;
        final int markerType;
        /**
         * Intermediate markers are the only ones refreshMarkersVisibility shows or hides.
         */
        final boolean isInterm;
        final int sectionInd;
        /**
         * Stop index for trip sections, 0 or 1 for a transfer's in or out place, and -1 for a
         * vehicle position marker.
         */
        final int indInSection;

        MarkerWrp(final Marker marker, final int markerType, final boolean isInterm, final int sectionInd, final int indInSection) {
            this.marker = marker;
            this.markerType = markerType;
            this.isInterm = isInterm;
            this.sectionInd = sectionInd;
            this.indInSection = indInSection;
        }
    }

    /**
     * Input of the background route lookup: the qualifying transfers and the current location used
     * to resolve their endpoints.
     */
    private static class GetTransferDirectionsOnlineParam extends TaskCommon.TaskParam {
        public final ImmutableList<FjTransfer> transfers;
        public final LocPoint currentLocPoint;

        public GetTransferDirectionsOnlineParam(ImmutableList<FjTransfer> transfers, LocPoint currentLocPoint) {
            this.transfers = transfers;
            this.currentLocPoint = currentLocPoint;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof GetTransferDirectionsOnlineParam))
                return false;

            final GetTransferDirectionsOnlineParam param = (GetTransferDirectionsOnlineParam) obj;
            // Equal when the same transfers are requested for the same current location.
            return param != null && (itemsEqual(this.transfers, param.transfers) && equalsCheckNull(this.currentLocPoint, param.currentLocPoint));
        }

        private int _hash = HASHCODE_INVALID;

        @Override
        public int hashCode() {
            if (_hash == HASHCODE_INVALID) {
                int res = 17;
                res = 29 * res + itemsHashCode(this.transfers);
                res = 29 * res + hashCodeCheckNull(this.currentLocPoint);
                _hash = res == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : res;
            }

            return _hash;
        }

        @Override
        public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext context) {
            return CmnFuncBase.Param.EXECUTION_SETTINGS_CG_CPP;
        }

        @Override
        public TaskInterfaces.ITaskResult createErrorResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new GetTransferDirectionsOnlineResult(this, error, null);
        }

        @Override
        public GetTransferDirectionsOnlineResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            // One output is added per input transfer, keeping indices aligned with the request
            // list that onTaskCompleted matches against.
            ImmutableList.Builder<FjTransfer> outTransfers = ImmutableList.builder();
            for (int i = 0; i < transfers.size(); i++) {
                FjTransfer transfer = transfers.get(i);

                // When the in place is custom, it is asked for a route from itself to the out
                // place location.
                if (transfer.isAccurate && transfer.getInPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) {
                    CmnClasses.DurDistPolyline durDistPolyline = ((CmnPlaces.ICustomPlace) transfer.getInPlace()).tryGetDurDistPolyline((CmnClasses.IContext) context, task, transfer.getOutPlace().getLocPoint(currentLocPoint), currentLocPoint);
                    if (durDistPolyline != null)
                        outTransfers.add(transfer.clone(durDistPolyline.durDist.duration, durDistPolyline.durDist.distance, durDistPolyline.polyLine));
                    else
                        outTransfers.add(transfer);
                } else if (transfer.isAccurate && transfer.getOutPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) {
                    // When only the out place is custom, it is asked for a route to the in place,
                    // and the result is reversed so it runs from in to out like the transfer.
                    CmnClasses.DurDistPolyline durDistPolyline = ((CmnPlaces.ICustomPlace) transfer.getOutPlace()).tryGetDurDistPolyline((CmnClasses.IContext) context, task, transfer.getInPlace().getLocPoint(currentLocPoint), currentLocPoint);
                    if (durDistPolyline != null) {
                        durDistPolyline = durDistPolyline.cloneReversed();
                        outTransfers.add(transfer.clone(durDistPolyline.durDist.duration, durDistPolyline.durDist.distance, durDistPolyline.polyLine));
                    } else
                        outTransfers.add(transfer);
                }
            }

            // An OK result is returned even if no route was found, since every unrouted transfer
            // is passed back unchanged.
            return new GetTransferDirectionsOnlineResult(this, TaskErrors.BaseError.createOk(this, task), outTransfers.build());
        }

    }

    private static class GetTransferDirectionsOnlineResult extends TaskCommon.TaskResult<GetTransferDirectionsOnlineParam> {
        public final ImmutableList<FjTransfer> transfersOut;

        public GetTransferDirectionsOnlineResult(GetTransferDirectionsOnlineParam param, TaskErrors.ITaskError error, ImmutableList<FjTransfer> transfersOut) {
            super(param, error);
            this.transfersOut = transfersOut;
        }

        @Override
        public boolean isCacheableResult() { return isValidResult(); }
    }
}
