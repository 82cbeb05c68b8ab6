/*
 * Drives the journey-search form: the user picks start, end and via places, a departure or arrival
 * time and extra search options, then the fragment runs a background search task and, when it
 * returns, replaces itself with the result fragment. onCreate restores or creates the session
 * state, onCreateViewExt wires every view callback, onShowGui registers the broadcast receivers
 * and location tasks, and onHideGui removes them again and stores the selected tab. Place
 * suggestions for the start and end fields come from autocomplete tasks, whose results arrive in
 * onTaskCompleted. In single-pane mode the same form can switch to a compact bottom panel over a
 * map fragment, and the bottomPanelGui flag and the bp views hold that mode across redraws and
 * saved state. Picking a "current location" place inserts a location task between the form and the
 * search.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.ProgressDialog;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocPointEx;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.Common;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.BaseActivity;
import com.bellenor.tt.transit.android.activity.FjExtParamActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DatePickerDialog;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.transitions.EmptyTransition;
import com.bellenor.tt.transit.android.transitions.FabTransform;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.FragmentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjParamExpanded;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.FjParamPlaceGroup;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlace;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Acts as the target for its own dialogs, its child tab fragments, the autocomplete fragment, the
 * location handler and the task handler, so most results come back through the interface methods
 * below and are routed by tag or task name.
 */
