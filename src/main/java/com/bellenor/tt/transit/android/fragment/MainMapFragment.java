/*
 * Abstract base fragment that borrows a shared map from the hosting MainActivity and holds back
 * map work until both the map and the fragment are ready. When the base class reports that
 * fragments can be committed, it requests the map asynchronously. On arrival it claims the map by
 * writing its nested tag into currentOwnerId, then posts the queued map tasks; once paddings are
 * set, it posts the padding-dependent tasks and shows the subclass content. Three queues hold
 * deferred work: runnables waiting for onStart, tasks waiting for the map, and tasks waiting for
 * map plus paddings. The public setters re-invoke themselves through these queues until the map is
 * ready.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Most lifecycle callbacks are final here, so subclasses hook in through onCreate, onDetach,
 * onSaveInstanceState, onMapAndFragmentReady, onMapRemove and the abstract methods.
 */
public abstract class MainMapFragment extends BaseFragment {
    protected static final String GA_CATEGORY_BASE_MAP = "BaseMap";
    private static final String BUNDLE_PREFIX = "MainMapFragment.";

    /**
     * Queued tasks are posted through this main-looper handler, so they run after the current
     * callback returns rather than inline.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Compared with map.currentOwnerId to detect whether another fragment used the shared map
     * last.
     */
    private String nestedFragmentTag;

    /**
     * True only from onStart until the next onStop, onSaveInstanceState, onDestroyView, onDetach
     * or onDestroy.
     */
    private boolean stateRestored = false;

    /**
     * Filled by runWhenStateRestored and drained in onStart.
     */
    private final ArrayList<Runnable> tasksWaitingForStateRestored = new ArrayList<>();

    /**
     * Filled by runWhenMapAndFragmentReady and drained in onMapAndFragmentReady.
     */
    private final ArrayList<GoogleMapWrp.OnMapWrpReadyCallback> tasksWaitingForMap = new ArrayList<>();

    private GoogleMapWrp map;

    /**
     * Set by setMapContentChanged and kept across recreation through the saved bundle;
     * showMapContentIfSet does nothing while it is false.
     */
    private boolean mapContentSet;

    // indicates if paddings have been set too
    private boolean mapPaddingsSet = false;
    /**
     * Filled by runWhenMapWithPaddingsReady and drained in onMapAndFragmentReadyWithPaddingsSet,
     * which runs on the first setMapPaddings or on map arrival if paddings were already set.
     */
    private final ArrayList<GoogleMapWrp.OnMapWrpReadyCallback> tasksWaitingForMapWithPaddings = new ArrayList<>();

    /**
     * Raised when map ownership changes or content changes, and consumed by showMapContentIfSet,
     * which then moves the camera to the default.
     */
    private boolean changeCameraPending = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nestedFragmentTag = FragmentUtils.getNestedTagNotNull(this);

