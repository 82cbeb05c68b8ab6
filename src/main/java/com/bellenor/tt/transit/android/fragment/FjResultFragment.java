/*
 * Shows the results of a journey search and keeps them current. The search runs as a background
 * task, and the found journeys are listed in a RecyclerView. Pulling down loads earlier journeys,
 * and scrolling to the trailing loading row loads later ones. When a search or sibling result
 * contains trips whose drawing data is not cached yet, the same task name is re-run with a
 * LoadTripDrawingDataParam that fills the cache and then returns the original result, so
 * onTaskCompleted sees that result a second time with the data ready. The journeys list, the
 * paging bounds and the selected index are shared by the fragment, its Adapter and two
 * CallbackSchedulers, and are persisted through SavedState. On single-pane screens the list can
 * move into a bottom panel under a map, and the selected journey's details are loaded for that
 * map.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindSiblingTripsResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.FjClasses;
import com.bellenor.tt.transit.android.common.FjClasses.FjJourneySectionBase;
import com.bellenor.tt.transit.android.common.FjClasses.FjJourneySectionTripWrp;
import com.bellenor.tt.transit.android.common.FjClasses.FjResultJourneyData;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionDrawDataCache;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionWtState;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MultiChoiceHelper;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParam;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParamId;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.transitions.FabTransform;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.FragmentUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjResultJourney;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyViewCache;
import com.bellenor.tt.transit.android.view.FjResultTripSwipeListener;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.bellenor.tt.transit.android.view.SwipeRefreshLayout;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripPosition;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripPositionSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopCoordinatesSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsConnectionParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsDelayAndPlatformParam;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * onTaskCompleted handles the eight task names declared below and throws for any other name;
 * onTaskProgress handles only the three search tasks and throws for the rest.
 */
public class FjResultFragment extends MainFragment implements CommonClasses.IProductsDialogListener, TaskInterfaces.ITaskResultListener, TaskInterfaces.ITaskProgressListener {
    private final static String TAG = "FjResultFragment";

    /**
     * Serves both as the analytics event category for every event this fragment sends and as the
     * tracked screen name.
     */
    public static final String GA_CATEGORY = "FjResult";
    public static final String GA_SCREEN_NAME = GA_CATEGORY;

    /**
     * Immutable input of the fragment, carried in the arguments Bundle under the key "param" and
     * also stored inside a Snapshot. The order of fields written by save must match the order the
     * ApiDataInput constructor reads them.
     */
    public static class FjResultFragmentParam extends ApiParcelable {
        public static final ApiCreator<FjResultFragmentParam> CREATOR = new ApiCreator<FjResultFragmentParam>() {
            @Override public FjResultFragmentParam create(ApiDataInput in) {
                return new FjResultFragmentParam(in); }
            @Override public FjResultFragmentParam[] newArray(int size) {
                return new FjResultFragmentParam[size]; }
        };

        public final FjCommonClasses.FjParam fjParam;
        public final CmnClasses.IGroupId groupId;
        /**
         * Passed into the search param and reused unchanged when the fragment is recreated for a
         * switched direction, a snapshot or a license retry.
         */
        public final LocPoint currentLocPoint;
        /**
         * Passed to createFjFindJourneysParam; cloneWithIgnoreLicense sets it to true when the
         * user chooses to retry after the license dialog.
         */
        public final boolean ignoreLicense;
        /**
         * A result the caller already computed; when set and no journeys are loaded yet,
         * onCreateViewExt hands it straight to onTaskCompleted instead of starting a search.
         */
        public final CmnFindJourneysAlg.FjFindJourneysResult optResult;
        public final boolean directStart;
        /**
         * Initial list-or-panel mode; onBackPressed also uses it as the mode to return to before
         * letting the back press through.
         */
        public final boolean bottomPanelMode;

        public FjResultFragmentParam(FjCommonClasses.FjParam fjParam, CmnClasses.IGroupId groupId, LocPoint currentLocPoint, boolean ignoreLicense, CmnFindJourneysAlg.FjFindJourneysResult optResult, boolean directStart, boolean bottomPanelMode) {
            this.fjParam = fjParam;
            this.groupId = groupId;
            this.currentLocPoint = currentLocPoint;
            this.ignoreLicense = ignoreLicense;
            this.optResult = optResult;
            this.directStart = directStart;
            this.bottomPanelMode = bottomPanelMode;
        }

        /**
         * Reads fields in exactly the order save writes them; groupId and optResult use the
         * WithName variants, and optResult may be null through the Opt calls.
         */
        public FjResultFragmentParam(ApiDataInput in) {
            fjParam = in.readObject(FjCommonClasses.FjParam.CREATOR);
            groupId = in.readParcelableWithName();
            currentLocPoint = in.readObject(LocPoint.CREATOR);
            ignoreLicense = in.readBoolean();
            optResult = in.readOptParcelableWithName();
            directStart = in.readBoolean();
            bottomPanelMode = in.readBoolean();
        }

        @Override public void save(ApiDataOutput out, int flags) {
            out.write(fjParam, flags);
            out.writeWithName(groupId, flags);
            out.write(currentLocPoint, flags);
            out.write(ignoreLicense);
            out.writeOptWithName(optResult, flags);
            out.write(directStart);
            out.write(bottomPanelMode);
        }

        /**
         * Copies every field except ignoreLicense and optResult; dropping optResult makes the new
         * fragment run a fresh search instead of reusing the old result.
         */
        public FjResultFragmentParam cloneWithIgnoreLicense(CmnFuncBase.IFuncClassesFactory factory, boolean ignoreLicense) {
            return new FjResultFragmentParam(fjParam, groupId, currentLocPoint, ignoreLicense, null, directStart, bottomPanelMode);
        }
    }

    /**
     * State kept across configuration changes and process restore. Journeys are stored as plain
     * FjJourney objects, not as the view wrappers, so onCreate rebuilds the wrappers and their
     * draw data must be loaded again.
     */
    private static class SavedState extends ApiParcelable {
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
            @Override public SavedState create(ApiDataInput in) {
                return new SavedState(in); }
            @Override public SavedState[] newArray(int size) {
                return new SavedState[size]; }
        };

        final CmnClasses.IGroupId resultGroupId;
        /**
         * minJourneyArrTime with prevUsableJourneysStartTimeOffset anchors the next earlier-page
         * search, and maxJourneyDepTime with nextUsableJourneysStartTimeOffset anchors the next
         * later-page search; both times are optional and written with writeOpt.
         */
        final DateTime minJourneyArrTime;
        final int prevUsableJourneysStartTimeOffset;
        final DateTime maxJourneyDepTime;
        final int nextUsableJourneysStartTimeOffset;
        final ImmutableList<CmnFindJourneysAlg.FjJourney> journeys;
        final int selectedJourney;
        final boolean noMorePreviousJourneys;
        final boolean noMoreNextJourneys;
        final int totalPreviousJourneysFound;
        final boolean bottomPanelMode;

        public SavedState(CmnClasses.IGroupId resultGroupId, DateTime minJourneyArrTime, int prevUsableJourneysStartTimeOffset, DateTime maxJourneyDepTime, int nextUsableJourneysStartTimeOffset, ImmutableList<CmnFindJourneysAlg.FjJourney> journeys, int selectedJourney, boolean noMorePreviousJourneys, boolean noMoreNextJourneys, int totalPreviousJourneysFound, boolean bottomPanelMode) {
            this.resultGroupId = resultGroupId;
            this.minJourneyArrTime = minJourneyArrTime;
            this.prevUsableJourneysStartTimeOffset = prevUsableJourneysStartTimeOffset;
            this.maxJourneyDepTime = maxJourneyDepTime;
            this.nextUsableJourneysStartTimeOffset = nextUsableJourneysStartTimeOffset;
            this.journeys = journeys;
            this.selectedJourney = selectedJourney;
            this.noMorePreviousJourneys = noMorePreviousJourneys;
            this.noMoreNextJourneys = noMoreNextJourneys;
            this.totalPreviousJourneysFound = totalPreviousJourneysFound;
            this.bottomPanelMode = bottomPanelMode;
        }

        /**
         * Must read in the same order save writes; the group id and both DateTimes are optional,
         * so they use the Opt readers.
         */
        public SavedState(ApiDataInput in) {
            resultGroupId = in.readOptParcelableWithName();
            minJourneyArrTime = in.readOptDateTime();
            prevUsableJourneysStartTimeOffset = in.readInt();
            maxJourneyDepTime = in.readOptDateTime();
            nextUsableJourneysStartTimeOffset = in.readInt();
            journeys = in.readImmutableList(CmnFindJourneysAlg.FjJourney.CREATOR);
            selectedJourney = in.readInt();
            noMorePreviousJourneys = in.readBoolean();
            noMoreNextJourneys = in.readBoolean();
            totalPreviousJourneysFound = in.readInt();
            bottomPanelMode = in.readBoolean();
        }

