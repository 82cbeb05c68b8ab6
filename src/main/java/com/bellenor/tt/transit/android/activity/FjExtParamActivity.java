/*
 * Builds a screen for editing extended journey-search parameters: it loads timetable categories
 * and vehicle categories in one batch task, builds a card of per-category times, accessibility
 * checkboxes and a max-interchanges spinner, plus one card of vehicle-category toggles per list.
 * After loading, the widgets are filled from the FjExtParams passed in the intent, and on leaving
 * they are read back into a new FjExtParams that is returned as the activity result. Depending on
 * a stored usage preference or a question dialog, the result is also merged into the stored
 * defaults. The loaded results and two holder lists mirror the built views, so setTtAndVehCats
 * must run before setFjExtParams or createFjExtParamsIfReady can use them.
 */
package com.bellenor.tt.transit.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.task.TaskCommon.BatchTaskParam;
import com.bellenor.liban.task.TaskCommon.BatchTaskResult;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehicleCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehicleCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehicleCatList;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses.VehCatIdWithState;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.UsageDb;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.Duration;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams.createForGroup;
import static com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams.createForTt;
import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DURATION;

public class FjExtParamActivity extends BaseActivity implements TaskInterfaces.ITaskResultListener {
    /**
     * Intent extra key for the incoming FjExtParams and bundle key for the SavedState in
     * onSaveInstanceState.
     */
    public static final String BUNDLE_KEY = FjExtParamActivity.class.getName();

    public static final String GA_CATEGORY = "FjExtParam";
    public static final String GA_SCREEN_NAME = GA_CATEGORY;

    private static final String TASK_GET_TT_CATS_AND_VEH_CATS = "TASK_GET_TT_CATS_AND_VEH_CATS";

    /**
     * Parameters the screen opened with: used to fill the widgets after loading, as the base that
     * merge combines with the edited values, and to tell whether anything changed on exit.
     */
    private FjExtParams initFjExtParams;

    private Toolbar actionBar;
    private LinearLayout cardsParent;
    /**
     * Null until addTtCatsTimes first runs; setFjExtParams uses that null to skip work before the
     * categories are loaded.
     */
    private Spinner optSpinnerMaxInterchanges;

    private GlobalContext gct;

    /**
     * Both results stay null until loaded or restored; createFjExtParamsIfReady returns null while
     * either is missing.
     */
    private GetTtCatsResult ttCatsResult;
    private GetVehicleCatsResult vehCatsResult;

