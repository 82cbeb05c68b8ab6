/*
 * Shows the details of one found journey in a bottom sheet, with its trips, transfers, price and
 * restrictions, and opens a trip's own detail screen when that trip is tapped.
 * onCreateBottomSheetContent binds the views and either starts the section-details task or redraws
 * the detail restored from saved state; onTaskCompleted stores the result, rebuilds the list
 * through showJourney and then starts the online delay, price and restriction request. While the
 * GUI is shown, a minute-change receiver refreshes the departure countdown and retries that
 * request, at most once every 20 seconds after a success. The downloaded detail, online info and
 * coordinates flag survive recreation through SavedState, while a Snapshot keeps only the input
 * parameter.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.dialog.TripRestrictionsDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjDetailTrip;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Receives both background task results and prompt dialog results; each callback dispatches on its
 * request code or tag.
 */
public class FjDetailFragment extends MainDetailFragmentScrollView implements TaskInterfaces.ITaskResultListener, PromptDialog.OnPromptDialogDone {
    public static final String GA_CATEGORY = "FjDetail";
    public static final String GA_SCREEN_NAME = GA_CATEGORY;
    /**
     * Serves as the key for the input parameter in the arguments and for SavedState in the
     * saved-instance bundle; these are different bundles, so the two uses do not clash.
     */
    public static final String BUNDLE_KEY = "com.bellenor.tt.transit.android.fragment.FjDetailFragment";
    private static final String DIALOG_TRIP_RESTRICTIONS = "DIALOG_TRIP_RESTRICTIONS";
    private static final String DIALOG_MISSING_SMS_TICKET_APP = "DIALOG_MISSING_SMS_TICKET_APP";
    /**
     * Request codes for the two background tasks. They route results in onTaskCompleted, and
     * containsTask on the online-info code tells the views whether a request is in progress.
     */
    private static final String TASK_GET_TRIP_SECTION_DETAILS = "TASK_GET_TRIP_SECTION_DETAILS";
    private static final String TASK_GET_ONLINE_INFOS_CRWS = "TASK_GET_ONLINE_INFOS_CRWS";


    /**
     * onCreate reads the parameter back from the arguments under BUNDLE_KEY, so the fragment has
     * to be created through this factory.
     */
    public static FjDetailFragment newInstance(String fragmentTag, FjDetailFragmentParam param) {
        Bundle b = MainDetailFragmentScrollView.createArguments(fragmentTag);
        b.putParcelable(BUNDLE_KEY, param);
        return FragmentUtils.setArguments(new FjDetailFragment(), b);
    }

    /**
     * Keeps the downloaded data so a recreated fragment can redraw without a new request. save
     * writes the fields in the same order the input constructor reads them (result, timestamp,
     * restrAndPrice, flag), and the two have to change together.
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

        /**
         * Written as optional, so it stays null when the details task had not finished before the
         * state was saved.
         */
        public final CmnGroupFunc.GetJourneySectionDetailsResult result;
        /**
         * SystemClock.elapsedRealtime value of the last successful online-info download, or 0 if
         * none succeeded. downloadOnlineInfoIfCan skips requests within 20 seconds of it.
         */
        public final long onlineInfoTimestamp;
        public final CrwsCommon.CrwsJourneyRestrAndPrice restrAndPrice;
        /**
         * Becomes true once a successful online response was for a request that asked for
         * coordinates; after that, later requests stop asking for them.
         */
        public final boolean resultWithCoordinatesDownloaded;

        public SavedState(CmnGroupFunc.GetJourneySectionDetailsResult result, long onlineInfoTimestamp, CrwsCommon.CrwsJourneyRestrAndPrice restrAndPrice, boolean resultWithCoordinatesDownloaded) {
            this.result = result;
            this.onlineInfoTimestamp = onlineInfoTimestamp;
            this.restrAndPrice = restrAndPrice;
            this.resultWithCoordinatesDownloaded = resultWithCoordinatesDownloaded;
        }

