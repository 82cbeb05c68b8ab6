/*
 * Base for the main activity's screen fragments. It seals most lifecycle callbacks as final and
 * exposes hooks instead: onCreateViewExt, onDestroyViewExt, onShowGui and onHideGui. A child map
 * fragment is kept under a fixed tag. onCreateView reuses a restored one, adds one in dual pane,
 * or removes it in single pane for screens that never show a map, and onStart sets the activity's
 * map visibility to match. The view model loaded in onCreate supplies the task, dialog and
 * location handlers.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;

public abstract class MainFragment extends BaseFragment {

    /**
     * Namespaces keys in the arguments bundle so they stay apart from any keys subclasses add.
     */
    private static final String BUNDLE_PREFIX = "MainFragment.";
    private static final String MAP_FRAGMENT_TAG = "MainMapFragment";

    private String fragmentTag;
    private BaseViewModel model;
    private MainMapFragment mapFragment;


    protected static Bundle createArguments(String fragmentTag) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_PREFIX + "fragmentTag", fragmentTag);
        return args;
    }

    /**
     * Reads the tag once from the arguments built by createArguments and caches it; a missing or
     * empty tag throws IllegalStateException.
     */
    public String getFragmentTag() {
        if (fragmentTag == null) {
            fragmentTag = getArguments().getString(BUNDLE_PREFIX + "fragmentTag");
            if (TextUtils.isEmpty(fragmentTag)) {
                throw new IllegalStateException("fragmentTag not set!");
            }
        }
        return fragmentTag;
    }


    @Deprecated
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = loadModel();
    }

    @Deprecated
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child fragment manager restores the map fragment after recreation, so it is looked
        // up by tag before any new one is created.
        mapFragment = (MainMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        // A restored map in single pane, on a screen that never shows one, is removed. A missing
        // map in dual pane is created and committed at once, so setup below can use it. In any
        // other case the fragment found is kept as it is.
        if (mapFragment != null && getMainActivity().isSinglePane() && neverShowsMapInSinglePane()) {
            removeMapFragmentIfCan();
            mapFragment = null;
        } else if (mapFragment == null && !getMainActivity().isSinglePane()) {
            mapFragment = createMapFragment();
            getChildFragmentManager().beginTransaction().add(mapFragment, MAP_FRAGMENT_TAG).commitNow();
        }

        if (mapFragment != null && !getMainActivity().isSinglePane()) {
            mapFragment.setup(true, true, null);
        }


        return onCreateViewExt(inflater, container);
    }

    @Deprecated
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Deprecated
    @Override
    public void onStart() {
        super.onStart();

        // Dual pane always shows the map. Single pane hides it only for screens that never show it
        // and otherwise leaves the activity's state alone.
        if (getMainActivity().isSinglePane()) {
            if (neverShowsMapInSinglePane()) {
                getMainActivity().setMapVisible(false);
            }
        } else {
            getMainActivity().setMapVisible(true);
        }
    }

    @Deprecated
    @Override
    public final void onResume() {
        super.onResume();

        // A hidden fragment can still be resumed; onHiddenChanged sends the matching show or hide
        // later. Together these call onShowGui and onHideGui only around periods when the fragment
        // is both resumed and visible.
        if (!isHidden()) {
            onShowGui();
        }
    }

    /**
     * In dual pane the map paddings are recomputed each time the screen is shown.
     */
    public void onShowGui() {
        if (!getMainActivity().isSinglePane()) {
            onMapInsetsChangedInDualPane();
        }
    }

    @Deprecated
    @Override
    public final void onPause() {
        super.onPause();

        if (!isHidden()) {
            onHideGui();
        }
    }

    public void onHideGui() {
    }

    @Deprecated
    @Override
    public void onStop() {
        super.onStop();
    }

    @Deprecated
    @Override
    public final void onDestroyView() {
        // The subclass returns the toolbar it installed, if any, so the activity drops it before
        // the view goes away.
        Toolbar toolbar = onDestroyViewExt();
        if (toolbar != null) {
            getMainActivity().removeSupportActionBar(toolbar);
        }

        super.onDestroyView();
    }

    @Deprecated
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Deprecated
    @Override
    public final void onDetach() {
        super.onDetach();
    }


    @Deprecated
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            if (isResumed()) {
                onHideGui();
            }
        } else {
            if (isResumed()) {
                onShowGui();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // Up navigation is ignored while not resumed but still reported as handled. Otherwise
            // it pops the back stack when there is more than one entry, or finishes the activity.
            if (isResumed()) {
                // go back: pop the back stack, or finish the activity at its root
                if (getParentFragmentManager().getBackStackEntryCount() > 1) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true stops back presses from reaching the activity during transitions.
        if (!isResumed()) { // consume back presses while not resumed
            return true;
        }
        return super.onBackPressed();
    }



    protected abstract MainMapFragment createMapFragment();
    public abstract View onCreateViewExt(LayoutInflater inflater, ViewGroup container);
    public abstract Toolbar onDestroyViewExt();
    public abstract String getOptTrackScreenName();


    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public BaseViewModel loadModel() {
        return BaseViewModel.loadFor(this);
    }

    public BaseViewModel getModel() {
        return model;
    }

    public TaskHandler getTaskHandler() {
        return model.getTaskHandler();
    }

    public SimpleDialogs getSimpleDialogs() {
        return model.getSimpleDialogs();
    }

    public LocationHandler getLocationHandler() {
        return model.getLocationHandler();
    }

    protected MainMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Does nothing if a map fragment already exists; otherwise adds one synchronously under the
     * fixed tag.
     */
    protected MainMapFragment createAndAddMapFragmentIfCan() {
        if (mapFragment == null) {
            mapFragment = createMapFragment();
            getChildFragmentManager().beginTransaction().add(mapFragment, MAP_FRAGMENT_TAG).commitNow();
        }
        return mapFragment;
    }

    protected void removeMapFragmentIfCan() {
        if (mapFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mapFragment).commitNow();
            mapFragment = null;
        }
    }

    /**
     * Subclasses return false to keep a restored map in single pane and leave map visibility
     * unchanged in onStart.
     */
    protected boolean neverShowsMapInSinglePane() {
        return true;
    }

    public void onMapInsetsChangedInDualPane() {
        // Skipped while the top inset is negative. The left padding is the left column's width
        // unless that column is hidden, and the top padding is the inset.
        if (mapFragment != null && getMainActivity() != null && getMainActivity().getInsetTopIfCan() >= 0 && !getMainActivity().isSinglePane()) {
            mapFragment.setMapPaddings(getMainActivity().isLeftColumnHidden() ? 0 : getResources().getDimensionPixelOffset(R.dimen.dual_pane_left_width), getMainActivity().getInsetTopIfCan(), 0, 0);
        }
    }

    /**
     * Commits only when the requested state differs from the current one, and does so
     * synchronously.
     */
    public void changeMapFragmentHiddenState(boolean hidden) {
        if (mapFragment != null) {
            if (hidden && !mapFragment.isHidden()) {
                getChildFragmentManager().beginTransaction().hide(mapFragment).commitNow();
            } else if (!hidden && mapFragment.isHidden()) {
                getChildFragmentManager().beginTransaction().show(mapFragment).commitNow();
            }
        }
    }

    /**
     * Inflates the given layout inside the main_fragment_below_status_bar wrapper and returns the
     * wrapper, which is not attached to container.
     */
    public static View inflateBelowStatusBar(LayoutInflater inflater, @LayoutRes int layoutResId, ViewGroup container, boolean attachToRoot) {
        ViewGroup vSuperContainer = (ViewGroup) inflater.inflate(R.layout.main_fragment_below_status_bar, container, false);
        inflater.inflate(layoutResId, vSuperContainer);
        return vSuperContainer;
    }
}