    /**
     * One holder per timetable category in the order they were added; rebuilt with the views, so
     * indices match the saved expanded flags.
     */
    private final ArrayList<TimesHolder> timesHolders = new ArrayList<>();
    /**
     * Vehicle-category rows, each tagged with its Integer category id, read back by
     * createFjExtParamsIfReady and setFjExtParams.
     */
    private final ArrayList<CheckableLinearLayout> vehCatCheckBoxes = new ArrayList<>();
    /**
     * Shared by all vehicle-category rows; the cast works because it is only attached to
     * CheckableLinearLayout rows.
     */
    private final View.OnClickListener onVehCatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Checkable checkable = (Checkable)v;
            checkable.toggle();
        }
    };

    /**
     * Keeps a checkbox value even when no checkbox is shown, so a value set by setFjExtParams for
     * a category that cannot search that option still comes back out of isChecked.
     */
    private static class CheckBoxWrp {
        private final @Nullable CheckBox optCheckbox;
        private boolean checked;

        /**
         * A null checkbox means the value lives in the checked field instead of a view.
         */
        public CheckBoxWrp(@Nullable CheckBox optCheckbox) {
            this.optCheckbox = optCheckbox;
        }

        public boolean isChecked() {
            return optCheckbox != null ? optCheckbox.isChecked() : checked;
        }

        public void setChecked(boolean checked) {
            if (optCheckbox != null) optCheckbox.setChecked(checked); else this.checked = checked;
        }
    }

    /**
     * Parcelable snapshot of the loaded results, the current edits and each holder's expanded
     * flag; save writes the fields in the same order the ApiDataInput constructor reads them, so
     * both must change together.
     */
    public static class SavedState extends ApiParcelable {
        private final GetTtCatsResult ttCatsResult;
        private final GetVehicleCatsResult vehCatsResult;
        private final FjExtParams fjExtParam;
        /**
         * One flag per TimesHolder, in timesHolders order.
         */
        private final ImmutableList<Boolean> timesHolderExpanded;

        public SavedState(GetTtCatsResult ttCatsResult, GetVehicleCatsResult vehCatsResult,
                          FjExtParams fjExtParam, ImmutableList<Boolean> timesHolderExpanded) {
            this.ttCatsResult = ttCatsResult;
            this.vehCatsResult = vehCatsResult;
            this.fjExtParam = fjExtParam;
            this.timesHolderExpanded = timesHolderExpanded;
        }

        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
            @Override public SavedState create(ApiDataInput in) { return new SavedState(in); }
            @Override public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
        /**
         * The three objects are optional and may come back null when the screen was saved before
         * loading finished.
         */
        public SavedState(ApiDataInput in) {
            ttCatsResult = in.readOptObject(GetTtCatsResult.CREATOR);
            vehCatsResult = in.readOptObject(GetVehicleCatsResult.CREATOR);
            fjExtParam = in.readOptObject(FjExtParams.CREATOR);
            timesHolderExpanded = in.readBooleans();
        }
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeOpt(ttCatsResult, flags);
            out.writeOpt(vehCatsResult, flags);
            out.writeOpt(fjExtParam, flags);
            out.writeBooleans(timesHolderExpanded);
        }

        public GetTtCatsResult getTtCatsResult() {
            return ttCatsResult;
        }

        public GetVehicleCatsResult getVehCatsResult() {
            return vehCatsResult;
        }

        public FjExtParams getFjExtParam() {
            return fjExtParam;
        }

        public ImmutableList<Boolean> getTimesHolderExpanded() {
            return timesHolderExpanded;
        }
    }

    /**
     * Widgets for one timetable category; the five checkboxes are not inside root but are inserted
     * into the shared parent layout by setupCheckbox.
     */
    private static class TimesHolder {
        public final int ttCatId;

        public final View subcontent;
        public final ImageView iconExpand;

        public final Spinner spinnerMinInterchangeTime;
        public final Spinner spinnerMaxTransferTime;
        public final Spinner spinnerMaxTransferTimeBeginEnd;
        public final CheckBoxWrp chbOnlyBarrierFreeTrips;
        public final CheckBoxWrp chbOnlyBarrierFreeStops;
        public final CheckBoxWrp chbOnlyWheelchairTransport;
        public final CheckBoxWrp chbOnlyChildrenTransport;
        public final CheckBoxWrp chbOnlyBikeTransport;

        /**
         * Each setupCheckbox call inserts its checkbox right before max_interchanges_parent, so
         * checkboxes keep the order of these calls and sit above the max-interchanges row.
         */
        public TimesHolder(TtCat ttCat, View root, ViewGroup parentLayout, LayoutInflater inflater) {
            this.ttCatId = ttCat.id;

            this.subcontent = root.findViewById(R.id.subcontent);
            this.iconExpand = (ImageView)root.findViewById(R.id.icon_expand);

            this.spinnerMinInterchangeTime = (Spinner)root.findViewById(R.id.spinner_min_interchange_time);
            this.spinnerMaxTransferTime = (Spinner)root.findViewById(R.id.spinner_max_transfer_time);
            this.spinnerMaxTransferTimeBeginEnd = (Spinner)root.findViewById(R.id.spinner_max_transfer_time_begin_end);
            this.chbOnlyBarrierFreeTrips = setupCheckbox(ttCat.canSearchBarrierFreeTrips, ttCat, R.string.fj_ext_param_only_barrier_free_trips, parentLayout, inflater);
            this.chbOnlyBarrierFreeStops = setupCheckbox(ttCat.canSearchBarrierFreeStops, ttCat, R.string.fj_ext_param_only_barrier_free_stops, parentLayout, inflater);
            this.chbOnlyWheelchairTransport = setupCheckbox(ttCat.canSearchWheelchairTransport, ttCat, R.string.fj_ext_param_only_wheelchair_transport, parentLayout, inflater);
            this.chbOnlyChildrenTransport = setupCheckbox(ttCat.canSearchChildrenTransport, ttCat, R.string.fj_ext_param_only_children_transport, parentLayout, inflater);
            this.chbOnlyBikeTransport = setupCheckbox(ttCat.canSearchBikeTransport, ttCat, R.string.fj_ext_param_only_bike_transport, parentLayout, inflater);
        }

        /**
         * Adds a labeled checkbox only when the category supports the option; the label appends
         * the category name, e.g. label text plus " (name)".
         */
        private CheckBoxWrp setupCheckbox(boolean canSearch, TtCat ttCat, int labelResId, ViewGroup parentLayout, LayoutInflater inflater) {
            if (canSearch) {
                CheckBox cb = (CheckBox)inflater.inflate(R.layout.fj_ext_param_checkbox, parentLayout, false);
                cb.setText(parentLayout.getContext().getString(labelResId)+" ("+ttCat.name+")");
                // The insert index is re-read each call, so every new checkbox lands after the
                // previously inserted ones and before the max-interchanges row.
                int indexInsert = parentLayout.indexOfChild(parentLayout.findViewById(R.id.max_interchanges_parent));
                // At index 0 the checkbox becomes the first child of the card content, so it gets
                // a 6dp top margin.
                if (indexInsert == 0) //is first - fix (++ margin)
                    ((ViewGroup.MarginLayoutParams)cb.getLayoutParams()).topMargin = cb.getResources().getDimensionPixelOffset(R.dimen.dp6);
                parentLayout.addView(cb, indexInsert);
                return new CheckBoxWrp(cb);
            } else {
                // No view is created; the wrapper starts unchecked and only holds a value.
                return new CheckBoxWrp(null);
            }
        }
    }

    /**
     * Uses BUNDLE_KEY, the same key onCreate reads the params from.
     */
    public static Intent createIntent(Context context, FjExtParams fjExtParams) {
        Intent ret = new Intent(context, FjExtParamActivity.class);
        ret.putExtra(BUNDLE_KEY, fjExtParams);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWrappedWithNavDrawer(R.layout.fj_ext_param_activity, true, false, true);

        actionBar = (Toolbar) findViewById(R.id.action_bar);
        cardsParent = (LinearLayout) findViewById(R.id.cards_parent);

        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initFjExtParams = getIntent().getParcelableExtra(FjExtParams.class.getName());
        gct = GlobalContext.get(this);

        // The default result is cancel, so leaving through discard or any path that skips
        // finishWithResult reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // This later read, under BUNDLE_KEY, is the value the rest of the activity uses.
        initFjExtParams = getIntent().getParcelableExtra(BUNDLE_KEY);
        gct = GlobalContext.get();

        // A restore only rebuilds the UI when all three saved objects are present; otherwise the
        // fields stay null and the load task below runs again.
        if (savedInstanceState != null) {
            SavedState savedState = savedInstanceState.getParcelable(BUNDLE_KEY);
            if (savedState.getTtCatsResult() != null && savedState.getVehCatsResult() != null &&
                    savedState.getFjExtParam() != null) {
                // force is true so the cards are always rebuilt for the new views, then values and
                // expanded states are applied on top.
                setTtAndVehCats(savedState.getTtCatsResult(), savedState.getVehCatsResult(), true);
                setFjExtParams(savedState.getFjExtParam());
                // Each flag maps to the holder at the same index; the holders were just rebuilt
                // from the same ttCatsResult, so the counts match.
                for (int i = 0; i < savedState.getTimesHolderExpanded().size(); i++)
                    setTimesHolderExpanded(timesHolders.get(i), savedState.getTimesHolderExpanded().get(i));
            }
        }

        // Starts loading only when nothing was restored and the task is not already running for
        // this key.
        if (vehCatsResult == null && !getTaskHandler().containsTask(TASK_GET_TT_CATS_AND_VEH_CATS)) {
            IGroupId groupId = gct.getCommonDb().getSelectedGroupId();

            // The result order follows this list: index 0 is timetable categories, index 1 is
            // vehicle categories, which onTaskCompleted relies on.
            BatchTaskParam taskParamTtCats = new BatchTaskParam(ImmutableList.of(
                    gct.getFactory().createGetTtCatsParam(groupId),
                    gct.getFactory().createGetVehicleCatsParam(groupId)));
            getTaskHandler().executeTask(TASK_GET_TT_CATS_AND_VEH_CATS, taskParamTtCats, null, true);
        }
    }

    /**
     * Expanded state is taken from each holder's subcontent visibility; createFjExtParamsIfReady
     * yields null before loading, which the restore in onCreate then skips.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ImmutableList.Builder<Boolean> timesExpanded = ImmutableList.builder();
        for (TimesHolder th : timesHolders) timesExpanded.add(isTimesHolderExpanded(th));
        outState.putParcelable(BUNDLE_KEY, new SavedState(ttCatsResult, vehCatsResult, createFjExtParamsIfReady(), timesExpanded.build()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fj_ext_param_activity_menu, menu);
        return true;
    }

    /**
     * Up navigation behaves like back; discard leaves with the cancel result; save and restore act
     * on stored defaults and keep the screen open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(true, false);
            return true;
        } else if (item.getItemId() == R.id.discard) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Discard", "", 0);
            // Finishes without setting a result, so the RESULT_CANCELED set in onCreate is
            // returned.
            finish();
            return true;
        } else if (itemId == R.id.save) {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Save", "", 0);
            FjExtParams fjExtParams = createFjExtParamsIfReady();
            // Writes the edited values into the stored defaults; nothing happens before the
            // categories have loaded.
            if (fjExtParams != null && ttCatsResult != null)
                gct.getCommonDb().mergeDefaultFjExtParams(fjExtParams);
            return true;
        } else if (itemId == R.id.restore) { //restore
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Restore", "", 0);
            // Resets the stored defaults and then shows FjExtParams.DEFAULT in the widgets, while
            // the screen stays open.
            gct.getCommonDb().restoreDefaultfFjExtParams();
            setFjExtParams(FjExtParams.DEFAULT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getOptTrackScreenName() {
        return GA_SCREEN_NAME;
    }

    /**
     * Back goes through finishWithResult, which may show the question dialog instead of closing.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(true, false);
    }

    /**
     * Only the category load task is expected here; any other task id throws.
     */
    @Override
    public void onTaskCompleted(String taskId, ITaskResult taskResult, Bundle extras) {
        if (taskId.equals(TASK_GET_TT_CATS_AND_VEH_CATS)) {
            BatchTaskResult taskResultTtAndVeh = (BatchTaskResult)taskResult;
            if (taskResultTtAndVeh.isValidResult()) {
                // Casts follow the order the two params were put into the BatchTaskParam in
                // onCreate.
                GetTtCatsResult ttCatsRes = (GetTtCatsResult)taskResultTtAndVeh.getResults().get(0);
                GetVehicleCatsResult vehCatsRes = (GetVehicleCatsResult)taskResultTtAndVeh.getResults().get(1);
                // Each result is checked on its own, so the first failing one has its error shown
                // and no cards are built.
                if (!ttCatsRes.isValidResult()) {
                    getSimpleDialogs().showErrorMsg(gct, ttCatsRes, true);
                } else if (!vehCatsRes.isValidResult()) {
                    getSimpleDialogs().showErrorMsg(gct, vehCatsRes, true);
                } else {
                    // Build the views first, then fill them from the incoming params;
                    // setFjExtParams does nothing before the views exist.
                    setTtAndVehCats(ttCatsRes, vehCatsRes, false);
                    setFjExtParams(initFjExtParams);
                }
            } else {
                getSimpleDialogs().showErrorMsg(gct, taskResultTtAndVeh, true);
            }
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Returns true only when the activity set RESULT_OK and finished; false when data is not
     * loaded yet or the dialog was shown. checkAlsoPrefs lets the stored preference decide, and
     * merge forces a write to the defaults.
     */
    private boolean finishWithResult(boolean checkAlsoPrefs, boolean merge) {
        FjExtParams fjExtParams = createFjExtParamsIfReady();
        if (fjExtParams != null) {
            // With the preference set to ask and changed values, the dialog takes over and calls
            // back with checkAlsoPrefs false, so it is not shown twice.
            if (checkAlsoPrefs && gct.getUsageDb().getFjExtParamAction() == UsageDb.FJ_EXT_PARAM_ACTION_ASK && !initFjExtParams.isEqualTo(fjExtParams)) {
                new FjExtParamQuestionDialog().show(getSupportFragmentManager(), FjExtParamQuestionDialog.FRAGMENT_TAG);
                return false;
            } else {
                // Merges when told to, or when the preference says save and something changed;
                // e.g. preference DONT_SAVE with changes returns the result without merging.
                if (merge || (checkAlsoPrefs && gct.getUsageDb().getFjExtParamAction() == UsageDb.FJ_EXT_PARAM_ACTION_SAVE && !initFjExtParams.isEqualTo(fjExtParams)))
                    gct.getCommonDb().mergeDefaultFjExtParams(fjExtParams);
                ActivityUtils.setResultParcelable(this, RESULT_OK, fjExtParams);
                finish();
                return true;
            }
        }
        // Reached before loading finishes, so the screen stays open and nothing is returned.
        return false;
    }

    /**
     * Reads every widget into a new FjExtParams, or returns null while either load result is
     * missing.
     */
    private @Nullable FjExtParams createFjExtParamsIfReady() {
        if (ttCatsResult != null && vehCatsResult != null) {
            ArrayList<FjCommonParamsTtCat> paramsTtCats = new ArrayList<>();
            for (TimesHolder th : timesHolders) {
                // The argument order matters here: bike transport comes before children transport,
                // unlike the order of the holder's fields.
                paramsTtCats.add(new FjCommonParamsTtCat(th.ttCatId, createForTt(
                        getSpinnerTimeValue(this, th.spinnerMinInterchangeTime.getSelectedItemPosition(), R.array.fj_ext_param_min_interchange_time_values),
                        getSpinnerTimeValue(this, th.spinnerMaxTransferTime.getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values),
                        getSpinnerTimeValue(this, th.spinnerMaxTransferTimeBeginEnd.getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values),
                        th.chbOnlyBarrierFreeTrips.isChecked(), th.chbOnlyBarrierFreeStops.isChecked(), th.chbOnlyWheelchairTransport.isChecked(),
                        th.chbOnlyBikeTransport.isChecked(), th.chbOnlyChildrenTransport.isChecked())));
            }
            // Each row's tag holds the vehicle-category id set in addVehCats.
            ArrayList<VehCatIdWithState> vehCatIdWithState = new ArrayList<>();
            for (CheckableLinearLayout vc : vehCatCheckBoxes) {
                vehCatIdWithState.add(new VehCatIdWithState((Integer)vc.getTag(), vc.isChecked()));
            }

            // Sorting gives both lists a fixed order that does not depend on the order the views
            // were added.
            Collections.sort(paramsTtCats);
            Collections.sort(vehCatIdWithState);

            FjExtParams nonMerged = new FjExtParams(ImmutableList.copyOf(vehCatIdWithState),
                    ImmutableList.copyOf(paramsTtCats),
                    createForGroup(getSpinnerValue(this, optSpinnerMaxInterchanges.getSelectedItemPosition(), R.array.fj_ext_param_max_interchanges_values)));
            // The returned value is what initFjExtParams.merge makes of the values collected here.
            return initFjExtParams.merge(nonMerged);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds every card when either result differs from the current one or force is set; equal
     * results without force leave the views and their edits alone.
     */
    private void setTtAndVehCats(GetTtCatsResult ttCatsResult, GetVehicleCatsResult vehCatsResult, boolean force) {
        if (!equalsCheckNull(this.ttCatsResult, ttCatsResult) || !equalsCheckNull(this.vehCatsResult, vehCatsResult) || force) {
            this.ttCatsResult = ttCatsResult;
            this.vehCatsResult = vehCatsResult;
            // Removing all cards first, then adding the times card before the vehicle cards, keeps
            // the interchanges card on top.
            cardsParent.removeAllViews();
            addTtCatsTimes(ttCatsResult);
            addVehCats(vehCatsResult);
        }
    }

    /**
     * Builds the single interchanges card: the max-interchanges spinner, and for each timetable
     * category a times section plus its checkboxes.
     */
    private void addTtCatsTimes(GetTtCatsResult ttCatsResult) {
        // Cleared so holders from an earlier build don't outlive their views.
        timesHolders.clear();
        LayoutInflater inflater = LayoutInflater.from(this);
        int dividerColor = getResources().getColor(R.color.divider);
        int spacingDp8 = ViewUtils.getPixelsFromDp(this, 8);

        // This replaces optSpinnerMaxInterchanges with the new card's spinner on every rebuild.
        View card = inflater.inflate(R.layout.fj_ext_param_card_interchanges, cardsParent, false);
        final LinearLayout cardContentFrame = (LinearLayout)card.findViewById(R.id.content_frame);
        optSpinnerMaxInterchanges = (Spinner) cardContentFrame.findViewById(R.id.spinner_max_interchanges);
        setupSpinner(optSpinnerMaxInterchanges, R.array.fj_ext_param_max_interchanges_entries);

        // With zero or one category there is no collapsible title above the row, so its minimum
        // height is dropped and its top padding set to 6dp.
        if (ttCatsResult.ttCats.size() <= 1) {
            View maxInterchangesParent = cardContentFrame.findViewById(R.id.max_interchanges_parent);
            maxInterchangesParent.setMinimumHeight(0);
            int dp6Top = ViewUtils.getPixelsFromDp(this, 6);
            maxInterchangesParent.setPadding(maxInterchangesParent.getPaddingLeft(), dp6Top,
                    maxInterchangesParent.getPaddingRight(), maxInterchangesParent.getPaddingBottom());
        }

        // With several categories a 1px divider inset 8dp on each side goes before every section,
        // the first included.
        for (final TtCat ttCat : ttCatsResult.ttCats) {
            if (ttCatsResult.ttCats.size() > 1) {
                View separator = new View(this);
                separator.setBackgroundColor(dividerColor);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                separatorParams.leftMargin = spacingDp8;
                separatorParams.rightMargin = spacingDp8;
                separator.setLayoutParams(separatorParams);
                cardContentFrame.addView(separator);
            }
            View content = inflater.inflate(R.layout.fj_ext_param_content_times, cardContentFrame, false);

            View titleTab = (View) content.findViewById(R.id.btn_expand);
            // Constructing the holder also inserts its checkboxes into cardContentFrame, before
            // the content view is added below.
            final TimesHolder t = new TimesHolder(ttCat, content, cardContentFrame, inflater);

            setupSpinner(t.spinnerMinInterchangeTime, R.array.fj_ext_param_min_interchange_time_entries);
            setupSpinner(t.spinnerMaxTransferTime, R.array.fj_ext_param_max_transfer_time_entries);
            setupSpinner(t.spinnerMaxTransferTimeBeginEnd, R.array.fj_ext_param_max_transfer_time_entries);

            // Several categories get a collapsible title, e.g. "<other settings> - BUS", toggled
            // by tapping; a single category has the title hidden and its settings always shown.
            if (ttCatsResult.ttCats.size() > 1) {
                ((TextView)titleTab.findViewById(R.id.subtitle)).setText(getString(R.string.fj_ext_param_other_settings)+" - "+ttCat.name.toUpperCase());
                titleTab.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { setTimesHolderExpanded(t, !isTimesHolderExpanded(t)); }
                });
            } else {
                titleTab.setVisibility(View.GONE);
                t.subcontent.setVisibility(View.VISIBLE);
            }

            // The holder is added in the same order as the sections, which the saved expanded
            // flags depend on.
            timesHolders.add(t);
            cardContentFrame.addView(content);
        }

        cardsParent.addView(card);
    }

    /**
     * Adds one card per vehicle-category list, each row starting checked and tagged with its
     * category id.
     */
    private void addVehCats(GetVehicleCatsResult vehCatsResult) {
        // Cleared so only rows of the current build are read back.
        vehCatCheckBoxes.clear();
        LayoutInflater inflater = LayoutInflater.from(this);

        int dividerColor = getResources().getColor(R.color.divider);
        int spacingDp8 = ViewUtils.getPixelsFromDp(this, 8);

        for (VehicleCatList vehCatList : vehCatsResult.lists) {
            View card = inflater.inflate(R.layout.fj_ext_param_vehcat_category, cardsParent, false);
            LinearLayout cardContentFrame = (LinearLayout)card.findViewById(R.id.content_frame);

            // A title is set only when there is more than one list; an unknown category id leaves
            // the subtitle empty and the title has no " - " suffix.
            if (vehCatsResult.lists.size() > 1) {
                TextView title = (TextView)card.findViewById(R.id.title);
                String subtitle = "";
                switch (vehCatList.categoryId) {
                    case VehicleCatList.CATEGORY_ID_TRAIN: subtitle = getString(R.string.fj_ext_param_veh_cat_train); break;
                    case VehicleCatList.CATEGORY_ID_BUS: subtitle = getString(R.string.fj_ext_param_veh_cat_bus); break;
                    case VehicleCatList.CATEGORY_ID_CITY: subtitle = getString(R.string.fj_ext_param_veh_cat_city); break;
                    default: break;
                }
                title.setText(getString(R.string.fj_ext_param_veh_cats)+(!TextUtils.isEmpty(subtitle) ? " - " + subtitle : ""));
            }

            // Dividers go between rows, not before the first row of a card.
            boolean firstCheckBox = true;
            for (final VehicleCat vehCat : vehCatList.vehicleCats) {
                if (!firstCheckBox) {
                    View separator = new View(FjExtParamActivity.this);
                    separator.setBackgroundColor(dividerColor);
                    LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    separatorParams.leftMargin = spacingDp8;
                    separatorParams.rightMargin = spacingDp8;
                    separator.setLayoutParams(separatorParams);
                    cardContentFrame.addView(separator);
                } else {
                    firstCheckBox = false;
                }

                CheckableLinearLayout vehCatFrame = (CheckableLinearLayout)inflater.inflate(R.layout.fj_ext_param_vehcat, cardContentFrame, false);
                ((TextView)vehCatFrame.findViewById(R.id.text)).setText(vehCat.name);
                // Starts checked; setFjExtParams later unchecks only categories stored as
                // disabled.
                vehCatFrame.setChecked(true);
                vehCatFrame.setOnClickListener(onVehCatClickListener);
                // The tag is the autoboxed Integer id that later code casts back with (Integer).
                vehCatFrame.setTag(vehCat.id);
                vehCatCheckBoxes.add(vehCatFrame);
                cardContentFrame.addView(vehCatFrame);
            }

            cardsParent.addView(card);
        }
    }

    /**
     * Pushes params into the widgets; a no-op until addTtCatsTimes has created the spinner.
     */
    private void setFjExtParams(FjExtParams fjExtParams) {
        if (optSpinnerMaxInterchanges != null) {
            FjAlgParams groupParams = fjExtParams.getGroupAlgParams();

            optSpinnerMaxInterchanges.setSelection(getSpinnerSelection(this, groupParams.getMaxInterchanges(), R.array.fj_ext_param_max_interchanges_values));

            HashMap<Integer, FjCommonParamsTtCat> mapTtCat = new HashMap<>();
            // Keyed by category id; if the same id appears twice, the later entry wins.
            for (FjCommonParamsTtCat ttCat : fjExtParams.getParamsTtCats()) mapTtCat.put(ttCat.ttCatId, ttCat);

            for (TimesHolder th : timesHolders) {
                // A category missing from the params falls back to FjAlgParams.DEFAULT for all its
                // settings.
                FjAlgParams ttParams = (mapTtCat.get(th.ttCatId) != null ? mapTtCat.get(th.ttCatId).ttAlgParams : FjAlgParams.DEFAULT);
                th.chbOnlyBarrierFreeTrips.setChecked(ttParams.isOnlyBarrierFreeTrips());
                th.chbOnlyBarrierFreeStops.setChecked(ttParams.isOnlyBarrierFreeStops());
                th.chbOnlyWheelchairTransport.setChecked(ttParams.isOnlyTrainWheelchairTransport());
                th.chbOnlyChildrenTransport.setChecked(ttParams.isOnlyTrainChildrenTransport());
                th.chbOnlyBikeTransport.setChecked(ttParams.isOnlyTrainBikeTransport());
                th.spinnerMinInterchangeTime.setSelection(getSpinnerTimeSelection(this, ttParams.createMinInterchangeTime(), R.array.fj_ext_param_min_interchange_time_values));
                th.spinnerMaxTransferTime.setSelection(getSpinnerTimeSelection(this, ttParams.createMaxTransferTime(), R.array.fj_ext_param_max_transfer_time_values));
                th.spinnerMaxTransferTimeBeginEnd.setSelection(getSpinnerTimeSelection(this, ttParams.createMaxTransferTimeBeginEnd(), R.array.fj_ext_param_max_transfer_time_values));
            }

            // Rows whose id is missing from the params are shown checked, so new vehicle
            // categories start enabled.
            HashMap<Integer, VehCatIdWithState> mapVehCats = new HashMap<>();
            for (VehCatIdWithState vci : fjExtParams.getVehCatIdWithStates()) mapVehCats.put(vci.getVehCatId(), vci);

            for (CheckableLinearLayout vehCatFrame : vehCatCheckBoxes) {
                VehCatIdWithState vci = mapVehCats.get((Integer)vehCatFrame.getTag());
                vehCatFrame.setChecked(vci == null || vci.getEnabled());
            }
        }
    }

    /**
     * Expanded state is not stored anywhere else; it is read from subcontent visibility.
     */
    private static boolean isTimesHolderExpanded(TimesHolder timesHolder) {
        return timesHolder.subcontent.getVisibility() == View.VISIBLE;
    }
    /**
     * Swaps the arrow icon along with the visibility, so icon and state always match.
     */
    private void setTimesHolderExpanded(TimesHolder timesHolder, boolean expanded) {
        if (expanded) {
            timesHolder.subcontent.setVisibility(View.VISIBLE);
            timesHolder.iconExpand.setImageResource(R.drawable.ic_expand_less_black_24dp);
        } else {
            timesHolder.subcontent.setVisibility(View.GONE);
            timesHolder.iconExpand.setImageResource(R.drawable.ic_expand_more_black_24dp);
        }
    }

    /**
     * Finds the position whose values-array entry equals currentValue, falling back to position 0;
     * e.g. values {"0","1","2"} and 2 gives position 2, and 5 gives 0. Each entry must parse as an
     * integer.
     */
    private static int getSpinnerSelection(Context context, int currentValue, int valuesArrayRes) {
        String[] values = context.getResources().getStringArray(valuesArrayRes);
        for (int i = 0; i < values.length; i++) if (Integer.valueOf(values[i]) == currentValue) return i;
        return 0;
    }
    /**
     * MIN_VALUE_DURATION maps to -1, and other durations map to whole minutes, e.g. 10 minutes
     * looks up "10".
     */
    private static int getSpinnerTimeSelection(Context context, Duration currentValue, int valuesArrayRes) {
        // getStandardMinutes drops leftover seconds, so 90 seconds looks up "1".
        int cv = (currentValue.equals(MIN_VALUE_DURATION) ? -1 : (int)currentValue.getStandardMinutes());
        return getSpinnerSelection(context, cv, valuesArrayRes);
    }
    /**
     * The position comes from a spinner filled from the matching *_entries array, so each entries
     * array must line up with its *_values array in order and length.
     */
    private static int getSpinnerValue(Context context, int position, int valuesArrayRes) {
        return Integer.valueOf(context.getResources().getStringArray(valuesArrayRes)[position]);
    }
    /**
     * Inverse of getSpinnerTimeSelection: a negative entry such as "-1" gives MIN_VALUE_DURATION,
     * and "15" gives 15 minutes.
     */
    private static Duration getSpinnerTimeValue(Context context, int position, int valuesArrayRes) {
        int value = getSpinnerValue(context, position, valuesArrayRes);
        return (value < 0 ? MIN_VALUE_DURATION : Duration.standardMinutes(value));
    }

    /**
     * Fills the spinner with the strings of the given array; callers pass the *_entries arrays,
     * while positions are turned into values through the separate *_values arrays.
     */
    private static void setupSpinner(Spinner spinner, int valuesArrayRes) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(),
                R.layout.fj_ext_param_spinner_item,
                spinner.getResources().getStringArray(valuesArrayRes));
        adapter.setDropDownViewResource(R.layout.fj_ext_param_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Asks whether changed parameters should also become the stored defaults; its checkbox makes
     * the answer the stored preference instead of asking again.
     */
    public static class FjExtParamQuestionDialog extends BaseDialogFragmentExt {
        public static final String FRAGMENT_TAG = FjExtParamQuestionDialog.class.getSimpleName();

        private static final String GA_CATEGORY = "FjExtParamQuestion";
        private static final String BUNDLE_CHECKED = "BUNDLE_CHECKED";

        private CheckBox checkBox;
        private GlobalContext gct;

        /**
         * The checkbox state is restored after recreation, and the show event is sent only the
         * first time the dialog is created.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            gct = GlobalContext.get(getActivity());

            View content = getActivity().getLayoutInflater().inflate(R.layout.fj_ext_param_question_dialog, null);
            checkBox = (CheckBox)content.findViewById(R.id.checkbox);
            if (savedInstanceState != null)
                checkBox.setChecked(savedInstanceState.getBoolean(BUNDLE_CHECKED));
            else
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);

            builder.setView(content);
            // Positive: stores SAVE when the box is checked, otherwise keeps ASK, then finishes
            // with a merge into the defaults.
            builder.setPositiveButton(R.string.fj_ext_param_save_short, (d,w) -> {
                gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? UsageDb.FJ_EXT_PARAM_ACTION_SAVE : UsageDb.FJ_EXT_PARAM_ACTION_ASK);
                ((FjExtParamActivity)getActivity()).finishWithResult(false, true);
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", checkBox.isChecked() ? 1 : 0);
                dismiss();
            });
            // Negative: stores DONT_SAVE when the box is checked, otherwise keeps ASK, then
            // finishes without merging.
            builder.setNegativeButton(R.string.fj_ext_param_only_current_search, (d,w) -> {
                gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? UsageDb.FJ_EXT_PARAM_ACTION_DONT_SAVE : UsageDb.FJ_EXT_PARAM_ACTION_ASK);
                ((FjExtParamActivity)getActivity()).finishWithResult(false, false);
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", checkBox.isChecked() ? 1 : 0);
                dismiss();
            });

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(android.os.Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(BUNDLE_CHECKED, checkBox.isChecked());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
        }
    }
}