        public SavedState(ApiDataIO.ApiDataInput in) {
            result = in.readOptObject(CmnGroupFunc.GetJourneySectionDetailsResult.CREATOR);
            onlineInfoTimestamp = in.readLong();
            restrAndPrice = in.readOptObject(CrwsCommon.CrwsJourneyRestrAndPrice.CREATOR);
            resultWithCoordinatesDownloaded = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeOpt(result, flags);
            out.write(onlineInfoTimestamp);
            out.writeOpt(restrAndPrice, flags);
            out.write(resultWithCoordinatesDownloaded);
        }
    }

    /**
     * Input that describes the journey. Places and the details parameter are written with their
     * names, so reading them recreates the concrete implementation behind each interface type.
     */
    public static class FjDetailFragmentParam extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<FjDetailFragmentParam> CREATOR = new ApiBase.ApiCreator<FjDetailFragmentParam>() {
            @Override
            public FjDetailFragmentParam create(ApiDataIO.ApiDataInput in) {
                return new FjDetailFragmentParam(in);
            }

            @Override
            public FjDetailFragmentParam[] newArray(int size) {
                return new FjDetailFragmentParam[size];
            }
        };

        public final CmnPlaces.IPlace placeFrom;
        public final CmnPlaces.IPlace placeTo;
        public final DateTime depDateTime;
        public final DateTime arrDateTime;
        public final Duration timeSpan;
        /**
         * Shown together with timeSpan through getDurationDistanceString in the first trip's
         * header and in the right header text.
         */
        public final int distance;
        public final CmnGroupFunc.GetJourneySectionDetailsParam param;
        /**
         * Used only by the snapshot view, which joins the entries with commas.
         */
        public final ImmutableList<String> tripAbbrevs;

        public FjDetailFragmentParam(CmnPlaces.IPlace placeFrom, CmnPlaces.IPlace placeTo, DateTime depDateTime, DateTime arrDateTime, Duration timeSpan, int distance, CmnGroupFunc.GetJourneySectionDetailsParam param, ImmutableList<String> tripAbbrevs) {
            this.placeFrom = placeFrom;
            this.placeTo = placeTo;
            this.depDateTime = depDateTime;
            this.arrDateTime = arrDateTime;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.param = param;
            this.tripAbbrevs = tripAbbrevs;
        }

        /**
         * Reads the fields in exactly the order save writes them.
         */
        public FjDetailFragmentParam(ApiDataIO.ApiDataInput in) {
            placeFrom = (CmnPlaces.IPlace)in.readParcelableWithName();
            placeTo = (CmnPlaces.IPlace)in.readParcelableWithName();
            depDateTime = in.readDateTime();
            arrDateTime = in.readDateTime();
            timeSpan = in.readDuration();
            distance = in.readInt();
            param = (CmnGroupFunc.GetJourneySectionDetailsParam)in.readParcelableWithName();
            tripAbbrevs = in.readStrings();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeWithName(placeFrom, flags);
            out.writeWithName(placeTo, flags);
            out.write(depDateTime);
            out.write(arrDateTime);
            out.write(timeSpan);
            out.write(distance);
            out.writeWithName(param, flags);
            out.writeStrings(tripAbbrevs);
        }
    }

    /**
     * Saved snapshot entry that holds only the input parameter. A fragment opened from it starts
     * with no detail, so onCreateBottomSheetContent runs the details task again.
     */
    private static class Snapshot extends SnapshotsDb.SnapshotBase {
        public static final ApiBase.ApiCreator<Snapshot> CREATOR = new ApiBase.ApiCreator<Snapshot>() {
            @Override
            public Snapshot create(ApiDataIO.ApiDataInput in) {
                return new Snapshot(in);
            }

            @Override
            public Snapshot[] newArray(int size) {
                return new Snapshot[size];
            }
        };

        public final FjDetailFragmentParam param;

        public Snapshot(FjDetailFragmentParam param) {
            this.param = param;
        }

        public Snapshot(ApiDataIO.ApiDataInput in) {
            param = in.readObject(FjDetailFragmentParam.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(param, flags);
        }

        /**
         * The departure time serves as the snapshot's date.
         */
        @Override
        public DateTime getDateTime() {
            return param.depDateTime;
        }

        @Override
        public FjDetailFragment createMainFragment() {
            return newInstance("FjDetailFragment", param);
        }

        @Override
        public View createSnapshotView(Context context, ViewGroup root) {
            View v = LayoutInflater.from(context).inflate(R.layout.fj_detail_snapshot, root, false);
            TextView txtTripNames = (TextView)v.findViewById(R.id.txt_trip_names);
            TextView txtDate = (TextView)v.findViewById(R.id.txt_date);
            TextView txtDepStop = (TextView)v.findViewById(R.id.txt_dep_stop);
            TextView txtArrStop = (TextView)v.findViewById(R.id.txt_arr_stop);
            TextView txtDepTime = (TextView)v.findViewById(R.id.txt_dep_time);
            TextView txtArrTime = (TextView)v.findViewById(R.id.txt_arr_time);

            // Joins the abbreviations, for example ["A", "B"] becomes "A, B". An empty list gives
            // empty text.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < param.tripAbbrevs.size(); i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(param.tripAbbrevs.get(i));
            }
            txtTripNames.setText(sb.toString());
            txtDate.setText(TimeAndDistanceUtils.getDateToString(context, param.depDateTime));
            txtDepStop.setText(param.placeFrom.getName(GlobalContext.get()));
            txtArrStop.setText(param.placeTo.getName(GlobalContext.get()));
            txtDepTime.setText(TimeAndDistanceUtils.getTimeToString(context, param.depDateTime));
            txtArrTime.setText(TimeAndDistanceUtils.getTimeToString(context, param.arrDateTime));
            return v;
        }
    }


    /**
     * Holds one view per trip section, in journey order; transfer sections have no entry.
     * showJourney rebuilds it and onDestroyBottomSheetContent clears it, and sharing, symbols and
     * the countdown all read it.
     */
    private final ArrayList<FjDetailTrip> tripViews = new ArrayList<>();
    private GlobalContext gct;

    /**
     * Set once from the arguments in onCreate and never reassigned.
     */
    private FjDetailFragmentParam activityParam;
    private CmnGroupFunc.GetJourneySectionDetailsResult detail;
    private long onlineInfoTimestamp;
    private CrwsCommon.CrwsJourneyRestrAndPrice restrAndPrice;
    private boolean resultWithCoordinatesDownloaded;

    private View rootJourneyDetailHeader;
    private TimeToDepartureView headerTextLeft;
    private TextView headerTextRight;
    private TextView tripNamesExpanded;
    private TextView tripTimesExpanded;
    private ViewGroup rootTrips;

    private View rootPrice;
    private ViewGroup rootPriceRows;
    private View rootRestrictions;
    private ImageView imgRestrictions;
    private TextView txtRestrictions;

    /**
     * Per-fragment guard that stops repeated layout passes from opening the tutorial popup twice.
     * The persistent flag in the usage DB is written only when the popup is dismissed.
     */
    private boolean tutorialSnapshotsShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityParam = getArguments().getParcelable(BUNDLE_KEY);
        gct = GlobalContext.get();

        // onSaveInstanceState always stores a SavedState under BUNDLE_KEY, so it is present
        // whenever a saved bundle is passed in.
        if (savedInstanceState != null) {
            SavedState saved = savedInstanceState.getParcelable(BUNDLE_KEY);
            this.detail = saved.result;
            this.onlineInfoTimestamp = saved.onlineInfoTimestamp;
            this.restrAndPrice = saved.restrAndPrice;
            this.resultWithCoordinatesDownloaded = saved.resultWithCoordinatesDownloaded;
        }


        setHasOptionsMenu(true);
    }

    @Override
    protected void onCreateBottomSheetContent(LayoutInflater inflater, ViewGroup root) {
        inflater.inflate(R.layout.fj_detail_fragment, root);

        rootJourneyDetailHeader = root.findViewById(R.id.root_journey_detail_header);
        headerTextLeft = (TimeToDepartureView)root.findViewById(R.id.header_text_left);
        headerTextRight= (TextView)root.findViewById(R.id.header_text_right);

        tripNamesExpanded = (TextView)root.findViewById(R.id.trip_names_expanded);
        tripTimesExpanded = (TextView)root.findViewById(R.id.trip_times_expanded);
        rootTrips = (ViewGroup) root.findViewById(R.id.root_trips);
        rootPrice = root.findViewById(R.id.root_price);
        rootPriceRows = (ViewGroup) root.findViewById(R.id.root_price_rows);
        rootRestrictions = root.findViewById(R.id.root_restrictions);
        imgRestrictions = (ImageView) root.findViewById(R.id.img_restrictions);
        txtRestrictions = (TextView) root.findViewById(R.id.txt_restrictions);


        // The title reads "from → to" using the place names.
        getActionToolbar().setTitle(activityParam.placeFrom.getName(gct) + " \u2192 " + activityParam.placeTo.getName(gct));


        // A tap on the compact header expands the sheet, but only in single-pane mode while the
        // sheet is fully collapsed.
        rootJourneyDetailHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSinglePaneMode() && getIsBottomSheetCollapsedCompletely()) {
                    setBottomSheetExpanded(true);
                }
            }
        });
        // Starts inert; refreshCollapsed makes the header clickable and focusable only while the
        // sheet is collapsed.
        rootJourneyDetailHeader.setClickable(false);
        rootJourneyDetailHeader.setFocusable(false);

        rootRestrictions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row can also be visible with a loading or failure text and no restrictions;
                // in that case a tap does nothing.
                if (restrAndPrice != null && restrAndPrice.restrictions != null && restrAndPrice.restrictions.size() > 0) {
                    TripRestrictionsDialog
                            .newInstance(new TripRestrictionsDialog.TripRestrictionsDialogParam(restrAndPrice.restrictions))
                            .show(getChildFragmentManager(), DIALOG_TRIP_RESTRICTIONS);
                }
            }
        });


        // Loads the persisted flag into the local guard before the tutorial check runs.
        tutorialSnapshotsShown = gct.getUsageDb().getDidShowTutorialSnapshots();
        showTutorialSnapshotsIfNeeded();

        // Holds the enter transition until showJourney has added the trip views and calls
        // startPostponedEnterTransition.
        postponeEnterTransition();

        // st is non-null only when a sheet transition was set up for this fragment. The scroll
        // view then takes its transition name so the shared element can match it.
        SheetTransform st = SheetTransform.setupInFragmentTo(this, null);
        if (st != null) {
            getNestedScrollView().setTransitionName(st.getParams().transitionName);

            // Top margin used by the sheet transition
            getNestedScrollView().setTag(R.id.sheet_transition_margin_top,
                    isPreviewMode() ? getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_dummy_header_height)
                            + getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height) : 0);
        }

        // Three cases: no detail and no running task starts the task; a task already running (for
        // example after the view was recreated) leaves onTaskCompleted to draw; restored detail is
        // drawn at once.
        if (detail == null && !getTaskHandler().containsTask(TASK_GET_TRIP_SECTION_DETAILS)) {
            getTaskHandler().executeTask(TASK_GET_TRIP_SECTION_DETAILS, activityParam.param, null, true);
        }
        else if (detail != null) {
            showJourney();
        }
    }

    @Override
    public void onShowGui() {
        super.onShowGui();
        // The receiver is registered only while the GUI is shown, and onHideGui unregisters it, so
        // no countdown refreshes or downloads happen while hidden.
        onMinuteChangeOrConnectedReceiver.register(getContext(), true);
    }

    @Override
    public void onHideGui() {
        super.onHideGui();
        onMinuteChangeOrConnectedReceiver.unregister(getContext());
    }

    @Override
    protected void onDestroyBottomSheetContent() {
        // Drops the references to the destroyed views. With tripViews empty, the countdown and
        // symbols list see no trips until showJourney runs again.
        rootJourneyDetailHeader = null;
        headerTextLeft = null;
        headerTextRight = null;
        tripNamesExpanded = null;
        tripTimesExpanded = null;
        rootTrips = null;
        tripViews.clear();
        rootPrice = null;
        rootPriceRows = null;
        rootRestrictions = null;
        imgRestrictions = null;
        txtRestrictions = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current values as they are, nulls included, so an unfinished download is
        // simply redone after restore.
        SavedState saved = new SavedState(
                detail,
                onlineInfoTimestamp,
                restrAndPrice,
                resultWithCoordinatesDownloaded);
        outState.putParcelable(BUNDLE_KEY, saved);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fj_detail_activity_menu, menu);

        // The symbols item is shown only when the trip views report at least one note. showJourney
        // invalidates the menu so this is re-evaluated once the views exist.
        boolean showSymbols = this.detail != null && createSymbolNotesList().size() > 0;
        MenuItem miSymbols = menu.findItem(R.id.symbols);
        miSymbols.setVisible(showSymbols);
        miSymbols.setEnabled(showSymbols);


        // Hides the snapshot item when the feature check fails.
        if (!gct.checkCanUseAppFeature(getActivity(), 1024L)) {
            MenuItem miSnapshot = menu.findItem(R.id.snapshot);
            miSnapshot.setVisible(false);
            miSnapshot.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            // Builds one share entry per section so the list lines up with detail.details. j
            // advances only on trip sections because tripViews has no transfer entries; for
            // example [transfer, trip, transfer, trip] gives [null, text of view 0, null, text of
            // view 1].
            if (detail != null && getMainActivity() != null && gct.checkCanUseAppFeature(getMainActivity(), 2048L)) {
                ArrayList<CharSequence> optDelaysToShare = new ArrayList<>(detail.details.size());
                for (int i = 0, j = 0; i < detail.details.size(); i++) {
                    optDelaysToShare.add(detail.details.get(i).isTripSection() ? tripViews.get(j++).getOptDelayTextToShare() : null);
                }

                startActivity(ShareDialogActivity.createIntent(getMainActivity(),
                        new ShareDialogActivity.ShareDialogActivityParam(
                                ShareUtils.generateJourneyTitle(activityParam.placeFrom.getName(gct), activityParam.placeTo.getName(gct), false),
                                ShareUtils.generateJourneyText(detail.details, optDelaysToShare),
                                ShareUtils.generateJourneyCalendarData(detail.details))));
            }

            return true;
        }
        else if (id == R.id.add_to_calendar) {
            // A view must exist because the error path shows a snackbar on it.
            if (detail != null && getView() != null) {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:AddToCalendar", "", 0L);

                if (gct.checkCanUseAppFeature(getMainActivity(), 4096L)) {
                    try {
                        String placeFromName = activityParam.placeFrom.getName(gct);
                        startActivity(IntentUtils.createIntentAddToCalendar(getResources(),
                                ShareUtils.generateJourneyTitle(placeFromName, activityParam.placeTo.getName(gct), true),
                                ShareUtils.generateJourneyText(detail.details, null),
                                detail.depTime,
                                detail.arrTime,
                                placeFromName));
                    }
                    catch (Exception e) {
                        // Any exception from building or starting the calendar intent, such as no
                        // activity able to handle it, ends in a generic error message.
                        ToastUtils.showSnackBarOrToast(getView(), R.string.err_unknown_error, 0);
                    }
                }
            }

            return true;
        }
        else if (id == R.id.snapshot) {
            // The snapshot carries only activityParam; see Snapshot.
            getMainActivity().getNavDrawer().saveSnapshot(new Snapshot(activityParam), getView(), -getStatusBarHeight());
            return true;
        }
        else if (id == R.id.symbols) {
            if (detail != null) {
                // Collected again at tap time from the current trip views.
                ArrayList<CmnGroupFunc.Note> symbolNotes = createSymbolNotesList();
                if (symbolNotes.size() > 0)
                    SymbolsDialog.newInstance(SymbolsDialog.SymbolsDialogParam.create(symbolNotes)).show(getChildFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
            }

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public String getOptTrackScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    public void onTaskCompleted(String requestCode, TaskInterfaces.ITaskResult result, Bundle bundle) {
        // Rebuilds the list only when the new result differs from the stored one, so an equal
        // result delivered again keeps the existing views. The online download is attempted either
        // way and stays subject to its own checks; an invalid result shows an error dialog
        // instead.
        if (requestCode.equals(TASK_GET_TRIP_SECTION_DETAILS)) {
            CmnGroupFunc.GetJourneySectionDetailsResult res = (CmnGroupFunc.GetJourneySectionDetailsResult) result;

            if (res.isValidResult()) {
                if (!EqualsUtils.equalsCheckNull(detail, res)) {
                    detail = res;
                    showJourney();
                }

                downloadOnlineInfoIfCan();
            }
            else
                getMainActivity().getSimpleDialogs().showErrorMsg(gct, res, true);
        }
        else if (requestCode.equals(TASK_GET_ONLINE_INFOS_CRWS)) {
            CrwsTasks.CrwsConnectionResult res = (CrwsTasks.CrwsConnectionResult) result;

            if (res.isValidResult()) {
                // Set only on success, so after a failure the next minute tick may retry at once.
                onlineInfoTimestamp = SystemClock.elapsedRealtime();
                restrAndPrice = res.journeyRestrAndPrice;
                // OR-ing keeps the flag true once any successful response included coordinates.
                resultWithCoordinatesDownloaded |= res.getParam().coordinates;

                // Stores each delay, position and coordinate entry in the shared online-info cache
                // under its description or spec. The trip views and the map then read from that
                // cache when told to refresh.
                OnlineInfoClasses.OnlineInfoCache onlineInfoCache = gct.getOnlineInfoCache();
                for (CrwsCommon.CrwsTripStopDelayAndPlatform s : res.tripStopDelayAndPlatforms)
                    onlineInfoCache.put(s.desc, s);
                for (CrwsCommon.CrwsTripPosition s : res.tripPositions)
                    onlineInfoCache.put(s.desc, s);
                if (res.optTripCoordinates != null)
                    for (CrwsCommon.CrwsTripStopCoordinates s : res.optTripCoordinates)
                        onlineInfoCache.put(s.spec, s);

                if (getMapFragment() != null)
                    ((JourneyMapFragment2)getMapFragment()).refreshOnlineInfo();
            }
            else
                ToastUtils.showSnackBarOrToast(getView(), res.getError().getDecoratedMsg(gct), -1);


            // Runs after both success and failure: trip views leave their loading state, and the
            // countdown, restrictions row and menu are redrawn with whatever data is now stored.
            for (FjDetailTrip tripView : tripViews) {
                tripView.refreshOnlineInfo(false);
            }

            refreshTimeTo();
            refreshRestrAndPrice();
            getMainActivity().supportInvalidateOptionsMenu();
        }
        else
            throw new RuntimeException("Not implemented");
    }

    @Override
    protected JourneyMapFragment2 createMapFragment() {
        return JourneyMapFragment2.newInstance();
    }

    @Override
    public void onPromptDialogDone(String tag, boolean isCancelled, Bundle data) {
        // Only one prompt tag is expected. On confirmation it opens the store page for the app,
        // and an exception there is only logged.
        if (tag.equals(DIALOG_MISSING_SMS_TICKET_APP)) {
            if (!isCancelled) {
                try {
                    startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(getContext()));
                } catch (Exception e) {
                    LogUtils.e("FjDetailFragment", "Exception while starting Google Play...", e);
                }
            }
        }
        else
            throw new RuntimeException("Not implemented");
    }

    @Override
    protected void onBottomSheetCollapsedChanged(boolean collapsed) {
        // Rebuilds the header visibility whenever the sheet's collapsed state changes.
        refreshCollapsed(collapsed);
    }

    /**
     * Requires a non-null detail and bound views. It rebuilds every row, then the headers, the
     * restrictions and price block, the map parameter and the menu, and finally releases the
     * postponed enter transition.
     */
    private void showJourney() {
        boolean canShowOnMap = canShowDetailOnMap(detail);
        String durationDistance = TimeAndDistanceUtils.getDurationDistanceString(getContext(),
                activityParam.timeSpan,
                activityParam.distance);

        // The generated rows sit in rootTrips before rootRestrictions. Removing children from
        // index 0 up to it clears the previous rows and keeps rootRestrictions and everything
        // after it, and every insertion below uses that same index so new rows stack just above it
        // in loop order.
        rootTrips.removeViews(0, rootTrips.indexOfChild(rootRestrictions));
        tripViews.clear();


        Context context = getContext();
        LayoutInflater li = LayoutInflater.from(context);
        // While an online request runs, the trip views are built in their loading state.
        boolean showOnlineInfos = getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS);
        // A journey of exactly one trip section reuses that trip view's name text in the header.
        // Otherwise the header is built as HTML of vehicle tags, with transfer tags between them.
        boolean hidePrefixAndMakeBold = detail.details.size() == 1 && detail.details.get(0).isTripSection();
        StringBuilder collapsedTextBuilder = hidePrefixAndMakeBold ? null : new StringBuilder();
        // Each vehicle tag is given the current size of this list as its drawable index, and its
        // icon is added right after, so tag n always refers to drawable n.
        ArrayList collapsedTextDrawables = hidePrefixAndMakeBold ? null : new ArrayList<>();
        // Out time of the previous section (plus following transfers), passed to the next trip view
        long prevOutMillis = Long.MIN_VALUE;
        // prevOutMillis starts at Long.MIN_VALUE, so the first trip gets no earlier out time
        // unless a transfer comes before it. Each transfer adds its length, and each trip resets
        // the value to its own out time.
        for (int i = 0; i < detail.details.size(); i++) {
            CmnGroupFunc.IJourneySectionDetail journeySection = detail.details.get(i);

            // A divider goes before every section except the first.
            if (i > 0) {
                addDivider(li);
            }

            if (journeySection instanceof CmnGroupFunc.TripSectionDetail) {
                CmnGroupFunc.TripSectionDetail tripSection = (CmnGroupFunc.TripSectionDetail) journeySection;

                // When the trip continues in the previous vehicle, a "continues as" row and a
                // divider go before its view. The icon is INVISIBLE rather than GONE, so it keeps
                // its space and the text aligns with the other transfer rows.
                if (tripSection.isSameVehAsPrevTrip) {
                    View delayAsView = li.inflate(R.layout.fj_detail_transfer, rootTrips, false);
                    ImageView img = (ImageView)delayAsView.findViewById(R.id.icon);
                    TextView text = (TextView)delayAsView.findViewById(R.id.text);

                    img.setVisibility(View.INVISIBLE);
                    text.setText(CustomHtml.fromHtml(context, getString(R.string.fj_detail_veh_continues_as).toUpperCase()));

                    rootTrips.addView(delayAsView, rootTrips.indexOfChild(rootRestrictions));

                    addDivider(li);
                }

                // The name combines the prefix with the section index, so it is unique in the
                // list. The same string serves as the shared-element name in the fragment
                // transaction and in the SheetTransform params.
                String transitionName = getString(R.string.trans_name_trip_detail_prefix) + i;
                FjDetailTrip tripView = (FjDetailTrip)li.inflate(R.layout.fj_detail_trip, rootTrips, false);
                tripView.setTransitionName(transitionName);

                // Only a trip view at index 0 shows the header with duration and distance. If the
                // journey starts with a transfer, no trip view has a header, and refreshCollapsed
                // keeps the compact header visible in that case.
                if (i == 0) {
                    tripView.setTripHeaderVisible(true);
                    tripView.setTripHeaderTextRight(durationDistance);
                }
                else
                    tripView.setTripHeaderVisible(false);
                tripView.setTrip(tripSection, prevOutMillis, showOnlineInfos);


                tripView.setOnTripClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the trip detail only while this fragment is resumed and the
                        // feature check passes. The trip is identified by the group id and current
                        // location from the result, the section's trip id, and the destination
                        // place id from the input parameter.
                        if (isResumed() && gct.checkCanUseAppFeature(getMainActivity(), 2L)) {
                            TripDetailFragment.TripDetailFragmentParam param = new TripDetailFragment.TripDetailFragmentParam(detail.getParam().groupId, tripSection.tripSectionId, detail.getParam().currentLocPoint, false, FjDetailFragment.this.activityParam.param.optOrigPlaceIdTo);
                            TripDetailFragment tripDetailFragment = TripDetailFragment.newInstance(getMainActivity().getSuccessorFragmentTag(FjDetailFragment.this, TripDetailFragment.class), param);

                            // This fragment fades out over 240 ms while the tapped trip view
                            // morphs into the next fragment through SheetTransform. Reordering
                            // must be allowed for the postponed and shared-element transitions to
                            // work, and the back-stack entry returns here on Back.
                            Fade tr = new Fade();
                            tr.addTarget(R.id.root_fj_detail_fragment);
                            tr.setDuration(240);
                            setExitTransition(tr);

                            SheetTransform.setupInFragmentFrom(tripDetailFragment, tripView, new SheetTransform.SheetTransitionParams(
                                    ContextCompat.getColor(getContext(), R.color.bg_card_activated),
                                    ContextCompat.getColor(getContext(), R.color.bg_card_normal), transitionName));


                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_frame, tripDetailFragment, tripDetailFragment.getFragmentTag())
                                    .addSharedElement(tripView, transitionName)
                                    .setReorderingAllowed(true)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                });


                if (i == 0) {
                    // Adds an 8 dp top padding to the first trip view only.
                    tripView.setPadding(tripView.getPaddingLeft(), ViewUtils.getPixelsFromDp(context, 8), tripView.getPaddingRight(), tripView.getPaddingBottom());
                }

                rootTrips.addView(tripView, rootTrips.indexOfChild(rootRestrictions));
                tripViews.add(tripView);
                // The out time is passed on as the previous time for the next trip view.
                prevOutMillis = tripSection.getOutDateTime().getMillis();

                if (!hidePrefixAndMakeBold) {
                    if (collapsedTextBuilder.length() > 0)
                        collapsedTextBuilder.append(CustomHtml.getHardSpaces2(i > 0 && detail.details.get(i - 1).isTripSection() ? 2 : 1));
                    collapsedTextBuilder.append(CustomHtml.getVehBaseNameTag(tripSection.tripName.getBaseShortName(), collapsedTextDrawables.size(),
                            CustomHtml.getNotesSymbolTtFontSuffix(tripSection.notes, true), true, tripSection.tripName.hasIdsRouteName()));
                    collapsedTextDrawables.add(tripSection.styledIcon);
                }
            }
            else {
                CmnFindJourneysAlg.FjTransfer transfer = (CmnFindJourneysAlg.FjTransfer) journeySection;

                // A transfer with zero duration and zero distance gets no row and no header tag;
                // its zero length still goes into prevOutMillis below.
                if (transfer.getTimeSpan().isLongerThan(Duration.ZERO) || transfer.getDistance() > 0) {
                    View delayAsView = li.inflate(R.layout.fj_detail_transfer, rootTrips, false);
                    TextView delayAsTextView = (TextView)delayAsView.findViewById(R.id.text);

                    delayAsTextView.setText(CustomHtml.fromHtml(context, TimeAndDistanceUtils.getTransferStringHtml(context, transfer, i == 0, i == detail.details.size() - 1)));

                    rootTrips.addView(delayAsView, rootTrips.indexOfChild(rootRestrictions));

                    if (!hidePrefixAndMakeBold) {
                        if (collapsedTextBuilder.length() > 0)
                            collapsedTextBuilder.append(CustomHtml.getHardSpaces2(1));
                        // Adds a generic transfer icon tag that carries no specific time to the
                        // compact header.
                        collapsedTextBuilder.append(CustomHtml.getTransferTag(Duration.standardMinutes(-1L), -1, getResources().getColor(R.color.ic_color), getResources().getColor(R.color.text_secondary)));
                    }
                }

                prevOutMillis += transfer.getTimeSpan().getMillis();
            }
        }
        if (hidePrefixAndMakeBold)
            tripNamesExpanded.setText(tripViews.get(0).getTripNameText());
        else
            tripNamesExpanded.setText(CustomHtml.fromHtml(context, collapsedTextBuilder.toString(), collapsedTextDrawables));
        // Departure and arrival times go on two lines.
        tripTimesExpanded.setText(TimeAndDistanceUtils.getTimeToString(getContext(), detail.depTime) + "\n" +
                TimeAndDistanceUtils.getTimeToString(getContext(), detail.arrTime));

        // These refreshes read tripViews, which is why they must run after the loop.
        refreshTimeTo();
        headerTextRight.setText(durationDistance);

        refreshRestrAndPrice();
        refreshCollapsed(getIsBottomSheetCollapsedCompletely());
        showContent(canShowOnMap);

        // The map gets the journey only when every section has valid coordinates and a map
        // fragment exists.
        if (canShowOnMap && getMapFragment() != null)
            ((JourneyMapFragment2)getMapFragment()).setFragmentParam(new JourneyMapFragment2.JourneyMapFragment2Param(detail.getParam().groupId, detail.details, false, detail.getParam().currentLocPoint));

        // Invalidates the menu so the symbols item is re-evaluated against the new trip views.
        getMainActivity().supportInvalidateOptionsMenu();

        startPostponedEnterTransition();
    }

    private void addDivider(LayoutInflater li) {
        View divider = li.inflate(R.layout.fj_detail_divider, rootTrips, false);
        ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin += getResources().getDimensionPixelOffset(R.dimen.form_hor_padding);
        rootTrips.addView(divider, rootTrips.indexOfChild(rootRestrictions));
    }

    /**
     * Appends a caption and value row at the end of the price rows and returns it so the caller
     * can adjust its padding.
     */
    private View addPriceRow(LayoutInflater inflater, String caption, String value) {
        View v = inflater.inflate(R.layout.fj_detail_price_row, rootPriceRows, false);
        ((TextView)v.findViewById(R.id.txt_caption)).setText(caption);
        ((TextView)v.findViewById(R.id.txt_value)).setText(value);

        rootPriceRows.addView(v);
        return v;
    }

    /**
     * With stored data that has prices or restrictions, this fills the price rows and the
     * restrictions summary. Otherwise prices are hidden and the restrictions row shows a loading
     * or failure text, or hides when there is no data and nothing is loading. For example, a
     * non-null but empty result with no request running shows the failure text.
     */
    private void refreshRestrAndPrice() {
        boolean showOnlineInfos = getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS);

        rootPriceRows.removeAllViews();
        if (restrAndPrice != null && restrAndPrice.cacheObjectInfo.hasValue() && (!restrAndPrice.priceDetails.isEmpty() || !restrAndPrice.restrictions.isEmpty())) {
            if (restrAndPrice.priceDetails.size() > 0) {
                rootPrice.setVisibility(View.VISIBLE);

                LayoutInflater li = getLayoutInflater();
                for (CrwsCommon.CrwsPriceDetailSection section : restrAndPrice.priceDetails) {
                    View v = addPriceRow(li, getContext().getString(R.string.cgt_fj_detail_crws_price_section), section.section);
                    // Each section heading after the first gets an extra 8 dp top gap; more than
                    // one child means earlier rows already exist.
                    if (rootPriceRows.getChildCount() > 1)
                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + ViewUtils.getPixelsFromDp(getContext(), 8), v.getPaddingRight(), v.getPaddingBottom());

                    for (CrwsCommon.CrwsPriceDetail d : section.details) {
                        if (!TextUtils.isEmpty(d.tariff))
                            addPriceRow(li, getContext().getString(R.string.cgt_fj_detail_crws_price_tariff), d.tariff);

                        // The price detail follows the price in parentheses, for example "P (D)".
                        // The tariff gets its own row only when it is non-empty.
                        String priceText = d.price;
                        if (!TextUtils.isEmpty(d.priceDetail))
                            priceText += " (" + d.priceDetail + ")";
                        addPriceRow(li, getContext().getString(R.string.cgt_fj_detail_crws_price), priceText);
                    }
                }
            }
            else
                rootPrice.setVisibility(View.GONE);

            if (restrAndPrice.restrictions.size() > 0) {
                rootRestrictions.setVisibility(View.VISIBLE);

                // Restrictions marked as exceptions are counted apart from the rest. Any exception
                // tints the icon with the problem color, otherwise the warning color is used, and
                // the text is, for example, "2 …, 1 …" from the two plurals, with an ellipsis
                // added while a request is running.
                int numExc = 0;
                int numExclu = 0;
                for (CrwsCommon.CrwsRestriction res : restrAndPrice.restrictions) {
                    if (res.isException)
                        numExc++;
                    else
                        numExclu++;
                }

                imgRestrictions.setVisibility(View.VISIBLE);
                imgRestrictions.setImageTintList(ColorStateList.valueOf(getResources().getColor(numExc > 0 ? R.color.text_problem : R.color.text_warning)));

                StringBuilder sb = new StringBuilder();
                if (numExc > 0)
                    sb.append(getResources().getQuantityString(R.plurals.crws_exception, numExc, numExc));
                if (numExclu > 0) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getResources().getQuantityString(R.plurals.crws_exclusion, numExclu, numExclu));
                }
                if (showOnlineInfos)
                    sb.append("\u2026");

                txtRestrictions.setText(sb.toString());
            }
            else
                rootRestrictions.setVisibility(View.GONE);
        }
        else {
            rootPrice.setVisibility(View.GONE);

            if (restrAndPrice == null && !showOnlineInfos) {
                rootRestrictions.setVisibility(View.GONE);
            }
            else {
                rootRestrictions.setVisibility(View.VISIBLE);
                imgRestrictions.setVisibility(View.INVISIBLE);
                txtRestrictions.setText(CustomHtml.fromHtml(getContext(), CustomHtml.getFontColorTag(getResources().getString(showOnlineInfos ?
                        R.string.cgt_fj_detail_loading_info_crws :
                        R.string.cgt_fj_detail_loading_info_crws_failed),
                        getResources().getColor(R.color.text_secondary))));
            }
        }
    }

    private void refreshTimeTo() {
        // The first trip view's delay feeds the countdown; Long.MIN_VALUE's int counterpart,
        // Integer.MIN_VALUE, is passed when no trip views exist.
        int delay = tripViews.size() > 0 ? tripViews.get(0).getDelaySeconds() : Integer.MIN_VALUE;

        if (headerTextLeft != null)
            headerTextLeft.setTimeToDeparture(activityParam.depDateTime, delay);
        // The first trip view's header carries its own countdown, updated only when that header is
        // visible.
        if (tripViews.size() > 0 && tripViews.get(0).isTripHeaderVisible())
            tripViews.get(0).setTimeToDeparture(activityParam.depDateTime, delay);
    }

    private void refreshCollapsed(boolean collapsed) {
        // Nothing is drawn before a detail exists, so there is nothing to toggle.
        if (detail == null)
            return;

        // Collapsed shows the compact header with trip names and times and hides the list.
        // Expanded hides the compact header when the first trip view has its own header; otherwise
        // the header stays with only its countdown parts, since names and times are hidden.
        if (collapsed) {
            rootJourneyDetailHeader.setVisibility(View.VISIBLE);
            tripNamesExpanded.setVisibility(View.VISIBLE);
            tripTimesExpanded.setVisibility(View.VISIBLE);
            rootTrips.setVisibility(View.GONE);
        }
        else {
            if (tripViews.size() > 0 && tripViews.get(0).isTripHeaderVisible()) {
                rootJourneyDetailHeader.setVisibility(View.GONE);
            }
            else {
                rootJourneyDetailHeader.setVisibility(View.VISIBLE);
                tripNamesExpanded.setVisibility(View.GONE);
                tripTimesExpanded.setVisibility(View.GONE);
            }
            rootTrips.setVisibility(View.VISIBLE);
        }

        rootJourneyDetailHeader.setClickable(collapsed);
        rootJourneyDetailHeader.setFocusable(collapsed);
    }

    /**
     * Requests online info only when a detail with a non-empty combination id and an activity
     * exist, at least 20 seconds have passed since the last success, no request is running, and
     * delays are enabled in the preferences.
     */
    private void downloadOnlineInfoIfCan() {
        if (detail == null || getMainActivity() == null || TextUtils.isEmpty(detail.crwsCombId))
            return;
        // The timestamps are in milliseconds, so 20 * 1000 is 20 seconds. For example, after a
        // success at 100000, a tick at 110000 is skipped and one at 125000 goes ahead.
        if (Math.abs(SystemClock.elapsedRealtime() - onlineInfoTimestamp) < 20 * 1000)
            return;
        if (!getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS) && gct.getSharedPrefDb().getDelaysEnabled()) {
            ArrayList specs = new ArrayList<>();
            for (CmnGroupFunc.IJourneySectionDetail section : detail.details) {
                if (section.isTripSection()) {
                    CmnGroupFunc.TripSectionDetail tripSection = (CmnGroupFunc.TripSectionDetail) section;
                    // Only trip sections whose online spec is a CrwsTripSpec contribute their trip
                    // description. If none do, no request is sent and nothing is marked as
                    // loading.
                    if (tripSection.getOnlineInfoSpec() instanceof CrwsCommon.CrwsTripSpec)
                        specs.add(((CrwsCommon.CrwsTripSpec) tripSection.getOnlineInfoSpec()).tripDesc);
                }
            }

            if (specs.size() > 0) {
                for (FjDetailTrip tripView : tripViews) {
                    tripView.refreshOnlineInfo(true);
                }

                // Coordinates are requested only if no earlier success included them and the
                // journey can be shown on the map.
                CrwsTasks.CrwsConnectionParam param = new CrwsTasks.CrwsConnectionParam(detail.crwsCombId, ImmutableList.copyOf(specs), !resultWithCoordinatesDownloaded && canShowDetailOnMap(detail));
                getTaskHandler().executeTask(TASK_GET_ONLINE_INFOS_CRWS, param, null, false);

                // Runs after the task is queued, so the restrictions row can switch to its loading
                // text.
                refreshRestrAndPrice();
            }
        }
    }

    /**
     * Every section's in and out place must resolve to a valid point using the current location
     * from the input parameter, and Google Play services must be available. With no sections, only
     * the Play services check decides.
     */
    private boolean canShowDetailOnMap(CmnGroupFunc.GetJourneySectionDetailsResult detail) {
        if (detail == null)
            return false;
        for (CmnGroupFunc.IJourneySectionDetail section : detail.details) {
            if (LocPoint.INVALID.equals(section.getInPlace().getLocPoint(activityParam.param.currentLocPoint)) ||
                    LocPoint.INVALID.equals(section.getOutPlace().getLocPoint(activityParam.param.currentLocPoint)))
                return false;
        }

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * On every minute change or connection event, whichever it is, this refreshes the countdown
     * and retries the online download, subject to its throttle.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver() {
        @Override
        public void onMinuteChangeOrConnected(boolean isMinuteChange) {
            refreshTimeTo();
            downloadOnlineInfoIfCan();
        }
    };

    /**
     * Notes come from the trip views, so the list is empty before showJourney has run or after the
     * content is destroyed.
     */
    private ArrayList<CmnGroupFunc.Note> createSymbolNotesList() {
        ArrayList<CmnGroupFunc.Note> list = new ArrayList<>();

        if (detail != null) {
            for (FjDetailTrip tripView : tripViews) {
                tripView.addSymbolNotes(list);
            }
        }

        return list;
    }


    // region ------------- Tutorials -------------
    private void showTutorialSnapshotsIfNeeded() {
        // Shows a one-time tutorial popup over the snapshot toolbar item once the toolbar has been
        // laid out. The conditions are checked again inside the callback because the view or the
        // flags may have changed, and nothing is shown if the item is missing or not yet measured.
        if (!tutorialSnapshotsShown && !GlobalContext.get().getUsageDb().getDidShowTutorialSnapshots() && getActionToolbar() != null) {
            ViewUtils.addOnGlobalLayoutCalledOnce(getActionToolbar(), new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!tutorialSnapshotsShown && !gct.getUsageDb().getDidShowTutorialSnapshots() && getActionToolbar() != null && getView() != null) {
                        final Toolbar actionToolbar = getActionToolbar();
                        View snapshotsView = actionToolbar.findViewById(R.id.snapshot);
                        if (snapshotsView == null || snapshotsView.getWidth() <= 0)
                            return;

                        final int[] viewPos = new int[2];
                        snapshotsView.getLocationInWindow(viewPos);

                        View v = getLayoutInflater().inflate(R.layout.fj_detail_tutorial_snapshots, null);
                        // The popup fills the screen and is created focusable.
                        final PopupWindow tutorialSnapshotsPopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                        View tutorialCircle = v.findViewById(R.id.tutorial_circle);
                        int tcSize = tutorialCircle.getLayoutParams().width;

                        ViewGroup.MarginLayoutParams tutorialCircleLp = (ViewGroup.MarginLayoutParams) tutorialCircle.getLayoutParams();
                        // Centers the circle on the item. For example, with the item at x 900,
                        // width 96 and a circle of 120, the left margin is 900 + 48 - 60 = 888; a
                        // toolbar of height 168 gives a top margin of (168 - 120) / 2 = 24.
                        tutorialCircleLp.leftMargin = viewPos[0] + snapshotsView.getWidth() / 2 - tcSize / 2;
                        tutorialCircleLp.topMargin =  (actionToolbar.getHeight() - tcSize) / 2;

                        View.OnClickListener dismissListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tutorialSnapshotsPopup.dismiss();
                                // The persistent flag is written only when the button or the
                                // circle is tapped. If the popup closes another way, a later
                                // instance of this fragment may show it again.
                                gct.getUsageDb().setDidShowTutorialSnapshots(true);
                            }
                        };
                        v.findViewById(R.id.btn_understand).setOnClickListener(dismissListener);
                        tutorialCircle.setOnClickListener(dismissListener);

                        // Set before showing, so later layout passes in this fragment cannot open
                        // a second popup.
                        tutorialSnapshotsShown = true;

                        tutorialSnapshotsPopup.setAnimationStyle(android.R.style.Animation_Toast);
                        // Anchored at the window's top-left, which matches the window coordinates
                        // used for the circle margin.
                        tutorialSnapshotsPopup.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, 0, 0);
                    }
                }
            });
        }
    }
    // end-region ------------- Tutorials -------------
}
