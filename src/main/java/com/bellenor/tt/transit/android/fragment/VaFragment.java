/*
 * Implements a search screen where the user types or dictates text and may pick a date, and a
 * background task returns pages of vehicle and trip suggestions for a RecyclerView. Each input
 * change goes through refreshState. It builds the current query key from the selected group,
 * location, text and date, compares it with the running task and the last result, cancels stale
 * work, starts a first-page request when needed and picks the list, spinner, hint or message
 * display. Results arrive in onTaskCompleted, which replaces or appends items. Bringing the
 * load-more footer into view requests the next page, and tapping a suggestion opens a detail
 * fragment with a shared-element sheet transition. Query state and loaded suggestions survive
 * recreation through the SavedState parcel.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestionTrip;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestionVeh;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.dialog.DatePickerDialog;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment.TripDetailFragmentParam;
import com.bellenor.tt.transit.android.fragment.VehDetailFragment.VehDetailFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.transitions.SheetTransform.SheetTransitionParams;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;

/**
 * Receives suggestion pages as task results and the chosen day from the date picker; view fields
 * are set in onCreateViewExt and nulled again in onDestroyViewExt, so callbacks that touch views
 * guard against null where they can run outside that span.
 */
public class VaFragment extends MainFragment implements ITaskResultListener, DatePickerDialog.OnDatePickerDialogDoneListener
{
    public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.VaFragment";

    public static final String GA_SCREEN_NAME = "VaParam";
    public static final String GA_CATEGORY = "VaParam";

    /**
     * Used both as the dialog's own tag and as its fragment-manager tag.
     */
    private static final String DIALOG_DATE = "DIALOG_DATE";

    /**
     * First-page and later-page requests share this task name; refreshState and the scroll
     * listener look the task up by it to cancel a stale request or to avoid starting a second one.
     */
    private static final String TASK_VA_GET_SUGGESTIONS = "TASK_VA_GET_SUGGESTIONS";


    /**
     * Set by the app bar offset listener: true whenever the bar is not fully expanded. Saved
     * across recreation and read by onBackPressed.
     */
    private boolean isAppBarCollapsed = false;
    /**
     * MIN_VALUE_DATE_MIDNIGHT_UTC is a sentinel meaning today: every request replaces it with the
     * current day, so the query follows the calendar rather than a day fixed when it was chosen.
     */
    private DateMidnight selectedDate = MIN_VALUE_DATE_MIDNIGHT_UTC;
    /**
     * Latest completed result together with its request parameters; null before the first result
     * and after a group change. Its parameters are the key compared with the current input, and
     * its pageInd is incremented to ask for the next page.
     */
    private VaGetSuggestionsResult lastResult;
    /**
     * Items of all loaded pages in display order; the adapter shows them followed by one load-more
     * footer while more results exist.
     */
    private final ArrayList<SuggestionItem> suggestions = new ArrayList<>();


    private GlobalContext gct;
    private InputMethodManager inputMethodManager;

    private ViewGroup rootLayoutWtStatusBar;
    private AppBarLayout appBarLayout;
    private Toolbar actionBar;
    private MenuItem menuItemMicOrClear;
    private TtSelectorFragment ttSelectorFragment;

    private Toolbar toolbarDate;
    private View btnDate;
    private TextView txtDate;
    private MenuItem menuItemClearDate;

    private Toolbar toolbarMask;
    private EditText editText;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private Adapter adapter;

    /**
     * On a group change the old result, list and pending task are dropped, so the following
     * refreshState finds no result and starts a fresh first-page request for the new group.
     * Registered only while the GUI is shown.
     */
    private CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver()
    {
        @Override
        public void onSelectedGroupChanged(IGroupId groupId)
        {
            suggestions.clear();
            lastResult = null;
            getTaskHandler().cancelTask(TASK_VA_GET_SUGGESTIONS);
            adapter.notifyDataSetChanged();
            refreshState();
        }
    };