public class FjParamFragment extends MainFragment implements TaskInterfaces.ITaskResultListener,
        DateTimePickerDialog.OnDateTimePickerDialogDoneListener, LocationHandler.LocationHandlerListener,
        PromptDialog.OnPromptDialogDone, ProgressDialog.OnProgressDialogCancel, Ac2Fragment.IAcFragmentTarget,
        DatePickerDialog.OnDatePickerDialogDoneListener,
        FjParamFavHistFragment.IFjParamFavHistTarget,
        FjParamFromToFragment.IFjParamFromToTarget,
        ViaDialog.OnViaDialogResultListener {
    public static final String FRAGMENT_TAG = FjParamFragment.class.getSimpleName();

    public static final String GA_SCREEN_NAME = "FjParam";
    public static final String GA_CATEGORY = "FjParam";
    /**
     * Events about executed searches and their parameters use this category, while taps on the
     * form's controls use GA_CATEGORY.
     */
    private static final String GA_CATEGORY_FJ_SEARCH = "FjSearch";

    /**
     * These tags name the child dialogs, and onPromptDialogDone and onProgressDialogCancel route
     * on them, throwing for any tag they do not know.
     */
    private static final String DIALOG_CLEAR_HISTORY = "DIALOG_CLEAR_HISTORY";
    private static final String DIALOG_LOC_PROVIDER_DISABLED = "DIALOG_LOC_PROVIDER_DISABLED";
    private static final String DIALOG_GET_CURR_LOC_PROGRESS = "DIALOG_GET_CURR_LOC_PROGRESS";
    private static final String DIALOG_SET_LICENSE_TO = "DIALOG_SET_LICENSE_TO";

    /**
     * The pager order below is also the order used when the selected tab is saved to and restored
     * from the usage db as 0, 1 or 2.
     */
    private static final int TABS_COUNT = 3;
    private static final int TAB_FROM_TO = 0;
    private static final int TAB_HISTORY = 1;
    private static final int TAB_FAVORITES = 2;

    /**
     * The continuous task runs while the GUI is shown, and the second task runs only while a
     * current-location place needs a fix before searching.
     */
    private static final String LOC_TASK_NETWORK_CONTINUOUS = "LOC_TASK_NETWORK_CONTINUOUS";
    private static final String LOC_TASK_GET_CURR_LOCATION = "LOC_TASK_GET_CURR_LOCATION";

    /**
     * The task handler keys tasks by these names, so starting a task under a name already running
     * is avoided with containsTask checks elsewhere.
     */
    private static final String TASK_AC_PLACE_FROM = "TASK_AC_PLACE_FROM";
    private static final String TASK_AC_PLACE_TO = "TASK_AC_PLACE_TO";
    private static final String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";
    private static final String TASK_BATCH = "TASK_BATCH";
    /**
     * Indices into the batch result list; they must match the order refreshPlaceFrom uses when it
     * builds the BatchTaskParam, with the POI check first and the start-place autocomplete second.
     */
    private static final int TASK_BATCH_CHECK_POI_EXISTS_IND = 0;
    private static final int TASK_BATCH_AC_PLACE_FROM_IND = TASK_BATCH_CHECK_POI_EXISTS_IND + 1;

    /**
     * Stored in the start-place autocomplete task data so onTaskCompleted knows whether to chain a
     * refresh of the end-place suggestions.
     */
    private static final String BUNDLE_REFRESH_PLACE_TO_TOO = "BUNDLE_REFRESH_PLACE_TO_TOO";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Scratch rectangle that refreshPagerHeight reuses on every layout pass, so it does not
     * allocate a new Rect each time.
     */
    private final Rect tmpRect = new Rect();
    private final BottomPanelGlobalLayoutListener bottomPanelGlobalLayoutListener = new BottomPanelGlobalLayoutListener();
    /**
     * One holder per place row in the bottom panel, in the same order as the rows inserted before
     * bpDateTimeParent; refreshBpPathGuiIfCan grows and shrinks this list to match the path.
     */
    private final ArrayList<BpPlaceHolder> bpPlaces = new ArrayList<BpPlaceHolder>();

    /**
     * Content height of each tab page, indexed by tab and reported by the child fragments through
     * onPagerChildHeightChanged.
     */
    private final int[] pagerChildHeights = new int[TABS_COUNT];
    /**
     * Non-null only while a scroll-then-shrink animation of the pager is running; it keeps the
     * target height so a repeated request for the same height does not restart it.
     */
    private AnimatorWrp pagerVertScrollAnim = null;

    private GlobalContext gct;
    /**
     * Launch options taken from the arguments; may be null, in which case the form starts in the
     * normal scroll layout and does not load the last query.
     */
    private FjParamFragmentParam optFragmentParam;

    private Toolbar actionBar;
    private NestedScrollView scrollView;
    private ViewGroup scrollViewChild;
    private ViewGroup paramRoot;

    private ViewGroup bottomPanel;
    private ViewGroup bpPathParent;
    private ViewGroup bpDateTimeParent;
    private TextView bpDateTimeText;
    private ImageButton bpBtnMore;

    private PaddedLinearLayout paramBase;
    private FjParamPath paramPath;
    private ParamDateTime paramDateTime;
    private FjParamExpanded paramExpanded;

    private View fjParamBgCenter;
    private ImageButton btnMoreOptions;
    private FABProgressCircle fabProgressCircle;
    private FloatingActionButton btnFindJourneys;
    /**
     * Rotation animation of the search button; while it runs, completed tasks are held back by the
     * task handler.
     */
    private AnimatorSet btnSearchAnim;

    private TabLayout indicator;
    private View rootPager;
    private ViewPager pager;
    private Adapter pagerAdapter;

    private ProgressDialog progressDialog;
    private TtSelectorFragment ttSelectorFragment;

    private ValueAnimator paramExpandAnim = null;
    private AnimatorSet bottomPanelAnim = null;

    /**
     * Timetable idents preferred for the current start and end places, compared against new picks
     * in setTtIdentsWithPriority.
     */
    private CurrTtIdentsWithPriority ttIdentsWithPriority;
    private FjCommonClasses.FjExtParams fjExtParams;
    /**
     * elapsedRealtime value taken when the GUI was last hidden or state was saved; onShowGui
     * compares it with the current time to decide whether the form is stale.
     */
    private long sessionTimeStamp;
    private ImmutableList<CmnPlaces.IPlaceDesc> suggestionsFrom = ImmutableList.of();
    private ImmutableList<CmnPlaces.IPlaceDesc> suggestionsTo = ImmutableList.of();
    /**
     * True when the form is shown as the compact bottom panel over the map; only
     * setupBpBottomPanelGuiIfCan changes it after creation.
     */
    private boolean bottomPanelGui;
    private boolean bpPopupShown = false;


    /**
     * Launch options passed through the fragment arguments: whether to fill the form from the last
     * stored query, and whether to open in bottom panel mode.
     */
    public static class FjParamFragmentParam extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<FjParamFragmentParam> CREATOR = new ApiBase.ApiCreator<FjParamFragmentParam>() {
            public FjParamFragmentParam create(ApiDataIO.ApiDataInput in) { return new FjParamFragmentParam(in); }
            public FjParamFragmentParam[] newArray(int size) { return new FjParamFragmentParam[size]; } };

        final boolean loadLastParam;
        final boolean bottomPanelGui;

        public FjParamFragmentParam(boolean loadLastParam, boolean bottomPanelGui) {
            this.loadLastParam = loadLastParam;
            this.bottomPanelGui = bottomPanelGui;
        }

        /**
         * Fields are read in the same order save writes them, so both must change together.
         */
        public FjParamFragmentParam(ApiDataIO.ApiDataInput in) {
            loadLastParam = in.readBoolean();
            bottomPanelGui = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(loadLastParam);
            out.write(bottomPanelGui);
        }

        /**
         * Returns a copy with only the bottom panel flag replaced, so the arguments can be updated
         * when the mode is switched from outside.
         */
        public FjParamFragmentParam clone(boolean bottomPanelGui) {
            return new FjParamFragmentParam(loadLastParam, bottomPanelGui);
        }
    }

    /**
     * Instance state written in onSaveInstanceState and read back in onCreate; the read order in
     * the stream constructor mirrors the write order in save.
     */
    private static class SavedState extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            public SavedState create(ApiDataIO.ApiDataInput in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; } };

        final CurrTtIdentsWithPriority ttIdentsWithPriority;
        final FjCommonClasses.FjExtParams fjExtParams;
        final long sessionTimeStamp;
        final ImmutableList<CmnPlaces.IPlaceDesc> suggestionsFrom;
        final ImmutableList<CmnPlaces.IPlaceDesc> suggestionsTo;
        final boolean bottomPanelGui;
        final boolean bpPopupShown;

        public SavedState(CurrTtIdentsWithPriority ttIdentsWithPriority, FjCommonClasses.FjExtParams fjExtParams, long sessionTimeStamp,
                          ImmutableList<CmnPlaces.IPlaceDesc> suggestionsFrom, ImmutableList<CmnPlaces.IPlaceDesc> suggestionsTo,
                          boolean bottomPanelGui, boolean bpPopupShown) {
            this.ttIdentsWithPriority = ttIdentsWithPriority;
            this.fjExtParams = fjExtParams;
            this.sessionTimeStamp = sessionTimeStamp;
            this.suggestionsFrom = suggestionsFrom;
            this.suggestionsTo = suggestionsTo;
            this.bottomPanelGui = bottomPanelGui;
            this.bpPopupShown = bpPopupShown;
        }

        public SavedState(ApiDataIO.ApiDataInput in) {
            ttIdentsWithPriority = in.readObject(CurrTtIdentsWithPriority.CREATOR);
            fjExtParams = in.readObject(FjCommonClasses.FjExtParams.CREATOR);
            sessionTimeStamp = in.readLong();
            suggestionsFrom = in.readImmutableListWithNames();
            suggestionsTo = in.readImmutableListWithNames();
            bottomPanelGui = in.readBoolean();
            bpPopupShown = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(ttIdentsWithPriority, flags);
            out.write(fjExtParams, flags);
            out.write(sessionTimeStamp);
            out.writeWithNames(suggestionsFrom, flags);
            out.writeWithNames(suggestionsTo, flags);
            out.write(bottomPanelGui);
            out.write(bpPopupShown);
        }
    }

    /**
     * Builds the fragment with its tag and the optional launch options in the arguments bundle,
     * under the key onCreate reads back.
     */
    public static FjParamFragment newInstance(String fragmentTag, FjParamFragmentParam optFragmentParam) {
        Bundle b = createArguments(fragmentTag);
        b.putParcelable("optFragmentParam", optFragmentParam);
        return FragmentUtils.setArguments(new FjParamFragment(), b);
    }

    @Override
    public String getOptTrackScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    public View getScrollView() {
        return scrollView;
    }

    /**
     * Restores the session fields from saved state if present; otherwise starts a new session with
     * empty preferred idents and the default extra parameters. Views do not exist yet here, so
     * nothing touches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        gct = GlobalContext.get(getActivity());

        optFragmentParam = arguments.getParcelable("optFragmentParam");
        // A progress dialog that survived a configuration change is picked up again, so
        // dismissProgressDialog and startGetCurrLocTask keep working with it.
        progressDialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);
        pagerAdapter = new Adapter();

        if (savedInstanceState != null) {
            SavedState savedState = savedInstanceState.getParcelable("FjParamFragment");
            ttIdentsWithPriority = savedState.ttIdentsWithPriority;
            fjExtParams = savedState.fjExtParams;
            sessionTimeStamp = savedState.sessionTimeStamp;
            suggestionsFrom = savedState.suggestionsFrom;
            suggestionsTo = savedState.suggestionsTo;
            bpPopupShown = savedState.bpPopupShown;
            bottomPanelGui = savedState.bottomPanelGui;
        } else {
            ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String>of());
            fjExtParams = gct.getCommonDb().getDefaultFjExtParams();
            // On a fresh start the mode comes from the launch options and defaults to the normal
            // form layout when there are none.
            bottomPanelGui = optFragmentParam != null ? optFragmentParam.bottomPanelGui : false;
            // Starting the session clock here means onShowGui right after creation sees a
            // difference near zero and does not clear the form.
            sessionTimeStamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Looks up every view, wires all listeners, restores the selected tab and finally applies the
     * saved bottom panel mode without animation.
     */
    @Override
    public View onCreateViewExt(LayoutInflater inflater, ViewGroup container) {
        View v = inflateBelowStatusBar(inflater, R.layout.fj_param_fragment, container, false);

        actionBar = v.findViewById(R.id.action_bar);

        scrollView = v.findViewById(R.id.scroll_view);
        scrollViewChild = v.findViewById(R.id.scroll_view_child);

        paramRoot = v.findViewById(R.id.param_root);

        bottomPanel = v.findViewById(R.id.bottom_panel);
        bpPathParent = v.findViewById(R.id.bp_path_parent);
        bpDateTimeParent = v.findViewById(R.id.bp_date_time_parent);
        bpDateTimeText = v.findViewById(R.id.bp_date_time_text);
        bpBtnMore = v.findViewById(R.id.bp_btn_more);

        paramBase = v.findViewById(R.id.param_base);
        paramPath = v.findViewById(R.id.param_path);
        paramDateTime = v.findViewById(R.id.param_date_time);
        paramExpanded = v.findViewById(R.id.param_expanded);

        fjParamBgCenter = v.findViewById(R.id.fj_param_bg_center);
        btnMoreOptions = v.findViewById(R.id.btn_more_options);
        fabProgressCircle = v.findViewById(R.id.fab_progress_circle);
        btnFindJourneys = v.findViewById(R.id.btn_find_journeys);

        rootPager = v.findViewById(R.id.root_pager);
        indicator = v.findViewById(R.id.indicator);
        pager = v.findViewById(R.id.pager);

        getMainActivity().setSupportActionBar(actionBar);
        // The timetable selector is placed in the toolbar as a child fragment; an existing one is
        // reused after recreation so a second copy is not added.
        if (getResources().getBoolean(R.bool.show_tt_selector)) {
            getMainActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            ttSelectorFragment = (TtSelectorFragment) getChildFragmentManager().findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);
            if (getResources().getBoolean(R.bool.show_tt_selector)) {
                if (ttSelectorFragment == null) {
                    ttSelectorFragment = TtSelectorFragment.newInstance();
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.action_bar, ttSelectorFragment, TtSelectorFragment.FRAGMENT_TAG)
                            .commit();
                }
            }
        }
        // The navigation icon opens the activity's navigation drawer; the null check covers a tap
        // arriving after the fragment was detached.
        actionBar.setNavigationIcon(BitmapUtils.getColoredDrawable(getMainActivity(), R.drawable.ic_menu_black_24dp, getResources().getColor(R.color.action_bar_primary)));
        actionBar.setNavigationContentDescription(R.string.main_activity_show_nav_drawer);
        actionBar.setNavigationOnClickListener(view -> {
            gct.getAnalytics().sendEvent("NavDrawer", "OnTap:Up", "", 0);
            if (getMainActivity() != null) {
                getMainActivity().getNavDrawer().openDrawer();
            }
        });

        //listener to keep margins inside param at the same level
        paramBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is zero before the first layout, and the field is cleared in
                // onDestroyViewExt, so both cases skip the update.
                if (paramBase != null && paramBase.getHeight() > 0) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
                    // The expanded panel's top margin tracks the base panel height minus 5 dp, so
                    // it overlaps the base slightly; the layout is only requested when the value
                    // actually changes, which stops the listener from looping on every layout
                    // pass.
                    int marginTop = paramBase.getHeight() - ViewUtils.getPixelsFromDp(paramBase.getContext(), 5);
                    if (marginLayoutParams.topMargin != marginTop) {
                        marginLayoutParams.setMargins(marginLayoutParams.leftMargin,
                                marginTop,
                                marginLayoutParams.rightMargin,
                                marginLayoutParams.bottomMargin);
                        paramExpanded.requestLayout();
                    }
                }
            }
        });

        // Each layout of the scroll view can change how much space is left under the pager, so its
        // height is recomputed without animation.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshPagerHeight(false);
            }
        });
        pager.setAdapter(pagerAdapter);
        indicator.setupWithViewPager(pager);
        // Restores the last tab from the usage db; any stored value other than 0, 1 or 2 throws.
        switch (gct.getUsageDb().getFjParamTab()) {
            case 0: pager.setCurrentItem(TAB_FROM_TO); break;
            case 1: pager.setCurrentItem(TAB_HISTORY); break;
            case 2: pager.setCurrentItem(TAB_FAVORITES); break;
            default: throw new Exceptions.NotImplementedException();
        }
        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshPagerHeight(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The original right margin of the progress circle is captured once, on the first padding
        // change, so later calls add the new right padding to the original value rather than to an
        // already increased margin.
        paramBase.setOnPaddingChangedListener(new Common.OnPaddingChangedListener() {
            private int origMarginRight = Integer.MIN_VALUE;

            @Override
            public void onPaddingChanged(int left, int top, int right, int bottom) {
                if (origMarginRight == Integer.MIN_VALUE)
                    origMarginRight = ((ViewGroup.MarginLayoutParams) fabProgressCircle.getLayoutParams()).rightMargin;
                ((ViewGroup.MarginLayoutParams) fabProgressCircle.getLayoutParams()).rightMargin = origMarginRight + right;
                fabProgressCircle.requestLayout();

                ((ViewGroup.MarginLayoutParams) btnMoreOptions.getLayoutParams()).leftMargin = left;
                btnMoreOptions.requestLayout();
            }
        });

        // Callbacks from the path view: place taps open autocomplete, and place edits update
        // preferred timetables, swap duplicates and refresh suggestions.
        paramPath.setFjParamPathCallbacks(new FjParamPath.FjParamPathCallbacks() {
            @Override
            public void onPlaceClick(ParamPlace paramPlace, FjParamPath fjParamPath, int groupInd, int placeInd, int clickType, boolean placeOfInterchange) {
                // Without a selected group there is nothing to search in, so a toast asks the user
                // to choose timetables first.
                if (gct.getCommonDb().getSelectedGroupId().isEmpty()) {
                    ToastUtils.showToastFirstSelectTts(getActivity());
                } else {
                    // Click type 1 opens autocomplete with clearing the place allowed, and type 0
                    // opens it without; other types are ignored.
                    switch (clickType) {
                        case 0:
                            startAcFragment(paramPlace, groupInd, placeInd, placeOfInterchange, false);
                            break;
                        case 1:
                            startAcFragment(paramPlace, groupInd, placeInd, placeOfInterchange, true);
                            break;
                    }
                }
            }

            @Override
            public void onPathPlaceChanged(FjParamPath fjParamPath, int groupInd, int placeIndInPath, CmnPlaces.IPlaceDesc oldPlaceDesc, CmnPlaces.IPlaceDesc placeDesc) {
                // For the start group: if the preferred timetables changed, the end place is
                // cleared so it is picked again from the new suggestions.
                if (groupInd == 0) {
                    if (setTtIdentsWithPriority(true, placeDesc != null ? placeDesc.getTtIdents(gct) : ImmutableList.<String>of())) {
                        paramPath.setPlaceTo(null, 0, false, false);
                    }

                    CmnPlaces.IPlaceDesc placeTo = paramPath.getPlaceTo(0);
                    // When the new start equals the current end place, the end gets the old start
                    // place, so choosing the same place for both acts as a swap.
                    if (placeDesc != null && placeTo != null && EqualsUtils.equalsCheckNull(placeTo.getPlaceId(), placeDesc.getPlaceId())) {
                        paramPath.setPlaceTo(oldPlaceDesc, 0, false, false);
                    }

                    refreshPlaceTo();
                } else if (groupInd == fjParamPath.getPlaceGroupCount() - 1) {
                    setTtIdentsWithPriority(false, placeDesc != null ? placeDesc.getTtIdents(gct) : ImmutableList.<String>of());

                    CmnPlaces.IPlaceDesc placeFrom = paramPath.getPlaceFrom(0);
                    if (placeDesc != null && placeFrom != null && EqualsUtils.equalsCheckNull(placeFrom.getPlaceId(), placeDesc.getPlaceId())) {
                        paramPath.setPlaceFrom(oldPlaceDesc, 0, false, false);
                    }

                    refreshPlaceFrom(false, false);
                }
                onPathChanged();
            }

            @Override
            public void onFjParamPathCurrentLocSelectedChange(FjParamPath fjParamPath, boolean currentLocSelectedVisible) {
                FjParamFragment.this.onCurrentLocSelectedChange(currentLocSelectedVisible);
            }

            @Override
            public void onPlaceViaRemoved(FjParamPath fjParamPath, FjParamPlaceGroup fjParamPlaceGroup) {
                onPathChanged();
            }

            @Override
            public void onDirSwitched(FjParamPath fjParamPath) {
                onPathChanged();
            }

            @Override
            public void onExpandedChanged(boolean expanded, boolean animate) {
                btnMoreOptions.setImageResource(expanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
                btnMoreOptions.setContentDescription(getString(expanded ? R.string.fj_params_collapse_more_params : R.string.fj_params_expand_more_params));
                refreshBtnMoreOptionsColor();

                // Without animation the expanded panel is shown or hidden at once, and the
                // background moves below whichever panel is now the lowest.
                if (!animate) {
                    paramExpanded.setVisibility(expanded ? View.VISIBLE : View.GONE);
                    ((RelativeLayout.LayoutParams)fjParamBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, expanded ? R.id.param_expanded : R.id.param_base);
                    fjParamBgCenter.requestLayout();
                } else {
                    // Animated offsets: 0 is the resting position and the second value puts the
                    // expanded panel two large lines plus 5 dp higher, tucked under the base
                    // panel.
                    final int paramExpandedTo1 = 0;
                    final int paramExpandedTo2 = -2 * getResources().getDimensionPixelSize(R.dimen.line_height_large) - ViewUtils.getPixelsFromDp(paramPath.getContext(), 5);

                    if (paramExpandAnim != null) {
                        paramExpandAnim.cancel();
                        paramExpandAnim = null;
                    }

                    // The evaluator writes the top margin on each frame instead of animating a
                    // property, so the expanded panel slides out from under the base panel or back
                    // into it.
                    paramExpandAnim = ValueAnimator.ofObject(new IntEvaluator() {
                        @Override
                        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                            int curr = super.evaluate(fraction, startValue, endValue);

                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
                            marginLayoutParams.topMargin = paramBase.getHeight() + curr - 5; //5 poor correction
                            paramExpanded.setLayoutParams(marginLayoutParams);

                            return curr;
                        }
                    }, expanded ? paramExpandedTo2 : paramExpandedTo1, expanded ? paramExpandedTo1 : paramExpandedTo2);
                    paramExpandAnim.setDuration(AnimationUtils.getShortAnimTime(paramPath.getContext()));

                    // When expanding, the panel must be visible and the background already
                    // extended before the slide starts; when collapsing, both changes wait for the
                    // animation end so the panel stays visible while it slides away.
                    if (expanded) {
                        paramExpanded.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams)fjParamBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_expanded);
                        fjParamBgCenter.requestLayout();
                    } else {
                        paramExpandAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                paramExpanded.setVisibility(View.GONE);
                                ((RelativeLayout.LayoutParams)fjParamBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_base);
                                fjParamBgCenter.requestLayout();
                            }
                        });
                    }

                    // Clears the field when the animation ends, so the next toggle or onHideGui
                    // does not cancel an animator that has already finished.
                    paramExpandAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            paramExpandAnim = null;
                        }
                    });
                    paramExpandAnim.start();
                }
            }
        });

        paramDateTime.setOnBtnDateTimeClickListener(view -> showDateTimeDialog());
        // The bottom panel shows the date and time as text, so it is refreshed only while that
        // panel is visible.
        paramDateTime.setOnStartDateTimeChangedListener(new ParamDateTime.OnStartDateTimeChangedListener() {
            @Override
            public void onStartDateTimeChanged(boolean isDeparture, boolean isNow, DateTime curDepDate, DateTime curInpDate) {
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    refreshBpDateTimeGuiIfCan();
                }
            }
        });

        // Checking sets max interchanges to 0. Unchecking sets it to -1 only when the current
        // value is 0 or below, so a positive limit from the extra parameters, such as 3, is kept
        // when the box is unchecked.
        paramExpanded.setOnChbNoInterchangesCheckChangedListener((buttonView, isChecked) -> {
            FjCommonClasses.FjExtParams fjParamExtParams = fjExtParams;
            if (isChecked || fjParamExtParams.getGroupAlgParams().getMaxInterchanges() <= 0) {
                fjParamExtParams = fjParamExtParams.clone(
                        fjParamExtParams.getGroupAlgParams().cloneWtMaxInterchanges(
                                isChecked ? 0 : -1));
                setFjExtParams(fjParamExtParams);
            }
        });

        paramExpanded.setOnBtnAddViaClickListener(view -> {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:AddVia", "", 0);
            paramPath.addVia();
        });

        paramExpanded.setOnBtnAdvSettingsClickListener(view -> {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:OpenExtParams", "", 0);
            startActivityForResult(FjExtParamActivity.createIntent(getActivity(), fjExtParams), GlobalContext.RQC_FJ_EXT_PARAMS);
        });

        btnMoreOptions.setOnClickListener(view -> paramPath.setExpanded(!paramPath.getExpanded(), true));

        // After recreation a search may still be running, so the button shows the cancel icon to
        // match.
        if (getTaskHandler().containsTask(TASK_FIND_JOURNEYS)) {
            btnFindJourneys.setImageResource(R.drawable.ic_clear_black_24dp);
        }

        // The same button cancels a running search and starts a new one; cancelTask returns true
        // only when a search was running.
        btnFindJourneys.setOnClickListener(view -> {
            if (getTaskHandler().cancelTask(TASK_FIND_JOURNEYS)) {
                // cancel task
                fabProgressCircle.hide();
                btnFindJourneys.setImageResource(R.drawable.ic_search_black_24dp);
            } else {
                if (isReadyToCommitFragments()) {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Search", "", 0);
                    onPreFindJourneys();
                }
            }
        });

        // Pushes the restored suggestion lists into the new path view, because the old view was
        // destroyed with its suggestions.
        setSuggestionsFrom(suggestionsFrom);
        setSuggestionsTo(suggestionsTo);

        // The bottom panel, its popup menu and the saved popup state are only wired in single-pane
        // mode.
        if (getMainActivity().isSinglePane()) {
            bottomPanel.setOnClickListener(view -> setupBpBottomPanelGuiIfCan(false, true, false));
            bpBtnMore.setOnClickListener(view -> showBpBtnMorePopupMenu());
            if (bpPopupShown) {
                // The popup is reopened after layout, and only if the button is still attached to
                // a window, since a popup needs a window token as its anchor.
                bpBtnMore.post(() -> {
                    if (bpBtnMore != null && bpBtnMore.getWindowToken() != null)
                        showBpBtnMorePopupMenu();
                });
            }
        }

        // Passing restoringState as true applies the saved mode even though the flag already holds
        // that value.
        setupBpBottomPanelGuiIfCan(bottomPanelGui, false, true);

        return v;
    }

    /**
     * Loads the last stored query only on a first creation with launch options asking for it;
     * after recreation the views restore their own state.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null && optFragmentParam != null) {
            FjCommonClasses.FjParam lastFjParam = gct.getFjParamsDb().getLastParam();
            if (optFragmentParam.loadLastParam && lastFjParam != null) {
                paramPath.setPathInfo(lastFjParam.getPathInfo(), false);
                paramDateTime.setDeparture(lastFjParam.getDeparture());
                paramDateTime.setStartDateTime(lastFjParam.getStartDateTime());
                setFjExtParams(lastFjParam.getExtParams());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GlobalContext.RQC_FJ_EXT_PARAMS:
                // Returning from the extra parameters screen restarts the session clock so the
                // form is not treated as stale on the next show.
                sessionTimeStamp = SystemClock.elapsedRealtime();
                FjCommonClasses.FjExtParams res = (FjCommonClasses.FjExtParams) ActivityUtils.getResultParcelable(data);
                if (res != null)
                    setFjExtParams(res);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The permission receiver follows onStart and onStop rather than the GUI show and hide pair,
     * so a permission result arriving while the GUI is hidden can still be handled.
     */
    @Override
    public void onStart() {
        super.onStart();
        onRequestPermissionsResultReceiver.register(getActivity());
    }

    /**
     * Runs each time the form becomes visible: starts the background location task, clears a stale
     * form, registers receivers and resumes any current-location fix.
     */
    @Override
    public void onShowGui() {
        super.onShowGui();

        if (!getLocationHandler().containsLocationTask(LOC_TASK_NETWORK_CONTINUOUS)) {
            getLocationHandler().runGetLocation(getActivity(), LOC_TASK_NETWORK_CONTINUOUS, null, 1, 0, 1000000000L, 1000000f, 30, 0, false, false);
        }

        // The time between hide and show is measured in ms. The form is cleared if it was hidden
        // for more than 30 minutes, or if history places were synced after it was hidden:
        // currentTimeMillis minus the hidden time gives the wall-clock hide moment, so after 10
        // minutes hidden a sync 5 minutes ago is later than that moment and clears the form.
        long diff = Math.abs(SystemClock.elapsedRealtime() - sessionTimeStamp);
        if (diff > 30 * 60 * 1000L || System.currentTimeMillis() - diff < gct.getPlacesDb().getLastTimeFirstHistPlaceSynced()) {
            clearState();
        }

        onAvailTtInfosChangedReceiver.register(getActivity(), true);
        onSelectedGroupChangedReceiver.register(getActivity(), false);
        onPlacesDbChangedReceiver.register(getActivity(), true);
        onMinuteChangeReceiver.register(getActivity(), true);

        // A path containing the current location needs a fresh fix; the progress dialog is shown
        // again only if one survived recreation.
        if (paramPath.containsCurrentLoc())
            startGetCurrLocTask(progressDialog != null);

        onPlaceOnMapSelectedReceiver.register(getActivity());

        refreshBtnMoreOptionsColor();

        // The map paddings only matter when a map can sit under the bottom panel, which is only in
        // single-pane mode.
        if (getMainActivity().isSinglePane()) {
            bottomPanelGlobalLayoutListener.register();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onRequestPermissionsResultReceiver.unregister(getActivity());
    }

    /**
     * Reverses onShowGui: cancels the pending progress display, stops animations and location
     * tasks, unregisters receivers and saves the tab. The session clock restarts here, since
     * onShowGui measures the hidden time from this moment.
     */
    @Override
    public void onHideGui() {
        super.onHideGui();

        showProgressFindJourneysScheduler.clear();
        finishBottomPanelAnimNowIfAny();

        sessionTimeStamp = SystemClock.elapsedRealtime();

        onAvailTtInfosChangedReceiver.unregister(getActivity());
        onSelectedGroupChangedReceiver.unregister(getActivity());
        onPlacesDbChangedReceiver.unregister(getActivity());
        onMinuteChangeReceiver.unregister(getActivity());
        onPlaceOnMapSelectedReceiver.unregister(getActivity());
        getLocationHandler().cancelLocationTask(LOC_TASK_NETWORK_CONTINUOUS);
        getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);

        // Maps the pager position back to the 0, 1 or 2 value read in onCreateViewExt; any other
        // position is stored as 2.
        int tabInd = pager.getCurrentItem();
        gct.getUsageDb().setFjParamTab(tabInd == TAB_FROM_TO ? 0
                : tabInd == TAB_HISTORY ? 1 : 2);

        bottomPanelGlobalLayoutListener.unregister();

        if (paramExpandAnim != null) {
            paramExpandAnim.cancel();
            paramExpandAnim = null;
        }

        finishBottomPanelAnimNowIfAny();

        if (pagerVertScrollAnim != null) {
            pagerVertScrollAnim.animator.cancel();
            pagerVertScrollAnim = null;
        }

        if (btnSearchAnim != null) {
            btnSearchAnim.cancel();
            btnSearchAnim = null;
        }
    }

    /**
     * The clock is restarted before saving, so the restored fragment measures the hidden time from
     * the save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        sessionTimeStamp = SystemClock.elapsedRealtime();

        SavedState savedState
                = new SavedState(ttIdentsWithPriority, fjExtParams, sessionTimeStamp, suggestionsFrom, suggestionsTo, bottomPanelGui, bpPopupShown);
        outState.putParcelable("FjParamFragment", savedState);
    }

    /**
     * Clears every view reference so destroyed views are not kept; the toolbar is returned to the
     * caller. Listeners still check these fields for null, because callbacks may arrive later.
     */
    @Override
    public Toolbar onDestroyViewExt() {
        Toolbar r = actionBar;

        actionBar = null;
        scrollView = null;
        scrollViewChild = null;
        bottomPanel = null;
        bpPathParent = null;
        bpPlaces.clear();
        bpDateTimeParent = null;
        bpDateTimeText = null;
        bpBtnMore = null;
        paramBase = null;
        paramPath = null;
        paramDateTime = null;
        paramExpanded = null;
        fjParamBgCenter = null;
        btnMoreOptions = null;
        fabProgressCircle = null;
        btnFindJourneys = null;
        rootPager = null;
        indicator = null;
        pager = null;

        return r;
    }

    /**
     * The extra menu is added only while the bottom panel is visible; the show on map item is
     * hidden in two-pane mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            inflater.inflate(R.menu.pm_fragment_menu, menu);
        }
        inflater.inflate(R.menu.fj_param_fragment_menu, menu);

        if (!getMainActivity().isSinglePane()) {
            MenuItem item = menu.findItem(R.id.show_on_map);
            item.setEnabled(false);
            item.setVisible(false);
        }

        // Outside production mode the test items are shown; the cache item appears only if its
        // file exists, and a failed check is logged and leaves it hidden.
        if (!gct.getAppIsInProductionMode()) {
            MenuItem item = menu.findItem(R.id.load_task_cache);
            if (item != null) {
                boolean exists = false;
                try {
                    exists = getActivity().getFileStreamPath("TaskCacheParams.obj").exists();
                } catch (Exception ex) {
                    LogUtils.e(FjParamFragment.class.getSimpleName(), "Exception while checking if file TaskCacheParams.obj exists", ex);
                }
                item.setVisible(exists);
                item.setEnabled(exists);
            }

            item = menu.findItem(R.id.check_updates_now);
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.search) {
            // Opens autocomplete as a place lookup only while resumed and not searching; the
            // chosen place comes back through onAcFragmentDone without AcFragmentData, so it is
            // shown on the map rather than set in the path.
            if (isResumed() && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS)) {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:OpenAutocomplete", "", 0);
                Ac2Fragment.AcFragmentParam acFragmentParam = new Ac2Fragment.AcFragmentParam(null, null, getString(R.string.place), true, true, false, null);
                Ac2Fragment acFragment = Ac2Fragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, Ac2Fragment.class), acFragmentParam);
                acFragment.setTargetFragment(this, 0);
                // The empty transition keeps the bottom panel and the button in place while this
                // fragment is hidden.
                TransitionSet ts = new TransitionSet();
                ts.addTransition(new EmptyTransition()
                        .addTarget(bottomPanel)
                        .addTarget(fabProgressCircle));

                setExitTransition(ts);

                getFragmentManager().beginTransaction()
                        .hide(this)
                        .add(R.id.fragment_frame, acFragment, acFragment.getFragmentTag())
                        .setReorderingAllowed(true)
                        .addToBackStack(null)
                        .commit();

                // Marks the fragment as not ready, so other taps cannot commit a second
                // transaction before this one settles.
                setNotReadyToCommitFragments();
            }
            return true;
        } else if (itemId == R.id.show_on_map) {
            if (getMainActivity() != null && getMainActivity().isSinglePane()) {
                // In single-pane mode the item toggles between the map and the form, animated.
                gct.getAnalytics().sendEvent(GA_CATEGORY, !bottomPanelGui ? "OnTap:ShowOnMap" : "OnTap:ShowInForm", "", 0);
                setupBpBottomPanelGuiIfCan(!bottomPanelGui, true, false);
            }
            return true;
        } else if (itemId == R.id.clear_history) {
            // The history is only cleared after the user confirms the prompt, which comes back
            // through onPromptDialogDone.
            if (isReadyToCommitFragments()) {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ClearHist", "", 0);
                PromptDialog.show(getChildFragmentManager(), null, null, DIALOG_CLEAR_HISTORY, "", getString(R.string.fj_params_clear_history_prompt), true, true, true, null);
            }
            return true;
        } else if (itemId == R.id.load_task_cache) {
            try {
                ApiDataIO.ApiDataInputStreamWrp in = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(getActivity().openFileInput("TaskCacheParams.obj"))));
                try {
                    ImmutableList<ApiBase.IApiParcelable> params = in.readImmutableListWithNames();
                    LogUtils.d(FjParamFragment.class.getSimpleName(), "read " + params.size() + " params");

                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Intent> intents = new ArrayList<>();
                    for (ApiBase.IApiParcelable param : params) {
                        if (param instanceof CmnFindJourneysAlg.FjFindJourneysParam) {
                            CmnFindJourneysAlg.FjCommonParams par = ((CmnFindJourneysAlg.FjFindJourneysParam) param).commonParams;
                            labels.add("Fj: " + par.path.get(0).places.get(0).toString() + " -> " + par.path.get(par.path.size() - 1).places.get(0).toString() + TimeAndDistanceUtils.getDateTimeToString(getActivity(), par.startDateTime));
                            ImmutableList.Builder<ImmutableList<String>> places = ImmutableList.builder();
                            for (CmnFindJourneysAlg.FjPlaceList placeList : par.path) {
                                ImmutableList.Builder<String> group = ImmutableList.builder();
                                for (CmnPlaces.IPlaceId place : placeList.places)
                                    group.add(place.toString());
                                places.add(group.build());
                            }
                        }
                    }

                    new AlertDialog.Builder(getActivity())
                            .setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(intents.get(i));
                                }
                            }).create().show();
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                LogUtils.e(FjParamFragment.class.getSimpleName(), "Exception while loading TaskCacheParams.obj", ex);
            }
            return true;
        } else if (itemId == R.id.set_license_to) {
            // The date picker starts at today's midnight, and the chosen date comes back through
            // onDatePickerDialogDone.
            if (isReadyToCommitFragments()) {
                DateMidnight deadline = new DateMidnight();
                DatePickerDialog.newInstance(DIALOG_SET_LICENSE_TO, "Set license to", deadline).show(getChildFragmentManager(), DIALOG_SET_LICENSE_TO);
            }
            return true;
        } else if (itemId == R.id.check_updates_now) {
            CheckUpdatesWorker.enqueueSingleTestWork();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back first returns a single-pane form to the mode it was launched in, consuming the press;
     * only when the mode already matches does the base class handle it.
     */
    @Override
    public boolean onBackPressed() {
        finishBottomPanelAnimNowIfAny();

        boolean bottomPanelOptGui = optFragmentParam != null ? optFragmentParam.bottomPanelGui : false;
        if (getMainActivity().isSinglePane() && bottomPanelGui != bottomPanelOptGui) {
            setupBpBottomPanelGuiIfCan(bottomPanelOptGui, true, false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Sets the mode from outside. When no transaction can be committed, the call is deferred with
     * the same argument; otherwise the arguments are updated so a recreated fragment starts in the
     * new mode.
     */
    public void setBottomPanelVisibleIfCan(boolean bottomPanelGui) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(() -> setBottomPanelVisibleIfCan(bottomPanelGui));

        } else {
            if (optFragmentParam != null) {
                optFragmentParam = optFragmentParam.clone(bottomPanelGui);
                getArguments().putParcelable("optFragmentParam", optFragmentParam);
            } else {
                // With no launch options, an entry is created only when switching to the bottom
                // panel, since the default for missing options is already the normal layout.
                if (bottomPanelGui) {
                    optFragmentParam = new FjParamFragmentParam(false, true);
                    getArguments().putParcelable("optFragmentParam", optFragmentParam);
                }
            }
            setupBpBottomPanelGuiIfCan(bottomPanelGui, false, false);
        }
    }

    // ITaskResultListener implementation ----------------------------------------------------------

    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult taskResult, Bundle taskData) {
        // A batch result is split: the POI check is applied first, so removed places are gone
        // before the start suggestions are handled as a normal start-place result.
        if (taskName.equals(TASK_BATCH)) {
            TaskCommon.BatchTaskResult batchResult = (TaskCommon.BatchTaskResult) taskResult;
            setCheckPoisExistResult((CmnGroupFunc.CheckPoisExistResult) batchResult.getResults().get(TASK_BATCH_CHECK_POI_EXISTS_IND));
            onTaskCompleted(TASK_AC_PLACE_FROM, batchResult.getResults().get(TASK_BATCH_AC_PLACE_FROM_IND), taskData);
        } else if (taskName.equals(TASK_AC_PLACE_FROM)) {
            CmnAutocomplete.AcGetSuggestionsResult result = (CmnAutocomplete.AcGetSuggestionsResult) taskResult;
            if (result.isValidResult()) {
                ImmutableList.Builder<CmnPlaces.IPlaceDesc> suggestions = ImmutableList.builder();
                for (CmnAutocomplete.AcSuggestion suggestion : result.suggestions) {
                    suggestions.add(suggestion.placeDesc);
                }
                setSuggestionsFrom(suggestions.build());

                // The end suggestions depend on the start place, so when the start list is
                // refreshed on purpose the end list is refreshed as well; otherwise only the map
                // and the bottom panel are updated.
                if (taskData.getBoolean(BUNDLE_REFRESH_PLACE_TO_TOO))
                    refreshPlaceTo();
                else
                    onPathChanged();
            } else {
                TaskErrors.TaskError.showToast(gct, taskResult.getError());
            }

        } else if (taskName.equals(TASK_AC_PLACE_TO)) {
            CmnAutocomplete.AcGetSuggestionsResult result = (CmnAutocomplete.AcGetSuggestionsResult) taskResult;
            if (result.isValidResult()) {
                ImmutableList.Builder<CmnPlaces.IPlaceDesc> suggestions = ImmutableList.builder();
                for (CmnAutocomplete.AcSuggestion suggestion : result.suggestions) {
                    suggestions.add(suggestion.placeDesc);
                }
                setSuggestionsTo(suggestions.build());
                onPathChanged();
            } else {
                TaskErrors.TaskError.showToast(gct, taskResult.getError());
            }

        } else if (taskName.equals(TASK_FIND_JOURNEYS)) {
            // The delayed progress display is dropped once the search finishes, whatever the
            // outcome.
            showProgressFindJourneysScheduler.clear();
            // The result fragment is opened only when the result is valid and the fragment is
            // resumed; a valid result arriving later just resets the button without a message.
            if (taskResult.isValidResult() && isResumed()) {
                CmnFindJourneysAlg.FjFindJourneysResult res = (CmnFindJourneysAlg.FjFindJourneysResult) taskResult;
                FjCommonClasses.FjParam fjParam = taskData.getParcelable("FjParam");
                FjResultFragment.FjResultFragmentParam fjResultFragmentParam = new FjResultFragment.FjResultFragmentParam(
                        fjParam,
                        res.getParam().fjAlgId.groupId,
                        res.getParam().commonParams.currentLocPoint,
                        res.getParam().commonParams.ignoreLicense,
                        res,
                        true,
                        bottomPanelGui);
                FjResultFragment fjResultFragment = FjResultFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, FjResultFragment.class), fjResultFragmentParam);

                // The transform extras let the result fragment morph the search button, using its
                // colour and the cancel and search icons.
                FabTransform.addExtras(fjResultFragment.getArguments(), getResources().getColor(R.color.btn_fab_accent_bg),
                        R.drawable.ic_clear_black_24dp, R.drawable.ic_search_black_24dp);

                // The form parts fade out over 150 ms while the search button is carried across as
                // a shared element.
                Fade fade = new Fade();
                fade.setMode(Fade.OUT);
                fade.addTarget(R.id.app_bar_layout);
                fade.addTarget(R.id.scroll_view);
                fade.addTarget(R.id.bottom_panel);
                fade.setDuration(150);
                setExitTransition(fade);

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_frame, fjResultFragment, fjResultFragment.getFragmentTag())
                        .addSharedElement(btnFindJourneys, getString(R.string.trans_name_fj_fab2))
                        .setReorderingAllowed(true)
                        .addToBackStack(null)
                        .commit();

                setNotReadyToCommitFragments();

            } else {
                // Errors are shown as a snackbar on the bottom panel when that mode is active and
                // on the scroll view otherwise.
                btnFindJourneys.setImageResource(R.drawable.ic_search_black_24dp);
                fabProgressCircle.hide();
                if (!taskResult.isValidResult()) {
                    ViewGroup snackBarParent = (bottomPanelGui && bottomPanel != null) ? bottomPanel : scrollView;
                    ToastUtils.showSnackBarOrToast(snackBarParent, taskResult.getError().getDecoratedMsg(gct), Snackbar.LENGTH_LONG);
                }
            }
        }
        else {
            throw new RuntimeException("Not implemented");
        }
    }

    // OnDateTimePickerDialogDoneListener implementation -------------------------------------------

    @Override public void onDateTimePickerDialogDone(DateTime dateTime, boolean isDeparture, boolean wasCanceled) {
        // A cancelled dialog keeps the current date and time.
        if (!wasCanceled) {
            paramDateTime.setStartDateTime(dateTime);
            paramDateTime.setDeparture(isDeparture);
        }
    }

    // OnPromptDialogDone implementation -----------------------------------------------------------

    @Override public void onPromptDialogDone(String tag, boolean negativeBtn, Bundle data) {
        // Confirming the prompt clears both stored history lists, then refreshes the start
        // suggestions with the end list chained.
        if (tag.equals(DIALOG_CLEAR_HISTORY)) {
            if (!negativeBtn) {
                gct.getFjParamsDb().clearHistory();
                gct.getPlacesDb().clearHistPlaces();
                refreshPlaceFrom(false, true);
            }
        } else if (tag.equals(DIALOG_LOC_PROVIDER_DISABLED)) {
            if (!negativeBtn) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            throw new Exceptions.NotImplementedException();
        }
    }

    // OnProgressDialogCancel implementation -------------------------------------------------------

    @Override
    public void onProgressDialogCancel(String tag, Bundle data) {
        // Cancelling the progress dialog stops the fix task's callbacks rather than the task, so a
        // later request can enable them again.
        if (tag.equals(DIALOG_GET_CURR_LOC_PROGRESS)) {
            if (progressDialog != null)
                progressDialog = null;
            getLocationHandler().setLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, false);
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    // LocationHandlerListener implementation ------------------------------------------------------

    @Override
    public int onGetLocationEvent(LocationHandler.ILocationTask locationTask, int event) {
        if (locationTask.getId().equals(LOC_TASK_GET_CURR_LOCATION)) {
            // event 1: provider state changed, event 2: timeout; return 1 stops, 2 continues getting location
            if (event == 1) {
                int providerState = locationTask.getProviderState();
                if (providerState == 1) {
                    dismissProgressDialog();

                    PromptDialog dialog = (PromptDialog) getChildFragmentManager().findFragmentByTag(DIALOG_LOC_PROVIDER_DISABLED);
                    if (dialog == null)
                        PromptDialog.show(getChildFragmentManager(), dialog, DIALOG_LOC_PROVIDER_DISABLED, DIALOG_LOC_PROVIDER_DISABLED, "", getString(R.string.getting_loc_provider_disabled_open_settings), true, true, true, null);
                    return 1;

                } else if (providerState == 2) {
                    dismissProgressDialog();
                    getSimpleDialogs().showWarningMsg(getString(R.string.getting_loc_provider_out_of_service));
                    return 1;
                }
            }

            // On timeout with no valid fix, the last known fix is tried. An invalid fix, or a fix
            // before timeout that fails the fine age and accuracy limits, keeps waiting; at
            // timeout it fails with a warning, and at timeout a valid fallback is used even if it
            // is old or coarse.
            LocPointEx locPoint = locationTask.getCurrentBestLocPointEx();
            if (event == 2 && !locPoint.isValid()) {
                locPoint = LocationHandler.getLastKnownLocPointEx(gct.getAndroidContext());
            }
            if (!locPoint.isValid() || (event != 2
                    && !LocationHandler.isAcceptableLocPointEx(locPoint, GlobalContext.GET_LOC_TARGET_AGE_FINE, GlobalContext.GET_LOC_TARGET_ACCURACY_FINE))) {
                if (event == 2) {
                    dismissProgressDialog();
                    getSimpleDialogs().showWarningMsg(getString(R.string.getting_loc_timeout));
                    return 1;
                }
                return 2;
            } else {
                dismissProgressDialog();
                FjCommonClasses.FjParam fjParam = createFjParam();
                // The form is rebuilt and checked again at fix time, because the user may have
                // changed it while waiting.
                if (checkFjParam(fjParam)) {
                    findJourneys(fjParam, locPoint.getLocPoint());
                }
                return 1;
            }

        } else {
            throw new Exceptions.NotImplementedException();
        }
    }

    /**
     * Showing a current-location place starts a fix in the background, without a dialog, so a fix
     * may be ready when the user searches.
     */
    protected void onCurrentLocSelectedChange(boolean currentLocSelectedVisible) {
        if (currentLocSelectedVisible) {
            startGetCurrLocTask(false);
        } else {
            getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
        }
    }

    /**
     * Validates the form; a path with the current location first needs a fix and searches from
     * onGetLocationEvent, while other paths search at once with an invalid point.
     */
    @Override
    public void onPreFindJourneys() {
        FjCommonClasses.FjParam fjParam = createFjParam();
        if (checkFjParam(fjParam)) {
            if (fjParam.getPathInfo().containsCurrentLoc()) {
                startGetCurrLocTask(true);
            } else {
                findJourneys(fjParam, LocPoint.INVALID);
            }
        }
    }

    @Override
    protected FjParamMapFragment2 getMapFragment() {
        return (FjParamMapFragment2) super.getMapFragment();
    }

    @Override
    protected FjParamMapFragment2 createMapFragment() {
        return FjParamMapFragment2.newInstance();
    }

    // Ac2Fragment.IAcFragmentTarget implementation ------------------------------------------------


    @Override
    public void onAcFragmentDone(ApiBase.IApiParcelable acFragmentTag, CmnPlaces.IPlaceDesc place) {
        // A result for a place field is applied only if the path still has the same group count
        // and the same place count in that group as when autocomplete opened; otherwise the stored
        // indices might point at another place and the result is dropped.
        if (acFragmentTag instanceof AcFragmentData) {
            AcFragmentData acFragmentData = (AcFragmentData) acFragmentTag;
            runWhenReadyToCommitFragments(() -> {
                if (place != null && paramPath.getPlaceGroupCount() == acFragmentData.getPlaceCount()
                        && paramPath.getPlaceCountAt(acFragmentData.getPlaceGroupInd()) == acFragmentData.getPlacesInGroupCount()) {
                    paramPath.setPlace(place,
                            acFragmentData.getPlaceGroupInd(),
                            acFragmentData.getPlaceInGroupInd(),
                            acFragmentData.getPlaceOfInterchange(), true, false);
                }
            });
        } else if (place != null) {
            // A free lookup result is shown on the map: a marker is added if it has a location,
            // and its info window is opened once the map is ready.
            final CmnPlaces.IPlaceDesc placeFinal = place;
            runWhenReadyToCommitFragments(() -> {
                if (getMapFragment() != null) {
                    getMapFragment().runWhenMapAndFragmentReady((googleMap) -> {
                        FjParamMapFragment2 mapFrg = getMapFragment();
                        if (mapFrg != null) {
                            if (placeFinal.getLocPoint(LocPoint.INVALID).isValid())
                                mapFrg.addMarkerIfValidLocPoint(googleMap, placeFinal, 0, false);
                            mapFrg.showInfoWindow(placeFinal, true, true, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * A tab reports its content height; the pager height is recomputed with animation, because the
     * visible page may have grown or shrunk.
     */
    @Override
    public void onPagerChildHeightChanged(int pageInd, int height) {
        pagerChildHeights[pageInd] = height;
        refreshPagerHeight(true);
    }

    @Override
    public void scrollToStart() {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    // DatePickerDialog.OnDatePickerDialogDoneListener implementation ------------------------------

    @Override
    public void onDatePickerDialogDone(String tag, DateMidnight date, boolean wasCanceled) {
        if (!wasCanceled) {
            gct.setLicenseToEzrideTest(date);
        }
    }

    // ViaDialog.OnViaDialogResultListener implementation ------------------------------------------

    @Override
    public void onViaDialogResult(CmnPlaces.IPlaceDesc place, boolean replaceLastVia, boolean placeOfInterchange) {
        // Replacing applies only when a via exists, that is more than 2 groups, and the last via
        // is at index count minus 2; otherwise a new via group is added and its first place set.
        if (replaceLastVia && paramPath.getPlaceGroupCount() > 2) {
            paramPath.setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), placeOfInterchange),
                    paramPath.getPlaceGroupCount() - 2, true, false);
        } else {
            paramPath.addVia();
            paramPath.setPlace(place, paramPath.getPlaceGroupCount() - 2, 0, placeOfInterchange, true, false);
        }
    }

    /**
     * Keeps the map and, when it is visible, the bottom panel in line with the path.
     */
    protected void onPathChanged() {
        if (getMapFragment() != null) {
            getMapFragment().setPathInfo(paramPath.createPathInfo());
        }

        if (bottomPanel.getVisibility() == View.VISIBLE) {
            refreshBpPathGuiIfCan();
        }
    }

    /**
     * Shows the progress ring only if, when it fires, the search is still running and the view
     * still exists, so quick searches never flash it.
     */
    private final CallbackScheduler showProgressFindJourneysScheduler = new CallbackScheduler() {
        @Override
        public void run() {
            if (fabProgressCircle != null && isReadyToCommitFragments() && getTaskHandler().containsTask(TASK_FIND_JOURNEYS))
                fabProgressCircle.show();
        }
    };

    /**
     * Resets the form to a new session. fjExtParams is set to null first, so setFjExtParams sees a
     * change even when the default equals the current value and pushes the checkbox and button
     * colour to the views.
     */
    private void clearState() {
        sessionTimeStamp = SystemClock.elapsedRealtime();
        ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.of(), ImmutableList.of());
        fjExtParams = null;
        setFjExtParams(gct.getCommonDb().getDefaultFjExtParams());

        paramPath.clearState();
        paramDateTime.clearState();
        paramExpanded.clearState();
    }

    /**
     * Does nothing without either location permission. It starts the fix task if missing, or
     * re-enables callbacks of a task already running, with the dialog flag deciding whether
     * results are reported.
     */
    private void startGetCurrLocTask(boolean showProgressDialog) {
        if (ActivityCompat.checkSelfPermission(gct.getAndroidContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(gct.getAndroidContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (showProgressDialog)
                progressDialog = ProgressDialog.show(getChildFragmentManager(), progressDialog, null, DIALOG_GET_CURR_LOC_PROGRESS, getString(R.string.getting_loc_progress), true, true, null);
            if (!getLocationHandler().containsLocationTask(LOC_TASK_GET_CURR_LOCATION))
                getLocationHandler().runGetLocation(gct.getAndroidContext(), LOC_TASK_GET_CURR_LOCATION, null, GlobalContext.GET_LOC_PROVIDERS, GlobalContext.GET_LOC_TIMEOUT, GlobalContext.GET_LOC_TARGET_AGE_FINE, GlobalContext.GET_LOC_TARGET_ACCURACY_FINE, GlobalContext.GET_LOC_MIN_DISTANCE_BETWEEN_POINTS, GlobalContext.GET_LOC_RECOMMENDED_TIME_BETWEEN_FIXES, false, showProgressDialog);
            else
                getLocationHandler().setLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, showProgressDialog);

        }
    }

    /**
     * Snapshot of the form: path, departure flag, start time and extra parameters with max
     * interchanges matched to the checkbox.
     */
    private FjCommonClasses.FjParam createFjParam() {
        return new FjCommonClasses.FjParam(paramPath.createPathInfo(), paramDateTime.getDeparture(), paramDateTime.getStartDateTime(), getFjExtParamsComplete());
    }

    /**
     * Empty start is checked before empty end. A path with the current location but no fine
     * location permission requests it, cancels any fix task and returns false; the permission
     * receiver retries the search when it is granted.
     */
    private boolean checkFjParam(FjCommonClasses.FjParam checkParam) {
        FjCommonClasses.FjPathInfo pathInfo = checkParam.getPathInfo();
        int errStrId = 0;
        if (pathInfo.getPlaceGroupFrom().getPlaces().size() == 0) {
            errStrId = R.string.fj_params_start_place_empty;
        } else if (pathInfo.getPlaceGroupTo().getPlaces().size() == 0) {
            errStrId = R.string.fj_params_end_place_empty;
        }
        if (errStrId != 0) {
            getSimpleDialogs().showWarningMsg(getString(errStrId));
            return false;
        } else if (pathInfo.containsCurrentLoc() && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, BaseActivity.OnRequestPermissionsResultReceiver.RQC_ACCESS_FINE_LOC);
            }
            getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
            return false;
        }
        return true;
    }

    /**
     * Records the query in history, stores its timetable idents as preferred, resets the
     * per-session preferred idents, sends analytics, then starts the search task behind a button
     * animation.
     */
    private void findJourneys(FjCommonClasses.FjParam fjParam, LocPoint currLocPoint) {
        FjCommonClasses.FjPathInfo pathInfo = fjParam.getPathInfo();
        ImmutableList<String> ttIdents = pathInfo.generateTtIdents(gct);
        CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();

        gct.getFjParamsDb().addHistItem(fjParam, groupId);
        gct.getCommonDb().setTtIdentsWithPriority(ttIdents);
        ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String>of());

        gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, "SearchExecuted",
                "IsDep:" + (fjParam.getDeparture() ? 1 : 0), fjParam.getStartDateTime().equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? 0 : new Duration(new DateTime(), fjParam.getStartDateTime()).getStandardMinutes());

        HashMap<String, Integer> typeCounts = new HashMap<>();
        int altPlacesCount = 0;
        { //log stats for GA
            for (int iGrp = 0; iGrp < pathInfo.getPlaceGroupCount(); iGrp++) {
                FjCommonClasses.PlaceGroup fjPlaceGroup = pathInfo.getPlaceGroupAt(iGrp);
                for (CmnPlaces.IPlaceDesc place : fjPlaceGroup.getPlaces()) {
                    String type = place.getPlaceId().getGoogleAnalyticsId();
                    Integer d = typeCounts.get(type);
                    if (d == null) {
                        typeCounts.put(type, 1);
                    } else {
                        typeCounts.put(type, d + 1);
                    }
                }
                // Each group adds its place count minus one, so groups of sizes 1, 3 and 1 give 2
                // alternative places.
                altPlacesCount += fjPlaceGroup.getPlaces().size() - 1;
            }
        }

        // Only groups between start and end count as via groups, so 4 groups report 2.
        if (pathInfo.getPlaceGroupCount() > 2) gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, "ViaGroupsCount", "Value:" + (pathInfo.getPlaceGroupCount() - 2), pathInfo.getPlaceGroupCount() - 2);
        if (altPlacesCount > 0) gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, "AltPlacesCount", "Value:" + altPlacesCount, altPlacesCount);
        for (Map.Entry<String, Integer> p : typeCounts.entrySet()) {
            gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, "PlaceTypeUsed", p.getKey(), p.getValue());
        }

        FjCommonClasses.FjExtParams extParams = fjParam.getExtParams();
        // Each setting is reported only when set, that is when its value is 0 or more; the indices
        // into the value array are paired with the action names as written.
        sendGaEventFjextIfNonnegative("MaxChanges", "", extParams.getGroupAlgParams().getMaxInterchanges());
        for (CmnFindJourneysAlg.FjCommonParamsTtCat ttCat : extParams.getParamsTtCats()) {
            CommonClasses.IntArrayWrp intParams = ttCat.ttAlgParams.getValues();
            String prefix = "TtCatId:" + ttCat.ttCatId;
            sendGaEventFjextIfNonnegative("MinChangeTime", prefix, intParams.valueAt(4));
            sendGaEventFjextIfNonnegative("MaxTransferTime", prefix, intParams.valueAt(8));
            sendGaEventFjextIfNonnegative("MaxTransferTimeBeginEnd", prefix, intParams.valueAt(10));
            sendGaEventFjextIfNonnegative("OnlyBarrierFreeTrips", prefix, intParams.valueAt(80));
            sendGaEventFjextIfNonnegative("OnlyBarrierFreeStops", prefix, intParams.valueAt(75));
            sendGaEventFjextIfNonnegative("WheelchairTransport", prefix, intParams.valueAt(76));
            sendGaEventFjextIfNonnegative("ChildrenTransport", prefix, intParams.valueAt(78));
            sendGaEventFjextIfNonnegative("BikeTransport", prefix, intParams.valueAt(77));
        }
        for (FjCommonClasses.VehCatIdWithState vehCatIdWithState : extParams.getVehCatIdWithStates()) {
            if (!vehCatIdWithState.getEnabled())
                gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, "ForbiddenVehCat", "VehCatId:" + vehCatIdWithState.getVehCatId(), 0);
        }


        if (getMainActivity() != null) {
            CmnFindJourneysAlg.FjFindJourneysParam fjFindJourneysParam = fjParam.createFjFindJourneysParam(gct, groupId, currLocPoint, gct.canIgnoreLicenseNow(), true);

            // The progress ring appears only if the search is still running 1200 ms after the
            // start.
            showProgressFindJourneysScheduler.schedule(1200, false);

            // The button turns 45 degrees, then jumps to -45 and turns back to 0; the icon changes
            // to cancel at the start of the second half, hiding the swap inside the turn.
            ObjectAnimator part1 = ObjectAnimator.ofFloat(btnFindJourneys, View.ROTATION, 0f, 45f);
            part1.setDuration(50);
            part1.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator part2 = ObjectAnimator.ofFloat(btnFindJourneys, View.ROTATION, -45f, 0f);
            part2.setDuration(50);
            part2.setInterpolator(new DecelerateInterpolator());
            part2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (btnFindJourneys != null)
                        btnFindJourneys.setImageResource(R.drawable.ic_clear_black_24dp);
                }
            });

            final TaskHandler taskHandler = getTaskHandler();

            // A previous animation is cancelled so two sets never rotate the button at once.
            if (btnSearchAnim != null) {
                btnSearchAnim.cancel();
                btnSearchAnim = null;
            }

            btnSearchAnim = new AnimatorSet();
            btnSearchAnim.playSequentially(part1, part2);
            // Completed tasks stay paused until the animation ends, so a very fast search cannot
            // replace the fragment mid-turn.
            btnSearchAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    taskHandler.setPauseCompletedTasks(false);
                    btnSearchAnim = null;
                }
            });
            btnSearchAnim.start();

            Bundle taskData = new Bundle();
            taskData.putParcelable("FjParam", fjParam);

            // Any older search is cancelled before the pause is set and the new task runs under
            // the same name.
            taskHandler.cancelTask(TASK_FIND_JOURNEYS);
            taskHandler.setPauseCompletedTasks(true);
            taskHandler.executeTask(TASK_FIND_JOURNEYS, fjFindJourneysParam, taskData, true);
        }
    }

    /**
     * Skips negative values. The label gets a separator only when not empty, so prefix "TtCatId:7"
     * and value 5 give "TtCatId:7|Value:5", and an empty prefix gives "Value:5".
     */
    private void sendGaEventFjextIfNonnegative(String action, String label, int value) {
        if (value >= 0) gct.getAnalytics().sendEvent(GA_CATEGORY_FJ_SEARCH, action, (label.length() == 0 ? "" : label + "|") + "Value:" + value, value);
    }

    /**
     * Safe to call when no dialog is shown; the field is cleared so later checks treat the dialog
     * as gone.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Ignored while not resumed, while searching, or while the fragment manager is running
     * transactions, so a double tap cannot open two autocomplete screens.
     */
    private void startAcFragment(ParamPlace paramPlace, int groupInd, int placeInd, boolean placeOfInterchange, boolean allowClearPlace) {
        if (!isResumed() || getTaskHandler().containsTask(TASK_FIND_JOURNEYS) || FragmentUtils.isExecutingActions(getFragmentManager()))
            return;

        LogUtils.d(getClass().getSimpleName(), "AcTest: startAcFragment");

        // The title follows the group position: first is start, last is end, and middle groups are
        // interchange or via places.
        int titleRes = R.string.via_place;
        if (groupInd == 0)
            titleRes = R.string.start_place;
        else if (groupInd == paramPath.getPlaceGroupCount() - 1)
            titleRes = R.string.end_place;
        else if (placeOfInterchange)
            titleRes = R.string.interchange_place;

        // Passes the current place, the start place as context when editing the end, whether this
        // is the start field, and the AcFragmentData that onAcFragmentDone uses to check the path
        // shape.
        Ac2Fragment.AcFragmentParam acFragmentParam = new Ac2Fragment.AcFragmentParam(
                paramPlace.getPlace() != null ? paramPlace.getPlace().getPlaceId() : null,
                groupInd == paramPath.getPlaceGroupCount() - 1 && paramPath.getPlaceFrom(0) != null ? paramPath.getPlaceFrom(0).getPlaceId() : null,
                getString(titleRes),
                groupInd == 0,
                false,
                allowClearPlace,
                createAcFragmentData(groupInd, placeInd, placeOfInterchange));

        Ac2Fragment acFragment = Ac2Fragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, Ac2Fragment.class), acFragmentParam);
        acFragment.setTargetFragment(this, 0);

        // The exit transition slides the form so the tapped place ends at the toolbar, giving the
        // effect that the field turns into the autocomplete screen.
        setExitTransition(new FjParamTransition(groupInd, placeInd).addTarget(getString(R.string.trans_name_fj_param)));

        getFragmentManager().beginTransaction()
                .hide(this)
                .add(R.id.fragment_frame, acFragment, acFragment.getFragmentTag())
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit();

        setNotReadyToCommitFragments();
    }

    /**
     * Visibility transition that moves the view vertically by the distance between the tapped
     * place field and the toolbar; the offset is measured once and reused for appear and
     * disappear.
     */
    private static class FjParamTransition extends Visibility {
        final int placeGroupInd;
        final int placeInGroupInd;
        int translationY = Integer.MIN_VALUE;
        private int counter = 0;

        FjParamTransition(int placeGroupInd, int placeInGroupInd) {
            this.placeGroupInd = placeGroupInd;
            this.placeInGroupInd = placeInGroupInd;
        }

        @Override
        public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
            // With no end values there is nothing to show, so no animator is created.
            if (endValues == null)
                return null;
            return ObjectAnimator.ofFloat(view, "translationY", getTranslationY(sceneRoot), 0);
        }

        @Override
        public Animator onDisappear(ViewGroup sceneRoot, View finalView, TransitionValues startValues, TransitionValues endValues) {
            if (startValues == null)
                return null;
            // After sliding out, the view is made visible again on a later frame, so the hidden
            // fragment is not left invisible when it comes back.
            Animator r = ObjectAnimator.ofFloat(finalView, "translationY", 0, getTranslationY(sceneRoot));
            r.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    final View view = finalView;
                    view.post(new Runnable() {
                        @Override public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            return r;
        }

        /**
         * The first call measures the offset and caches it. If the toolbar or path is missing, or
         * the stored indices are out of range for the current path, it returns 0 and does not
         * cache, so a later call measures again.
         */
        private float getTranslationY(ViewGroup sceneRoot) {
            float r;
            if (this.translationY != Integer.MIN_VALUE) {
                r = this.translationY;
            } else {
                Toolbar actionBar = (Toolbar) sceneRoot.findViewById(R.id.action_bar);
                FjParamPath paramPath = (FjParamPath) sceneRoot.findViewById(R.id.param_path);
                if (actionBar == null || paramPath == null || placeGroupInd < 0 || placeInGroupInd < 0
                        || placeGroupInd >= paramPath.getPlaceGroupCount()
                        || placeInGroupInd >= paramPath.getPlaceCountAt(placeGroupInd)) {
                    r = 0;
                } else {
                    ParamPlace paramPlace = paramPath.getParamPlaceAt(placeGroupInd, placeInGroupInd);

                    int[] loc = new int[2];
                    actionBar.getLocationInWindow(loc);
                    int actionBarY = loc[1];
                    paramPlace.getLocationInWindow(loc);
                    int paramPlaceY = loc[1];

                    // Negative when the place sits below the toolbar, so the view moves up, for
                    // example a toolbar at y 80 and a place at y 400 give -320.
                    this.translationY = actionBarY - paramPlaceY;
                    r = this.translationY;
                }
            }

            LogUtils.d("FjParamTransition", "getTranslationY(): " + r + ", counter: " + (counter++));
            return r;
        }
   }

    /**
     * Records the path shape at launch time together with the edited position.
     */
    private AcFragmentData createAcFragmentData(int groupInd, int placeInd, boolean placeOfInterchange) {
        return new AcFragmentData(paramPath.getPlaceGroupCount(), groupInd, paramPath.getPlaceCountAt(groupInd), placeInd, placeOfInterchange);
    }

    /**
     * Tag sent through the autocomplete fragment and returned in onAcFragmentDone; it holds the
     * path shape used to check that the indices are still valid.
     */
    private static class AcFragmentData extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<AcFragmentData> CREATOR = new ApiBase.ApiCreator<AcFragmentData>() {
            public AcFragmentData create(ApiDataIO.ApiDataInput in) { return new AcFragmentData(in); }
            public AcFragmentData[] newArray(int size) { return new AcFragmentData[size]; }
        };

        private final int placeCount;
        private final int placeGroupInd;
        private final int placesInGroupCount;
        private final int placeInGroupInd;
        private final boolean placeOfInterchange;

        public AcFragmentData(int placeCount, int placeGroupInd, int placesInGroupCount, int placeInGroupInd, boolean placeOfInterchange) {
            this.placeCount = placeCount;
            this.placeGroupInd = placeGroupInd;
            this.placesInGroupCount = placesInGroupCount;
            this.placeInGroupInd = placeInGroupInd;
            this.placeOfInterchange = placeOfInterchange;
        }

        public AcFragmentData(ApiDataIO.ApiDataInput in) {
            this.placeCount = in.readInt();
            this.placeGroupInd = in.readInt();
            this.placesInGroupCount = in.readInt();
            this.placeInGroupInd = in.readInt();
            this.placeOfInterchange = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(placeCount);
            out.write(placeGroupInd);
            out.write(placesInGroupCount);
            out.write(placeInGroupInd);
            out.write(placeOfInterchange);
        }

        public int getPlaceCount() { return placeCount; }

        public int getPlaceGroupInd() { return placeGroupInd; }

        public int getPlacesInGroupCount() { return placesInGroupCount; }

        public int getPlaceInGroupInd() { return placeInGroupInd; }

        public boolean getPlaceOfInterchange() { return placeOfInterchange; }
    }

    /**
     * Collects every POI id set in the path, in group and place order, and returns null when there
     * is none, so no batch is needed.
     */
    private CmnGroupFunc.CheckPoisExistParam createCheckPoisExistParamIfNeeded() {
        ImmutableList.Builder<CmnPlaces.IGroupPoiId> poiIds = ImmutableList.builder();
        for (int iGrp = 0; iGrp < paramPath.getPlaceGroupCount(); iGrp++) {
            for (int j = 0; j < paramPath.getPlaceCountAt(iGrp); j++) {
                CmnPlaces.IPlaceDesc place = paramPath.getPlaceAt(iGrp, j);
                if (place != null && (place.getPlaceId() instanceof CmnPlaces.IGroupPoiId)) {
                    poiIds.add((CmnPlaces.IGroupPoiId) place.getPlaceId());
                }
            }
        }

        if (poiIds.build().size() > 0) {
            return gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(), poiIds.build());
        } else {
            return null;
        }
    }

    /**
     * On a valid result, ids whose flag is false are removed; on an invalid result every checked
     * id is removed. Matching places are then cleared in the path.
     */
    private void setCheckPoisExistResult(CmnGroupFunc.CheckPoisExistResult result) {
        HashSet<CmnPlaces.IGroupPoiId> poiIdsToRemove = new HashSet<>();
        if (result.isValidResult()) {
            for (int i = 0; i < result.getParam().groupPoiIds.size(); i++) {
                if (!result.poisExist.get(i)) {
                    poiIdsToRemove.add(result.getParam().groupPoiIds.get(i));
                }
            }
        } else {
            poiIdsToRemove.addAll(result.getParam().groupPoiIds);
        }

        for (int iGrp = 0; iGrp < paramPath.getPlaceGroupCount(); iGrp++) {
            for (int j = 0; j < paramPath.getPlaceCountAt(iGrp); j++) {
                CmnPlaces.IPlaceDesc place = paramPath.getPlaceAt(iGrp, j);
                if (place != null && (place.getPlaceId() instanceof CmnPlaces.IGroupPoiId) && poiIdsToRemove.contains(place.getPlaceId())) {
                    // Clearing keeps the group's interchange flag, and passes false for the last
                    // two flags.
                    paramPath.setPlace(null, iGrp, j, paramPath.isPlaceOfInterchangeAt(iGrp), false, false);
                }
            }
        }
    }

    /**
     * The list is only kept and shown once the user has tapped a place button and made at least
     * one search; before that, suggestions are dropped. A null list is stored as empty.
     */
    private void setSuggestionsFrom(ImmutableList<CmnPlaces.IPlaceDesc> suggestions) {
        if (gct.getUsageDb().getUserDidClickOnBtnPlace() && gct.getUsageDb().getFjUseCount() > 0) {
            suggestionsFrom = suggestions != null ? suggestions : ImmutableList.<CmnPlaces.IPlaceDesc>of();
            paramPath.setSuggestionsPlaceFrom(suggestions);
        }
    }

    private void setSuggestionsTo(ImmutableList<CmnPlaces.IPlaceDesc> suggestions) {
        if (gct.getUsageDb().getUserDidClickOnBtnPlace() && gct.getUsageDb().getFjUseCount() > 0) {
            suggestionsTo = suggestions != null ? suggestions : ImmutableList.<CmnPlaces.IPlaceDesc>of();
            paramPath.setSuggestionsPlaceTo(suggestions);
        }
    }

    /**
     * Returns true only when the preferred list in the db had to be extended. The new list puts
     * this side's idents first, then the other side's, without duplicates; for example new start
     * idents C, B with end idents B give C, B, and if the db lacks C it is replaced by C, B.
     */
    private boolean setTtIdentsWithPriority(boolean isFrom, ImmutableList<String> currTtIdentsWithPriority) {
        ImmutableList<String> oldPriorTtIdentsFrom = isFrom ? ttIdentsWithPriority.getFromTtIdent() : ttIdentsWithPriority.getToTtIdent();
        ImmutableList<String> oldPriorTtIdentsTo = isFrom ? ttIdentsWithPriority.getToTtIdent() : ttIdentsWithPriority.getFromTtIdent();
        if (!EqualsUtils.itemsEqual(oldPriorTtIdentsFrom, currTtIdentsWithPriority)) {
            ttIdentsWithPriority = new CurrTtIdentsWithPriority(isFrom ? currTtIdentsWithPriority : oldPriorTtIdentsTo, isFrom ? oldPriorTtIdentsTo : currTtIdentsWithPriority);
            HashSet<String> usedTtIdents = new HashSet<>();
            ArrayList<String> jointTtIdentsWithPriority = new ArrayList<>();
            for (String id : currTtIdentsWithPriority) {
                if (!usedTtIdents.contains(id)) {
                    usedTtIdents.add(id);
                    jointTtIdentsWithPriority.add(id);
                }
            }
            for (String id : oldPriorTtIdentsTo) {
                if (!usedTtIdents.contains(id)) {
                    usedTtIdents.add(id);
                    jointTtIdentsWithPriority.add(id);
                }
            }
            for (String id : jointTtIdentsWithPriority) {
                if (!gct.getCommonDb().getTtIdentsWithPriority().contains(id)) {
                    gct.getCommonDb().setTtIdentsWithPriority(ImmutableList.copyOf(jointTtIdentsWithPriority));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the start-place autocomplete, needing timetable infos and a selected group. With
     * refreshTtSel and POIs in the path, it runs as a batch with a POI existence check, and a
     * running batch with other POI ids is cancelled first.
     */
    private void refreshPlaceFrom(boolean refreshTtSel, boolean refreshPlaceTo) {
        TtClasses.AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
        CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();

        if (availTtInfos != null && !groupId.isEmpty()) {
            String taskName = TASK_AC_PLACE_FROM;
            CmnGroupFunc.CheckPoisExistParam checkPoisParam = null;
            if (refreshTtSel) {
                checkPoisParam = createCheckPoisExistParamIfNeeded();
                if (checkPoisParam != null) {
                    taskName = TASK_BATCH;
                    if (getTaskHandler().containsTask(taskName)) {
                        TaskCommon.BatchTaskParam batchTaskParam = (TaskCommon.BatchTaskParam) getTaskHandler().getTask(taskName).getParam();
                        CmnGroupFunc.CheckPoisExistParam origCheckPoisParam = (CmnGroupFunc.CheckPoisExistParam) batchTaskParam.getParams().get(0);
                        if (!EqualsUtils.itemsEqual(origCheckPoisParam.groupPoiIds, checkPoisParam.groupPoiIds)) {
                            getTaskHandler().cancelTask(taskName);
                        }
                    }
                }
            }

            // An identical task already running is left alone, so repeated triggers do not queue
            // duplicate work.
            if (!getTaskHandler().containsTask(taskName)) {
                HashSet<String> possTtIdents = new HashSet<>(groupId.generateTtIdents(availTtInfos.getSortedTtIdents()));
                // The end place is passed as context, and the history-sync flag is set when the
                // first matching history place is not fresh for the possible idents.
                CmnAutocomplete.AcGetSuggestionsParam acGetSuggestionsParamFrom = gct.getFactory().createAcGetSuggestionsParam(
                        gct.getPlacesDb().createAcAlgId(groupId, paramPath.getPlaceTo(0) != null ? paramPath.getPlaceTo(0).getPlaceId() : null),
                        "",
                        LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()),
                        !gct.getPlacesDb().isFirstMatchingHistPlaceFresh(possTtIdents),
                        true,
                        gct.getCommonDb().getTtIdentsWithPriority(),
                        2,
                        0);
                Bundle data = new Bundle();
                data.putBoolean(BUNDLE_REFRESH_PLACE_TO_TOO, refreshPlaceTo);
                if (checkPoisParam != null) {
                    getTaskHandler().executeTask(taskName, new TaskCommon.BatchTaskParam(ImmutableList.of(checkPoisParam, acGetSuggestionsParamFrom)), data, true);
                } else {
                    getTaskHandler().executeTask(taskName, acGetSuggestionsParamFrom, data, true);
                }
            }
        }
    }

    /**
     * Starts the end-place autocomplete with the start place as context; skipped without a
     * selected group or while one is already running.
     */
    private void refreshPlaceTo() {
        CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();

        if (!groupId.isEmpty() && !getTaskHandler().containsTask(TASK_AC_PLACE_TO)) {
            CmnAutocomplete.AcGetSuggestionsParam acGetSuggestionsParamTo = gct.getFactory().createAcGetSuggestionsParam(
                    gct.getPlacesDb().createAcAlgId(groupId, paramPath.getPlaceFrom(0) != null ? paramPath.getPlaceFrom(0).getPlaceId() : null),
                    "",
                    LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()),
                    false,
                    true,
                    gct.getCommonDb().getTtIdentsWithPriority(),
                    2,
                    0);

            getTaskHandler().executeTask(TASK_AC_PLACE_TO, acGetSuggestionsParamTo, null, true);
        }
    }

    /**
     * Opens the date and time picker only when a transaction can be committed, no picker is open
     * yet and no search is running.
     */
    protected void showDateTimeDialog() {
        if (isReadyToCommitFragments()
                && getChildFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG) == null
                && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS)) {
            DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), paramDateTime.getStartDateTime(), paramDateTime.getDeparture(), false, false)
                    .show(getChildFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
        }
    }

    /**
     * Returns the stored parameters with max interchanges matched to the checkbox: a checked box
     * forces 0, and unchecking a stored 0 gives -1.
     */
    private FjCommonClasses.FjExtParams getFjExtParamsComplete() {
        FjCommonClasses.FjExtParams ret = this.fjExtParams;
        // keep max interchanges in sync with the "no interchanges" checkbox
        if ((ret.getGroupAlgParams().getMaxInterchanges() == 0) != paramExpanded.isNoInterchanges()) {
            ret = ret.clone(ret.getGroupAlgParams().cloneWtMaxInterchanges(paramExpanded.isNoInterchanges() ? 0 : -1));
        }
        return ret;
    }

    /**
     * Returns false and leaves the views alone when the value is equal to the current one.
     * Otherwise it stores it and updates the views if they exist, since this runs before and after
     * the views are created.
     */
    private boolean setFjExtParams(FjCommonClasses.FjExtParams fjExtParams) {
        if (!EqualsUtils.equalsCheckNull(this.fjExtParams, fjExtParams)) {
            this.fjExtParams = fjExtParams;
            if (btnMoreOptions != null) {
                refreshBtnMoreOptionsColor();
            }
            if (paramExpanded != null) {
                paramExpanded.setNoInterchanges(fjExtParams.getGroupAlgParams().getMaxInterchanges() == 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Marks changed settings in orange. Collapsed, the more button is orange if the checkbox is
     * set or the parameters differ from the default; expanded, the settings icon shows the same
     * check, since the checkbox is then visible itself.
     */
    private void refreshBtnMoreOptionsColor() {
        if (this.fjExtParams == null || paramExpanded == null || gct == null) {
            return;
        }

        FjCommonClasses.FjExtParams fjParamExtParams = fjExtParams;
        // A max of 0 is compared as -1, so the no interchanges option alone does not count as a
        // change of the extra parameters.
        if (fjParamExtParams.getGroupAlgParams().getMaxInterchanges() == 0) {
            fjParamExtParams = fjParamExtParams.clone(fjParamExtParams.getGroupAlgParams().cloneWtMaxInterchanges(-1));
        }

        boolean expanded = paramPath.getExpanded();
        int btnMoreColor = expanded ? R.color.ic_color : R.color.ic_color;
        int settingsColor = R.color.ic_color;
        if (!expanded) {
            btnMoreColor = (paramExpanded.isNoInterchanges() || !fjParamExtParams.isEqualTo(gct.getCommonDb().getDefaultFjExtParams())
                    ? R.color.orange : R.color.ic_color);
        } else {
            settingsColor = (fjParamExtParams.isEqualTo(gct.getCommonDb().getDefaultFjExtParams())
                    ? R.color.ic_color : R.color.orange);
        }

        ImageViewCompat.setImageTintList(btnMoreOptions, AppCompatResources.getColorStateList(btnMoreOptions.getContext(), btnMoreColor));
        ImageViewCompat.setImageTintList(paramExpanded.getIconSettings(), AppCompatResources.getColorStateList(paramExpanded.getContext(), settingsColor));
    }

    /**
     * Makes the pager at least as tall as the space left under it in the scroll view, so short
     * tabs still fill the screen.
     */
    private void refreshPagerHeight(boolean animate) {
        if (pager == null) // may be null after the view was destroyed
            return;

        final int pageInd = pager.getCurrentItem();
        final int scrollViewHeight = scrollView.getHeight();

        pager.getDrawingRect(tmpRect);
        scrollViewChild.offsetDescendantRectToMyCoords(pager, tmpRect);

        final int pagerTop = tmpRect.top;

        // Before the first layout the sizes are zero, so nothing is computed.
        if (pageInd < 0 || scrollViewHeight <= 0 || pagerTop <= 0) { // did not do 1 pass of drawing
            return;
        }

        // The height is the largest of one large line, the tab content and the remaining space;
        // for example with a scroll view of 1000, pager top 600 and content 300 the pager gets
        // 400.
        int pageHeight = Math.max(
                pager.getResources().getDimensionPixelSize(R.dimen.line_height_large),
                Math.max(
                        pagerChildHeights[pageInd],
                        scrollViewHeight - pagerTop
                ));

        if (pager.getHeight() != pageHeight) {
            // The same target height as a running animation means nothing new to do.
            if (pagerVertScrollAnim != null && pagerVertScrollAnim.finalPagerHeight == pageHeight) {
                return; // running same animation
            }

            if (pagerVertScrollAnim != null) {
                pagerVertScrollAnim.animator.cancel();
                pagerVertScrollAnim = null;
            }

            // Shrinking the pager while scrolled past the new end would make the content jump, so
            // the scroll is animated first and the height set at the end; for example pager top
            // 600, new height 400 and view 1000 give end 0, so a scroll of 300 animates down to 0.
            final int endScrollY = pagerTop + pageHeight - scrollViewHeight;
            final int startScrollY = scrollView.getScrollY();

            if ((pageHeight < pager.getHeight()) && (endScrollY < startScrollY)) {
                final int newHeightF = pageHeight;
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", startScrollY, endScrollY);
                anim.setDuration(300);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        pager.getLayoutParams().height = newHeightF;
                        pager.requestLayout();

                        pagerVertScrollAnim = null;
                    }
                });
                pagerVertScrollAnim = new AnimatorWrp(anim, newHeightF);
                anim.start();

            } else {
                // Growing, or shrinking with no scroll to fix, applies the height at once.
                pager.getLayoutParams().height = pageHeight;
                pager.requestLayout();
            }
        }
    }

    /**
     * Both disabled and hidden, so the popup shows no entry for the action.
     */
    private static void disableMenuItem(MenuItem item) {
        item.setEnabled(false);
        item.setVisible(false);
    }

    /**
     * Builds the popup each time from the current path: current-location entries for a side that
     * already has it, removing a via with only 2 groups and the now entry when the time is already
     * now are hidden.
     */
    private void showBpBtnMorePopupMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), bpBtnMore);
        popup.inflate(R.menu.fj_on_map_param_btn_more_popup);
        for (int iGrp = 0; iGrp < paramPath.getPlaceGroupCount(); iGrp++) {
            for (int j = 0; j < paramPath.getPlaceCountAt(iGrp); j++) {
                CmnPlaces.IPlaceDesc placeDesc = paramPath.getPlaceAt(iGrp, j);
                if (EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), placeDesc)) {
                    MenuItem menuItem;
                    if (iGrp == 0)
                        menuItem = popup.getMenu().findItem(R.id.from_my_loc);
                    else if (iGrp + 1 == paramPath.getPlaceGroupCount())
                        menuItem = popup.getMenu().findItem(R.id.to_my_loc);
                    else
                        menuItem = popup.getMenu().findItem(R.id.via_my_loc);
                    disableMenuItem(menuItem);
                }
            }
        }

        if (paramPath.getPlaceGroupCount() == 2) {
            disableMenuItem(popup.getMenu().findItem(R.id.remove_via));
        }

        if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(paramDateTime.getStartDateTime())) {
            disableMenuItem(popup.getMenu().findItem(R.id.time_now));
        }

        // Each entry runs its action and then sends one analytics event; the via entry goes
        // through ViaDialog, which answers in onViaDialogResult.
        popup.setOnMenuItemClickListener(item -> {
            String gaAction = "";
            String gaLabel = "";

            int id = item.getItemId();
            if (id == R.id.switch_dir) {
                paramPath.switchDir();
                gaAction = "OnTap:SwitchDir";
            } else if (id == R.id.from_my_loc) {
                paramPath.setPlaceGroup(
                        new FjCommonClasses.PlaceGroup(ImmutableList.of(CustomPlaces.CurrentLoc.singleton()), false),
                        0, true, false);
                gaAction = "OnTap:CurrLoc";
                gaLabel = "From";
            } else if (id == R.id.via_my_loc) {
                if (isReadyToCommitFragments()) {
                    ViaDialog.newInstance(CustomPlaces.CurrentLoc.singleton(), paramPath.getPlaceGroupCount() <= 2).show(getChildFragmentManager(), ViaDialog.FRAGMENT_TAG);
                }
                gaAction = "OnTap:CurrLoc";
                gaLabel = "Via";
            } else if (id == R.id.to_my_loc) {
                paramPath.setPlaceGroup(
                        new FjCommonClasses.PlaceGroup(ImmutableList.of(CustomPlaces.CurrentLoc.singleton()), false),
                        paramPath.getPlaceGroupCount() - 1, true, false);
                gaAction = "OnTap:CurrLoc";
                gaLabel = "To";
            } else if (id == R.id.remove_via) {
                if (paramPath.getPlaceGroupCount() > 2)
                    paramPath.removeLastVia();
                gaAction = "OnTap:RemoveVia";
            } else if (id == R.id.time_now) {
                paramDateTime.setStartDateTime(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC);
                gaAction = "OnTap:DateTimeNow";
            } else if (id == R.id.change_time) {
                showDateTimeDialog();
                gaAction = "OnTap:OpenDtPicker";
            } else if (id == R.id.adv_settings) {
                startActivityForResult(FjExtParamActivity.createIntent(getActivity(), fjExtParams), GlobalContext.RQC_FJ_EXT_PARAMS);
                gaAction = "OnTap:OpenExtParams";
            } else if (id == R.id.clear_params) {
                clearState();
                gaAction = "OnTap:Clear";
            } else {
                throw new RuntimeException("Not implemented");
            }
            gct.getAnalytics().sendEvent(GA_CATEGORY, gaAction, gaLabel, 0);
            return true;
        });
        // The flag is set after show and cleared on dismiss, and it is saved so the popup can be
        // reopened after recreation.
        popup.setOnDismissListener(popupMenu -> bpPopupShown = false);
        popup.show();
        bpPopupShown = true;
    }

    /**
     * Shows a departure or arrival prefix, then "now" with the current clock time in parentheses,
     * or the chosen date and time, in bold.
     */
    private void refreshBpDateTimeGuiIfCan() {
        if (bpDateTimeText != null) {
            String text;
            text = getString(paramDateTime.getDeparture() ? R.string.departure_abbrev : R.string.arrival_abbrev) + ": ";
            if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(paramDateTime.getStartDateTime())) {
                text = CustomHtml.getBoldTag(text + getString(R.string.now)) + CustomHtml.getHardSpaces2(2) + "(" + TimeAndDistanceUtils.getTimeToString(getActivity(), new DateTime()) + ")";
            } else {
                text = CustomHtml.getBoldTag(text + TimeAndDistanceUtils.getDateTimeToString(getActivity(), paramDateTime.getStartDateTime()));
            }

            bpDateTimeText.setText(CustomHtml.fromHtml(bpDateTimeText.getContext(), text));
        }
    }

    /**
     * Rebuilds the compact path rows: first counts the rows needed, then adds or removes row
     * views, then fills them in path order.
     */
    private void refreshBpPathGuiIfCan() {
        if (bottomPanel == null) return;

        Resources resources = getResources();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        int placeCount = 0;
        for (int i = 0; i < paramPath.getPlaceGroupCount(); i++) {
            int visPlaces = 0;
            for (int j = 0; j < paramPath.getPlaceCountAt(i); j++) {
                if (paramPath.getPlaceAt(i, j) != null) {
                    visPlaces++;
                }
            }
            placeCount += visPlaces;

            // Empty start or end groups still get one placeholder row, but empty vias get none;
            // for example an empty start, a via with one place and an empty end need 3 rows.
            if (visPlaces == 0 && (i == 0 || i + 1 == paramPath.getPlaceGroupCount())) {
                placeCount++;
            }
        }

        // New rows are inserted before the date and time row, so it stays last.
        while (bpPlaces.size() < placeCount) {
            View parent = inflater.inflate(R.layout.fj_param_bottom_panel_place, bpPathParent, false);
            bpPlaces.add(new BpPlaceHolder(parent, parent.findViewById(R.id.icon), parent.findViewById(R.id.text)));
            bpPathParent.addView(parent, bpPathParent.indexOfChild(bpDateTimeParent));
        }

        while (bpPlaces.size() > placeCount) {
            BpPlaceHolder p = bpPlaces.get(bpPlaces.size() - 1);
            bpPlaces.remove(bpPlaces.size() - 1);
            bpPathParent.removeView(p.parent);
        }

        int curPlaceHolderInd = 0;
        for (int i = 0; i < paramPath.getPlaceGroupCount(); i++) {
            boolean isFirst = i == 0;
            boolean isLast = i == paramPath.getPlaceGroupCount() - 1;

            int visPlaces = 0;
            for (int j = 0; j < paramPath.getPlaceCountAt(i); j++) {
                CmnPlaces.IPlaceDesc placeDesc = paramPath.getPlaceAt(i, j);
                if (placeDesc == null)
                    continue;

                BpPlaceHolder placeHolder = bpPlaces.get(curPlaceHolderInd);
                // Alternatives in the same group share the group icon, so only the first place
                // shows it; the others keep its space.
                if (j == 0) { // first place of the group has an icon
                    ImageViewCompat.setImageTintList(placeHolder.icon, AppCompatResources.getColorStateList(placeHolder.icon.getContext(), isFirst ? R.color.place_from : (isLast ? R.color.place_to : R.color.place_via)));
                    placeHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    placeHolder.icon.setVisibility(View.INVISIBLE);
                }

                // The current location entry uses the accent colour so it stands out from named
                // places.
                int textColor = EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), placeDesc) ? R.color.accent2_normal : R.color.text_primary;
                placeHolder.text.setTextColor(resources.getColor(textColor));
                placeHolder.text.setText(placeDesc.getName(gct));
                visPlaces++;
                curPlaceHolderInd++;
            }

            // The placeholder shows only a hint and the group colour, and its text is cleared so
            // an old name does not stay on a reused row.
            if (visPlaces == 0) {
                if (isFirst) {
                    BpPlaceHolder placeHolder = bpPlaces.get(curPlaceHolderInd);
                    ImageViewCompat.setImageTintList(placeHolder.icon, AppCompatResources.getColorStateList(placeHolder.icon.getContext(), R.color.place_from));
                    placeHolder.icon.setVisibility(View.VISIBLE);
                    placeHolder.text.setHint(R.string.start_place);
                    placeHolder.text.setText("");
                    curPlaceHolderInd++;
                    visPlaces++;
                } else if (isLast) {
                    BpPlaceHolder placeHolder = bpPlaces.get(curPlaceHolderInd);
                    ImageViewCompat.setImageTintList(placeHolder.icon, AppCompatResources.getColorStateList(placeHolder.icon.getContext(), R.color.place_to));
                    placeHolder.icon.setVisibility(View.VISIBLE);
                    placeHolder.text.setHint(R.string.end_place);
                    placeHolder.text.setText("");
                    curPlaceHolderInd++;
                    visPlaces++;
                }
            }
        }
    }

    /**
     * Switches between the form and the bottom panel over the map. It works only when the views
     * exist, and the bottom panel mode is possible only in single-pane mode.
     */
    private void setupBpBottomPanelGuiIfCan(boolean bottomPanelGui, boolean animate, boolean restoringState) {
        if (bottomPanel == null)
            return;

        finishBottomPanelAnimNowIfAny();

        // A request for the current mode is ignored unless state is being restored; when
        // restoring, the stored flag is kept and the views are set to match it.
        if ((getMainActivity().isSinglePane() && bottomPanelGui) != this.bottomPanelGui || restoringState) {
            if (!restoringState) this.bottomPanelGui = getMainActivity().isSinglePane() && bottomPanelGui;
            final boolean bottomPanelGuiFinal = getMainActivity().isSinglePane() && bottomPanelGui;
            CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) fabProgressCircle.getLayoutParams();

            // Entering the panel mode creates the map first and fills the panel, so both are ready
            // before they become visible.
            if (bottomPanelGuiFinal) {
                createAndAddMapFragmentIfCan();

                if (getMapFragment() != null) {
                    getMapFragment().setup(true, true, null);
                    getMapFragment().setPathInfo(paramPath.createPathInfo());
                }

                refreshBpPathGuiIfCan();
                refreshBpDateTimeGuiIfCan();
            }

            // The final switch of visibility, button anchor and elevation; if no transaction can
            // run, it queues itself and runs again later.
            Runnable bottomPanelSwitch = new Runnable() {
                @Override
                public void run() {
                    if (!isReadyToCommitFragments()) {
                        addPendingTask(this);
                        return;
                    }

                    if (bottomPanel != null) {
                        bottomPanel.setVisibility(bottomPanelGuiFinal ? View.VISIBLE : View.GONE);
                        scrollView.setVisibility(bottomPanelGuiFinal ? View.GONE : View.VISIBLE);

                        fabLayoutParams.setAnchorId(bottomPanelGuiFinal ? R.id.bottom_panel : R.id.fj_param_bg_center);
                        fabProgressCircle.requestLayout();

                        float elevation;
                        if (bottomPanelGuiFinal) {
                            elevation = getResources().getDimension(R.dimen.fj_bottom_panel_elevation)
                                    + ViewUtils.getPixelsFromDp(getContext(), 2);
                        } else {
                            elevation = getResources().getDimension(R.dimen.fab_elevation_default);
                        }
                        btnFindJourneys.setCompatElevation(elevation);
                        fabProgressCircle.setElevation(elevation);

                        // Leaving the panel mode removes the map fragment and hides the map.
                        if (!bottomPanelGuiFinal && getMainActivity().isSinglePane()) {
                            removeMapFragmentIfCan();
                            getMainActivity().setMapVisible(false);
                        }

                        if (!restoringState)
                            getMainActivity().supportInvalidateOptionsMenu();
                        getMainActivity().refreshNavDrawerCheckedButton();
                    }
                }
            };

            if (!animate) {
                bottomPanelSwitch.run();
                return;
            }

            // Both views stay laid out during the animation, with the target one invisible, so the
            // positions of each can be measured.
            bottomPanel.setVisibility(bottomPanelGuiFinal ? View.INVISIBLE : View.VISIBLE);
            scrollView.setVisibility(bottomPanelGuiFinal ? View.VISIBLE : View.INVISIBLE);
            scrollView.setBackgroundResource(R.color.bg_window);

            // The button is unanchored and pinned at its current position by margins, so it can
            // move freely during the slide.
            fabLayoutParams.setAnchorId(View.NO_ID);
            fabLayoutParams.topMargin = fabProgressCircle.getTop();
            fabLayoutParams.leftMargin = fabProgressCircle.getLeft();
            fabProgressCircle.requestLayout();

            // Measured after a layout pass, when the new visibility has taken effect.
            bottomPanel.post(() -> {
                if (bottomPanel == null)
                    return;
                int[] loc = new int[2];
                fjParamBgCenter.getLocationInWindow(loc);
                int btnY1 = loc[1];
                bottomPanel.getLocationInWindow(loc);
                // c1 is the panel's top relative to the scroll view, and the scroll view slides by
                // it; c2 is the vertical distance from the form's button anchor to the panel in
                // window coordinates, and the button moves by it.
                int c1 = bottomPanel.getTop() - scrollView.getTop();
                int c2 = loc[1] - btnY1;

                if (!bottomPanelGuiFinal) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }

                bottomPanelAnim = new AnimatorSet();
                bottomPanelAnim.playTogether(
                        ObjectAnimator.ofFloat(scrollView, View.TRANSLATION_Y, bottomPanelGuiFinal ? 0 : c1, bottomPanelGuiFinal ? c1 : 0),
                        ObjectAnimator.ofFloat(fabProgressCircle, View.TRANSLATION_Y, 0, bottomPanelGuiFinal ? c2 : -c2));
                // At the end, translations and temporary margins are reset before the switch runs,
                // so the anchored layout takes over with no offset.
                bottomPanelAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomPanelAnim = null;

                        scrollView.setTranslationY(0);
                        scrollView.setBackgroundResource(0);

                        fabLayoutParams.leftMargin = 0;
                        fabLayoutParams.topMargin = 0;
                        fabProgressCircle.setTranslationY(0);
                        bottomPanelSwitch.run();
                    }
                });
                bottomPanelAnim.start();
            });
        }
    }

    /**
     * Cancelling ends the set, so its end listener puts the views into their final state right
     * away.
     */
    private void finishBottomPanelAnimNowIfAny() {
        if (bottomPanelAnim != null) {
            bottomPanelAnim.cancel();
            bottomPanelAnim = null;
        }
    }

    @Override
    protected boolean neverShowsMapInSinglePane() {
        return false;
    }

    /**
     * Keeps the map paddings equal to the space covered by the toolbar and the bottom panel,
     * calling the map only when they change.
     */
    private class BottomPanelGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int topPadding = Integer.MIN_VALUE;
        private int bottomPadding = Integer.MIN_VALUE;

        public void register() {
            // Resetting the cached values forces the first layout after registering to send the
            // paddings.
            topPadding = Integer.MIN_VALUE;
            bottomPadding = Integer.MIN_VALUE;
            bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public void unregister() {
            bottomPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            if (bottomPanel == null || getMapFragment() == null)
                return;
            int mapPadTop = Math.max(0, getMainActivity().getInsetTopIfCan()) + actionBar.getBottom();
            int mapPadBottom = bottomPanel.getHeight();
            if (topPadding != mapPadTop || bottomPadding != mapPadBottom) {
                topPadding = mapPadTop;
                bottomPadding = mapPadBottom;
                getMapFragment().setMapPaddings(0, mapPadTop, 0, mapPadBottom);
            }
        }
    }

    /**
     * Reason 0 sets the start, 1 sets the end and 2 edits a via; with 2, via action 2 removes the
     * via with that place, and otherwise the last via is replaced unless there are only 2 groups
     * or via action 1 asks for a new one.
     */
    private final FjParamMapFragment2.OnPlaceOnMapSelectedReceiver onPlaceOnMapSelectedReceiver = new FjParamMapFragment2.OnPlaceOnMapSelectedReceiver() {
        @Override public void onPlaceOnMapSelected(CmnPlaces.IPlaceDesc place, int reason, int viaAction, boolean placeOfInterchange) {
            switch (reason) {
                case 0:
                    paramPath.setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), placeOfInterchange), 0, true, true);
                    break;
                case 1:
                    paramPath.setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), placeOfInterchange), paramPath.getPlaceGroupCount() - 1, true, true);
                    break;
                case 2:
                    if (viaAction == 2) {
                        paramPath.removeVia(place.getPlaceId());
                    } else if (paramPath.getPlaceGroupCount() != 2 && viaAction != 1) {
                        paramPath.setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), placeOfInterchange), paramPath.getPlaceGroupCount() - 2, true, true);
                    } else {
                        paramPath.addVia();
                        paramPath.setPlace(place, paramPath.getPlaceGroupCount() - 2, 0, placeOfInterchange, true, false);
                    }
                    break;
                default:
                    throw new RuntimeException("Not implemented");
            }
        }
    };

    /**
     * Fine location granted for the search request restarts the search, deferred if no transaction
     * can run now; a refusal shows a message.
     */
    private final BaseActivity.OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new BaseActivity.OnRequestPermissionsResultReceiver() {
        @Override
        public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case RQC_ACCESS_FINE_LOC:
                    if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                        if (isReadyToCommitFragments()) {
                            onPreFindJourneys();
                        } else {
                            addPendingTask(new Runnable() {
                                @Override public void run() {
                                    onPreFindJourneys();
                                }
                            }
                            );
                        }
                    } else {
                        ToastUtils.showSnackBarOrToast(getView(), R.string.err_no_location_permission, Snackbar.LENGTH_LONG);
                    }
                    break;
            }
        }
    };

    /**
     * Fills the path, date and time and the checkbox from a stored query; the other extra
     * parameters stay as they are.
     */
    @Override
    public void fillForm(FjCommonClasses.FjParam fjParam, boolean runOnMapClickForMyLocOnBtnGo) {
        paramPath.setPathInfo(fjParam.getPathInfo(), runOnMapClickForMyLocOnBtnGo);
        paramDateTime.setDepartureStartDateTime(fjParam.getDeparture(), fjParam.getStartDateTime());
        paramExpanded.setNoInterchanges(fjParam.getExtParams().getGroupAlgParams().getMaxInterchanges() == 0);
    }

    // FjParamFromToFragment.IFjParamFromToTarget implementation -----------------------------------


    @Override
    public void setPlaceFrom(CmnPlaces.IPlaceDesc place) {
        paramPath.setPlaceFrom(place, 0, true, true);
    }

    @Override
    public void setPlaceTo(CmnPlaces.IPlaceDesc place) {
        paramPath.setPlaceTo(place, 0, true, true);
    }

    // TabLayout Adapter ---------------------------------------------------------------------------

    private class Adapter extends FragmentPagerAdapter {
        /**
         * Uses the child fragment manager, so the tab pages belong to this fragment and are
         * restored with it.
         */
        public Adapter() {
            super(FjParamFragment.this.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case TAB_FROM_TO:
                    return FjParamFromToFragment.newInstance(i);
                case TAB_HISTORY:
                    return FjParamFavHistFragment.newInstance(false, i);
                case TAB_FAVORITES:
                    return FjParamFavHistFragment.newInstance(true, i);
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        @Override
        public int getCount() {
            return TABS_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
                case TAB_FROM_TO:
                    return getString(R.string.fj_params_from_to);
                case TAB_HISTORY:
                    return getString(R.string.fj_params_history);
                case TAB_FAVORITES:
                    return getString(R.string.fj_params_favorite);
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }
    }

    /**
     * Changed timetable infos or a changed group can make POIs and suggestions invalid, so both
     * trigger the start refresh with the POI check and the end list chained.
     */
    private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver() {
        @Override public void onAvailTtInfosChanged() {
            refreshPlaceFrom(true, true);
        }
    };

    private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
        @Override public void onSelectedGroupChanged(CmnClasses.IGroupId groupId) {
            refreshPlaceFrom(true, true);
        }
    };

    /**
     * Changed user places are fixed up in the path. A history change clears the whole form and
     * reloads the suggestions.
     */
    private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver() {
        @Override public void onPlacesDbChangedReceiver(boolean groupConfigTableChanged, boolean userPlacesTableChanged, boolean histPlacesTableChanged) {
            if (userPlacesTableChanged) {
                paramPath.fixUserPlaces(gct.getPlacesDb());
            }
            if (histPlacesTableChanged) {
                clearState();
                refreshPlaceFrom(false, true);
            }
        }
    };

    /**
     * Keeps a "now" time display current.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            paramDateTime.refreshCurrentDateTime();
        }
    };

    // Saved state classes -------------------------------------------------------------------------

    private static class CurrTtIdentsWithPriority extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CurrTtIdentsWithPriority> CREATOR = new ApiBase.ApiCreator<CurrTtIdentsWithPriority>() {
            public CurrTtIdentsWithPriority create(ApiDataIO.ApiDataInput in) { return new CurrTtIdentsWithPriority(in); } public CurrTtIdentsWithPriority[] newArray(int size) { return new CurrTtIdentsWithPriority[size]; } };

        /**
         * Idents for the start side and the end side, as replaced by setTtIdentsWithPriority.
         */
        private final ImmutableList<String> fromTtIdent;
        private final ImmutableList<String> toTtIdent;

        public CurrTtIdentsWithPriority(ImmutableList<String> fromTtIdent, ImmutableList<String> toTtIdent) {
            this.fromTtIdent = fromTtIdent;
            this.toTtIdent = toTtIdent;
        }

        public CurrTtIdentsWithPriority(ApiDataIO.ApiDataInput in) {
            this.fromTtIdent = in.readStrings();
            this.toTtIdent = in.readStrings();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeStrings(fromTtIdent);
            out.writeStrings(toTtIdent);
        }

        public ImmutableList<String> getFromTtIdent() {
            return fromTtIdent;
        }

        public ImmutableList<String> getToTtIdent() {
            return toTtIdent;
        }
    }

    /**
     * Views of one place row in the bottom panel: the row root, used to remove it, plus its icon
     * and text.
     */
    private static class BpPlaceHolder {
        final View parent;
        final ImageView icon;
        final TextView text;

        public BpPlaceHolder(View parent, ImageView icon, TextView text) {
            this.parent = parent;
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * A running pager animation and the height it will set at its end, compared in
     * refreshPagerHeight.
     */
    private static class AnimatorWrp {
        public final Animator animator;
        public final int finalPagerHeight;

        public AnimatorWrp(Animator animator, int finalPagerHeight) {
            this.animator = animator;
            this.finalPagerHeight = finalPagerHeight;
        }
    }
}
