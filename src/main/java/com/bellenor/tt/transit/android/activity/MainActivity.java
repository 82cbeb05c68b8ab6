/*
 * Hosts the main screen, which is a fragment frame holding the current MainFragment next to a
 * Google MapView, laid out as single or dual pane according to a shared preference. The MapView is
 * created lazily: loadMapView inflates it when getMapAsync or setMapVisible needs it, or when
 * preloadMapScheduler runs after resume. Because the map can be inflated after the lifecycle has
 * moved on, isStarted, isResumed and lastSavedState record that state so loadMapView can replay
 * it, and every later lifecycle method forwards to mapView only when it is non-null. Back-stack
 * changes and resume refresh the nav drawer's checked item, and that item is saved so the next
 * fresh start opens the matching fragment.
 */
package com.bellenor.tt.transit.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.MainFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.VaFragment;
import com.bellenor.tt.transit.android.map.GoogleMapWrp;
import com.bellenor.tt.transit.android.map.MapWrapperLayout;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    public static final int MAIN_FRAGMENT_FRAME = R.id.fragment_frame;
    public static final String MAIN_FRAGMENT_HOME_BACKSTACK_NAME = "MainFragment.Home";

    /**
     * Stays Integer.MIN_VALUE until the first inset pass reaches fragmentFrame, and
     * getInsetTopIfCan returns it as is, so callers must treat MIN_VALUE as "not known yet".
     */
    private int insetTop = Integer.MIN_VALUE;

    private Toolbar toolbar;
    private ViewGroup rootLayout;
    private ImageButton btnLeftColumnToggle;
    private ViewGroup fragmentFrame;

    /**
     * Fixed once in onCreate as the inverse of the dual-panes preference; it picks the layout and
     * how FjParamFragment maps to a drawer item.
     */
    private boolean isSinglePane;

    private MapWrapperLayout mapWrapperLayout;
    @Nullable private MapView mapView;
    @Nullable private GoogleMapWrp googleMapWrp;

    private FragmentManager fragmentManager;

    // used for delayed init of MapView
    private long mapShownTimestamp = Long.MIN_VALUE;
    /**
     * These flags mirror the lifecycle so that a MapView inflated late can be brought to the same
     * started or resumed state.
     */
    private boolean isStarted;
    private boolean isResumed;
    /**
     * Kept from onCreate so that a MapView inflated later gets the same saved state as one that
     * came with the layout.
     */
    @Nullable private Bundle lastSavedState;

    private static final String EXTRA_OPT_SNAPSHOT = "optSnapshot";
    private static final String EXTRA_OPT_FD_PREVIEW_FRAGMENT_PARAM = "optFdPreviewFragmentParam";

    /**
     * Both extras may be null. FdPreviewFragmentParam takes precedence over the snapshot when
     * onCreate chooses the first fragment.
     */
    public static Intent createIntent(Context context, @Nullable SnapshotsDb.SnapshotBase optSnapshot, @Nullable FdPreviewFragment.FdPreviewFragmentParam optFdPreviewFragmentParam) {
        Intent result = new Intent(context, MainActivity.class);
        result.putExtra(EXTRA_OPT_SNAPSHOT, optSnapshot);
        result.putExtra(EXTRA_OPT_FD_PREVIEW_FRAGMENT_PARAM, optFdPreviewFragmentParam);

        // With no content to show, CLEAR_TOP makes the launch return to an instance already in the
        // task and close the activities above it, instead of stacking a new copy.
        if (optSnapshot == null && optFdPreviewFragmentParam == null)
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return result;
    }

    /**
     * NEW_DOCUMENT together with MULTIPLE_TASK starts a separate task on every call, even when a
     * main screen already exists.
     */
    public static void openNewTab(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    @Override
    protected boolean canFinishOnUpPress() {
        return false;
    }

    /**
     * Clears the action bar only when v is the very toolbar instance stored here. Any other
     * toolbar is ignored.
     */
    public void removeSupportActionBar(Toolbar v) {
        if (toolbar == v) {
            toolbar = null;
            super.setSupportActionBar(null);
        }
    }

    public boolean isSinglePane() {
        return isSinglePane;
    }

    /**
     * The toggle leaves the frame INVISIBLE, not GONE, so any state other than VISIBLE counts as
     * hidden.
     */
    public boolean isLeftColumnHidden() {
        return fragmentFrame.getVisibility() != View.VISIBLE;
    }

    public int getInsetTopIfCan() {
        return insetTop;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindowView, int bottomYCoordinateWithoutOffset) {
        mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindowView, bottomYCoordinateWithoutOffset);
    }

    /**
     * alreadyInitialized holds only if the map view exists, is visible and was shown more than 500
     * ms ago. For example, if it was shown at 1000 ms and this call comes at 1200 ms, the gap is
     * 200 ms, the flag is false, and setMapViewShownKnow is called in the callback.
     */
    public void getMapAsync(final GoogleMapWrp.OnMapWrpReadyCallback callback) {
        final boolean alreadyInitialized = mapView != null && mapView.getVisibility() == View.VISIBLE && Math.abs(SystemClock.elapsedRealtime() - mapShownTimestamp) > 500;
        // Must come before mapView.getMapAsync, because this is what inflates the MapView when it
        // is still null.
        setMapVisible(true);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap_) {
                // Only the first ready callback configures the GoogleMap (no tilt, rotation or
                // compass, night style in dark theme) and builds the wrapper. Later calls reuse
                // googleMapWrp.
                if (googleMapWrp == null) {
                    googleMap_.getUiSettings().setTiltGesturesEnabled(false);
                    googleMap_.getUiSettings().setRotateGesturesEnabled(false);
                    googleMap_.getUiSettings().setCompassEnabled(false);

                    if (getResources().getBoolean(R.bool.is_dark_theme)) {
                        // Customise the styling of the base map using a JSON object defined
                        // in a raw resource file.
                        googleMap_.setMapStyle(MapStyleOptions.loadRawResourceStyle(MainActivity.this, R.raw.google_map_night_style));
                    }

                    googleMapWrp = new GoogleMapWrp(googleMap_);
                    mapWrapperLayout.init(googleMap_);
                }
                // Runs whenever the map was just made visible or shown less than 500 ms ago.
                if (!alreadyInitialized)
                    googleMapWrp.setMapViewShownKnow();

                // Delays only when both width and height are non-positive. A view with one known
                // dimension gets the callback at once.
                if (mapView.getWidth() <= 0 && mapView.getHeight() <= 0) {
                    LogUtils.d(TAG, "onMapReady callback called but mapView doesn't know its size yet - ViewUtils.addOnGlobalLayoutCalledOnce(mapView, () -> callback.onMapReady(googleMapWrp))");
                    // the callback is delayed until the map view has been laid out
                    ViewUtils.addOnGlobalLayoutCalledOnce(mapView, () -> {
                        LogUtils.d(TAG, "ViewUtils.addOnGlobalLayoutCalledOnce(mapView) called, calling: callback.onMapReady(googleMapWrp)");
                        callback.onMapReady(googleMapWrp);
                    });
                } else {
                    LogUtils.d(TAG, "onMapReady callback called and mapView knows its size - calling callback.onMapReady(googleMapWrp);");
                    callback.onMapReady(googleMapWrp);
                }
            }
        });
    }

    /**
     * A map is inflated if needed and re-timestamped only when it goes from not visible to
     * visible. Hiding sets GONE but keeps the MapView, so it can be shown again without inflating.
     */
    public void setMapVisible(boolean visible) {
        if (visible) {
            if (mapView == null || mapView.getVisibility() != View.VISIBLE) {
                loadMapView();
                mapView.setVisibility(View.VISIBLE);
                mapShownTimestamp = SystemClock.elapsedRealtime();
            }
        } else {
            if (mapView != null)
                mapView.setVisibility(View.GONE);
        }
    }

    public MapWrapperLayout getMapWrapperLayout() {
        return mapWrapperLayout;
    }

    /**
     * Does nothing until isReadyToCommitFragments allows it. Otherwise it maps the fragment
     * currently in the frame to a drawer item: FjParamFragment counts as map or journeys in single
     * pane, depending on map visibility, and as journeys in dual pane. Any other fragment gives 0,
     * which goes to the drawer but is not saved, so the last stored item survives.
     */
    public void refreshNavDrawerCheckedButton() {
        if (isReadyToCommitFragments()) {
            Fragment f = fragmentManager.findFragmentById(R.id.fragment_frame);
            int checkedId = 0;
            if (f instanceof FjParamFragment) {
                if (isSinglePane())
                    checkedId = (mapView != null && mapView.getVisibility() == View.VISIBLE) ? R.id.map : R.id.journeys;
                else
                    checkedId = R.id.journeys;

            } else if (f instanceof FdPreviewFragment) {
                checkedId = R.id.stations;
            } else if (f instanceof VaFragment) {
                checkedId = R.id.routes;
            } else if (f instanceof OnlineInfoFragment) {
                checkedId = R.id.online_info;
            }
            getNavDrawer().setCheckedNavDrawerButtonId(checkedId);

            if (checkedId != 0) {
                GlobalContext.get().getUsageDb().setLastMainMenuItemId(checkedId);
            }
        }
    }

    /**
     * For example, a parent tagged "FjParamFragment" with successor VaFragment gives
     * "FjParamFragment:VaFragment".
     */
    public String getSuccessorFragmentTag(MainFragment parent, Class<?> successorFragmentClass) {
        return parent.getFragmentTag() + ":" + successorFragmentClass.getSimpleName();
    }

    @SuppressLint("MissingPermission")
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        lastSavedState = savedInstanceState;
        isStarted = false;
        isResumed = false;

        isSinglePane = !GlobalContext.get().getSharedPrefDb().getShowDualPanes(this);

        super.onCreate(savedInstanceState);
        GlobalContext gc = GlobalContext.get();

        // The return values are ignored; only the getters' own side effects matter here.
        gc.getLicenseDb();
        gc.getUsageDb();
        gc.getUpdateDb();

        // When the first run is not finished, it opens the welcome screen and finishes. The return
        // skips all view, map and fragment setup below.
        if (!gc.getLocalDb().getFirstRunFinished()) {
            startActivity(gc.createIntentWelcomeActivity());
            finish();
            return;
        }

        setContentViewWrappedWithNavDrawer(isSinglePane ? R.layout.main_activity_single_pane : R.layout.main_activity_dual_pane, true, true, false);
        getSimpleDialogs();// initializes the simple dialogs

        rootLayout = findViewById(R.id.root_layout);
        mapWrapperLayout = findViewById(R.id.map_wrapper_layout);
        mapView = findViewById(R.id.map_view);
        fragmentFrame = findViewById(R.id.fragment_frame);
        btnLeftColumnToggle = findViewById(R.id.btn_left_column_toggle);

        fragmentManager = getSupportFragmentManager();

        // Installing a listener replaces the root's own inset handling. This one returns the
        // insets untouched, so the root consumes none of them.
        if (rootLayout != null) {
            rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });
        }
        fragmentFrame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Acts only when the top inset changes. It moves the toggle button below the
                // status bar through its top margin and notifies each MainFragment, walking from
                // the newest fragment back.
                if (insetTop != insets.getSystemWindowInsetTop()) {
                    insetTop = insets.getSystemWindowInsetTop();

                    if (btnLeftColumnToggle != null) {
                        ViewGroup.MarginLayoutParams btnLeftColumnToggleLayoutParams = (ViewGroup.MarginLayoutParams) btnLeftColumnToggle.getLayoutParams();
                        btnLeftColumnToggleLayoutParams.topMargin = insets.getSystemWindowInsetTop();
                        btnLeftColumnToggle.requestLayout();
                    }

                    List<Fragment> allActiveFragments = fragmentManager.getFragments();
                    if (allActiveFragments != null) {
                        for (int k = allActiveFragments.size()-1; k >= 0; k--) {
                            if (allActiveFragments.get(k) instanceof MainFragment) {
                                ((MainFragment)allActiveFragments.get(k)).onMapInsetsChangedInDualPane();
                            }
                        }
                    }
                }
                return insets;
            }
        });

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshNavDrawerCheckedButton();
            }
        });

        if (btnLeftColumnToggle != null) {
            btnLeftColumnToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The frame is made visible first so the slide is seen in both directions.
                    // With a left width of 300 px, hiding animates the frame and button to
                    // translationX -300, and showing animates them back to 0.
                    final boolean shouldHide = fragmentFrame.getVisibility() == View.VISIBLE;
                    final int dualPaneLeftWidth = getResources().getDimensionPixelOffset(R.dimen.dual_pane_left_width);

                    fragmentFrame.setVisibility(View.VISIBLE);

                    final AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(fragmentFrame, View.TRANSLATION_X, new float[]{shouldHide ? -dualPaneLeftWidth : 0.0f }),
                            ObjectAnimator.ofFloat(btnLeftColumnToggle, View.TRANSLATION_X, new float[]{shouldHide ? -dualPaneLeftWidth : 0.0f})
                    );
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // After the slide, the chevron flips and a hidden frame becomes
                            // INVISIBLE, which keeps its layout space. Then each MainFragment is
                            // told that the map area changed.
                            btnLeftColumnToggle.setImageResource(shouldHide ? R.drawable.ic_chevron_right_black_24dp : R.drawable.ic_chevron_left_black_24dp);

                            if (shouldHide) {
                                fragmentFrame.setVisibility(View.INVISIBLE);
                            }

                            List<Fragment> allActiveFragments = fragmentManager.getFragments();
                            if (allActiveFragments != null) {
                                for (int k = allActiveFragments.size()-1; k >= 0; k--) {
                                    if (allActiveFragments.get(k) instanceof MainFragment) {
                                        ((MainFragment) allActiveFragments.get(k)).onMapInsetsChangedInDualPane();
                                    }
                                }
                            }
                        }
                    });
                    animatorSet.start();
                }
            });

            // Posted so that the first chevron is set from the frame's visibility after the
            // current setup has run.
            fragmentFrame.post(new Runnable() {
                @Override
                public void run() {
                    btnLeftColumnToggle.setImageResource(fragmentFrame.getVisibility() != View.VISIBLE ? R.drawable.ic_chevron_right_black_24dp : R.drawable.ic_chevron_left_black_24dp);
                }
            });
        }


        // A MapView that comes with the layout is hidden in single pane and shown in dual pane. It
        // still needs onCreate with the saved state, plus a show timestamp for getMapAsync's 500
        // ms check.
        if (mapView != null) {
            mapView.setVisibility(isSinglePane ? View.GONE : View.VISIBLE);

            mapView.onCreate(savedInstanceState);
            mapShownTimestamp = SystemClock.elapsedRealtime();
        }


        // Only on a fresh start; on recreation the fragment manager restores the back stack. The
        // choice goes in order: explicit param, then snapshot, then the last saved drawer item,
        // with journeys as the fallback.
        if (savedInstanceState == null) {
            SnapshotsDb.SnapshotBase optFdPreviewFragmentSnapshot = getIntent().getParcelableExtra(EXTRA_OPT_SNAPSHOT);
            FdPreviewFragment.FdPreviewFragmentParam optFdPreviewFragmentParam = getIntent().getParcelableExtra(EXTRA_OPT_FD_PREVIEW_FRAGMENT_PARAM);

            MainFragment mainFragment;
            if (optFdPreviewFragmentParam != null) {
                mainFragment = FdPreviewFragment.newInstance("FdPreviewFragment", optFdPreviewFragmentParam);
            } else if (optFdPreviewFragmentSnapshot != null) {
                mainFragment = optFdPreviewFragmentSnapshot.createMainFragment();
            } else {
                int lastMainMenuItemId = gc.getUsageDb().getLastMainMenuItemId();
                switch (lastMainMenuItemId) {
                    case R.id.map:
                        mainFragment = FjParamFragment.newInstance("FjParamFragment", new FjParamFragment.FjParamFragmentParam(true, true));
                        break;
                    case R.id.routes:
                        mainFragment = VaFragment.newInstance("VaFragment");
                        break;
                    case R.id.stations:
                        mainFragment = FdPreviewFragment.newInstance("FdPreviewFragment", null);
                        break;
                    case R.id.journeys:
                    default:
                        mainFragment = FjParamFragment.newInstance("FjParamFragment", null);
                }
            }

            // Every first fragment is tagged with FjParamFragment.FRAGMENT_TAG, whatever its
            // class. It becomes the home back-stack entry that back never pops, because
            // onBackPressedAfterListeners finishes once one entry or fewer remain.
            fragmentManager.beginTransaction().
                    add(R.id.fragment_frame, mainFragment, FjParamFragment.FRAGMENT_TAG).
                    setReorderingAllowed(true).
                    addToBackStack(MAIN_FRAGMENT_HOME_BACKSTACK_NAME).
                    commit();
        }

        // On API 33 and above, notifications need a runtime grant. The result comes back under
        // RQC_POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, OnRequestPermissionsResultReceiver.RQC_POST_NOTIFICATIONS);
        }
    }

    @Override
    public String getOptTrackScreenName() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (mapView != null) {
            mapView.onStart();
        }
    }

    /**
     * Without a MapView, resuming starts the preload check at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (mapView != null) {
            mapView.onResume();
        } else {
            preloadMapScheduler.runNow();
        }
        refreshNavDrawerCheckedButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // dummy value
        outState.putBoolean("tmp", true);


        // The MapView writes its state into the same bundle, which comes back as lastSavedState on
        // recreation.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * With more than one back-stack entry it returns false so the back press goes on to pop a
     * fragment. Otherwise it finishes the activity and reports the press as handled.
     */
    @Override
    public boolean onBackPressedAfterListeners() {
        if (fragmentManager.getBackStackEntryCount() > 1)
            return false;
        else {
            finish();
            return true;
        }
    }

    @Override
    public void finishFromErrorDialog() {
        // Reuses the back logic, so it finishes only at the home entry. Deeper in the stack it
        // returns without finishing.
        onBackPressedAfterListeners();
    }

    /**
     * While the activity is resumed and has no MapView, it defers in 100 ms steps as long as any
     * ready task handler holds a task. If tasks never clear, the 20th deferral brings
     * postponedMillis to 2000, and the next run loads the map anyway. Pausing, or a map already
     * existing, resets the counter.
     */
    private final CallbackScheduler preloadMapScheduler = new CallbackScheduler() {
        long postponedMillis = 0;

        @Override
        public void run() {
            if (isResumed && mapView == null) {
                if (postponedMillis < 2000 && TaskHandler.containsAnyTaskInReadyTaskHandlers()) {
                    postponedMillis += 100;
                    preloadMapScheduler.schedule(100, true);
                    LogUtils.d(TAG, "preloadMapScheduler: waiting for current MainFragment to finished tasks: " + postponedMillis);
                } else {
                    LogUtils.d(TAG, "preloadMapScheduler: preloading map: " + postponedMillis);
                    postponedMillis = 0;
                    loadMapView();
                }
            } else
                postponedMillis = 0;
        }
    };

    /**
     * Inflates into mapWrapperLayout as INVISIBLE, so the map prepares without being shown, then
     * replays onCreate, onStart and onResume to match the current lifecycle. The getMapAsync call
     * asks for the map early; its callback only logs.
     */
    private void loadMapView() {
        if (mapView == null) {
            LogUtils.d(TAG, "loadMapView before inflating map");

            getLayoutInflater().inflate(R.layout.main_activity_map_view, mapWrapperLayout);
            mapView = mapWrapperLayout.findViewById(R.id.map_view);

            mapView.setVisibility(View.INVISIBLE);
            mapView.onCreate(lastSavedState);
            if (isStarted)
                mapView.onStart();
            if (isResumed)
                mapView.onResume();

            LogUtils.d(TAG, "loadMapView before getMapAsync");

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LogUtils.d(TAG, "loadMapView after getMapAsync");
                }
            });
        }
    }


}