    /**
     * The tag goes into the arguments bundle built by createArguments, so it is still present when
     * the system recreates the fragment.
     */
    public static VaFragment newInstance(String fragmentTag)
    {
        Bundle args = createArguments(fragmentTag);
        VaFragment ret = new VaFragment();
        ret.setArguments(args);
        return ret;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        gct = GlobalContext.get(getActivity());
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // On recreation the query state is restored and the SuggestionItem wrappers are rebuilt
        // from the plain suggestions; the usage counter is incremented only on a fresh start, so a
        // rotation is not counted as another use.
        if (savedInstanceState != null)
        {
            // The "ss" key must match the one written in onSaveInstanceState.
            SavedState ss = savedInstanceState.getParcelable("ss");
            isAppBarCollapsed = ss.isAppBarCollapsed;
            selectedDate = ss.selectedDate;
            lastResult = ss.lastResult;

            suggestions.clear();
            for (VaSuggestion suggestion : ss.suggestions)
                suggestions.add(new SuggestionItem(suggestion));
        }
        else
        {
            gct.getUsageDb().incVaUseCount();
        }
    }

    @Override
    public View onCreateViewExt(LayoutInflater inflater, ViewGroup container)
    {
        View ret = inflateBelowStatusBar(inflater, R.layout.va_fragment, container, false);

        rootLayoutWtStatusBar = (ViewGroup) ret.findViewById(R.id.root_layout_wt_status_bar);
        appBarLayout = (AppBarLayout) ret.findViewById(R.id.app_bar_layout);
        actionBar = (Toolbar) ret.findViewById(R.id.action_bar);
        toolbarDate = (Toolbar) ret.findViewById(R.id.toolbar_date);
        btnDate = ret.findViewById(R.id.btn_date);
        txtDate = (TextView) ret.findViewById(R.id.txt_date);
        toolbarMask = (Toolbar) ret.findViewById(R.id.toolbar_mask);
        editText = ret.findViewById(R.id.edit_text);
        recyclerView = (RecyclerView) ret.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) ret.findViewById(R.id.loading_view);

        // This transition name is the target of the fade-out exit transition set when a suggestion
        // is opened.
        rootLayoutWtStatusBar.setTransitionName(getString(R.string.trans_name_va_param_root));

        getMainActivity().setSupportActionBar(actionBar);