        @Override public void save(ApiDataOutput out, int flags) {
            out.writeOptWithName(resultGroupId, flags);
            out.writeOpt(minJourneyArrTime);
            out.write(prevUsableJourneysStartTimeOffset);
            out.writeOpt(maxJourneyDepTime);
            out.write(nextUsableJourneysStartTimeOffset);
            out.write(journeys, flags);
            out.write(selectedJourney);
            out.write(noMorePreviousJourneys);
            out.write(noMoreNextJourneys);
            out.write(totalPreviousJourneysFound);
            out.write(bottomPanelMode);
        }
    }

    /**
     * Background step that fills the draw-data cache for the given trips. When optOrigResult is
     * set, both success and failure return that original result, so the listener receives it under
     * the original task name as if the original task had just finished, now with the cache warm.
     */
    private static class LoadTripDrawingDataParam extends TaskParam {
        final FjTripSectionDrawDataCache tripSectionDrawDataCache;
        final ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad;
        final ITaskResult optOrigResult;

        public LoadTripDrawingDataParam(FjTripSectionDrawDataCache tripSectionDrawDataCache, ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad, ITaskResult optOrigResult) {
            this.tripSectionDrawDataCache = tripSectionDrawDataCache;
            this.tripsToLoad = tripsToLoad;
            this.optOrigResult = optOrigResult;
        }

        /**
         * Runs with the CG_CPP execution settings, unlike GetOnlineInfoParam, which uses the WS
         * settings for its network calls.
         */
        @Override public TaskExecutionSettings getExecutionSettings(ITaskContext tctx) { return CmnFuncBase.Param.EXECUTION_SETTINGS_CG_CPP; }
        @Override public ITaskResult createResultUncached(ITaskContext tctx, ITask task) {
            // get is called only for its effect on the cache; the returned draw data is dropped
            // here and looked up again on the main thread in onTaskCompleted.
            for (CmnFindJourneysAlg.FjTripSection trip : tripsToLoad) {
                tripSectionDrawDataCache.get(trip);
            }
            return optOrigResult != null ? optOrigResult : new TaskResult<TaskParam>(this, TaskErrors.BaseError.createOk(this, task));
        }
        @Override public ITaskResult createErrorResult(ITaskContext tctx, ITask task, ITaskError error) {
            // Even a failed preload yields the original result, so a search that succeeded is
            // still shown, only without the preloaded draw data.
            return optOrigResult != null ? optOrigResult : new TaskResult<TaskParam>(this, error);
        }
    }

    /**
     * Network task behind TASK_GET_ONLINE_INFO. It fetches delay and platform data for CRWS trips
     * and real-time records for RT trips among tripsToLoad, then rebuilds draw data for allTrips
     * so every current trip picks up what changed.
     */
    private static class GetOnlineInfoParam extends TaskParam {
        final FjTripSectionDrawDataCache tripSectionDrawDataCache;
        final ImmutableList<CmnFindJourneysAlg.FjTripSection> allTrips;
        final ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad;

        GetOnlineInfoParam(FjTripSectionDrawDataCache tripSectionDrawDataCache, ImmutableList<CmnFindJourneysAlg.FjTripSection> allTrips, ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad) {
            this.tripSectionDrawDataCache = tripSectionDrawDataCache;
            this.allTrips = allTrips;
            this.tripsToLoad = tripsToLoad;
        }

        @Override public TaskExecutionSettings getExecutionSettings(ITaskContext tctx) { return CmnFuncBase.Param.EXECUTION_SETTINGS_CG_WS; }
        /**
         * Only CRWS and real-time trip specs are handled; any other spec throws. The sets remove
         * trips shared by several journeys, so each is requested once.
         */
        @Override public ITaskResult createResultUncached(ITaskContext tctx, ITask task) {
            Set<CrwsTripDesc> tds = new HashSet<>();
            Set<RtTripsRtInfo.RtTripSection> rts = new HashSet<>();
            for (CmnFindJourneysAlg.FjTripSection trip : tripsToLoad) {
                if (trip.getOnlineInfoSpec() instanceof RtTripsRtInfo.RtTripSection) { rts.add((RtTripsRtInfo.RtTripSection) trip.getOnlineInfoSpec()); continue; }
                if (!(trip.getOnlineInfoSpec() instanceof CrwsTripSpec)) { throw new Exceptions.NotImplementedException(); }
                tds.add(((CrwsTripSpec) trip.getOnlineInfoSpec()).tripDesc);
            }
            if (tds.size() > 0) {
                // The returned result is not kept here; the loop at the end reads fresh draw data
                // back from the cache instead.
                new CrwsDelayAndPlatformParam(ImmutableList.copyOf(tds)).createResult(tctx, task);
            }
            if (rts.size() > 0) {
                RtTripsRtInfo.RtGetTripsRtInfoResult rt = new RtTripsRtInfo.RtGetTripsRtInfoParam(ImmutableList.copyOf(rts)).createResult(tctx, task);
                // RT records are stored in the shared online-info cache, keyed by trip section,
                // only for a valid result; an invalid RT result is dropped and the task still
                // reports OK.
                if (rt.isValidResult()) {
                    for (RtTripsRtInfo.RtRecord record : rt.getRecords())
                        GlobalContext.get().getOnlineInfoCache().put(record.tripSection, record);
                }
            }
            // Touches the cache for every current trip, not just the loaded ones, so
            // onTaskCompleted can find changed draw data by comparing references.
            for (CmnFindJourneysAlg.FjTripSection trip : allTrips) {
                tripSectionDrawDataCache.get(trip);
            }
            return new TaskResult<TaskParam>(this, TaskErrors.BaseError.createOk(this, task));
        }
        @Override public ITaskResult createErrorResult(ITaskContext tctx, ITask task, ITaskError error) {
            return new TaskResult<TaskParam>(this, error);
        }
    }

    /**
     * Tag of the products dialog opened for the -1021 search error; prefixed with the class name
     * and matched again in onProductsDialogDismiss.
     */
    private static final String PRODUCT_DIALOG_LICENSE_INVALID = FjResultFragment.class.getName() + ":PRODUCT_DIALOG_LICENSE_INVALID";

    /**
     * When a search or sibling task is re-run through LoadTripDrawingDataParam it keeps this same
     * name, so its onTaskCompleted branch receives the original result a second time.
     */
    private static final String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";
    private static final String TASK_RELOAD_ALL_TRIPS_DRAW_DATA = "TASK_RELOAD_ALL_TRIPS_DRAW_DATA";
    private static final String TASK_FIND_JOURNEYS_PREV = "TASK_FIND_JOURNEYS_PREV";
    private static final String TASK_FIND_JOURNEYS_NEXT = "TASK_FIND_JOURNEYS_NEXT";
    private static final String TASK_GET_JOURNEY_DETAIL = "TASK_GET_JOURNEY_DETAIL";
    private static final String TASK_GET_JOURNEY_ONLINE_INFO = "TASK_GET_JOURNEY_ONLINE_INFO";
    private static final String TASK_GET_ONLINE_INFO = "TASK_GET_ONLINE_INFO";
    private static final String TASK_FIND_SIBLING_TRIPS = "TASK_FIND_SIBLING_TRIPS";
    /**
     * Milliseconds the online-info scheduler waits after a row is bound or after an online-info
     * result arrives.
     */
    private static final long GET_ONLINE_INFO_DELAY_NORMAL = 300;
    /**
     * Upper bound on sibling trips requested in one direction by a single confirmed swipe.
     */
    private static final int MAX_SIBLING_TRIPS_TO_FIND_COUNT = 10;

    /**
     * Main-looper handler; createMapFragment uses it to defer the map detail request until the new
     * map fragment is in place.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private GlobalContext gct;
    private FjResultFragmentParam param;
    private FjFindJourneysParam findJourneysParam;
    /**
     * Computed once in onCreate from a resource flag and the usage database; both tutorial methods
     * read it.
     */
    private boolean canShowTutorialRtDepartures;
    /**
     * At most one tutorial popup exists at a time, because both tutorial methods require this to
     * be null. It is cleared when the user dismisses the popup and in onHideGui.
     */
    private PopupWindow tutorialPopup;

    private ViewGroup rootLayoutWtStatusBar;
    private ViewGroup rootFragment;
    private AppBarLayout appBarLayout;
    private Toolbar actionBar;
    private ViewGroup bottomPanel;
    /**
     * Resource flag that, together with bottomPanelMode and bottomPanelAnim, decides in
     * isJourneyStyleBig whether rows are full cards or compact rows.
     */
    private boolean bigScreenHeight;
    /**
     * Non-null only between creating a mode-switch animation and its end or cancel;
     * isJourneyStyleBig reads it to pick the row style while the panel moves.
     */
    private AnimatorSet bottomPanelAnim;
    private FjResultJourneyViewCache journeyViewCache;
    /**
     * Created in the global layout listener once the usable width is known, and null before that.
     * While null, refreshGui keeps the loading view up and search results skip the draw-data
     * preload.
     */
    private FjTripSectionDrawDataCache tripDrawDataCache;
    /**
     * Built from the place ids of the search path; onCreateOptionsMenu compares it with the
     * favorites to choose between the add and remove menu items.
     */
    private FjParamsDb.SavedFjParamId savedFjParamId;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingViewWithButton loadingViewWithButton;
    private Adapter adapter;
    private RecyclerView.ItemAnimator itemAnimator;
    /**
     * Scroll state kept across view recreation and saved state; refreshGui applies it once, when
     * the list first becomes visible, and then clears it.
     */
    private Parcelable recyclerViewSavedState;

    private FjResultTripSwipeListener tripSwipeListener;

    private CmnClasses.IGroupId resultGroupId;
    private DateTime minJourneyArrTime;
    private int prevUsableJourneysStartTimeOffset;
    private final ArrayList<FjClasses.FjResultJourneyData> journeys = new ArrayList<>();
    private DateTime maxJourneyDepTime;
    private int nextUsableJourneysStartTimeOffset;
    /**
     * Index into journeys, or -1 when nothing is selected; it is shifted when earlier journeys are
     * prepended.
     */
    private int selectedJourney = -1;
    private boolean noMorePreviousJourneys = false;
    private boolean noMoreNextJourneys = false;
    /**
     * Running count of journeys prepended by earlier-page searches; getItemId subtracts it so
     * existing rows keep their ids.
     */
    private int totalPreviousJourneysFound = 0;
    /**
     * Holds the checked-item state while no adapter exists, between onDestroyViewExt or onCreate
     * and the next onCreateViewExt.
     */
    private Parcelable multiChoiceHelperSavedState;

    private boolean bottomPanelMode = false;

    /**
     * Confirmed sibling swipes since the last onShowGui; reported as one analytics event in
     * onHideGui when non-zero.
     */
    private int siblingsViewCount = 0;

    /**
     * Drops the draw-data reference from every trip section of every journey. onDestroyViewExt
     * schedules it with a delay, and onCreateViewExt runs it at once so that sections never carry
     * draw data from a cache that belonged to an earlier view.
     */
    private final CallbackScheduler clearTripSectionDrawDataScheduler = new CallbackScheduler() {
        @Override public void run() {
            for (FjResultJourneyData journey : journeys) {
                for (FjJourneySectionBase section : journey.getSections()) {
                    if (section instanceof FjJourneySectionTripWrp) {
                        for (FjTripSectionWtState tripSection : ((FjJourneySectionTripWrp)section).getTripSections()) {
                            tripSection.setOptDrawData(null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered in onShowGui and unregistered in onHideGui. Each tick rebinds every row, so times
     * shown relative to now are redrawn, and reloads the selected journey's details for the map.
     */
    private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver() {
        @Override public void onMinuteChangeOrConnected(boolean isFirstDownload) {
            // na izmenu hodin rovnou prekreslim zmenene hodnoty v odjezdech
            adapter.notifyDataSetChanged();
            refreshSelectedJourneyOnMap();
        }
    };

    /**
     * Looks only at the journeys currently on screen. It collects their current trips whose draw
     * data asks for new online info, marks those trips as loading and rebinds their rows, then
     * starts TASK_GET_ONLINE_INFO when there is something to fetch or some info to drop.
     */
    private final CallbackScheduler refreshOnlineInfoScheduler = new CallbackScheduler() {
        @Override public void run() {
            // Returns early when the view is gone, a fetch is already running, a swipe is in
            // progress, RecyclerView is computing a layout (notifyItemChanged is not allowed then)
            // or delays are turned off in settings.
            if (getMainActivity() == null || layoutManager == null || tripDrawDataCache == null || getTaskHandler().containsTask(TASK_GET_ONLINE_INFO) || tripSwipeListener.isSwipeInProgress() || recyclerView == null || recyclerView.isComputingLayout() || !gct.getSharedPrefDb().getDelaysEnabled()) { return; }

            int firstInd = layoutManager.findFirstVisibleItemPosition();
            int lastInd = layoutManager.findLastVisibleItemPosition();

            ArrayList<CmnFindJourneysAlg.FjTripSection> tripsToLoad = new ArrayList<>();
            boolean needsLoadView = false;
            // Clamps the visible range to journey indexes, because it can include the trailing
            // loading row or be -1. With 5 journeys and positions 3 to 5 visible, the loop covers
            // 3 and 4; with both ends at -1, it runs zero times.
            for (int journeyInd = Math.max(0, firstInd); journeyInd <= Math.min(journeys.size() - 1, lastInd); journeyInd++) {
                boolean change = false;
                for (FjClasses.FjJourneySectionBase section : journeys.get(journeyInd).getSections()) {
                    if (section.isTripSection()) {
                        FjClasses.FjTripSectionWtState tripSection = ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection();
                        if (tripSection.getOptDrawData() != null) {
                            if (tripSection.getOptDrawData().shouldDownloadNewInfo()) {
                                tripsToLoad.add(tripSection.getTrip());
                                // Only a change of the loading flag counts as a change, so rows
                                // already marked loading are not rebound again.
                                if (!tripSection.isOnlineInfoLoading()) {
                                    tripSection.setOnlineInfoLoading(true);
                                    change = true;
                                }
                            }
                            else if (tripSection.getOptDrawData().shouldRemoveOnlineInfo()) {
                                // Info that should be removed is also handled by running the task,
                                // because the task rebuilds draw data for all current trips.
                                needsLoadView = true;
                            }
                        }
                    }
                }
                if (change) {
                    adapter.notifyItemChanged(journeyInd);
                }
            }

            if (!tripsToLoad.isEmpty() || needsLoadView) {
                // All current trips are passed so their draw data is rebuilt, but only tripsToLoad
                // are fetched over the network.
                getTaskHandler().executeTask(TASK_GET_ONLINE_INFO, new GetOnlineInfoParam(tripDrawDataCache, FjResultJourneyData.getCurrTripSections(journeys), ImmutableList.copyOf(tripsToLoad)), null, false);
            }
        }
    };

    /**
     * The param travels in the arguments Bundle so it survives fragment recreation; onCreate reads
     * it back under the same key.
     */
    public static FjResultFragment newInstance(String fragmentName, FjResultFragmentParam param) {
        Bundle args = createArguments(fragmentName);
        args.putParcelable("param", param);
        return FragmentUtils.setArguments(new FjResultFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get();
        param = getArguments().getParcelable("param");
        // The search param is rebuilt from fjParam on every creation rather than saved with the
        // state.
        findJourneysParam = param.fjParam.createFjFindJourneysParam(gct, param.groupId, param.currentLocPoint, param.ignoreLicense, true);
        savedFjParamId = new SavedFjParamId(param.fjParam.getPathInfo().generatePlaceIds());
        tutorialPopup = null;
        canShowTutorialRtDepartures = getResources().getBoolean(R.bool.show_tutorial_popup_rt_departures) && !gct.getUsageDb().getDidShowTutorialRtDepartures();
        bigScreenHeight = getResources().getBoolean(R.bool.fj_result_journey_big_height);

        // On a fresh instance tripDrawDataCache is still null here, so restored items start
        // without draw data; the layout listener attaches it through
        // TASK_RELOAD_ALL_TRIPS_DRAW_DATA once the cache exists.
        if (savedInstanceState != null) {
            final SavedState ss = savedInstanceState.getParcelable("ss");
            resultGroupId = ss.resultGroupId;
            minJourneyArrTime = ss.minJourneyArrTime;
            prevUsableJourneysStartTimeOffset = ss.prevUsableJourneysStartTimeOffset;
            maxJourneyDepTime = ss.maxJourneyDepTime;
            nextUsableJourneysStartTimeOffset = ss.nextUsableJourneysStartTimeOffset;
            journeys.clear();
            journeys.addAll(FjResultJourneyData.createItems(tripDrawDataCache, getContext(), ss.journeys));
            selectedJourney = ss.selectedJourney;
            noMorePreviousJourneys = ss.noMorePreviousJourneys;
            noMoreNextJourneys = ss.noMoreNextJourneys;
            totalPreviousJourneysFound = ss.totalPreviousJourneysFound;
            multiChoiceHelperSavedState = savedInstanceState.getParcelable("multiChoiceHelper");
            bottomPanelMode = ss.bottomPanelMode;
            recyclerViewSavedState = savedInstanceState.getParcelable("recyclerViewSavedState");
        }
        else {
            // Without saved state the mode comes from the caller's param; a restored mode wins
            // over it.
            bottomPanelMode = param.bottomPanelMode;
        }
    }

    @Override
    public View onCreateViewExt(LayoutInflater inflater, ViewGroup container) {
        // Clears any draw data left from a previous view right away, before a new cache is created
        // for this one.
        clearTripSectionDrawDataScheduler.runNow();

        View rootView = inflateBelowStatusBar(inflater, R.layout.fj_result_fragment, container, false);
        rootLayoutWtStatusBar = rootView.findViewById(R.id.root_layout_wt_status_bar);
        rootFragment = rootView.findViewById(R.id.root_fragment);
        appBarLayout = rootView.findViewById(R.id.app_bar_layout);
        actionBar = rootView.findViewById(R.id.action_bar);
        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        loadingViewWithButton = rootView.findViewById(R.id.loading_view_with_button);

        // showFjJourneyDetail targets this name with its exit Fade, so only this layout fades out
        // when a journey's detail opens.
        rootLayoutWtStatusBar.setTransitionName(getString(R.string.trans_name_fj_result_root));

        loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);

        ((AppCompatActivity)getActivity()).setSupportActionBar(actionBar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        setHasOptionsMenu(true);

        journeyViewCache = new FjResultJourneyViewCache(gct, getContext());
        // The adapter reads journeys, selectedJourney and the caches straight from the fragment's
        // fields, so it must be created after journeyViewCache.
        adapter = new Adapter(getMainActivity(), getLayoutInflater());
        if (multiChoiceHelperSavedState != null) {
            adapter.multiChoiceHelper.onRestoreInstanceState(multiChoiceHelperSavedState);
        }

        // Pull-to-refresh loads earlier journeys, but only while more may exist and no
        // earlier-page search is already running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                if (!noMorePreviousJourneys && getMainActivity() != null && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS_PREV)) {
                    swipeRefreshLayout.setRefreshing(true);
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreJourneys", "", 0L);
                    // The earlier page is anchored on the earliest arrival time and offset
                    // reported by the last first or earlier search.
                    FjFindJourneysParam prevFindJourneysParam = findJourneysParam.cloneForPrevJourneys(gct.getFactory(), minJourneyArrTime, prevUsableJourneysStartTimeOffset);
                    getTaskHandler().executeTask(TASK_FIND_JOURNEYS_PREV, prevFindJourneysParam, null, true);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2, R.color.swipe_refresh_1, R.color.swipe_refresh_2);

        // Swiping a trip section switches it among its sibling trips. A confirmed swipe forces an
        // online-info check and, when the new position is within two of either end of the loaded
        // siblings, asks for up to MAX_SIBLING_TRIPS_TO_FIND_COUNT more beyond that end.
        tripSwipeListener = new FjResultTripSwipeListener(getContext(), swipeRefreshLayout, journeyViewCache, new FjResultTripSwipeListener.TripSwipeCallbacks() {
            @Override public void onSwipeStart(FjClasses.FjTripSectionWtState tripToSwipe) {
            }
            @Override public void onSwipeConfirmed(FjJourneySectionTripWrp tripToSwipe) {
                siblingsViewCount++;
                // force reload online info
                refreshOnlineInfoScheduler.runNow();

                // Siblings can only be searched after a first result has set resultGroupId.
                if (resultGroupId != null) {
                    // With 3 loaded siblings and current index 1, 1+2 >= 3 triggers a forward
                    // search from the last sibling and 1-2 < 0 also triggers a backward search
                    // from the first; with 10 siblings at index 5, neither runs.
                    if (tripToSwipe.getCurrTripSectionInd() + 2 >= tripToSwipe.getTripSections().size()) {
                        CmnFindDeparturesAlg.FdAlgId findDeparturesAlgId = gct.getFactory().createFdAlgId(resultGroupId);
                        CmnFindJourneysAlg.FjFindSiblingTripsParam param = gct.getFactory().createFjFindSiblingTripsParam(findDeparturesAlgId, tripToSwipe.getTripSections().get(tripToSwipe.getTripSections().size() - 1).getTrip().tripSectionId, true, MAX_SIBLING_TRIPS_TO_FIND_COUNT, findJourneysParam.commonParams.forbiddenVehCatIds);
                        getTaskHandler().executeTask(TASK_FIND_SIBLING_TRIPS, param, null, true);
                    }
                    if (tripToSwipe.getCurrTripSectionInd() - 2 < 0) {
                        CmnFindDeparturesAlg.FdAlgId findDeparturesAlgId = gct.getFactory().createFdAlgId(resultGroupId);
                        CmnFindJourneysAlg.FjFindSiblingTripsParam param = gct.getFactory().createFjFindSiblingTripsParam(findDeparturesAlgId, tripToSwipe.getTripSections().get(0).getTrip().tripSectionId, false, MAX_SIBLING_TRIPS_TO_FIND_COUNT, findJourneysParam.commonParams.forbiddenVehCatIds);
                        getTaskHandler().executeTask(TASK_FIND_SIBLING_TRIPS, param, null, true);
                    }
                }
            }
            @Override public void onSwipeCanceled(FjJourneySectionTripWrp tripToSwipe) {
                refreshOnlineInfoScheduler.runNow();
            }
        });
        recyclerView.addOnScrollListener(tripSwipeListener.makeScrollListener());
        // getChildAt returns the last laid-out row; when that row is the trailing loading row and
        // no later-page search is running, the next page is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                View lastView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                if (!noMoreNextJourneys && lastView != null && recyclerView.getChildAdapterPosition(lastView) >= journeys.size() && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS_NEXT)) {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreJourneys", "", 1L);
                    // Anchored on the latest departure time and offset from the last first or
                    // later search.
                    FjFindJourneysParam nextFindJourneysParam = findJourneysParam.cloneForNextJourneys(gct.getFactory(), maxJourneyDepTime, nextUsableJourneysStartTimeOffset);
                    getTaskHandler().executeTask(TASK_FIND_JOURNEYS_NEXT, nextFindJourneysParam, null, true);
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Keeps the animator the RecyclerView had at this point; setupBottomPanelMode removes the
        // animator while the panel moves and puts this one back afterwards.
        itemAnimator = recyclerView.getItemAnimator();

        // Runs on every layout pass. It recomputes padding and the width available to a trip
        // section, and builds a new draw-data cache when none exists yet or, in big style only,
        // when that width has changed.
        rootFragment.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (getMainActivity() == null) {
                return;
            }

            refreshRecyclerViewPadding();
            // With a root width of 1080 and no list padding, cards get 1080 px; in compact style
            // twice card_out_hor_padding is subtracted on top of that.
            int maxTripSectionWidth = rootFragment != null && recyclerView != null ? rootFragment.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight() : 0;
            if (!isJourneyStyleBig()) {
                // nastavit to na mensi
                maxTripSectionWidth -= getResources().getDimensionPixelOffset(R.dimen.card_out_hor_padding) * 2;
            }

            // Because && binds tighter than ||, a width change replaces an existing cache only in
            // big style; in compact style an existing cache is kept at its old width.
            if (maxTripSectionWidth > 0 && (tripDrawDataCache == null || tripDrawDataCache.getDrawDataCommon().width != maxTripSectionWidth && isJourneyStyleBig())) {
                tripDrawDataCache = new FjTripSectionDrawDataCache(gct, recyclerView.getContext(), maxTripSectionWidth, gct.getOnlineInfoCache());
                if (tripSwipeListener != null) {
                    tripSwipeListener.setTripSectionDrawDataCache(tripDrawDataCache);
                }
                if (journeys.size() > 0) {
                    final LoadTripDrawingDataParam param = new LoadTripDrawingDataParam(tripDrawDataCache, FjResultJourneyData.getCurrTripSections(journeys), null);
                    // Cancels a reload started for an older cache so only the newest one
                    // completes; onTaskCompleted also ignores results whose cache is no longer
                    // current.
                    getTaskHandler().cancelTask(TASK_RELOAD_ALL_TRIPS_DRAW_DATA);
                    getTaskHandler().executeTask(TASK_RELOAD_ALL_TRIPS_DRAW_DATA, param, null, false);
                }
                // With the reload task running, refreshGui keeps the loading view up until the new
                // draw data is applied.
                refreshGui();
            }

        });

        // Reusing the same holder on change, with change animations off, lets the frequent
        // notifyItemChanged calls from online-info updates rebind rows in place without a
        // cross-fade.
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator() {
            @Override public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                // always reuse the same view holder on item change
                return true;
            }
        };
        defaultItemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(defaultItemAnimator);

        adapter.multiChoiceHelper.setMultiChoiceModeListener(new MultiChoiceHelper.MultiChoiceModeListener() {
            // Rebinds every row rather than one, because each row's activated state depends on
            // whether any item is checked at all.
            @Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                adapter.notifyDataSetChanged();
                int count = adapter.multiChoiceHelper.getCheckedItemCount();
                mode.setTitle(getResources().getQuantityString(R.plurals.journey, count, count));
            }
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.fj_result_activity_cab_menu, menu);
                PhoneBitmapUtils.changeMenuIconColors(menu, recyclerView.getResources().getColor(R.color.action_bar_action_icon), 0);
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.share) {
                    ArrayList<FjResultJourneyData> selectedJourneys = new ArrayList<>();
                    // Only entries whose value is true are taken; their keys are adapter
                    // positions, which equal indexes into journeys for journey rows.
                    SparseBooleanArray pos = adapter.multiChoiceHelper.getCheckedItemPositions();
                    for (int i = 0; i < pos.size(); i++) {
                        if (pos.valueAt(i)) {
                            selectedJourneys.add(journeys.get(pos.keyAt(i)));
                        }
                    }
                    shareJourneys(selectedJourneys);
                    mode.finish();
                    return true;
                }
                return false;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        // Starts loading only on a fresh start, meaning no journeys were restored and no search is
        // already running. The draw-data cache is still null at this point, so a supplied
        // optResult is applied at once and its draw data is loaded later by the layout listener.
        if (journeys.isEmpty() && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS)) {
            gct.getUsageDb().incFjUseCount();
            if (param.optResult == null) {
                getTaskHandler().executeTask(TASK_FIND_JOURNEYS, findJourneysParam, null, true);
            }
            else {
                // hodim zpatky vysledek od volajiciho
                onTaskCompleted(TASK_FIND_JOURNEYS, param.optResult, null);
            }
        }

        refreshGui();
        // fromCreateView is true, so the mode is applied even though the field already holds that
        // value.
        setupBottomPanelMode(bottomPanelMode, false, true);

        // enter transition se spusti az pri vykresleni RecyclerView (viz refreshGui)
        postponeEnterTransition();
        // During the enter transition, the app bar elevation is zeroed and either the bottom panel
        // is hidden or the list gets a window background; onTransitionEnd restores both.
        final FabTransform fabTransform = FabTransform.setup(this, null);
        if (fabTransform != null) {
            final View recyclerViewFinal = recyclerView;
            final View bottomPanelFinal = bottomPanel;
            fabTransform.addListener(new TransitionListenerAdapter() {
                // Float.MIN_VALUE marks that no elevation was captured, so onTransitionEnd
                // restores the elevation only if onTransitionStart saved it.
                float appBarOrigElevation = Float.MIN_VALUE;
                boolean bottomPanelOrigVisible;

                @Override public void onTransitionStart(Transition transition) {
                    if (appBarLayout != null) {
                        appBarOrigElevation = appBarLayout.getElevation();
                        appBarLayout.setElevation(0);
                    }
                    // schovam bottomPanel, pokud je zobrazen
                    bottomPanelOrigVisible = bottomPanelFinal.getVisibility() == View.VISIBLE;
                    if (bottomPanelOrigVisible) {
                        bottomPanelFinal.setVisibility(View.INVISIBLE);
                    }
                    else {
                        ViewUtils.setBackgroundResourceKeepPadding(recyclerViewFinal, R.color.bg_window);
                    }
                }
                @Override public void onTransitionEnd(Transition transition) {
                    if (appBarLayout != null && appBarOrigElevation != Float.MIN_VALUE) {
                        appBarLayout.setElevation(appBarOrigElevation);
                    }
                    if (bottomPanelOrigVisible) {
                        bottomPanelFinal.setVisibility(View.VISIBLE);
                    }
                    ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
                }
            });
        }

        // Whatever shared-element name comes first is mapped to the RecyclerView, so the incoming
        // transition lands on the list.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                sharedElements.put(names.get(0), recyclerView);
            }
        });

        return rootView;
    }

    @Override public void onShowGui() {
        super.onShowGui();
        // Restarts the sibling-swipe count for this showing of the screen.
        siblingsViewCount = 0;
        onMinuteChangeOrConnectedReceiver.register(getContext(), true);
    }

    /**
     * Undoes what onShowGui set up and stops pending work: it ends any panel animation, reports
     * sibling swipes, stops online-info polling, dismisses a tutorial popup and keeps the scroll
     * position for when the view returns.
     */
    @Override public void onHideGui() {
        super.onHideGui();
        finishBottomPanelAnimNowIfAny();
        if (siblingsViewCount > 0) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "SiblingsViewed", "", siblingsViewCount);
        }

        refreshOnlineInfoScheduler.clear();
        onMinuteChangeOrConnectedReceiver.unregister(getContext());

        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup = null;
        }

        recyclerViewSavedState = layoutManager.onSaveInstanceState();
    }

    /**
     * Converts each wrapper back to a plain journey with createJourney. The multi-choice and
     * scroll state come from the live adapter and layout manager when a view exists, and otherwise
     * from the copies kept when the view was destroyed.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        final ImmutableList.Builder<CmnFindJourneysAlg.FjJourney> jb = ImmutableList.builder();
        for (FjClasses.FjResultJourneyData j : journeys) {
            jb.add(j.createJourney());
        }
        outState.putParcelable("ss", new SavedState(resultGroupId, minJourneyArrTime, prevUsableJourneysStartTimeOffset, maxJourneyDepTime, nextUsableJourneysStartTimeOffset, jb.build(), selectedJourney, noMorePreviousJourneys, noMoreNextJourneys, totalPreviousJourneysFound, bottomPanelMode));

        if (adapter != null) {
            multiChoiceHelperSavedState = adapter.multiChoiceHelper.onSaveInstanceState();
        }
        outState.putParcelable("multiChoiceHelper", multiChoiceHelperSavedState);

        if (layoutManager != null && recyclerView != null) {
            recyclerViewSavedState = layoutManager.onSaveInstanceState();
        }
        outState.putParcelable("recyclerViewSavedState", recyclerViewSavedState);
    }

    /**
     * Returns the toolbar to the caller, saves the checked items before the adapter is dropped and
     * releases every view-bound reference, so code reached after this point must allow for nulls.
     */
    @Override
    public Toolbar onDestroyViewExt() {
        Toolbar res = actionBar;

        multiChoiceHelperSavedState = adapter.multiChoiceHelper.onSaveInstanceState();

        rootLayoutWtStatusBar = null;
        rootFragment = null;
        actionBar = null;
        appBarLayout = null;
        bottomPanel = null;
        swipeRefreshLayout = null;
        recyclerView = null;
        loadingViewWithButton = null;
        journeyViewCache = null;
        adapter = null;
        layoutManager = null;
        itemAnimator = null;
        tripSwipeListener = null;
        tripDrawDataCache = null;

        // draw data smazu se zpozdenim
        clearTripSectionDrawDataScheduler.schedule(3000L, false);

        return res;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fj_result_activity_menu, menu);

        // The map toggle is hidden and disabled on multi-pane layouts, where onOptionsItemSelected
        // ignores it anyway.
        if (!getMainActivity().isSinglePane()) {
            MenuItem showOnMap = menu.findItem(R.id.show_on_map);
            showOnMap.setEnabled(false);
            showOnMap.setVisible(false);
        }

        boolean isFav = false;
        // Linear scan of the favorites by saved id; the result decides which of the add and remove
        // items is shown.
        for (SavedFjParam sfp : gct.getFjParamsDb().getFavItems()) {
            if (sfp.getId().equals(savedFjParamId)) {
                isFav = true;
                break;
            }
        }
        menu.findItem(R.id.add_to_fav).setVisible(!isFav);
        menu.findItem(R.id.remove_from_fav).setVisible(isFav);

        // On screens narrower than 360 dp the snapshot item is switched to show-if-room.
        if (getResources().getConfiguration().screenWidthDp < 360) {
            menu.findItem(R.id.snapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles between the full list and the bottom panel under the map, animated, on
        // single-pane layouts only; the event label names the mode being left.
        if (item.getItemId() == R.id.show_on_map) {
            if (getMainActivity() != null && getMainActivity().isSinglePane()) {
                gct.getAnalytics().sendEvent(GA_CATEGORY, bottomPanelMode ? "OnTap:ShowInForm" : "OnTap:ShowOnMap", "", 0L);
                setupBottomPanelMode(!bottomPanelMode, true, false);
            }
            return true;
        }
        else if (item.getItemId() == R.id.switch_dir) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:SwitchDir", "", 0L);
            if (isResumed() && gct.checkCanUseAppFeature(getActivity(), 1048576L)) {
                // pokud posledni ulozeny param odpovida aktualnimu hledani, ulozim ho s prohozenym smerem
                FjCommonClasses.FjParam lastParam = gct.getFjParamsDb().getLastParam();
                CmnFindJourneysAlg.FjCommonParams commonParams = findJourneysParam.commonParams;
                // The last saved param is rewritten with the opposite direction only when it
                // describes this same search, compared through its common params built with this
                // search's location, license and sibling flags.
                if (lastParam != null && lastParam.createCommonParams(commonParams.currentLocPoint, commonParams.ignoreLicense, commonParams.loadSiblings).equals(findJourneysParam.commonParams)) {
                    FjCommonClasses.FjParam newParam = lastParam.clone(lastParam.getPathInfo().cloneOppositeDir());
                    gct.getFjParamsDb().setLastParam(newParam);
                }

                // Opens a new result fragment for the reversed direction without a precomputed
                // result and keeps the current panel mode; it goes on the back stack, so back
                // returns to this list.
                FjResultFragment fragment = FjResultFragment.newInstance(getFragmentTag(), new FjResultFragmentParam(param.fjParam.cloneWithSwitchedDir(), param.groupId, param.currentLocPoint, param.ignoreLicense, null, false, bottomPanelMode));
                getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, fragment.getFragmentTag()).setReorderingAllowed(true).addToBackStack(null).commit();
                Toast.makeText(getActivity(), R.string.switched_dir, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else if (item.getItemId() == R.id.share) {
            // On multi-pane layouts the selected journey is pre-checked when it lies between the
            // first visible and last fully visible rows; otherwise the first fully visible row is
            // used, falling back to the first visible one.
            int pos;
            if (!getMainActivity().isSinglePane() && selectedJourney >= 0 && selectedJourney >= layoutManager.findFirstVisibleItemPosition() && selectedJourney <= layoutManager.findLastCompletelyVisibleItemPosition()) {
                pos = selectedJourney;
            }
            else {
                pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pos < 0) {
                    pos = layoutManager.findFirstVisibleItemPosition();
                }
            }
            if (pos >= 0) {
                adapter.multiChoiceHelper.setItemChecked(pos, true, true);
            }
            return true;
        }
        else if (item.getItemId() == R.id.add_to_fav) {
            // Saves the search with the result group id and the current time;
            // invalidateOptionsMenu reruns onCreateOptionsMenu, which swaps the add and remove
            // items.
            SavedFjParam newFav = new SavedFjParam(param.fjParam, findJourneysParam.fjAlgId.groupId, System.currentTimeMillis());
            gct.getFjParamsDb().addToFavorites(newFav);
            getActivity().invalidateOptionsMenu();
            ToastUtils.showSnackBarOrToast(getView(), R.string.fj_added_to_fav_msg, Snackbar.LENGTH_SHORT);
            return true;
        }
        else if (item.getItemId() == R.id.remove_from_fav) {
            gct.getFjParamsDb().removeFromFavorites(savedFjParamId);
            getActivity().invalidateOptionsMenu();
            ToastUtils.showSnackBarOrToast(getView(), R.string.fj_removed_from_fav_msg, Snackbar.LENGTH_SHORT);
            return true;
        }
        else if (item.getItemId() == R.id.snapshot) {
            // The snapshot stores the param with its start time moved to the departure of the
            // first fully visible journey and no result, so reopening it searches again from that
            // point.
            if (isResumed()) {
                FjCommonClasses.FjParam newParam = param.fjParam;

                // ulozim novy param s casem prvni plne viditelne journey
                int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pos >= 0 && pos < journeys.size()) {
                    newParam = newParam.cloneWithStartDateTimeAndDepartures(journeys.get(pos).getDepDateTime(), true);
                }

                getMainActivity().getNavDrawer().saveSnapshot(new Snapshot(new FjResultFragmentParam(newParam, param.groupId, param.currentLocPoint, param.ignoreLicense, null, false, bottomPanelMode)), rootFragment, 0);
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getOptTrackScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override protected boolean neverShowsMapInSinglePane() {
        return false;
    }

    @Override protected JourneyMapFragment2 getMapFragment() {
        return (JourneyMapFragment2)super.getMapFragment();
    }

    /**
     * The detail request is posted so it runs after the new map fragment is attached and
     * getMapFragment can return it.
     */
    @Override protected JourneyMapFragment2 createMapFragment() {
        JourneyMapFragment2 result = JourneyMapFragment2.newInstance();
        handler.post(this::refreshSelectedJourneyOnMap);
        return result;
    }

    @Override
    public void onProductsDialogDismiss(final String dialogTag, final int result) {
        // Fragment transactions cannot be committed now, so the same call is queued as a pending
        // task and repeated later with the same tag and result.
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override public void run() { onProductsDialogDismiss(dialogTag, result); }});
            return;
        }

        // Only the license dialog is handled: 0 leaves through the back stack, 1 reopens the same
        // search and 2 reopens it ignoring the license; any other result does nothing.
        if (EqualsUtils.equalsCheckNull(dialogTag, PRODUCT_DIALOG_LICENSE_INVALID)) {
            if (result == 0) {
                // rovnou popnu backStack
                getFragmentManager().popBackStack();
            }
            else if (result == 1) {
                // reload sam sobe kvuli uplnemu prepocitani
                FjResultFragment fragment = FjResultFragment.newInstance(getFragmentTag(), param);
                getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, fragment.getFragmentTag()).setReorderingAllowed(true).addToBackStack(null).commit();
            }
            else if (result == 2) {
                // zkusime to s ignorovanim nelicencovanych jizdnich radu (reload sam sobe kvuli uplne prepocitani)
                FjResultFragment fragment = FjResultFragment.newInstance(getFragmentTag(), param.cloneWithIgnoreLicense(gct.getFactory(), true));
                getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, fragment.getFragmentTag()).setReorderingAllowed(true).addToBackStack(null).commit();
            }
        }
    }

    @Override public boolean onBackPressed() {
        finishBottomPanelAnimNowIfAny();
        // On single-pane layouts, back first restores the mode the fragment was opened in and
        // consumes the press; only a second back leaves the fragment.
        if (getMainActivity().isSinglePane() && bottomPanelMode != this.param.bottomPanelMode) {
            // zmena rezimu
            setupBottomPanelMode(this.param.bottomPanelMode, true, false);
            return true;
        }
        else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onTaskCompleted(String taskName, ITaskResult result, Bundle data) {
        LogUtils.d(TAG, "onTaskCompleted: " + taskName);
        // Applies draw data from the new cache to every current trip section once the background
        // reload has filled it.
        if (taskName.equals(TASK_RELOAD_ALL_TRIPS_DRAW_DATA)) {
            LoadTripDrawingDataParam param = (LoadTripDrawingDataParam)result.getParam();
            // A reload started for a cache that has since been replaced is ignored.
            if (tripDrawDataCache == param.tripSectionDrawDataCache) {
                for (int j = 0; j < journeys.size(); j++) {
                    boolean change = false;
                    for (FjClasses.FjJourneySectionBase section : journeys.get(j).getSections()) {
                        if (section.isTripSection()) {
                            FjClasses.FjTripSectionWtState tripSection = ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection();
                            FjClasses.FjTripSectionDrawData tripDrawData = tripDrawDataCache.get(tripSection.getTrip());
                            // Compares by reference, so only rows whose draw-data object actually
                            // changed are rebound.
                            if (tripSection.getOptDrawData() != tripDrawData) {
                                tripSection.setOptDrawData(tripDrawData);
                                change = true;
                            }
                        }
                    }
                    if (change) {
                        adapter.notifyItemChanged(j);
                    }
                }
                refreshGui();
            }
        }
        else if (taskName.equals(TASK_FIND_JOURNEYS)) {
            // On the first pass, missing draw data re-runs this same task name with the result
            // wrapped, and the method returns. On the second pass nothing is missing, so the
            // result is applied. For example, a result with 3 uncached trips is shown only after
            // the preload task has brought it back.
            FjFindJourneysResult findFjResult = (FjFindJourneysResult)result;
            if (findFjResult.isValidResult()) {
                if (tripDrawDataCache != null) {
                    // musime pockat na nacteni informaci ohledne trip section draw data
                    ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad = tripDrawDataCache.getCurrJourneyTripsMissingInCache(findFjResult.journeys);
                    if (tripsToLoad.size() > 0) {
                        getTaskHandler().executeTask(taskName, new LoadTripDrawingDataParam(tripDrawDataCache, tripsToLoad, findFjResult), data, false);
                        return;
                    }
                }

                // Records the places of the last search in the history, using the result's group
                // id.
                gct.getPlacesDb().addHistPlacesFromLastFjParam(findFjResult.fjAlgId.getGroupId());

                resultGroupId = findFjResult.fjAlgId.getGroupId();
                minJourneyArrTime = findFjResult.getMinJourneyArrTime();
                prevUsableJourneysStartTimeOffset = findFjResult.prevUsableJourneysStartTimeOffset;
                maxJourneyDepTime = findFjResult.getMaxJourneyDepTime();
                nextUsableJourneysStartTimeOffset = findFjResult.nextUsableJourneysStartTimeOffset;
                journeys.clear();
                // Replaces the whole list; each journey is wrapped with draw data taken from the
                // current cache, which may still be null.
                journeys.addAll(FjResultJourneyData.createItems(tripDrawDataCache, getContext(), findFjResult.journeys));

                if (findFjResult.journeys.size() > 0) {
                    if (findFjResult.getParam().commonParams.byArrival) {
                        // pokus o scrollnuti na konec, pokud bylo hledano podle casu prijezdu
                        layoutManager.scrollToPosition(journeys.size() - 1);
                    }
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundJourneys", "Sections:" + findFjResult.journeys.get(0).sections.size(), findFjResult.journeys.size());

                    // Selects the first journey and requests its map details without rebinding
                    // rows here; refreshGui rebinds everything when the list first appears.
                    setSelectedJourney(0, false);
                }

                refreshGui();
            }
            else {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundJourneysErr", findFjResult.getError().getGoogleAnalyticsId(), 0L);
                // For a common error with id -1021, the app-level handler may show the products
                // dialog tagged PRODUCT_DIALOG_LICENSE_INVALID; when it does, the generic error
                // dialog is skipped.
                if (CmnError.isCmnError(findFjResult.getError()) && ((CmnError)findFjResult.getError()).id == -1021) {
                    if (gct.handleInvalidLicenseFjFjOnMap(getActivity(), PRODUCT_DIALOG_LICENSE_INVALID)) {
                        return;
                    }
                }
                getMainActivity().getSimpleDialogs().showErrorMsg(gct, findFjResult, true);
            }
        }
        else if (taskName.equals(TASK_FIND_JOURNEYS_PREV)) {
            // Prepends earlier journeys, using the same two-pass draw-data preload as the first
            // search.
            FjFindJourneysResult findFjResult = (FjFindJourneysResult)result;
            if (findFjResult.isValidResult()) {
                if (tripDrawDataCache != null) {
                    // musime pockat na nacteni informaci ohledne trip section draw data
                    ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad = tripDrawDataCache.getCurrJourneyTripsMissingInCache(findFjResult.journeys);
                    if (tripsToLoad.size() > 0) {
                        getTaskHandler().executeTask(taskName, new LoadTripDrawingDataParam(tripDrawDataCache, tripsToLoad, findFjResult), data, false);
                        return;
                    }
                }
                minJourneyArrTime = findFjResult.getMinJourneyArrTime();
                prevUsableJourneysStartTimeOffset = findFjResult.prevUsableJourneysStartTimeOffset;
                journeys.addAll(0, FjResultJourneyData.createItems(tripDrawDataCache, getContext(), findFjResult.journeys));
                // Keeps item ids stable. With 3 journeys prepended, the row that was at position 0
                // with id 10000000 now sits at 3 and still gets 10000000+3-3.
                totalPreviousJourneysFound += findFjResult.journeys.size();
                if (selectedJourney >= 0) {
                    // Shifts the selection by the number of inserted journeys, so selection 0
                    // becomes 3 after 3 are prepended; -1 stays -1.
                    selectedJourney += findFjResult.journeys.size();
                }
                adapter.notifyItemRangeInserted(0, findFjResult.journeys.size());
                // Rows after the inserted ones are rebound because their position tags and
                // transition names have shifted.
                for (int i = findFjResult.journeys.size(); i < journeys.size(); i++) {
                    adapter.notifyItemChanged(i);
                }

                if (findFjResult.journeys.size() > 0) {
                    // scroll na posledni z nove pridanych cestovani
                    layoutManager.scrollToPosition(findFjResult.journeys.size() - 1);
                }
            }
            else {
                ToastUtils.showSnackBarOrToast(recyclerView, getErrorMsg(findFjResult), Snackbar.LENGTH_LONG);
                // An error stops further pull-to-refresh attempts for this fragment.
                noMorePreviousJourneys = true;
            }
            // Ends the refresh indicator whether the search succeeded or failed.
            swipeRefreshLayout.setRefreshing(false);
        }
        else if (taskName.equals(TASK_FIND_JOURNEYS_NEXT)) {
            // Appends later journeys, using the same two-pass draw-data preload as the first
            // search.
            FjFindJourneysResult findFjResult = (FjFindJourneysResult)result;
            if (findFjResult.isValidResult()) {
                if (tripDrawDataCache != null) {
                    // musime pockat na nacteni informaci ohledne trip section draw data
                    ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad = tripDrawDataCache.getCurrJourneyTripsMissingInCache(findFjResult.journeys);
                    if (tripsToLoad.size() > 0) {
                        getTaskHandler().executeTask(taskName, new LoadTripDrawingDataParam(tripDrawDataCache, tripsToLoad, findFjResult), data, false);
                        return;
                    }
                }
                maxJourneyDepTime = findFjResult.getMaxJourneyDepTime();
                nextUsableJourneysStartTimeOffset = findFjResult.nextUsableJourneysStartTimeOffset;
                int prevCount = journeys.size();
                journeys.addAll(FjResultJourneyData.createItems(tripDrawDataCache, getContext(), findFjResult.journeys));
                // The old loading-row position now holds a journey. With 10 journeys and 4 new
                // ones, position 10 is changed, positions 10 to 13 are inserted and the loading
                // row moves to 14.
                adapter.notifyItemChanged(prevCount); adapter.notifyItemRangeInserted(prevCount, findFjResult.journeys.size());
            }
            else {
                ToastUtils.showSnackBarOrToast(recyclerView, getErrorMsg(findFjResult), Snackbar.LENGTH_LONG);
                // After an error no more later pages are requested, and the loading row is rebound
                // to show the no-more text instead of the progress bar.
                noMoreNextJourneys = true;
                adapter.notifyItemChanged(journeys.size());
            }
        }
        else if (taskName.equals(TASK_GET_JOURNEY_DETAIL)) {
            // Hands the journey details to the map. If a combination id is present and delays are
            // enabled, it then checks the online cache for the positions of the CRWS trips and
            // their stop coordinates, and requests them only when something is missing or old.
            GetJourneySectionDetailsResult detailResult = (GetJourneySectionDetailsResult)result;
            if (detailResult.isValidResult()) {
                if (getMapFragment() != null) {
                    getMapFragment().setFragmentParam(new JourneyMapFragment2.JourneyMapFragment2Param(detailResult.getParam().groupId, detailResult.details, false, detailResult.getParam().currentLocPoint));

                    // pokud mam online data, zkusim je ziskat pro vykresleni v mape
                    if (!TextUtils.isEmpty(detailResult.crwsCombId) && gct.getSharedPrefDb().getDelaysEnabled()) {
                        OnlineInfoClasses.OnlineInfoCache cache = gct.getOnlineInfoCache();

                        ArrayList<CrwsTripDesc> tripDescs = new ArrayList<>();
                        boolean needLoadTripPositions = false, needLoadTripCoords = false;
                        for (CmnGroupFunc.IJourneySectionDetail section : detailResult.details) {
                            if (section.isTripSection() && ((CmnGroupFunc.TripSectionDetail)section).onlineInfoSpec instanceof CrwsTripSpec) {
                                CrwsTripDesc trip = ((CrwsTripSpec)((CmnGroupFunc.TripSectionDetail)section).getOnlineInfoSpec()).tripDesc;
                                tripDescs.add(trip);

                                CrwsTripPosition tripPosition = (CrwsTripPosition)cache.get(new CrwsTripPositionSpec(trip));
                                if (tripPosition == null || tripPosition.cacheObjectInfo.isOld()) {
                                    needLoadTripPositions = true;
                                }
                                // Only stops from boarding to alighting, both inclusive, are
                                // checked for coordinates.
                                for (int i = ((CmnGroupFunc.TripSectionDetail)section).inTripStopInd; i <= ((CmnGroupFunc.TripSectionDetail)section).outTripStopInd; i++) {
                                    CmnGroupFunc.TripStop stop = ((CmnGroupFunc.TripSectionDetail)section).stops.get(i);
                                    if (stop.tripStopOnlineInfoSpec instanceof CrwsTripStopDesc) {
                                        CrwsTripStopDesc tripStopDesc = (CrwsTripStopDesc)stop.tripStopOnlineInfoSpec;
                                        CrwsCommon.CrwsTripStopCoordinates tripStopCoords = (CrwsCommon.CrwsTripStopCoordinates)cache.get(new CrwsTripStopCoordinatesSpec(tripStopDesc));
                                        if (tripStopCoords == null || !tripStopCoords.cacheObjectInfo.hasValue()) {
                                            needLoadTripCoords = true;
                                        }
                                    }
                                }
                            }
                        }
                        // The request carries needLoadTripCoords so stop coordinates are fetched
                        // only when the cache lacks them.
                        if ((needLoadTripPositions || needLoadTripCoords) && tripDescs.size() > 0) {
                            CrwsConnectionParam param = new CrwsConnectionParam(detailResult.crwsCombId, ImmutableList.copyOf(tripDescs), needLoadTripCoords);
                            getTaskHandler().executeTask(TASK_GET_JOURNEY_ONLINE_INFO, param, null, false);
                        }
                    }
                }
            }
            else {
                // chyba
                ToastUtils.showSnackBarOrToast(recyclerView, result.getError().getDecoratedMsg(gct), Snackbar.LENGTH_LONG);
            }
        }
        else if (taskName.equals(TASK_GET_ONLINE_INFO)) {
            // A failed fetch shows a message but still runs the pass below, which clears loading
            // flags and schedules the next check.
            if (!result.isValidResult()) {
                ToastUtils.showSnackBarOrToast(recyclerView, result.getError().getDecoratedMsg(gct), Snackbar.LENGTH_LONG);
            }
            // The pass is skipped while a swipe is in progress; the swipe callbacks run the
            // scheduler again when the swipe ends.
            if (tripDrawDataCache != null && !tripSwipeListener.isSwipeInProgress()) {
                boolean isChange = false;
                for (int j = 0; j < journeys.size(); j++) {
                    boolean change = false;
                    for (FjClasses.FjJourneySectionBase section : journeys.get(j).getSections()) {
                        if (section.isTripSection()) {
                            FjClasses.FjTripSectionWtState tripSection = ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection();
                            FjClasses.FjTripSectionDrawData tripDrawData = tripDrawDataCache.get(tripSection.getTrip());
                            // A row is rebound when its draw data changed or when it was still
                            // marked loading, so the loading state always ends after a fetch.
                            if (tripSection.getOptDrawData() != tripDrawData || tripSection.isOnlineInfoLoading()) {
                                tripSection.setOptDrawData(tripDrawData);
                                tripSection.setOnlineInfoLoading(false);
                                change = true;
                            }
                        }
                    }
                    if (change) {
                        isChange = true;
                        adapter.notifyItemChanged(j);
                    }
                }
                // Schedules the next visible-range check; together with the scheduler this forms
                // the polling loop that onHideGui stops.
                refreshOnlineInfoScheduler.schedule(GET_ONLINE_INFO_DELAY_NORMAL, true);

                if (isChange) {
                    // The real-time tutorial is tried only after a fetch actually changed some
                    // row.
                    showTutorialRtDeparturesIfCan();
                }
            }
        }
        else if (taskName.equals(TASK_GET_JOURNEY_ONLINE_INFO)) {
            // Stores the loaded stop coordinates and trip positions in the shared online cache,
            // then asks the map to redraw; an invalid result changes nothing.
            if (result.isValidResult()) {
                CrwsTasks.CrwsConnectionResult onlineInfoResult = (CrwsTasks.CrwsConnectionResult)result;

                OnlineInfoClasses.OnlineInfoCache cache = gct.getOnlineInfoCache();

                // nactene zastavky s koordinaty
                if (onlineInfoResult.optTripCoordinates != null) {
                    for (CrwsCommon.CrwsTripStopCoordinates coords : onlineInfoResult.optTripCoordinates) {
                        cache.put(coords.spec, coords);
                    }
                }

                // nactene pozice spoju
                for (CrwsCommon.CrwsTripPosition position : onlineInfoResult.tripPositions) {
                    cache.put(position.desc, position);
                }

                if (getMapFragment() != null) {
                    // notifikace mapy o nacteni nebo zmene online informaci -> překreslení mapy
                    getMapFragment().refreshOnlineInfo();
                }
            }
        }
        else if (taskName.equals(TASK_FIND_SIBLING_TRIPS)) {
            // Preloads draw data for the new sibling trips in two passes, then extends every trip
            // wrapper whose last trip (forward search) or first trip (backward search) matches the
            // trip the search started from, so a trip shared by several journeys grows in all of
            // them.
            FjFindSiblingTripsResult findSiblingTripsResult = (FjFindSiblingTripsResult)result;
            if (findSiblingTripsResult.isValidResult()) {
                if (tripDrawDataCache != null) {
                    // musime pockat na nacteni informaci ohledne trip section draw data
                    ImmutableList<CmnFindJourneysAlg.FjTripSection> tripsToLoad = tripDrawDataCache.getTripsMissingInCache(findSiblingTripsResult.trips);
                    if (tripsToLoad.size() > 0) {
                        getTaskHandler().executeTask(taskName, new LoadTripDrawingDataParam(tripDrawDataCache, tripsToLoad, findSiblingTripsResult), data, false);
                        return;
                    }
                }

                // zkusim najit...
                CmnFindJourneysAlg.FjFindSiblingTripsParam siblingsParam = findSiblingTripsResult.getParam();
                for (FjResultJourneyData journey : journeys) {
                    for (FjJourneySectionBase section : journey.getSections()) {
                        if (section instanceof FjJourneySectionTripWrp) {
                            FjJourneySectionTripWrp tripSection = (FjJourneySectionTripWrp)section;

                            if (siblingsParam.forwards && EqualsUtils.equalsCheckNull(tripSection.getTripSections().get(tripSection.getTripSections().size() - 1).getTrip().tripSectionId, siblingsParam.tripSectionId)) {
                                tripSection.addTripSectionsAfterEnd(findSiblingTripsResult.trips);
                            }
                            else if (!siblingsParam.forwards && EqualsUtils.equalsCheckNull(tripSection.getTripSections().get(0).getTrip().tripSectionId, siblingsParam.tripSectionId)) {
                                tripSection.addTripSectionsBeforeStart(findSiblingTripsResult.trips);
                            }
                        }
                    }
                }
            }
        }
        else {
            throw new RuntimeException("Not implemented");
        }
    }

    @Override
    public void onTaskProgress(String taskName, ITaskParam param, Bundle data, int progress, String progressText) {
        if (taskName.equals(TASK_FIND_JOURNEYS)) {
            // The text after the first '|' is substituted for ^d^ in the message, and a skip
            // button appears that raises the running search's skip count by 1.
            if (progressText != null && progressText.startsWith(CmnPlaces.CustomPlace.TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX)) {
                String item = progressText.split("\\|")[1];
                loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_getting_exact_distances).replace("^d^", item));
                loadingViewWithButton.setButtonText(getString(R.string.skip).toUpperCase());
                loadingViewWithButton.setButtonVisible(true);
                loadingViewWithButton.setOnButtonClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        getTaskHandler().addSkipCount(TASK_FIND_JOURNEYS, 1);
                    }
                });
            }
            else if (CmnPlaces.CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX.equals(progressText)) {
                loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
                loadingViewWithButton.setButtonVisible(false);
                loadingViewWithButton.setOnButtonClickListener(null);
            }
            else if (progressText.startsWith("LOADING_TTS_PREFIX:")) {
                // Everything after the "LOADING_TTS_PREFIX:" marker is shown in place of ^d^.
                String text = progressText.substring("LOADING_TTS_PREFIX:".length());
                loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_loading_in_tts).replace("^d^", text));
                loadingViewWithButton.setButtonVisible(false);
                loadingViewWithButton.setOnButtonClickListener(null);
            }
            else {
                throw new RuntimeException("Not implemented");
            }
        }
        else if (taskName.equals(TASK_FIND_JOURNEYS_PREV) || taskName.equals(TASK_FIND_JOURNEYS_NEXT)) {

        }
        else {
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Replaces ^value^ in the error text with the quoted name of the failing path place. For a
     * path of 4 places, index 0 names the start, 3 names the end, and 1 or 2 name an interchange
     * or via place followed by the index.
     */
    private CharSequence getErrorMsg(FjFindJourneysResult findResult) {
        if (findResult.pathErrorInd >= 0) {
            String placeErrName;
            if (findResult.pathErrorInd == 0) {
                placeErrName = "\"" + getString(R.string.start_place) + "\"";
            }
            else if (findResult.pathErrorInd == findResult.getParam().commonParams.path.size() - 1) {
                placeErrName = "\"" + getString(R.string.end_place) + "\"";
            }
            else {
                placeErrName = "\"" + getString(findResult.getParam().commonParams.path.get(findResult.pathErrorInd).isPlaceOfinterchange ? R.string.interchange_place : R.string.via_place) + "\" (" + findResult.pathErrorInd + ")";
            }
            return findResult.getError().getMsg(gct).toString().replace("^value^", placeErrName);
        }
        else {
            return findResult.getError().getMsg(gct).toString();
        }
    }

    /**
     * Keeps the loading view up while there is no cache, no journeys, no activity or a draw-data
     * reload is running. The switch to the list happens once and rebinds all rows, restores the
     * scroll position, tries both tutorials and starts the postponed enter transition.
     */
    private void refreshGui() {
        if (tripDrawDataCache == null || journeys.size() <= 0 || getMainActivity() == null || getTaskHandler().containsTask(TASK_RELOAD_ALL_TRIPS_DRAW_DATA)) {
            swipeRefreshLayout.setVisibility(View.GONE);
            loadingViewWithButton.setVisibility(View.VISIBLE);
        }
        else {
            if (swipeRefreshLayout.getVisibility() != View.VISIBLE) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                loadingViewWithButton.setVisibility(View.GONE);

                refreshRecyclerViewPadding();
                adapter.notifyDataSetChanged();
                if (recyclerViewSavedState != null) {
                    layoutManager.onRestoreInstanceState(recyclerViewSavedState);
                    recyclerViewSavedState = null;
                }

                showTutorialRtDeparturesIfCan();
                showTutorialSiblingsIfCan();

                ViewUtils.startPostponedEnterTransitionOnPreDraw(recyclerView, this);
            }
        }
    }

    /**
     * Centers cards on wide screens. With a 1200 px root, 16 px side padding and
     * card_max_width_wide at 800 px, the journey width is 1168, the extra is (1168-800)/2 = 184,
     * and each side gets 16+184+1 = 201 px.
     */
    private void refreshRecyclerViewPadding() {
        if (recyclerView != null) {
            int padHor = isJourneyStyleBig() ? getResources().getDimensionPixelOffset(R.dimen.card_out_hor_padding) : 0;
            int padVert = isJourneyStyleBig() ? getResources().getDimensionPixelOffset(R.dimen.card_out_vert_padding) : 0;
            int maxJourneyWidth = rootFragment != null ? rootFragment.getWidth() - padHor * 2 : 0;
            if (maxJourneyWidth > getResources().getDimensionPixelSize(R.dimen.card_max_width_wide)) {
                int padExtra = (maxJourneyWidth - getResources().getDimensionPixelSize(R.dimen.card_max_width_wide)) / 2;
                recyclerView.setPadding(padHor + padExtra + 1, padVert, padHor + padExtra + 1, padVert);
            }
            else {
                recyclerView.setPadding(padHor, padVert, padHor, padVert);
            }
        }
    }

    /**
     * Opens the detail fragment for one journey. It passes the section ids and short trip names,
     * fades this layout out, sets a window background behind the list during the fade in
     * single-pane list mode, and morphs the tapped card into the detail sheet as a shared element.
     */
    private void showFjJourneyDetail(View journeyRootView, String transName, CmnFindJourneysAlg.FjJourney fjJourney) {
        if (isResumed() && gct.checkCanUseAppFeature(getMainActivity(), 1L)) {
            ImmutableList.Builder<CmnTrips.IJourneySectionId> segGroupIds = ImmutableList.builder();
            ImmutableList.Builder<String> tripNames = ImmutableList.builder();
            for (CmnFindJourneysAlg.IFjJourneySection section : fjJourney.sections) {
                segGroupIds.add(section.getSectionId());
                if (section.isTripSection()) {
                    tripNames.add(((CmnFindJourneysAlg.IFjTripSection)section).getTripName().getBaseShortName());
                }
            }
            // The detail param reuses the result group id and current location of this search, so
            // resultGroupId must already be set.
            FjDetailFragment.FjDetailFragmentParam param = new FjDetailFragment.FjDetailFragmentParam(fjJourney.getInPlace(), fjJourney.getOutPlace(), fjJourney.getInDateTime(), fjJourney.getOutDateTime(), fjJourney.getTimeSpan(), fjJourney.getDistance(), gct.getFactory().createGetJourneySectionDetailsParam(resultGroupId, segGroupIds.build(), findJourneysParam.commonParams.currentLocPoint, false, fjJourney.origPlaceIdTo), tripNames.build());
            FjDetailFragment fragment = FjDetailFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, FjDetailFragment.class), param);

            Fade fade = new Fade();
            fade.addTarget(rootLayoutWtStatusBar.getTransitionName());
            fade.setDuration(240);
            setExitTransition(fade);

            if (getMainActivity().isSinglePane() && !bottomPanelMode) {
                // pozadi RecyclerView nastavim behem prechodu
                final View recyclerViewFinal = recyclerView;
                ViewUtils.setBackgroundResourceKeepPadding(recyclerViewFinal, R.color.bg_window);
                fade.addListener(new TransitionListenerAdapter() {
                    @Override public void onTransitionEnd(Transition transition) {
                        ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
                    }
                });
            }

            int journeyColorFrom = ContextCompat.getColor(getContext(), R.color.bg_card_activated);
            int journeyColorTo = ContextCompat.getColor(getContext(), R.color.bg_card_normal);
            SheetTransform.setupInFragmentFrom(fragment, journeyRootView, new SheetTransform.SheetTransitionParams(journeyColorFrom, journeyColorTo, transName));

            getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, fragment.getFragmentTag()).addSharedElement(journeyRootView, transName).setReorderingAllowed(true).addToBackStack(null).commit();
        }
    }

    /**
     * Builds one share text for all given journeys, separated by a line of underscores, adds
     * calendar data only when exactly one journey is shared, and titles it with the first place of
     * the from and to groups.
     */
    private void shareJourneys(List<? extends FjResultJourneyData> journeys) {
        if (isReadyToCommitFragments() && journeys.size() > 0 && gct.checkCanUseAppFeature(getMainActivity(), 2048L)) {
            StringBuilder sb = new StringBuilder();
            ShareDialogActivity.CalendarData calendarData = null;
            for (FjResultJourneyData journey : journeys) {
                ArrayList<CmnFindJourneysAlg.IFjJourneySection> sections = new ArrayList<>();
                ArrayList<CharSequence> optOnlineInfoTexts = new ArrayList<>();
                for (FjClasses.FjJourneySectionBase section : journey.getSections()) {
                    sections.add(section.getSectionUnwrapped());
                    // An empty string is added for sections without draw data, so
                    // optOnlineInfoTexts stays aligned by index with sections.
                    optOnlineInfoTexts.add(section instanceof FjClasses.FjJourneySectionTripWrp && ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection().getOptDrawData() != null ?
                            ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection().getOptDrawData().getOnlineInfoTextToShare() :
                            "");
                }
                if (sb.length() > 0) {
                    sb.append("\n")
                            .append("____").append("\n")
                            .append("\n");
                }
                sb.append(ShareUtils.generateJourneyText(sections, optOnlineInfoTexts));
                if (journeys.size() == 1) {
                    calendarData = ShareUtils.generateJourneyCalendarData(sections);
                }
            }
            String title = ShareUtils.generateJourneyTitle(param.fjParam.getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(gct), param.fjParam.getPathInfo().getPlaceGroupTo().getPlaces().get(0).getName(gct), false);
            Intent intent = ShareDialogActivity.createIntent(getContext(), new ShareDialogActivity.ShareDialogActivityParam(title, sb.toString(), calendarData));
            startActivity(intent);
        }
    }

    /**
     * Picks the journey with real-time departures whose trip count is closest to two, keeping the
     * earlier journey on ties. For counts 1, 3 and 2 it takes the first, keeps it over the second
     * (same distance) and then takes the third.
     */
    private void showTutorialRtDeparturesIfCan() {
        // vysvetleni k rozvrzeni nahore, pokud jsou nektere odjezdy real time
        if (getView() != null && canShowTutorialRtDepartures && !gct.getUsageDb().getDidShowTutorialRtDepartures() && tutorialPopup == null && journeyViewCache != null) {
            // najdeme cestovani s real time odjezdy, jehoz pocet spoju je nejblize dvema
            int goodClosestTripCount = 1000;
            FjClasses.FjResultJourneyData goodJourney = null;
            for (FjClasses.FjResultJourneyData journey : journeys) {
                int tripCount = 0;
                boolean hasRtDepartures = false;
                for (FjClasses.FjJourneySectionBase sectionBase : journey.getSections()) {
                    if (sectionBase.getSectionUnwrapped().isTripSection()) {
                        FjClasses.FjJourneySectionTripWrp section = (FjClasses.FjJourneySectionTripWrp)sectionBase;

                        if (section.getCurrTripSection().getOptDrawData() instanceof FjClasses.FjTripSectionDrawDataRt) {
                            FjClasses.FjTripSectionDrawDataRt optDrawData = (FjClasses.FjTripSectionDrawDataRt)section.getCurrTripSection().getOptDrawData();
                            hasRtDepartures |= optDrawData.getRtRecord().cacheObjectInfo.hasValue() && optDrawData.getRtRecord().trips != null && optDrawData.getRtRecord().trips.size() > 0;
                        }

                        tripCount++;
                    }
                }
                if (hasRtDepartures && Math.abs(tripCount - 2) < Math.abs(goodClosestTripCount - 2)) {
                    goodClosestTripCount = tripCount;
                    goodJourney = journey;
                }
            }
            if (goodJourney != null) {
                // The journey view is inflated detached and bound to the shared view cache so it
                // can be shown inside the popup.
                final FjResultJourney journeyView = (FjResultJourney)getLayoutInflater().inflate(R.layout.fj_result_item_journey, null, false);
                journeyView.init(journeyViewCache);
                journeyView.setJourney(goodJourney);

                View tutorialView = getLayoutInflater().inflate(R.layout.fj_result_tutorial_siblings, null);
                ((TextView)tutorialView.findViewById(R.id.title)).setText(R.string.fj_result_tutorial_rt_departures_title);
                ((TextView)tutorialView.findViewById(R.id.text)).setText(R.string.fj_result_tutorial_rt_departures_text);

                ((ViewGroup)tutorialView.findViewById(R.id.content_root)).addView(journeyView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tutorialPopup = new PopupWindow(tutorialView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                tutorialView.findViewById(R.id.btn_understand).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        tutorialPopup.dismiss();
                        tutorialPopup = null;
                        gct.getUsageDb().setDidShowTutorialRtDepartures(true);
                    }
                });
                tutorialPopup.setAnimationStyle(android.R.style.Animation_Toast);

                // popup zobrazim az v dalsim cyklu
                getView().post(new Runnable() {
                    @Override public void run() {
                        if (getView() != null && getView().getWindowToken() != null) {
                            tutorialPopup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, 0, 0);
                            journeyView.setDelayFlashingForTutorial(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * The first time results are shown only sets a flag and returns, so this tutorial can appear
     * on a later showing. It also stays hidden while the real-time tutorial is pending and some
     * trip is real-time.
     */
    private void showTutorialSiblingsIfCan() {
        if (getView() != null && !gct.getUsageDb().getDidShowTutorialFjSiblings() && tutorialPopup == null && journeyViewCache != null) {
            if (!gct.getUsageDb().getDidShowPlainFjResults()) {
                gct.getUsageDb().setDidShowPlainFjResults(true);
                return;
            }

            if (canShowTutorialRtDepartures && !gct.getUsageDb().getDidShowTutorialRtDepartures()) {
                // pokud uzivatel vidi vysvetleni k real time odjezdum, netreba mu specialne ukazovat tohle
                for (FjClasses.FjResultJourneyData journey : journeys)
                    for (FjClasses.FjJourneySectionBase section : journey.getSections())
                        if (section.getSectionUnwrapped().isTripSection() && ((FjClasses.FjJourneySectionTripWrp)section).getCurrTripSection().getTrip().getOnlineInfoSpec() instanceof RtTripsRtInfo.RtTripSection)
                            return;
            }

            // najdeme prvni cestovani se dvema spoji, kde prvni spoj ma nasledujici spoj
            for (FjClasses.FjResultJourneyData journey : journeys) {
                int tripCount = 0;
                boolean tripForwards = false;
                for (FjClasses.FjJourneySectionBase sectionBase : journey.getSections()) {
                    if (sectionBase.getSectionUnwrapped().isTripSection()) {
                        FjClasses.FjJourneySectionTripWrp section = (FjClasses.FjJourneySectionTripWrp)sectionBase;

                        if (tripCount == 0) {
                            // Decided by the first trip section only; with current index 0 of 2
                            // siblings, 0+1 < 2 means a later sibling exists to swipe to.
                            tripForwards = section.getCurrTripSectionInd() + 1 < section.getTripSections().size();
                        }

                        tripCount++;
                    }
                }
                if (tripCount == 2 && tripForwards) {
                    final FjResultJourney journeyView = (FjResultJourney)getLayoutInflater().inflate(R.layout.fj_result_item_journey, null, false);
                    journeyView.init(journeyViewCache);
                    journeyView.setJourney(journey);

                    FjResultJourney.ViewHolderTrip holderTrip = null;
                    for (int i = 0; i < journeyView.getChildCount(); i++) {
                        View child = journeyView.getChildAt(i);
                        if (child.getTag() instanceof FjResultJourney.ViewHolderTrip) {
                            holderTrip = (FjResultJourney.ViewHolderTrip)child.getTag();
                            break;
                        }
                    }
                    // Without a trip row in the inflated view there is nothing to animate, so no
                    // popup is created.
                    if (holderTrip == null) {
                        return;
                    }

                    View tutorialView = getLayoutInflater().inflate(R.layout.fj_result_tutorial_siblings, null);
                    ((ViewGroup)tutorialView.findViewById(R.id.content_root)).addView(journeyView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    tutorialPopup = new PopupWindow(tutorialView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                    final LinearLayout tutorialSiblingsSwipeRoot = new LinearLayout(getContext());
                    tutorialSiblingsSwipeRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tutorialView.findViewById(R.id.btn_understand).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            tutorialPopup.dismiss();
                            tutorialPopup = null;
                            gct.getUsageDb().setDidShowTutorialFjSiblings(true);
                        }
                    });

                    final FjResultJourney.ViewHolderTrip holderTripFinal = holderTrip;
                    // Swipe setup needs measured views, so it waits for the first layout of the
                    // journey view and does nothing if the draw-data cache is gone by then.
                    ViewUtils.addOnGlobalLayoutCalledOnce(journeyView, new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            if (tripDrawDataCache != null) {
                                FjResultTripSwipeListener.initSwipe(gct, holderTripFinal, true, tutorialSiblingsSwipeRoot, new FjResultTripSwipeListener.TripSwipeCallbacks() {
                                    @Override public void onSwipeStart(FjClasses.FjTripSectionWtState tripToSwipe) { }
                                    @Override public void onSwipeConfirmed(FjClasses.FjJourneySectionTripWrp tripToSwipe) { }
                                    @Override public void onSwipeCanceled(FjClasses.FjJourneySectionTripWrp tripToSwipe) { }
                                }, journeyViewCache, tripDrawDataCache);
                                animateTutorialSiblingTripIfCan(tutorialSiblingsSwipeRoot, true);
                            }
                        }
                    });
                    tutorialPopup.setAnimationStyle(android.R.style.Animation_Toast);

                    // popup zobrazim az v dalsim cyklu
                    getView().post(new Runnable() {
                        @Override public void run() {
                            if (getView() != null && getView().getWindowToken() != null) {
                                tutorialPopup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, 0, 0);
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Slides the sibling strip between scrollX 0 and its full width over 600 ms, waits 800 ms
     * before every later run, and keeps looping until the popup is dismissed.
     */
    private void animateTutorialSiblingTripIfCan(final LinearLayout tutorialSiblingsSwipeRoot, final boolean isFirstAnim) {
        if (tutorialPopup != null) {
            ObjectAnimator anim = ObjectAnimator.ofInt(tutorialSiblingsSwipeRoot, "scrollX", tutorialSiblingsSwipeRoot.getScrollX(), tutorialSiblingsSwipeRoot.getScrollX() == 0 ? tutorialSiblingsSwipeRoot.getWidth() : 0).setDuration(600);
            if (!isFirstAnim) {
                anim.setStartDelay(800);
            }
            anim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (tutorialPopup != null) {
                        animateTutorialSiblingTripIfCan(tutorialSiblingsSwipeRoot, false);
                    }
                }
            });
            anim.start();
        }
    }

    /**
     * Does nothing when the index is unchanged; otherwise it requests map details, and with
     * makeVisible it rebinds the old and new rows so their activated state updates.
     */
    private void setSelectedJourney(int newSelectedJourney, boolean makeVisible) {
        if (selectedJourney != newSelectedJourney) {
            int oldSelectedJourney = selectedJourney;
            selectedJourney = newSelectedJourney;
            refreshSelectedJourneyOnMap();
            if (makeVisible) {
                adapter.notifyItemChanged(oldSelectedJourney);
                adapter.notifyItemChanged(newSelectedJourney);
            }
        }
    }

    /**
     * Cancels any pending detail request so only the newest selection's details reach the map.
     */
    private void refreshSelectedJourneyOnMap() {
        // nacteni podrobnych dat o vybranem cestovani
        if (selectedJourney >= 0 && selectedJourney < journeys.size() && getMapFragment() != null) {
            FjClasses.FjResultJourneyData selectedJourneyData = journeys.get(selectedJourney);
            ImmutableList.Builder<CmnTrips.IJourneySectionId> segGroupIds = ImmutableList.builder();
            for (FjClasses.FjJourneySectionBase section : selectedJourneyData.getSections()) {
                segGroupIds.add(section.getSectionUnwrapped().getSectionId());
            }
            CmnGroupFunc.GetJourneySectionDetailsParam param = gct.getFactory().createGetJourneySectionDetailsParam(resultGroupId, segGroupIds.build(), findJourneysParam.commonParams.currentLocPoint, false, selectedJourneyData.getOrigPlaceIdTo());
            getTaskHandler().cancelTask(TASK_GET_JOURNEY_DETAIL);
            getTaskHandler().executeTask(TASK_GET_JOURNEY_DETAIL, param, null, true);
        }
    }

    /**
     * Without bigScreenHeight rows are always compact. Otherwise, in bottom-panel mode rows are
     * big only while the switch animation exists, and in list mode only when none exists, so
     * during a switch the rows keep the style of the mode being left.
     */
    private boolean isJourneyStyleBig() {
        return bigScreenHeight && (bottomPanelMode ? bottomPanelAnim != null : bottomPanelAnim == null);
    }

    /**
     * Moves the list between the full layout and the bottom panel on single-pane layouts. It waits
     * for the root to be measured, and fromCreateView forces a mode already set to be applied. The
     * Runnable re-parents the list, sizes the panel, removes the map when leaving panel mode and
     * rebinds while keeping the first visible row.
     */
    private void setupBottomPanelMode(final boolean bottomPanelMode, final boolean animate, boolean fromCreateView) {
        finishBottomPanelAnimNowIfAny();

        if (!getMainActivity().isSinglePane()) {
            return;
        }
        if (rootFragment.getHeight() <= 0) {
            ViewUtils.addOnGlobalLayoutCalledOnce(rootFragment, () -> {
                setupBottomPanelMode(bottomPanelMode, animate, fromCreateView);
            });
            return;
        }

        if (this.bottomPanelMode == bottomPanelMode && !fromCreateView) {
            return;
        }
        this.bottomPanelMode = bottomPanelMode;

        final float bottomPanelTopPadding = getBottomPanelHeight(getContext());
        // The panel's top within the root. For example, a root 1800 px high and a panel of 609 px
        // give 1191.
        final int editIfaceBottomTopPos = rootFragment.getHeight() - Math.round(bottomPanelTopPadding);

        if (bottomPanelMode) {
            MainMapFragment mapFrag = createAndAddMapFragmentIfCan();
            if (mapFrag != null) {
                int[] actionBarPos = new int[2];
                actionBar.getLocationInWindow(actionBarPos);
                // The map gets a Rect whose top is the action bar's bottom in window coordinates
                // and whose bottom is the panel height.
                mapFrag.setup(true, true, new Rect(0, actionBarPos[1] + actionBar.getBottom(), 0, Math.round(bottomPanelTopPadding)));
            }
        }

        Runnable r = new Runnable() {
            @Override public void run() {
                // The step can remove the map fragment, so it is queued until fragment commits are
                // allowed again.
                if (!isReadyToCommitFragments()) {
                    addPendingTask(this);
                    return;
                }

                ViewGroup targetParent;
                if (bottomPanelMode) {
                    targetParent = bottomPanel;
                }
                else {
                    targetParent = rootFragment;
                }

                // Both views are moved together, so the loading view always sits next to the list
                // in the same parent.
                if (swipeRefreshLayout.getParent() != targetParent) {
                    ((ViewGroup)swipeRefreshLayout.getParent()).removeView(swipeRefreshLayout);
                    ((ViewGroup)loadingViewWithButton.getParent()).removeView(loadingViewWithButton);
                    targetParent.addView(swipeRefreshLayout);
                    targetParent.addView(loadingViewWithButton);
                }

                if (bottomPanelMode) {
                    bottomPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setTranslationY(0);
                    bottomPanel.setBackgroundColor(getResources().getColor(R.color.bg_card_normal));
                    ((ViewGroup.MarginLayoutParams)bottomPanel.getLayoutParams()).topMargin = editIfaceBottomTopPos;
                    bottomPanel.requestLayout();
                }
                else {
                    bottomPanel.setVisibility(View.GONE);
                }

                if (!bottomPanelMode && getMainActivity().isSinglePane()) {
                    removeMapFragmentIfCan();
                    getMainActivity().setMapVisible(false);
                }

                int firstVisItemPos = layoutManager.findFirstVisibleItemPosition();
                refreshRecyclerViewPadding();
                adapter.notifyDataSetChanged();
                layoutManager.scrollToPositionWithOffset(firstVisItemPos, 0);
                if (!fromCreateView) {
                    getMainActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        if (!animate) {
            r.run();
        }
        else {
            // For the animation, the list moves into the panel first, and the panel starts at top
            // margin 0 and slides by translation instead.
            if (swipeRefreshLayout.getParent() != bottomPanel) {
                ((ViewGroup)swipeRefreshLayout.getParent()).removeView(swipeRefreshLayout);
                ((ViewGroup)loadingViewWithButton.getParent()).removeView(loadingViewWithButton);
                bottomPanel.addView(swipeRefreshLayout);
                bottomPanel.addView(loadingViewWithButton);
            }

            bottomPanel.setVisibility(View.VISIBLE);
            bottomPanel.setBackgroundColor(getResources().getColor(bottomPanelMode ? R.color.bg_window : R.color.bg_card_normal));
            ((ViewGroup.MarginLayoutParams)bottomPanel.getLayoutParams()).topMargin = 0;
            bottomPanel.requestLayout();
            // Entering panel mode starts just under the action bar and slides down to the panel
            // top; leaving starts at the panel top and slides up to the action bar.
            bottomPanel.setTranslationY(bottomPanelMode ? actionBar.getBottom() : editIfaceBottomTopPos);

            bottomPanelAnim = new AnimatorSet();
            bottomPanelAnim.playTogether(
                    ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, bottomPanelMode ? editIfaceBottomTopPos : actionBar.getBottom()),
                    ObjectAnimator.ofArgb(bottomPanel, "backgroundColor", getResources().getColor(bottomPanelMode ? R.color.bg_window : R.color.bg_card_normal), getResources().getColor(bottomPanelMode ? R.color.bg_card_normal : R.color.bg_window)));
            bottomPanelAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    bottomPanelAnim = null;
                    r.run();
                    // item animator vratim az v dalsim cyklu
                    recyclerView.post(() -> recyclerView.setItemAnimator(itemAnimator));
                }
            });

            // Item animations are turned off while the panel moves, and put back one loop pass
            // after the end.
            recyclerView.setItemAnimator(null);

            // The start is posted, and it is skipped if the animation was already finished and
            // cleared before the post ran.
            bottomPanel.post(() -> {
                if (bottomPanelAnim != null && !bottomPanelAnim.isStarted()) {
                    bottomPanelAnim.start();
                }
            });
        }
    }

    private void finishBottomPanelAnimNowIfAny() {
        if (bottomPanelAnim != null) {
            // Cancelling a running animation also delivers onAnimationEnd to its listener, so the
            // pending layout step of a mode switch still runs.
            bottomPanelAnim.cancel();
            bottomPanelAnim = null;
        }
    }

    public static int getBottomPanelHeight(Context context) {
        // Fixed panel height of 232 dp converted to pixels for the given context.
        return ViewUtils.getPixelsFromDp(context, 232);
    }

    private void scheduleGetOnlineInfoIfNeeded(FjClasses.FjTripSectionWtState tripSection) {
        // Called while binding rows; it only schedules, and the scheduler itself rechecks the
        // visible range.
        if (isResumed() && tripSection.getOptDrawData() != null && tripSection.getOptDrawData().shouldDownloadNewInfo()) {
            refreshOnlineInfoScheduler.schedule(GET_ONLINE_INFO_DELAY_NORMAL, true);
        }
    }

    /**
     * A saved snapshot of a search in the snapshots database. It reopens as a new result fragment
     * with a fresh search and draws a small summary of the places and start time.
     */
    private static class Snapshot extends SnapshotsDb.SnapshotBase {
        public static final ApiCreator<Snapshot> CREATOR = new ApiCreator<Snapshot>() {
            @Override public Snapshot create(ApiDataInput in) {
                return new Snapshot(in); }
            @Override public Snapshot[] newArray(int size) {
                return new Snapshot[size]; }
        };

        public final FjResultFragmentParam param;

        public Snapshot(FjResultFragmentParam param) {
            this.param = param;
        }

        public Snapshot(ApiDataInput in) {
            param = in.readObject(FjResultFragmentParam.CREATOR);
        }

        @Override public void save(ApiDataOutput out, int flags) {
            out.write(param, flags);
        }

        @Override public DateTime getDateTime() {
            return param.fjParam.getStartDateTime();
        }

        @Override public MainFragment createMainFragment() {
            return FjResultFragment.newInstance("FjResultFragment", param);
        }

        @Override public View createSnapshotView(Context context, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            LinearLayout root = (LinearLayout)li.inflate(R.layout.fj_result_snapshot, parent, false);

            ImmutableList<ImmutableList<String>> placeNames = param.fjParam.getPathInfo().generatePlaceNames(GlobalContext.get());
            for (int i = 0; i < placeNames.size(); i++) {
                ImmutableList<String> itemPlaceNames = placeNames.get(i);
                // The first group gets the from color, the last the to color and the ones between
                // the via color; a single group counts as from.
                int bulletColorRes = i == 0 ? R.color.place_from : i + 1 == placeNames.size() ? R.color.place_to : R.color.place_via;
                addText(li, root, itemPlaceNames.get(0), R.drawable.ic_triangle, context.getResources().getColor(bulletColorRes));
                // Further names within a group are listed with the empty triangle and no tint.
                for (int j = 1; j < itemPlaceNames.size(); j++) {
                    addText(li, root, itemPlaceNames.get(j), R.drawable.ic_triangle_empty, 0);
                }
            }
            String time = TimeAndDistanceUtils.getDateTimeToString(context, param.fjParam.getStartDateTime());
            addText(li, root, time, R.drawable.ic_triangle_empty, 0);
            return root;
        }

        /**
         * A bulletColor of 0 means the drawable is used untinted.
         */
        private void addText(LayoutInflater li, LinearLayout root, CharSequence text, int bulletDrawRes, int bulletColor) {
            TextView textView = (TextView)li.inflate(R.layout.fj_result_snapshot_line, root, false);
            textView.setText(text);
            Drawable bulletDraw;
            if (bulletColor != 0) {
                bulletDraw = BitmapUtils.getColoredDrawable(textView.getContext(), bulletDrawRes, bulletColor);
            }
            else {
                bulletDraw = textView.getResources().getDrawable(bulletDrawRes);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(bulletDraw, null, null, null);
            root.addView(textView);
        }
    }

    /**
     * Each holder returns its layout id as its view type, matching getItemViewType, so
     * onBindViewHolder can dispatch on it.
     */
    private static class ViewHolderJourney extends ViewHolder {
        final FjResultJourney journey;

        ViewHolderJourney(FjResultJourney journey) {
            super(journey);
            this.journey = journey;
        }

        @Override int getViewType() {
            return R.layout.fj_result_item_journey;
        }
    }

    /**
     * Compact row used when isJourneyStyleBig is false; it has no trip swipe.
     */
    private static class ViewHolderJourneyBp extends ViewHolder {
        final ViewGroup rootJourney;
        final TimeToDepartureView headerTextLeft;
        final TextView headerTextRight;
        final TextView tripNames;
        final TextView tripTimes;

        ViewHolderJourneyBp(View itemView) {
            super(itemView);
            rootJourney = (ViewGroup)itemView.findViewById(R.id.root_journey);
            headerTextLeft = (TimeToDepartureView)itemView.findViewById(R.id.header_text_left);
            headerTextRight = (TextView)itemView.findViewById(R.id.header_text_right);
            tripNames = (TextView)itemView.findViewById(R.id.trip_names);
            tripTimes = (TextView)itemView.findViewById(R.id.trip_times);
        }

        @Override int getViewType() {
            return R.layout.fj_result_item_journey_bp;
        }
    }

    private static class ViewHolderLoadingView extends ViewHolder {
        final LoadingView loadingView;

        ViewHolderLoadingView(View itemView) {
            super(itemView);
            loadingView = (LoadingView)itemView.findViewById(R.id.loading_view);
        }

        @Override int getViewType() {
            return R.layout.fj_result_item_loading_view;
        }
    }

    private static abstract class ViewHolder extends MultiChoiceHelper.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        abstract int getViewType();
    }

    /**
     * Lists the journeys plus one trailing loading row whenever at least one journey exists; ids
     * are stable so rows keep their identity when earlier journeys are prepended.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        public final MultiChoiceHelper multiChoiceHelper;

        private final LayoutInflater inflater;
        private final String journeyTransitionNamePrefix;

        Adapter(AppCompatActivity abContext, LayoutInflater inflater) {
            setHasStableIds(true);

            this.inflater = inflater;
            multiChoiceHelper = new MultiChoiceHelper(abContext, this);
            journeyTransitionNamePrefix = getResources().getString(R.string.trans_name_fj_journey_prefix);
        }

        @Override public long getItemId(int position) {
            if (position >= journeys.size()) {
                // The trailing loading row gets the largest long value, which no journey id
                // reaches.
                return Long.MAX_VALUE;
            }

            // odectenim poctu predchozich cestovani zustava ID stabilni i po jejich pridani na zacatek
            return 10000000 + position - totalPreviousJourneysFound;
        }

        @Override public int getItemViewType(int position) {
            return position >= journeys.size() ? R.layout.fj_result_item_loading_view : isJourneyStyleBig() ? R.layout.fj_result_item_journey : R.layout.fj_result_item_journey_bp;
        }

        @Override public int getItemCount() {
            // An empty list has no loading row, so the end-of-list scroll trigger cannot fire
            // before the first results arrive.
            return journeys.size() + (journeys.isEmpty() ? 0 : 1);
        }

        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == R.layout.fj_result_item_journey) {
                View rootView = inflater.inflate(R.layout.fj_result_item_journey, parent, false);
                FjResultJourney fjResultJourney = (FjResultJourney)rootView;
                fjResultJourney.init(journeyViewCache);
                // Only big rows get the trip swipe listener as their touch listener.
                fjResultJourney.setOnTouchListener(tripSwipeListener);
                ViewHolderJourney holder = new ViewHolderJourney(fjResultJourney);
                holder.setOnClickListener(onJourneyClickListener);
                return holder;
            }
            else if (viewType == R.layout.fj_result_item_journey_bp) {
                View rootView = inflater.inflate(R.layout.fj_result_item_journey_bp, parent, false);
                ViewHolderJourneyBp holder = new ViewHolderJourneyBp(rootView);
                holder.setOnClickListener(onJourneyClickListener);
                return holder;
            }
            else {
                View rootView = inflater.inflate(R.layout.fj_result_item_loading_view, parent, false);
                return new ViewHolderLoadingView(rootView);
            }
        }

        @Override public void onBindViewHolder(ViewHolder genericHolder, int position) {
            if (genericHolder.getViewType() == R.layout.fj_result_item_journey) {
                ViewHolderJourney holder = (ViewHolderJourney)genericHolder;
                FjClasses.FjResultJourneyData journey = journeys.get(position);

                // musim si zaridit stahovani online informaci, pokud nejake jsou potreba
                for (int i = 0; i < journey.getSections().size(); i++) {
                    FjClasses.FjJourneySectionBase sectionBase = journey.getSections().get(i);
                    if (sectionBase instanceof FjClasses.FjJourneySectionTripWrp) {
                        scheduleGetOnlineInfoIfNeeded(((FjClasses.FjJourneySectionTripWrp)sectionBase).getCurrTripSection());
                    }
                }

                // If the row being recycled shows the sibling currently being swiped, that swipe
                // is cancelled before the row is bound to other data.
                FjResultJourney.ViewHolderTrip tutorialTripHolder = tripSwipeListener.getCurrTripSiblingIfAny();
                if (tutorialTripHolder != null && tutorialTripHolder.getJourneyView() == holder.journey) {
                    tripSwipeListener.cancelSwipeNowIfAny();
                }

                holder.journey.setJourney(journey);
                // The position tag is read back by onJourneyClickListener.
                holder.journey.setTag(position);
                holder.bind(multiChoiceHelper, position, false);
                // While any item is checked the row shows its checked state; otherwise it
                // highlights the selected journey, and only when a map is shown.
                holder.journey.setActivated(multiChoiceHelper.getCheckedItemCount() > 0 ? multiChoiceHelper.isItemChecked(position) : getMapFragment() != null && position == selectedJourney);
                // The name matches the one the click listener passes to showFjJourneyDetail, so
                // this row is the shared element of the detail transition.
                holder.journey.setTransitionName(journeyTransitionNamePrefix + position);
            }
            else if (genericHolder.getViewType() == R.layout.fj_result_item_journey_bp) {
                ViewHolderJourneyBp holder = (ViewHolderJourneyBp)genericHolder;
                FjClasses.FjResultJourneyData journey = journeys.get(position);
                holder.rootJourney.setTag(position);
                holder.headerTextLeft.setTimeToDeparture(journey.getDepDateTime(), journey.getFirstTripDelaySeconds());
                holder.headerTextRight.setText(journey.getHeaderTextRight());
                holder.tripNames.setText(journey.getTripNamesText());
                holder.tripTimes.setText(journey.getTripTimesText());
                holder.bind(multiChoiceHelper, position, false);
                holder.rootJourney.setActivated(multiChoiceHelper.getCheckedItemCount() > 0 ? multiChoiceHelper.isItemChecked(position) : getMapFragment() != null && position == selectedJourney);
                holder.rootJourney.setTransitionName(journeyTransitionNamePrefix + position);
            }
            else {
                ViewHolderLoadingView holder = (ViewHolderLoadingView)genericHolder;
                // jsme na konci
                if (noMoreNextJourneys) {
                    holder.loadingView.setProgresBarVisible(false);
                    holder.loadingView.setText(R.string.fj_result_no_more_end);
                }
                else {
                    holder.loadingView.setProgresBarVisible(true);
                    holder.loadingView.setText(R.string.fj_result_loading_end);
                }
            }
        }

        private final View.OnClickListener onJourneyClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int pos = (int)v.getTag();
                // With a map shown, the first tap on another journey selects it; a tap on the
                // selected journey, or any tap without a map, opens its detail.
                if (getMapFragment() != null && selectedJourney != pos) {
                    setSelectedJourney(pos, true);
                }
                else {
                    showFjJourneyDetail(v, getResources().getString(R.string.trans_name_fj_journey_prefix) + pos, journeys.get((int)v.getTag()).createJourney());
                }
            }
        };
    }
}