        if (savedInstanceState != null) {
            // The key is only written when true, so a missing key restores false.
            mapContentSet = savedInstanceState.getBoolean(BUNDLE_PREFIX + "mapContentSet");
        }
    }

    @Override
    @Deprecated
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override @Deprecated
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // reset
        stateRestored = false;
    }

    @Override @Deprecated
    public final void onStart() {
        super.onStart();

        stateRestored = true;

        // Each runnable is posted rather than run, and the list is cleared, so every queued task
        // runs once after onStart returns.
        for (Runnable runnable : tasksWaitingForStateRestored) {
            handler.post(runnable);
        }
        tasksWaitingForStateRestored.clear();
    }

    @Override @Deprecated
    public final void onResume() {
        super.onResume();
    }


    @Override @Deprecated
    public final void onPause() {
        super.onPause();
    }

    @Override @Deprecated
    public final void onStop() {
        super.onStop();
        // From here until the next onStart, runWhenStateRestored queues instead of running.
        stateRestored = false;
    }

    @Override @Deprecated
    public final void onDestroyView() {
        super.onDestroyView();
        stateRestored = false;
        // After the view is destroyed, padding-dependent work waits again for a new setMapPaddings
        // call.
        mapPaddingsSet = false;
    }

    // also reset when detached without onDestroyView
    @Override
    public void onDetach() {
        super.onDetach();
        stateRestored = false;
        mapPaddingsSet = false;
    }

    @Override @Deprecated
    public final void onDestroy() {
        super.onDestroy();

        stateRestored = false;
        mapPaddingsSet = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tasks submitted after state is saved are queued until the next onStart.
        stateRestored = false;
        if (mapContentSet) {
            outState.putBoolean(BUNDLE_PREFIX + "mapContentSet", mapContentSet);
        }
    }


    @Override
    public void onReadyToCommitFragmentsChanged(boolean isReadyToCommitFragmentsInNow) {
        super.onReadyToCommitFragmentsChanged(isReadyToCommitFragmentsInNow);

        // Ready means request the map if none is held; not ready means release the held map so
        // later calls queue again.
        if (isReadyToCommitFragmentsInNow) {
            // if map not set yet, request it
            if (map == null) {
                ((MainActivity) getActivity()).getMapAsync(new GoogleMapWrp.OnMapWrpReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMapWrp newMap) {
                        // called asynchronously - the fragment may no longer be ready or the map may already be set
                        if (isReadyToCommitFragments() && map == null) {
                            map = newMap;
                            // set current map owner
                            if (!EqualsUtils.equalsCheckNull(map.currentOwnerId, nestedFragmentTag)) {
                                map.currentOwnerId = nestedFragmentTag;
                                changeCameraPending = true;
                            }

                            onMapAndFragmentReady(newMap);
                        }
                    }
                });
            }
        } else {
            // onMapRemove runs while the map is still held; nulling it makes isMapAndFragmentReady
            // false.
            if (map != null) {
                onMapRemove(map);
                map = null;
            }
        }
    }

    /**
     * Overrides need to call this, or the queued map and padding tasks are never flushed.
     */
    public void onMapAndFragmentReady(GoogleMapWrp map) {
        // set location?
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // My-location is enabled when at least one of the fine or coarse location permissions
            // is granted.
            map.setMyLocationEnabled(false);
        } else {
            map.setMyLocationEnabled(true);
        }

        // Tasks are posted, so they run after this method finishes; the setters recheck readiness
        // when they run and queue themselves again if the map was removed meanwhile.
        for (final GoogleMapWrp.OnMapWrpReadyCallback task : tasksWaitingForMap) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    task.onMapReady(map);
                }
            });
        }
        tasksWaitingForMap.clear();

        // Covers a map re-obtained while the view kept its paddings; otherwise the padding queue
        // waits for setMapPaddings.
        if (mapPaddingsSet) {
            onMapAndFragmentReadyWithPaddingsSet(map);
        }
    }

    public void onMapAndFragmentReadyWithPaddingsSet(GoogleMapWrp map) {
        for (final GoogleMapWrp.OnMapWrpReadyCallback task : tasksWaitingForMapWithPaddings) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    task.onMapReady(map);
                }
            });
        }
        tasksWaitingForMapWithPaddings.clear();

        // The padding tasks above are only posted, so content is shown before any of them runs.
        showMapContentIfSet(map);
    }

    /**
     * Default does nothing; subclasses can release map objects here.
     */
    public void onMapRemove(GoogleMapWrp map) {
    }

    public boolean isStateRestored() {
        return stateRestored;
    }

    public boolean isMapAndFragmentReady() {
        return map != null && isReadyToCommitFragments();
    }

    public boolean isMapAndFragmentReadyWithPaddingsSet() {
        return isMapAndFragmentReady() && mapPaddingsSet;
    }

    public GoogleMapWrp getMap() {
        return map;
    }

    /**
     * Each setter follows one pattern: when not ready, queue a callback that calls itself again
     * with the same arguments; when ready, apply directly.
     */
    public void setup(final boolean isButtonsVisible, final boolean isMoveEnabled, final Rect optMapPaddings) {
        if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp newMap) {
                    setup(isButtonsVisible, isMoveEnabled, optMapPaddings);
                }
            });
        } else {
            setButtonsVisible(isButtonsVisible);
            setMoveEnabled(isMoveEnabled);
            // A null rectangle leaves the current padding and mapPaddingsSet unchanged.
            if (optMapPaddings != null) {
                setMapPaddings(optMapPaddings.left, optMapPaddings.top, optMapPaddings.right, optMapPaddings.bottom);
            }
        }
    }

    public void setButtonsVisible(final boolean visible) {
        if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    setButtonsVisible(visible);
                }
            });
        } else {
            // One flag drives both the my-location button and the map toolbar.
            map.getUiSettings().setMyLocationButtonEnabled(visible);
            map.getUiSettings().setMapToolbarEnabled(visible);
        }
    }

    public void setMoveEnabled(final boolean moveEnabled) {
        if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    setMoveEnabled(moveEnabled);
                }
            });
        } else {
            // Scroll and zoom gestures are switched together.
            map.getUiSettings().setScrollGesturesEnabled(moveEnabled);
            map.getUiSettings().setZoomGesturesEnabled(moveEnabled);
        }
    }

    public void setMapPaddings(final int left, final int top, final int right, final int bottom) {
        if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    setMapPaddings(left, top, right, bottom);
                }
            });
        } else {
            map.setPadding(left, top, right, bottom);
            // Only the first padding after a view is created flushes the padding queue and shows
            // content; later calls just update the padding.
            if (!mapPaddingsSet) {
                mapPaddingsSet = true;
                onMapAndFragmentReadyWithPaddingsSet(map);
            }
        }
    }

    public abstract void changeCameraToDefaultIfCan(GoogleMapWrp map, boolean animate, GoogleMap.CancelableCallback callback);

    public void changeCamera(final CameraPosition camera, final boolean animate, final boolean waitForPaddings, final GoogleMap.CancelableCallback callback) {
        // With waitForPaddings the call waits for map plus paddings; without it, it waits only for
        // the map.
        if (waitForPaddings && !isMapAndFragmentReadyWithPaddingsSet()) {
            runWhenMapWithPaddingsReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    changeCamera(camera, animate, waitForPaddings, callback);
                }
            });
        } else if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    changeCamera(camera, animate, waitForPaddings, callback);
                }
            });
        } else {
            CameraUpdate update;
            // A zoom of zero or less keeps the current zoom: target T at zoom 0 becomes T at the
            // map's present zoom, with tilt and bearing from the argument.
            if (camera.zoom <= 0) {
                update = CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, map.getCameraPosition().zoom, camera.tilt, camera.bearing));
            } else {
                update = CameraUpdateFactory.newCameraPosition(camera);
            }

            // The callback is passed only when animating; moveCamera does not receive it.
            if (animate) {
                map.animateCamera(update, callback);
            } else {
                map.moveCamera(update);
            }
        }
    }

    public void changeCamera(final CameraUpdate cameraUpdate, final boolean animate, final boolean waitForPaddings, final GoogleMap.CancelableCallback callback) {
        if (waitForPaddings && !isMapAndFragmentReadyWithPaddingsSet()) {
            runWhenMapWithPaddingsReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    changeCamera(cameraUpdate, animate, waitForPaddings, callback);
                }
            });
        } else if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    changeCamera(cameraUpdate, animate, waitForPaddings, callback);
                }
            });
        } else {
            if (animate) {
                map.animateCamera(cameraUpdate, callback);
            } else {
                map.moveCamera(cameraUpdate);
            }
        }
    }

    public CameraPosition getCameraPosition() {
        // Null while no map is held.
        return map != null ? map.getCameraPosition() : null;
    }

    protected int getDefaultMapContentPadding() {
        // A 32 dp margin converted to pixels for the current display.
        return ViewUtils.getPixelsFromDp(getActivity(), 32);
    }

    public abstract void hideInfoWindowIfAny();

    protected void setMarkerWithInfoWindow(final Marker marker, final View infoWindow, final int bottomPixelsOffset) {
        if (!isMapAndFragmentReady()) {
            runWhenMapAndFragmentReady(new GoogleMapWrp.OnMapWrpReadyCallback() {
                @Override
                public void onMapReady(GoogleMapWrp map) {
                    setMarkerWithInfoWindow(marker, infoWindow, bottomPixelsOffset);
                }
            });
        } else {
            ((MainActivity) getActivity()).setMarkerWithInfoWindow(marker, infoWindow, bottomPixelsOffset);
        }
    }

    public abstract boolean onShowMapContent(GoogleMapWrp map);

    /**
     * Runs the task synchronously when ready; only queued tasks are later posted through the
     * handler.
     */
    public void runWhenMapAndFragmentReady(GoogleMapWrp.OnMapWrpReadyCallback task) {
        if (isMapAndFragmentReady()) {
            task.onMapReady(map);
        } else {
            tasksWaitingForMap.add(task);
        }
    }

    protected void runWhenMapWithPaddingsReady(GoogleMapWrp.OnMapWrpReadyCallback task) {
        if (isMapAndFragmentReadyWithPaddingsSet()) {
            task.onMapReady(map);
        } else {
            tasksWaitingForMapWithPaddings.add(task);
        }
    }

    protected void runWhenStateRestored(Runnable task) {
        if (isStateRestored()) {
            task.run();
        } else {
            tasksWaitingForStateRestored.add(task);
        }
    }

    /**
     * Content is shown now only if map and paddings are ready; otherwise it is shown when the
     * padding queue is flushed.
     */
    protected void setMapContentChanged() {
        changeCameraPending = true;

        mapContentSet = true;
        if (isMapAndFragmentReadyWithPaddingsSet()) {
            showMapContentIfSet(map);
        }
    }

    private void showMapContentIfSet(GoogleMapWrp map) {
        if (mapContentSet) {
            // A subclass returning true requests a camera change even when none was pending; the
            // flag is cleared before the camera moves, so it fires once.
            changeCameraPending |= onShowMapContent(map);
            if (changeCameraPending) {
                changeCameraPending = false;
                changeCameraToDefaultIfCan(map, true, null);
            }
        }
    }
}