        // With the selector enabled the toolbar shows only its custom view, and a
        // TtSelectorFragment is added into it unless the child fragment manager already holds one
        // restored from an earlier state.
        if (getResources().getBoolean(R.bool.show_tt_selector))
        {
            getMainActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            ttSelectorFragment = (TtSelectorFragment) getChildFragmentManager().findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);
            if (getResources().getBoolean(R.bool.show_tt_selector) && ttSelectorFragment == null)
            {
                ttSelectorFragment = TtSelectorFragment.newInstance();
                getChildFragmentManager().beginTransaction().add(R.id.action_bar, ttSelectorFragment, TtSelectorFragment.FRAGMENT_TAG).commit();
            }
        }


        // The navigation button opens the drawer; the activity is checked for null because the
        // click listener can run while the fragment has no activity.
        actionBar.setNavigationIcon(BitmapUtils.getColoredDrawable(getMainActivity(), R.drawable.ic_menu_black_24dp, getResources().getColor(R.color.action_bar_primary)));
        actionBar.setNavigationContentDescription(R.string.main_activity_show_nav_drawer);
        actionBar.setNavigationOnClickListener(view -> {
            gct.getAnalytics().sendEvent("NavDrawer", "OnTap:Up", "", 0);
            if (getMainActivity() != null)
                getMainActivity().getNavDrawer().openDrawer();
        });

        // The picker starts on today while the sentinel is stored, since the sentinel is not a
        // real calendar day to show.
        btnDate.setOnClickListener(view -> {
            DateMidnight initDate = selectedDate.equals(MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateMidnight() : selectedDate;
            DatePickerDialog.newInstance(DIALOG_DATE, getString(R.string.prompt_date), initDate).show(getChildFragmentManager(), DIALOG_DATE);
        });

        // zmena barvy iconek v menu
        final int iconColor = getResources().getColor(R.color.ic_color);
        // Clearing the date returns to the today sentinel; refreshState then queries with the
        // current day and hides this clear item again.
        toolbarDate.setOnMenuItemClickListener(item -> {
            if (getMainActivity() == null || editText == null)
                return false;

            if (item.getItemId() == R.id.clear)
            {
                selectedDate = MIN_VALUE_DATE_MIDNIGHT_UTC;
                refreshState();
                return true;
            }
            return false;
        });
        toolbarDate.inflateMenu(R.menu.va_fragment_toolbar_date_menu);
        PhoneBitmapUtils.changeMenuIconColors(toolbarDate.getMenu(), iconColor, 0);
        // Kept because refreshState toggles its visibility; it has to be set before refreshState
        // first runs.
        menuItemClearDate = toolbarDate.getMenu().findItem(R.id.clear);

        // zmena barvy iconek v menu
        toolbarMask.setOnMenuItemClickListener(item -> {
            if (getMainActivity() == null)
                return false;

            // One item doubles as microphone while the text is empty and as clear button
            // otherwise, matching the icon chosen in afterTextChanged.
            if (item.getItemId() == R.id.mic_or_clear)
            {
                if (TextUtils.isEmpty(editText.getText()))
                {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Mic", "", 0);

                    // Speech input is started only if some activity handles the recognition
                    // intent; with none installed a toast reports it as unavailable.
                    PackageManager pm = getActivity().getPackageManager();
                    List<ResolveInfo> list = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                    if (list.size() == 0)
                    {
                        Toast.makeText(getActivity(), R.string.voice_recognition_not_available, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));
                        // Request code 100 is the one onActivityResult checks for the dictated
                        // text.
                        startActivityForResult(i, 100);
                    }
                }
                else
                {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Clear", "", 0);

                    // Emptying the text fires afterTextChanged, which switches the icon back to
                    // the microphone and refreshes the query.
                    editText.setText("");
                }

                return true;
            }
            else
            {
                return false;
            }
        });
        toolbarMask.inflateMenu(R.menu.va_fragment_toolbar_mask_menu);
        PhoneBitmapUtils.changeMenuIconColors(toolbarMask.getMenu(), iconColor, 0);
        menuItemMicOrClear = toolbarMask.getMenu().findItem(R.id.mic_or_clear);

        // Both icons are tinted once here and reused on every text change.
        final Drawable icMic = BitmapUtils.getColoredDrawable(getResources().getDrawable(R.drawable.ic_mic_black_24dp), iconColor, 0);
        final Drawable icClear = BitmapUtils.getColoredDrawable(getResources().getDrawable(R.drawable.ic_clear_black_24dp), iconColor, 0);

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            // Every edit updates the mic/clear item and calls refreshState. Example: typing "12"
            // and then "123" cancels a still-running request for "12" and starts page 0 for "123".
            @Override
            public void afterTextChanged(Editable s)
            {
                if (menuItemMicOrClear != null)
                {
                    menuItemMicOrClear.setIcon(TextUtils.isEmpty(s) ? icMic : icClear);
                    menuItemMicOrClear.setTitle(TextUtils.isEmpty(s) ? R.string.mic : R.string.clear);
                }

                refreshState();
            }
        });
        // Tapping the field collapses the app bar, leaving more room for the list while typing.
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (appBarLayout != null)
                    appBarLayout.setExpanded(false, true);
            }
        });


        // Offset 0 means fully expanded; any other offset counts as collapsed.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            isAppBarCollapsed = verticalOffset != 0;
        });

        // Runs on every layout pass; requestLayout is called only when the margin differs,
        // otherwise every pass would schedule yet another layout.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (appBarLayout != null && appBarLayout.getHeight() > 0)
            {
                // set App bar height as Loading view margin (To display loading view under app bar layout)
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) loadingView.getLayoutParams();
                if (mlp.bottomMargin != appBarLayout.getHeight())
                {
                    mlp.bottomMargin = appBarLayout.getHeight();
                    loadingView.requestLayout();
                }
            }
        });

        // Restores the saved expansion without animation.
        appBarLayout.setExpanded(!isAppBarCollapsed, false);

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Paging: the footer row appearing on screen triggers the request for the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // The last attached child tells whether the footer is visible, because the
                // footer's adapter position equals suggestions.size(). Example: with 20
                // suggestions the footer is position 20; once it is laid out page
                // lastResult.pageInd + 1 is requested, unless a suggestion task is already
                // registered.
                final View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                if (hasMoreResults() && child != null && recyclerView.getChildAdapterPosition(child) >= suggestions.size() && !getTaskHandler().containsTask(TASK_VA_GET_SUGGESTIONS))
                {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreVehsOrTrips", "", editText.getText().length());

                    // Algorithm id and text come from lastResult so the next page continues the
                    // same query; the date is resolved from the current selection the same way
                    // refreshState does it.
                    VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(
                            lastResult.getParam().vaAlgId,
                            lastResult.getParam().text,
                            selectedDate.equals(MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateMidnight() : selectedDate,
                            lastResult.getParam().pageInd + 1);

                    getTaskHandler().executeTask(TASK_VA_GET_SUGGESTIONS, param, null, true);
                }
            }
        });

        // With restored suggestions the enter transition waits until the list is about to draw, so
        // shared elements coming back from a detail screen find their row views.
        if (suggestions.size() > 0)
        {
            postponeEnterTransition();
            ViewUtils.startPostponedEnterTransitionOnPreDraw(recyclerView, this);
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only the speech request is handled here; other request codes go to the base class.
        if (requestCode == 100)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The first match replaces the text, which fires afterTextChanged and so a new
                // query; an empty or missing list, or a destroyed view, leaves the text unchanged.
                ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result != null && result.size() > 0 && editText != null)
                {
                    editText.setText(result.get(0));
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onShowGui()
    {
        super.onShowGui();

        onSelectedGroupChangedReceiver.register(getContext(), false);

        // Registers for group changes while shown and defers refreshState to the list's message
        // queue.
        recyclerView.post(() -> {
            refreshState();
        });

        // Once the field gains focus the app bar collapses, and it expands again when focus is
        // lost.
        editText.post(() -> {
            if (editText != null)
            {
                editText.setOnFocusChangeListener((view, b) -> {
                    if (appBarLayout != null)
                        appBarLayout.setExpanded(!b, true);
                });
            }
        });
    }

    /**
     * Hides the keyboard and stops group notifications, pairing with the registration in
     * onShowGui, before the base class hides the GUI.
     */
    @Override
    public void onHideGui()
    {
        hideKeyboard();

        onSelectedGroupChangedReceiver.unregister(getContext());

        super.onHideGui();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // SuggestionItem holds strings built from resources, so only the underlying VaSuggestion
        // objects are saved and onCreate wraps them again.
        ImmutableList.Builder<VaSuggestion> lb = ImmutableList.builder();
        for (SuggestionItem item : suggestions)
            lb.add(item.suggestion);

        outState.putParcelable("ss", new SavedState(isAppBarCollapsed, selectedDate, lastResult, lb.build()));
    }

    /**
     * Clears every view reference so none outlives the destroyed hierarchy; the action bar toolbar
     * is captured first and returned to the caller.
     */
    @Override
    public Toolbar onDestroyViewExt()
    {
        Toolbar ret = actionBar;
        rootLayoutWtStatusBar = null;
        appBarLayout = null;
        actionBar = null;
        toolbarDate = null;
        btnDate = null;
        txtDate = null;
        toolbarMask = null;
        editText = null;
        recyclerView = null;
        loadingView = null;
        adapter = null;
        menuItemMicOrClear = null;
        ttSelectorFragment = null;
        return ret;
    }


    @Override
    public String getOptTrackScreenName()
    {
        return GA_SCREEN_NAME;
    }


    @Override
    protected MainMapFragment createMapFragment()
    {
        return EmptyMainMapFragment.newInstance();
    }

    @Override
    public void onTaskCompleted(String taskName, ITaskResult result, Bundle extraData)
    {
        if (taskName.equals(TASK_VA_GET_SUGGESTIONS))
        {
            // Read before lastResult is overwritten, so a footer that disappears with this result
            // can still be detected.
            boolean hadMoreResults = hasMoreResults();

            lastResult = (VaGetSuggestionsResult) result;

            if (lastResult.isValidResult())
            {
                // Page 0 replaces the whole list; later pages are appended and only the new range
                // is announced. Example: 20 items plus a page of 5 inserts positions 20 to 24.
                if (lastResult.getParam().pageInd == 0)
                {
                    suggestions.clear();
                    suggestions.addAll(createSuggestionItems(lastResult.suggestions));
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    int startInd = suggestions.size();
                    suggestions.addAll(createSuggestionItems(lastResult.suggestions));
                    adapter.notifyItemRangeInserted(startInd, lastResult.suggestions.size());
                }
            }
            else
            {
                // An invalid result keeps the items already shown, but since hasMoreResults now
                // returns false it ends paging.
                ToastUtils.showSnackBarOrToast(recyclerView, lastResult.getError().getDecoratedMsg(gct), Snackbar.LENGTH_SHORT);
            }

            // A footer that was shown and no longer should be is removed at its old position,
            // which after the append equals the new suggestions.size(). Example: 20 items, footer
            // at 20, a final page of 5 moves the footer to 25, and 25 is removed.
            if (hadMoreResults && !hasMoreResults())
            {
                adapter.notifyItemRemoved(suggestions.size());
            }

            refreshState();
        }
        else
        {
            // The suggestion task is the only one this fragment starts; any other name throws.
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * A true isMinusNeutralPlus is ignored. Otherwise picking the current day stores the today
     * sentinel, so the label reads today and later requests follow the date.
     */
    @Override
    public void onDatePickerDialogDone(String dialogTag, DateMidnight selectedDate, boolean isMinusNeutralPlus)
    {
        if (!isMinusNeutralPlus)
        {
            this.selectedDate = selectedDate.isEqual(new DateMidnight()) ? MIN_VALUE_DATE_MIDNIGHT_UTC : selectedDate;
            refreshState();
        }
    }

    /**
     * Back first expands a collapsed app bar and consumes the press; only with the bar expanded
     * does the base class handle it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (appBarLayout != null && isAppBarCollapsed)
        {
            appBarLayout.setExpanded(true, true);
            return true;
        }

        return super.onBackPressed();
    }


    private void refreshState()
    {
        // The query key: selected group plus current location (or an invalid point) form the
        // algorithm id, together with the text and the date, where the sentinel resolves to today.
        // The same key is compared with the running task and with lastResult.
        IGroupId groupId = gct.getCommonDb().getSelectedGroupId();
        VaAlgId vaAlgId = gct.getFactory().createVaAlgId(groupId, LocationUtils.getCurrLocPointOrInvalid(getActivity()));
        String text = editText.getText().toString();
        DateMidnight dateToSend = selectedDate.equals(MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateMidnight() : selectedDate;

        ITask task = getTaskHandler().getTask(TASK_VA_GET_SUGGESTIONS);
        if (task != null)
        {
            VaGetSuggestionsParam param = (VaGetSuggestionsParam) task.getParam();
            // A running task for a different key is cancelled, so its result can no longer
            // overwrite the list for the new input.
            if (!param.vaAlgId.equals(vaAlgId) || !param.text.equals(text) || !param.optDate.equals(dateToSend))
            {
                getTaskHandler().cancelTask(TASK_VA_GET_SUGGESTIONS);
                task = null;
            }
        }


        // Display precedence: a running task shows the spinner, no selected group shows a hint,
        // otherwise the last result decides.
        if (task != null)
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setProgresBarVisible(true);
            loadingView.setText(getString(R.string.loading));
            recyclerView.setVisibility(View.GONE);
        }
        else if (groupId.isEmpty())
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setProgresBarVisible(false);
            loadingView.setText(R.string.tt_selector_no_tt_selected);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            // A first-page request starts when no result exists yet or any part of its key
            // differs; otherwise the existing result is reused and nothing is requested.
            if (lastResult == null ||
                    !lastResult.getParam().vaAlgId.equals(vaAlgId) ||
                    !lastResult.getParam().text.equals(text) ||
                    !lastResult.getParam().optDate.equals(dateToSend))
            {
                VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(vaAlgId, text, dateToSend, 0);
                getTaskHandler().executeTask(TASK_VA_GET_SUGGESTIONS, param, null, true);
            }


            // This check still sees the previous lastResult, so an earlier non-empty list stays
            // visible while a request just started here runs.
            if (lastResult != null && lastResult.isValidResult() && suggestions.size() > 0)
            {
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            else if (lastResult != null &&
                    (!lastResult.isValidResult() || lastResult.getParam().pageInd == 0 && lastResult.suggestions.size() == 0))
            {
                // Reached for an invalid result or an empty valid first page; the text is the
                // no-vehicles message when the error reports OK, otherwise the error's own
                // message.
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setProgresBarVisible(false);
                loadingView.setText(lastResult.getError().isOk() ? getResources().getText(R.string.va_fragment_no_vehs) : lastResult.getError().getDecoratedMsg(gct));
                recyclerView.setVisibility(View.GONE);
            }
            else
            {
                // Remaining cases, such as no result yet, show the spinner.
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setProgresBarVisible(true);
                loadingView.setText(getString(R.string.loading));
                recyclerView.setVisibility(View.GONE);
            }
        }


        // The label and the clear item follow the sentinel: today hides the clear item, and any
        // other date is shown formatted with the clear item visible.
        boolean isToday = selectedDate.equals(MIN_VALUE_DATE_MIDNIGHT_UTC);
        txtDate.setText(isToday ? getString(R.string.today) : TimeAndDistanceUtils.getDateToString(getContext(), selectedDate, true));
        menuItemClearDate.setVisible(!isToday);
    }

    /**
     * The window token is null while the field is detached, and then no keyboard is hidden.
     */
    private void hideKeyboard()
    {
        if (editText.getWindowToken() != null)
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Wraps each suggestion in list order into a presized list.
     */
    private ArrayList<SuggestionItem> createSuggestionItems(ImmutableList<VaSuggestion> suggestions)
    {
        ArrayList<SuggestionItem> ret = new ArrayList<>(suggestions.size());
        for (VaSuggestion suggestion : suggestions)
            ret.add(new SuggestionItem(suggestion));
        return ret;
    }

    /**
     * True only for a valid result that reports more pages; this drives both the footer row and
     * the scroll paging.
     */
    private boolean hasMoreResults()
    {
        return lastResult != null && lastResult.isValidResult() && lastResult.moreResults;
    }


    /**
     * Builds the algorithm id the same way refreshState does, from the selected group and the
     * current location.
     */
    private VaAlgId createVaAlgId()
    {
        return gct.getFactory().createVaAlgId(gct.getCommonDb().getSelectedGroupId(), LocationUtils.getCurrLocPointOrInvalid(getActivity()));
    }


    /**
     * Parcel of the fragment's non-view state. save writes the fields in the same order the
     * ApiDataInput constructor reads them, so both must change together; lastResult goes through
     * the optional read and write because it may be null.
     */
    private static class SavedState extends ApiParcelable
    {
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
        {
            @Override
            public SavedState create(ApiDataInput in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        public final boolean isAppBarCollapsed;
        public final DateMidnight selectedDate;
        public final VaGetSuggestionsResult lastResult;
        public final ImmutableList<VaSuggestion> suggestions;

        public SavedState(boolean isAppBarCollapsed, DateMidnight selectedDate,
                          VaGetSuggestionsResult lastResult, ImmutableList<VaSuggestion> suggestions)
        {
            this.isAppBarCollapsed = isAppBarCollapsed;
            this.selectedDate = selectedDate;
            this.lastResult = lastResult;
            this.suggestions = suggestions;
        }

        public SavedState(ApiDataInput in)
        {
            this.isAppBarCollapsed = in.readBoolean();
            this.selectedDate = in.readDateMidnight();
            this.lastResult = in.readOptObject(VaGetSuggestionsResult.CREATOR);
            this.suggestions = in.readImmutableListWithNames();
        }

        /**
         * writeWithNames pairs with readImmutableListWithNames in the reading constructor.
         */
        @Override
        public void save(ApiDataOutput out, int flags)
        {
            out.write(isAppBarCollapsed);
            out.write(selectedDate);
            out.writeOpt(lastResult, flags);
            out.writeWithNames(suggestions, flags);
        }
    }

    /**
     * Common base so the adapter can hold both row kinds.
     */
    private static abstract class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Suggestion row; rootItem takes the click, the position tag and the shared-element transition
     * name.
     */
    private static class ViewHolderSuggestion extends ViewHolder
    {
        final View rootItem;
        final TextView text1;
        final TextView text2;

        ViewHolderSuggestion(View itemView)
        {
            super(itemView);
            rootItem = itemView.findViewById(R.id.root_item);
            text1 = itemView.findViewById(R.id.text1);
            text2 = itemView.findViewById(R.id.text2);
        }
    }

    /**
     * Footer row shown while more pages exist.
     */
    private static class ViewHolderLoadMore extends ViewHolder
    {
        final LoadingView loadingView;

        ViewHolderLoadMore(View itemView)
        {
            super(itemView);
            loadingView = itemView.findViewById(R.id.loading_view);
        }
    }

    /**
     * Shows suggestions followed by an optional footer; item count and view types both depend on
     * suggestions.size() and hasMoreResults.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder>
    {
        /**
         * One listener shared by all rows: the position comes from the tag set in onBindViewHolder
         * and is checked against the current list size before use.
         */
        private final View.OnClickListener onSuggestionClickListener = view -> {
            int position = (int) view.getTag();
            if (position >= 0 && position < suggestions.size() && getMainActivity() != null)
            {
                SuggestionItem item = suggestions.get(position);
                VaSuggestion suggestion = item.suggestion;

                gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundVehsOrTrips", "", editText.getText().length());

                // Vehicle suggestions open vehicle detail for the chosen date, with the sentinel
                // resolved to today; any other suggestion is treated as a trip. Both paths run
                // only while resumed and when checkCanUseAppFeature allows it.
                if (suggestion instanceof VaSuggestionVeh)
                {
                    if (isResumed() && gct.checkCanUseAppFeature(getActivity(), 8L))
                    {
                        final VehDetailFragmentParam param = new VehDetailFragmentParam(gct.getFactory().createGetVehPathParam(
                                gct.getCommonDb().getSelectedGroupId(),
                                (CmnTrips.IVehicleId) suggestion.id,
                                selectedDate.equals(MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateMidnight() : selectedDate), true);

                        final VehDetailFragment vehFragment = VehDetailFragment.newInstance(
                                getMainActivity().getSuccessorFragmentTag(VaFragment.this, VehDetailFragment.class), param);

                        // The whole screen fades out over 240 ms while the tapped row morphs into
                        // the detail sheet.
                        Fade fadeOutTransition = new Fade();
                        fadeOutTransition.addTarget(rootLayoutWtStatusBar.getTransitionName());
                        fadeOutTransition.setDuration(240);

                        // In single-pane layout the list gets the window background during the
                        // fade and loses it again when the fade ends.
                        if (getMainActivity().isSinglePane())
                        {
                            final View recyclerViewFinal = recyclerView;
                            ViewUtils.setBackgroundResourceKeepPadding(recyclerView, R.color.bg_window);
                            fadeOutTransition.addListener(new TransitionListenerAdapter()
                            {
                                @Override
                                public void onTransitionEnd(Transition transition)
                                {
                                    ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
                                }
                            });
                        }

                        setExitTransition(fadeOutTransition);

                        // The sheet animates between the activated and normal card colors, keyed
                        // by the row's transition name.
                        SheetTransitionParams sp = new SheetTransitionParams(
                                ContextCompat.getColor(getContext(), R.color.bg_card_activated),
                                ContextCompat.getColor(getContext(), R.color.bg_card_normal),
                                item.transitionName);

                        SheetTransform.setupInFragmentFrom(vehFragment, view, sp);

                        // The shared-element name equals the row's transition name set in
                        // onBindViewHolder; adding the transaction to the back stack lets Back
                        // return to this screen.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_frame, vehFragment, vehFragment.getFragmentTag())
                                .setReorderingAllowed(true)
                                .addSharedElement(view, item.transitionName)
                                .addToBackStack(null)
                                .commit();
                    }
                }
                else
                {
                    if (isResumed() && gct.checkCanUseAppFeature(getActivity(), 2L))
                    {
                        VaSuggestionTrip suggestionTrip = (VaSuggestionTrip) suggestion;

                        // Trip detail gets no location and the suggestion's final stop id.
                        final TripDetailFragmentParam param = new TripDetailFragmentParam(
                                gct.getCommonDb().getSelectedGroupId(),
                                (CmnTrips.ITripSectionId) suggestion.id,
                                LocPoint.INVALID,
                                true,
                                suggestionTrip.finalStopId);

                        final TripDetailFragment tripFragment = TripDetailFragment.newInstance(
                                getMainActivity().getSuccessorFragmentTag(VaFragment.this, TripDetailFragment.class), param);

                        // Same fade, background and sheet setup as the vehicle path.
                        Fade fadeOutTransition = new Fade();
                        fadeOutTransition.addTarget(rootLayoutWtStatusBar.getTransitionName());
                        fadeOutTransition.setDuration(240);

                        if (getMainActivity().isSinglePane())
                        {
                            final View recyclerViewFinal = recyclerView;
                            ViewUtils.setBackgroundResourceKeepPadding(recyclerView, R.color.bg_window);
                            fadeOutTransition.addListener(new TransitionListenerAdapter()
                            {
                                @Override
                                public void onTransitionEnd(Transition transition)
                                {
                                    ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
                                }
                            });
                        }

                        setExitTransition(fadeOutTransition);

                        SheetTransitionParams sp = new SheetTransitionParams(
                                ContextCompat.getColor(getContext(), R.color.bg_card_activated),
                                ContextCompat.getColor(getContext(), R.color.bg_card_normal),
                                item.transitionName);

                        SheetTransform.setupInFragmentFrom(tripFragment, view, sp);

                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_frame, tripFragment, tripFragment.getFragmentTag())
                                .setReorderingAllowed(true)
                                .addSharedElement(view, item.transitionName)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        };


        /**
         * Example: 20 suggestions with more pages available give 21 rows, the last one being the
         * footer.
         */
        @Override
        public int getItemCount()
        {
            return suggestions.size() + (hasMoreResults() ? 1 : 0);
        }

        /**
         * Layout ids double as view types; every position past the suggestions is the footer.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (position < suggestions.size())
                return R.layout.va_item_suggestion;
            else
                return R.layout.va_item_load_more;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Only suggestion rows get the click listener; an unknown type throws.
            switch (viewType)
            {
                case R.layout.va_item_suggestion:
                    ViewHolderSuggestion retSuggestion = new ViewHolderSuggestion(getLayoutInflater().inflate(R.layout.va_item_suggestion, parent, false));
                    retSuggestion.rootItem.setOnClickListener(onSuggestionClickListener);
                    return retSuggestion;
                case R.layout.va_item_load_more:
                    return new ViewHolderLoadMore(getLayoutInflater().inflate(R.layout.ac2_item_load_more, parent, false));
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        /**
         * Footer rows need no binding. The stored position feeds the click listener, and the
         * transition name makes this row the shared element for its suggestion.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            if (holder instanceof ViewHolderSuggestion)
            {
                ViewHolderSuggestion h = (ViewHolderSuggestion) holder;

                SuggestionItem item = suggestions.get(position);
                VaSuggestion suggestion = item.suggestion;

                h.rootItem.setTag(position);
                h.text1.setText(item.getVehOrTripNameText());
                h.text2.setText(suggestion.desc);
                h.rootItem.setTransitionName(item.transitionName);
            }
        }
    }


    /**
     * Inner class because it builds strings from the fragment's resources and context.
     */
    private class SuggestionItem
    {
        final VaSuggestion suggestion;
        final String transitionName;
        private CharSequence vehOrTripNameText;

        SuggestionItem(VaSuggestion suggestion)
        {
            this.suggestion = suggestion;
            // Prefix plus the suggestion id's string form, so distinct ids give distinct
            // transition names.
            this.transitionName = getString(R.string.trans_name_va_sugg_prefix) + suggestion.id.getStringId();
        }

        /**
         * Built on the first bind and then cached: the base-name tag, then the rest of the long
         * name after two hard spaces, then the note symbols after three, each separator omitted
         * when its part is empty. The HTML is rendered together with the suggestion's styled icon.
         */
        public CharSequence getVehOrTripNameText()
        {
            if (vehOrTripNameText == null)
            {
                String part1 = CustomHtml.getVehBaseNameTag(suggestion.getName().getBaseLongName(), 0, "", false, false);
                String part2 = suggestion.getName().getRestLongName();
                String part3 = CustomHtml.getNotesSymbols(suggestion.symbolNotes);

                vehOrTripNameText = CustomHtml.fromHtml(getContext(),
                        part1 +
                                (part2.length() > 0 ? (CustomHtml.getHardSpaces2(2) + part2) : "") +
                                (part3.length() > 0 ? (CustomHtml.getHardSpaces2(3) + part3) : ""),
                        suggestion.styledIcon);
            }
            return vehOrTripNameText;
        }
    }
}
