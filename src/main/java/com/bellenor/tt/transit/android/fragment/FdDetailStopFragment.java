/*
 * Shows departures or arrivals at one stop, optionally toward a direction and for one vehicle
 * line, in a bottom-sheet detail screen with an optional map. onCreate takes the current param
 * from saved state or arguments. onCreateBottomSheetContent attaches a child
 * FdDeparturesCoreFragment, then either shows places already restored or starts a batch task that
 * resolves the stop and optional direction into place descriptions. onTaskCompleted passes those
 * results to showContent, which sets the toolbar, hands a core param to the child fragment and
 * points the map at the stop. Menu actions and the date-time dialog build a new param and route it
 * through changeParam, which repeats the lookup only when the stop identity changes or nothing is
 * loaded yet.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiIncompatibleDataVersion;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskCommon.BatchTaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBase;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class FdDetailStopFragment extends MainDetailFragmentRecyclerView
    implements ITaskResultListener, FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner, DateTimePickerDialog.OnDateTimePickerDialogDoneListener {
    /**
     * Key under which executeFindPlace stores its boolean argument in the task's user-data bundle.
     */
    private final static String BUNDLE_SHOW_CONTENT = "BUNDLE_SHOW_CONTENT";
    /**
     * Name of the place lookup task; changeParam uses it to cancel a pending lookup,
     * onCreateBottomSheetContent to avoid starting a second one, and onTaskCompleted to route the
     * result.
     */
    private final static String TASK_BATCH_FIND_PLACE = "TASK_BATCH_FIND_PLACE";
    public final static String GA_CATEGORY = "FdDetail";
    public final static String GA_SCREEN_NAME = "FdDetail";

    /**
     * One vehicle line at the stop: its name and icon, plus, for each travel direction, the
     * matching stop id and the terminal name. The opposite-direction menu action reads the other
     * direction's fields from here.
     */
    public static class VehInfo extends ApiParcelable {
        @NonNull public final CmnTrips.ServiceName vehName;
        @NonNull public final CmnClasses.StyledIcon styledIcon;
        /**
         * Either id may be null when the line has no matching stop in that direction; the
         * opposite-direction menu item is then hidden.
         */
        @Nullable public final CmnPlaces.IGroupPoiId placeIdFw;
        @Nullable public final CmnPlaces.IGroupPoiId placeIdBw;
        @NonNull public final String dirFw;
        /**
         * Null when the backward path has no stops (see createVehInfo).
         */
        @Nullable public final String dirBw;

        public VehInfo(@NonNull CmnTrips.ServiceName vehName,
                       @NonNull CmnClasses.StyledIcon styledIcon,
                       @Nullable CmnPlaces.IGroupPoiId placeIdFw,
                       @Nullable CmnPlaces.IGroupPoiId placeIdBw,
                       @NonNull String dirFw,
                       @Nullable String dirBw) {
            this.vehName = vehName;
            this.styledIcon = styledIcon;
            this.placeIdFw = placeIdFw;
            this.placeIdBw = placeIdBw;
            this.dirFw = dirFw;
            this.dirBw = dirBw;
        }

        /**
         * Reads fields in exactly the order save writes them. Data written by app version code 93
         * or lower is rejected with ApiIncompatibleDataVersion rather than parsed.
         */
        public VehInfo(ApiDataInput input) {
            if (input.getDataAppVersionCode() <= 93) {
                throw new ApiIncompatibleDataVersion();
            }
            vehName = new CmnTrips.ServiceName(input, true);
            styledIcon = input.readObject(CmnClasses.StyledIcon.CREATOR);
            placeIdFw = input.readOptParcelableWithName();
            placeIdBw = input.readOptParcelableWithName();
            dirFw = input.readString();
            dirBw = input.readOptString();
        }

        /**
         * Write order must match the reading constructor; the Opt writes pair with the Opt reads
         * so null optional fields round-trip.
         */
        @Override
        public void save(ApiDataOutput output, int flags) {
            output.write(vehName, flags);
            output.write(styledIcon, flags);
            output.writeOptWithName(placeIdFw, flags);
            output.writeOptWithName(placeIdBw, flags);
            output.write(dirFw);
            output.writeOpt(dirBw);
        }

        /**
         * Used by readObject and readOptObject to rebuild instances, for example from
         * FdDetailStopFragmentParam's reading constructor.
         */
        public static final ApiCreator<VehInfo> CREATOR = new ApiCreator<VehInfo>() {
            @Override
            public VehInfo create(ApiDataInput input) {
                return new VehInfo(input);
            }

            @Override
            public VehInfo[] newArray(int size) {
                return new VehInfo[size];
            }
        };
    }

    /**
     * Everything needed to open the screen: the departure search param, the stop's display name,
     * the direction's display name and the optional vehicle line. Instances are never modified;
     * every change builds a new one through clone.
     */
    public static class FdDetailStopFragmentParam extends ApiParcelable {
        @NonNull public final CmnFindDeparturesAlg.FdFindDeparturesParam param;
        @NonNull public final String placeName;
        /**
         * An empty string means no direction; the snapshot view drops its direction row when this
         * is empty.
         */
        @NonNull public final String dirNameIfAny;
        @Nullable public final VehInfo optVehInfo;

        public FdDetailStopFragmentParam(@NonNull CmnFindDeparturesAlg.FdFindDeparturesParam param,
                                         @NonNull String placeName,
                                         @NonNull String dirNameIfAny,
                                         @Nullable VehInfo optVehInfo) {
            this.param = param;
            this.placeName = placeName;
            this.dirNameIfAny = dirNameIfAny;
            this.optVehInfo = optVehInfo;
        }

        /**
         * Field order mirrors save; the search param is read with its class name because save
         * writes it with writeWithName.
         */
        public FdDetailStopFragmentParam(ApiDataInput input) {
            param = input.readParcelableWithName();
            placeName = input.readString();
            dirNameIfAny = input.readString();
            optVehInfo = input.readOptObject(VehInfo.CREATOR);
        }

        @Override
        public void save(@NonNull ApiDataOutput output, int flags) {
            output.writeWithName(param, flags);
            output.write(placeName);
            output.write(dirNameIfAny);
            output.writeOpt(optVehInfo, flags);
        }

        public static final ApiCreator<FdDetailStopFragmentParam> CREATOR = new ApiCreator<FdDetailStopFragmentParam>() {
            @Override
            public FdDetailStopFragmentParam create(ApiDataInput input) {
                return new FdDetailStopFragmentParam(input);
            }

            @Override
            public FdDetailStopFragmentParam[] newArray(int size) {
                return new FdDetailStopFragmentParam[size];
            }
        };

        /**
         * Keeps optVehInfo, so switching time, mode or direction stays on the same vehicle line.
         */
        public FdDetailStopFragmentParam clone(@NonNull CmnFindDeparturesAlg.FdFindDeparturesParam param,
                                               @NonNull String placeName,
                                               @NonNull String dirNameIfAny) {
            return new FdDetailStopFragmentParam(param, placeName, dirNameIfAny, optVehInfo);
        }

        /**
         * Builds the child fragment's param from the resolved descriptions; vehicle name and icon
         * are passed as null when there is no VehInfo, and the loading text comes from resources.
         */
        public FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam createCoreParam(@NonNull Context context,
                                                                               @NonNull IPlaceDesc resultPlaceDesc,
                                                                               @Nullable IPlaceDesc resultDirPlaceDesc) {
            return new FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam(
                    resultPlaceDesc, resultDirPlaceDesc,
                    optVehInfo != null ? optVehInfo.vehName : null,
                    optVehInfo != null ? optVehInfo.styledIcon : null,
                    param, false, true, true, context.getString(R.string.loading));
        }
    }

    private FdDetailStopFragmentParam fragmentParam;
    /**
     * Resolved descriptions of the stop and direction; null until the lookup completes, and dir
     * stays null when the param has no dirId. They are saved in SavedState so recreation does not
     * repeat the lookup.
     */
    private IPlaceDesc place;
    private IPlaceDesc dir;

    /**
     * Child fragment that lists the trips; looked up by tag first so a restored instance is
     * reused.
     */
    private FdDeparturesCoreFragment coreFragment;
    private GlobalContext gct;

    /**
     * The param is stored under "fragmentParam", which onCreate reads when there is no saved
     * state.
     */
    public static FdDetailStopFragment newInstance(@NonNull String fragmentTag, @Nullable FdDetailStopFragmentParam param) {
        Bundle args = createArguments(fragmentTag);
        args.putParcelable("fragmentParam", param);
        return FragmentUtils.setArguments(new FdDetailStopFragment(), args);
    }

    /**
     * Takes the stop at vehStopsInd in the chosen direction and records its group POI as that
     * direction's id. It then scans the other direction for a stop with the same vehStopInd to
     * fill the opposite id, leaving it null if none matches. Example: fwDirGa true, forward stop 2
     * has vehStopInd 7; its POI becomes placeIdFw, and the backward stop with vehStopInd 7, if
     * any, becomes placeIdBw. Terminal names come from the last stop of each direction; the
     * forward list must be non-empty, while an empty backward list yields a null dirBw.
     */
    public static VehInfo createVehInfo(@NonNull CmnGroupFunc.GetVehPathResult gvpResult, boolean fwDirGa, int vehStopsInd) {
        CmnGroupFunc.VehPathDir vehPathDirFw = gvpResult.vehPath.vehPathFw;
        CmnGroupFunc.VehPathDir vehPathDirBw = gvpResult.vehPath.vehPathBw;

        CmnGroupFunc.VehStopDir vehStopDir = (fwDirGa ? vehPathDirFw : vehPathDirBw).vehStopDirs.get(vehStopsInd);
        CmnPlaces.GroupPoiId opposite1 = null;
        CmnPlaces.GroupPoiId opposite2 = null;
        if (fwDirGa) {
            opposite1 = vehStopDir.groupPoi.groupPoiId;
        } else {
            opposite2 = vehStopDir.groupPoi.groupPoiId;
        }
        // Stops at the first matching stop in the other direction.
        for (CmnGroupFunc.VehStopDir vsd2 : (fwDirGa ? vehPathDirBw : vehPathDirFw).vehStopDirs) {
            if (vsd2.vehStopInd == vehStopDir.vehStopInd) {
                if (fwDirGa) {
                    opposite2 = vsd2.groupPoi.groupPoiId;
                } else {
                    opposite1 = vsd2.groupPoi.groupPoiId;
                }
                break;
            }
        }
        return new VehInfo(gvpResult.vehPath.vehName, gvpResult.vehPath.styledIcon,
                opposite1, opposite2,
                vehPathDirFw.vehStopDirs.get(vehPathDirFw.vehStopDirs.size() - 1).groupPoi.name,
                vehPathDirBw.vehStopDirs.size() > 0 ? vehPathDirBw.vehStopDirs.get(
                                        vehPathDirBw.vehStopDirs.size() - 1).groupPoi.name : null);
    }

    /**
     * State kept across recreation: the current param, which may differ from the arguments after
     * menu changes, plus the resolved place and dir. Place and dir are optional so state saved
     * before the lookup finished restores with nulls.
     */
    public static class SavedState extends ApiParcelable {
        private final FdDetailStopFragmentParam param;
        private final IPlaceDesc place;
        private final IPlaceDesc dir;
        public SavedState(FdDetailStopFragmentParam param, IPlaceDesc place, IPlaceDesc dir) {
            this.param = param;
            this.place = place;
            this.dir = dir;
        }
        public SavedState(ApiDataInput input) {
            this.param = input.readObject(FdDetailStopFragmentParam.CREATOR);
            this.place = input.readOptParcelableWithName();
            this.dir = input.readOptParcelableWithName();
        }
        @Override
        public void save(@NonNull ApiDataOutput output, int flags) {
            output.write(param, flags);
            output.writeOptWithName(place, flags);
            output.writeOptWithName(dir, flags);
        }
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
            public SavedState create(ApiDataInput input) { return new SavedState(input); }
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        public FdDetailStopFragmentParam getParam() {
            return param;
        }
        public IPlaceDesc getPlace() {
            return place;
        }
        public IPlaceDesc getDir() {
            return dir;
        }
    }

    /**
     * Saved state wins over arguments, because the arguments hold only the initial param while
     * changeParam may have replaced it since.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get();

        if (savedInstanceState != null) {
            FdDetailStopFragment.SavedState ss = savedInstanceState.getParcelable("ss");
            this.fragmentParam = ss.getParam();
            this.place = ss.getPlace();
            this.dir = ss.getDir();
        } else {
            this.fragmentParam = getArguments().getParcelable("fragmentParam");
        }
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onCreateBottomSheetContent(@NonNull LayoutInflater inflater, @NonNull RecyclerView recyclerView) {
        // Titles stay blank until showContent has a resolved place.
        getActionToolbar().setTitle("");
        getActionToolbar().setSubtitle("");

        // Always reusing the same view holder and turning change animations off makes updated rows
        // rebind in place instead of cross-fading.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        // Default transition name; replaced below when a sheet transform has been set up for this
        // fragment.
        recyclerView.setTransitionName(getString(R.string.trans_name_fd_detail_recycler_view));

        // The child manager restores the core fragment after recreation, so look it up before
        // creating one. commitNow attaches it at once so showContent below can call setParam on
        // it.
        coreFragment = (FdDeparturesCoreFragment) getChildFragmentManager().findFragmentByTag("FdDeparturesCoreFragment");
        if (coreFragment == null) {
            coreFragment = FdDeparturesCoreFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(coreFragment, "FdDeparturesCoreFragment").commitNow();
        }

        // The enter transition waits until the list draws; onRefreshGuiNotLoading starts it.
        postponeEnterTransition();
        SheetTransform sheetTransform = SheetTransform.setupInFragmentTo(this, null);
        if (sheetTransform != null) {
            recyclerView.setTransitionName(sheetTransform.getParams().transitionName);

            // In preview mode the top margin is the dummy header height plus the shadow height;
            // the value is kept as a view tag for the sheet transition.
            int sheetTransitionMarginTop = 0;
            if (isPreviewMode()) {
                sheetTransitionMarginTop += getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_dummy_header_height) + getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height);
            }
            recyclerView.setTag(R.id.sheet_transition_margin_top, sheetTransitionMarginTop);
        }

        // Restored places are shown with true, which skips pushing a new param to the core
        // fragment and map. Otherwise a lookup starts only if none is already pending, since the
        // task handler can keep one across recreation.
        if (this.place != null) {
            showContent(this.place, this.dir, true);
        } else if (!getTaskHandler().containsTask(TASK_BATCH_FIND_PLACE)) {
            executeFindPlace(true);
        }
    }

    @Override
    protected void onDestroyBottomSheetContent() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current param and resolved places; onCreate reads them back under the same
        // "ss" key.
        outState.putParcelable("ss", new FdDetailStopFragment.SavedState(fragmentParam, place, dir));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fd_detail_stop_activity_menu, menu);

        // menuShowArrs is the item for the current mode and menuShowDeps the one for the other
        // mode, despite the names. Example: arrivals false hides show_deps and shows show_arrs.
        MenuItem menuShowArrs = menu.findItem(fragmentParam.param.arrivals ? R.id.show_arrs : R.id.show_deps);
        MenuItem menuShowDeps = menu.findItem(fragmentParam.param.arrivals ? R.id.show_deps : R.id.show_arrs);

        menuShowArrs.setVisible(false);
        menuShowArrs.setEnabled(false);

        menuShowDeps.setVisible(true);
        menuShowDeps.setEnabled(true);

        // Switching needs a vehicle line and a stop id on the other side: when tripDir is anything
        // but DIR_BACKWARDS it checks placeIdBw, otherwise placeIdFw. showContent rebuilds the
        // menu so this is recomputed after each change.
        boolean canSwitchDir = fragmentParam.optVehInfo != null &&
                (fragmentParam.param.vehStopDirId.tripDir != CmnFindDeparturesAlg.FdVehStopDirId.DIR_BACKWARDS ? fragmentParam.optVehInfo.placeIdBw :
                fragmentParam.optVehInfo.placeIdFw) != null;

        MenuItem menuOppositeDir = menu.findItem(R.id.opposite_dir);
        menuOppositeDir.setVisible(canSwitchDir);
        menuOppositeDir.setEnabled(canSwitchDir);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.opposite_dir) {
            if (fragmentParam.optVehInfo != null) {
                int oppositeTripDir;
                CmnPlaces.IGroupPoiId oppositePlaceId;
                String oppositeDir;
                // Any tripDir other than DIR_BACKWARDS counts as forward, so the switch goes to
                // backward.
                if (fragmentParam.param.vehStopDirId.tripDir != CmnFindDeparturesAlg.FdVehStopDirId.DIR_BACKWARDS) {
                    oppositeTripDir = CmnFindDeparturesAlg.FdVehStopDirId.DIR_BACKWARDS;
                    oppositePlaceId = fragmentParam.optVehInfo.placeIdBw;
                    oppositeDir = fragmentParam.optVehInfo.dirBw;
                } else {
                    oppositeTripDir = CmnFindDeparturesAlg.FdVehStopDirId.DIR_FORWARDS;
                    oppositePlaceId = fragmentParam.optVehInfo.placeIdFw;
                    oppositeDir = fragmentParam.optVehInfo.dirFw;
                }
                if (oppositePlaceId != null) {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:SwitchDir", "", 1 - oppositeTripDir);
                    // Replaces the stop id with the opposite stop and the trip direction in
                    // vehStopDirId, and takes the opposite terminal as the direction name; since
                    // the stop id changes, changeParam repeats the lookup.
                    changeParam(fragmentParam.clone(
                            fragmentParam.param.clone(gct.getFactory(), oppositePlaceId, fragmentParam.param.vehStopDirId.clone(oppositeTripDir)),
                            fragmentParam.placeName, oppositeDir));
                }
            }
            return true;
        } else if (itemId == R.id.show_arrs) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:DepOrArr", "", 0);
            // Only the arrivals flag changes, so changeParam reuses the loaded place and just
            // re-shows it; the same holds for show_deps below.
            changeParam(fragmentParam.clone(fragmentParam.param.clone(gct.getFactory(), true), fragmentParam.placeName, fragmentParam.dirNameIfAny));
            return true;
        } else if (itemId == R.id.show_deps) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:DepOrArr", "", 1);
            changeParam(fragmentParam.clone(fragmentParam.param.clone(gct.getFactory(), false), fragmentParam.placeName, fragmentParam.dirNameIfAny));
            return true;
        } else if (itemId == R.id.change_time) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ChangeTime", "", 0);
            // Opens with the current start time; the chosen time comes back through
            // onDateTimePickerDialogDone.
            DateTimePickerDialog.newInstance(
                    getString(R.string.prompt_date_time), fragmentParam.param.startDateTime, !(fragmentParam.param.arrivals), true, true
            ).show(getChildFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
            return true;
        } else if (itemId == R.id.snapshot) {
            // Saved only while resumed; createCurrState moves the time to the first visible trip
            // when the list reports one.
            if (isResumed()) {
                getMainActivity().getNavDrawer().saveSnapshot(new Snapshot(createCurrState()), getView(), -getStatusBarHeight());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public String getOptTrackScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return super.getRecyclerView();
    }
    @Override
    public LinearLayoutManager getLayoutManager() {
        return super.getLayoutManager();
    }

    /**
     * Starts the enter transition postponed in onCreateBottomSheetContent on the list's next
     * pre-draw.
     */
    @Override
    public void onRefreshGuiNotLoading() {
        ViewUtils.startPostponedEnterTransitionOnPreDraw(getRecyclerView(), this);
    }

    @Override
    public void onPlaceHeaderClick() {
        // Expands the sheet only when a place is loaded, in single-pane mode, and the sheet is
        // fully collapsed.
        if (this.place != null && isSinglePaneMode() && getIsBottomSheetCollapsedCompletely()) {
            setBottomSheetExpanded(true);
        }
    }

    @Override
    public void onTripClick(@NonNull View sharedElementView,
                            @NonNull String tripTransitionName,
                            @NonNull TripDetailFragment.TripDetailFragmentParam param) {
        // Ignores taps when not resumed, so no fragment transaction is committed after state has
        // been saved.
        if (!isResumed()) {
            return;
        }

        TripDetailFragment newFragment = TripDetailFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, TripDetailFragment.class), param);

        // Fades this list out over 240 ms while the tapped row morphs into the trip detail sheet
        // through the shared element.
        Fade exitFade = new Fade();
        exitFade.addTarget(getRecyclerView().getTransitionName());
        exitFade.setDuration(240);
        setExitTransition(exitFade);

        SheetTransform.setupInFragmentFrom(newFragment, sharedElementView,
                new SheetTransform.SheetTransitionParams(
                        ContextCompat.getColor(getContext(), R.color.bg_card_activated),
                        ContextCompat.getColor(getContext(), R.color.bg_card_normal),
                        tripTransitionName));

        // Added to the back stack so Back returns to this departures screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_frame, newFragment, newFragment.getFragmentTag())
                .setReorderingAllowed(true)
                .addSharedElement(sharedElementView, tripTransitionName)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onTaskCompleted(String taskName, ITaskResult taskResult, Bundle userData) {
        // Result 0 is the stop; result 1, present only when the param had a dirId, is the
        // direction. Any invalid result shows an error and leaves content unshown, so a failed
        // direction lookup blocks even a valid stop. Other task names throw.
        if (taskName.equals(TASK_BATCH_FIND_PLACE)) {
            TaskCommon.BatchTaskResult br = (TaskCommon.BatchTaskResult)taskResult;

            if (br.isValidResult()) {
                GetPlaceDescResult gpdr1 = (GetPlaceDescResult) br.getResults().get(0);
                if (gpdr1.isValidResult()) {
                    IPlaceDesc dir = null;

                    if (br.getResults().size() > 1) {
                        GetPlaceDescResult gpdr2 = (GetPlaceDescResult) br.getResults().get(1);
                        if (!gpdr2.isValidResult()) {
                            getMainActivity().getSimpleDialogs().showErrorMsg(gct, gpdr2, true);
                            return;
                        }
                        dir = gpdr2.placeDesc;
                    }

                    // Passing false makes showContent hand the new param to the core fragment and
                    // the map.
                    showContent(gpdr1.placeDesc, dir, false);
                } else {
                    getMainActivity().getSimpleDialogs().showErrorMsg(gct, gpdr1, true);
                }
            } else {
                getMainActivity().getSimpleDialogs().showErrorMsg(gct, br, true);
            }
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    @Override
    protected FdDetailMapFragment2 createMapFragment() {
        return FdDetailMapFragment2.newInstance();
    }

    @Override
    public void onDateTimePickerDialogDone(DateTime dateTime, boolean depOrArr, boolean isCancel) {
        if (!isCancel) {
            changeParam(fragmentParam.clone(fragmentParam.param.clone(gct.getFactory(), dateTime, !depOrArr), fragmentParam.placeName, fragmentParam.dirNameIfAny));
        }
    }

    /**
     * Stores the places, sets the toolbar, shows or hides the map, and when
     * finishActivityWhenDirNotFound is false passes the current param to the core fragment and the
     * map.
     */
    private void showContent(IPlaceDesc place, IPlaceDesc dir, boolean finishActivityWhenDirNotFound) {
        this.place = place;
        this.dir = dir;

        if (place == null) {
            getActionToolbar().setTitle("");
            getActionToolbar().setSubtitle("");
        } else {
            // Example: stop "Central" with direction "Airport" gives title "Central→ Airport" and
            // subtitle "→ Airport"; without a direction the subtitle is blank.
            getActionToolbar().setTitle(place.getName(gct) + (dir != null ? ("→ " + dir.getName(gct)) : ""));
            getActionToolbar().setSubtitle((dir != null ? ("→ " + dir.getName(gct)) : ""));
        }

        // The map needs a valid location for the place and available Google Play services.
        boolean canShowMap = canShowMap(place);
        showContent(canShowMap);

        // Only a fresh lookup or a param change passes false; the restore path in
        // onCreateBottomSheetContent passes true and skips these updates.
        if (!finishActivityWhenDirNotFound) {
            coreFragment.setParam(this.fragmentParam.createCoreParam(getContext(), place, dir), false);
            if (canShowMap && getMapFragment() != null) {
                ((FdDetailMapFragment2) getMapFragment()).setPlace(place, fragmentParam.param.currentLocPoint);
            }
        }

        // Rebuilds the menu so the mode and opposite-direction items match the new param.
        getMainActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Equal params are ignored. Otherwise a pending lookup is cancelled first so its result cannot
     * override the new param.
     */
    private void changeParam(FdDetailStopFragmentParam fdParam) {
        if (!EqualsUtils.equalsCheckNull(fragmentParam, fdParam)) {
            getTaskHandler().cancelTask(TASK_BATCH_FIND_PLACE);

            FdDetailStopFragmentParam prevParam = fragmentParam;
            fragmentParam = fdParam;

            // Only a change of place, direction or vehicle stop direction, or a place not loaded
            // yet, needs a new lookup. Time and mode changes reuse the loaded place and dir.
            if (place == null ||
                !EqualsUtils.equalsCheckNull(prevParam.param.placeId, fdParam.param.placeId) ||
                !EqualsUtils.equalsCheckNull(prevParam.param.dirId, fdParam.param.dirId) ||
                !EqualsUtils.equalsCheckNull(prevParam.param.vehStopDirId, fdParam.param.vehStopDirId)) {
                executeFindPlace(false);
            } else {
                // Re-showing with false pushes the new param, such as a new time or mode, to the
                // core fragment.
                showContent(place, dir, false);
            }
        }
    }

    /**
     * Builds one or two GetPlaceDesc requests within the search's group: the stop, then the
     * direction when dirId is set. onTaskCompleted relies on this order, reading index 0 as the
     * stop and index 1 as the direction.
     */
    private void executeFindPlace(boolean setResultAndDelivered) {
        CmnFindDeparturesAlg.FdFindDeparturesParam param = fragmentParam.param;

        GetPlaceDescParam param1 = gct.getFactory().createGetPlaceDescParam(
                param.fdAlgId.getGroupId(), param.placeId, param.currentLocPoint);
        BatchTaskParam btp = param.dirId == null ? new BatchTaskParam(ImmutableList.of(param1)) :
                new BatchTaskParam(ImmutableList.of(param1,
                        gct.getFactory().createGetPlaceDescParam(param.fdAlgId.getGroupId(),
                                param.dirId, param.currentLocPoint)));

        Bundle data = new Bundle();
        data.putBoolean(BUNDLE_SHOW_CONTENT, setResultAndDelivered);
        getTaskHandler().executeTask(TASK_BATCH_FIND_PLACE, btp, data, true);
    }

    /**
     * Used by showContent to decide whether the map part is shown.
     */
    private boolean canShowMap(IPlaceDesc placeDesc) {
        return placeDesc.getLocPoint(fragmentParam.param.currentLocPoint).isValid() &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns a copy whose start time is the first visible trip's time when the core fragment
     * reports one; otherwise the current param unchanged.
     */
    private FdDetailStopFragmentParam createCurrState() {
        if (coreFragment != null) {
            DateTime dateTime = coreFragment.tryGetFirstVisibleTripDateTime();
            if (dateTime != null) {
                return new FdDetailStopFragmentParam(fragmentParam.param.clone(gct.getFactory(), dateTime),
                        fragmentParam.placeName, fragmentParam.dirNameIfAny, fragmentParam.optVehInfo);
            }
        }
        return fragmentParam;
    }

    @Override
    public MainFragment getMainFragment() {
        return this;
    }

    /**
     * Stored form of this screen for the navigation drawer: it keeps one param, reports its start
     * time, and reopens the screen with it under a fixed tag.
     */
    private static class Snapshot extends SnapshotBase {
        public final FdDetailStopFragment.FdDetailStopFragmentParam param;

        public Snapshot(FdDetailStopFragment.FdDetailStopFragmentParam param) {
            this.param = param;
        }

        /**
         * Reads the param written by save below.
         */
        public Snapshot(ApiDataInput input) {
            this.param = input.readObject(FdDetailStopFragment.FdDetailStopFragmentParam.CREATOR);
        }

        @Override
        public void save(@NonNull ApiDataOutput output, int flags) {
            output.write(param, flags);
        }

        public static final ApiCreator<FdDetailStopFragment.Snapshot> CREATOR = new ApiCreator<FdDetailStopFragment.Snapshot>() {
            @Override
            public FdDetailStopFragment.Snapshot create(ApiDataInput input) {
                return new FdDetailStopFragment.Snapshot(input);
            }

            @Override
            public FdDetailStopFragment.Snapshot[] newArray(int size) {
                return new FdDetailStopFragment.Snapshot[size];
            }
        };

        @Override
        public DateTime getDateTime() {
            return param.param.startDateTime;
        }

        @Override
        public MainFragment createMainFragment() {
            return FdDetailStopFragment.newInstance("FdDetailStopFragment", param);
        }

        @NonNull
        @Override
        public View createSnapshotView(@NonNull Context context, @NonNull ViewGroup parent) {
            // The line row is removed when there is no vehicle and the direction row when the
            // direction name is empty; the last row reads as the departures or arrivals label, a
            // colon, and the formatted start time.
            View v = LayoutInflater.from(context).inflate(R.layout.fd_detail_stop_snapshot, parent, false);

            TextView txtLine = (TextView)v.findViewById(R.id.txt_line);
            TextView txtStop = (TextView)v.findViewById(R.id.txt_stop);
            TextView txtDir = (TextView)v.findViewById(R.id.txt_dir);
            TextView txtTime = (TextView)v.findViewById(R.id.txt_time);

            if (param.optVehInfo != null) {
                txtLine.setText(param.optVehInfo.vehName.getBaseShortName());
            } else {
                ((ViewGroup)txtLine.getParent()).removeView(txtLine);
            }
            txtStop.setText(param.placeName);
            if (!TextUtils.isEmpty(param.dirNameIfAny)) {
                txtDir.setText(param.dirNameIfAny);
            } else {
                ((ViewGroup)txtDir.getParent()).removeView(txtDir);
            }
            txtTime.setText(context.getString(param.param.arrivals ? R.string.arrivals : R.string.departures) + ": " + TimeAndDistanceUtils.getDateTimeToString(context, param.param.startDateTime));

            return v;
        }
    }
}
