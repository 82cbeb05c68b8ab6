/*
 * Runs a place-autocomplete screen. Each edit of the text field starts a page-0 suggestion search
 * through the task handler, and onTaskCompleted then replaces or appends the suggestions list
 * shown by the inner RecyclerView adapter. When the local results have no more pages, a Google
 * Places autocomplete request may append predictions and a footer row. A choice ends in
 * finishWithResultIfCan, which hands the place and the caller's data to the resolved target and
 * pops the back stack; the choice may be a list row, the current location, or a point picked on
 * the map fragment. A Google prediction without coordinates first goes through a place-detail
 * request under a progress dialog. The enter transition stays postponed until the first suggestion
 * result arrives or MAX_ENTER_TIME passes.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.ProgressDialog;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.google.WsGoogleApis;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.FragmentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Ac2Fragment extends MainFragment
        implements TaskInterfaces.ITaskResultListener, ProgressDialog.OnProgressDialogCancel, NameUserPlaceCandidateDialog.OnNameUserPlaceCandidateDialogDone, LocationHandler.LocationHandlerListener
{
    /**
     * Analytics category shared by every sendEvent call in this fragment.
     */
    public static final String GA_CATEGORY = "Autocomplete";
    /**
     * Task-handler key; onTaskCompleted dispatches on this name, and executeGetSuggestions and the
     * scroll listener cancel it before a new text is searched.
     */
    private static final String TASK_GOOGLE_PLACE_AUTOCOMPLETE = "TASK_GOOGLE_PLACE_AUTOCOMPLETE";
    /**
     * Task key for fetching coordinates of a Google prediction; the progress-dialog cancel path
     * cancels it by this name.
     */
    private static final String TASK_GOOGLE_PLACE_DETAIL = "TASK_GOOGLE_PLACE_DETAIL";
    /**
     * Dialog id checked in onProgressDialogCancel; any other id reaching that callback throws.
     */
    private static final String DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS = "DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS";
    /**
     * Bundle keys that carry the original Google place and the save-versus-select flag through the
     * detail task to its completion.
     */
    private static final String BUNDLE_GOOGLE_AC_PLACE = "BUNDLE_GOOGLE_AC_PLACE";
    private static final String BUNDLE_ADD_TO_USER_PLACES = "BUNDLE_ADD_TO_USER_PLACES";
    /**
     * Milliseconds after which the postponed enter transition is started even if no suggestion
     * result has arrived yet.
     */
    private static final long MAX_ENTER_TIME = 2000;

    /**
     * Builds the fragment with the target tag and the parameter object; onCreate reads the
     * parameter back under the same "param" key.
     */
    public static Ac2Fragment newInstance(String targetFragmentTag, AcFragmentParam param)
    {
        Bundle args = MainFragment.createArguments(targetFragmentTag);
        args.putParcelable("param", param);
        return FragmentUtils.setArguments(new Ac2Fragment(), args);
    }

    /**
     * Receiver of the final choice, resolved by getTargetIfCan. The data argument is param.data
     * passed back unchanged, and placeDescOrNull is null when the user leaves through the up
     * button.
     */
    public interface IAcFragmentTarget
    {
        void onAcFragmentDone(ApiBase.IApiParcelable data, CmnPlaces.IPlaceDesc placeDescOrNull);
    }

    private GlobalContext gct;
    /**
     * Algorithm id for local suggestions, built from the selected group and the opposite place; it
     * is rebuilt when the stored user places change.
     */
    private CmnAutocomplete.AcAlgId acAlgId;

    private AcFragmentParam param;
    /**
     * Page size for every suggestion request, derived in onCreate from screen height.
     */
    private int suggestionsPageSize;
    /**
     * Fixed bias point and radius for Google autocomplete; they are INVALID and -1 when the
     * resource radius is not positive, so requests fall back to the current location.
     */
    private LocPoint googleAcLocBiasingLocPoint;
    private int googleAcLocBiasingRadius;
    /**
     * Null unless Google autocomplete is enabled in shared preferences; an empty or null key
     * blocks every Google request and the "load Google" row.
     */
    private String optGoogleApiKey;
    private InputMethodManager inputMethodManager;
    /**
     * Passed unchanged into every suggestions request, for the first page and for later pages.
     */
    private ImmutableList<String> ttIdentsWithPriority;
    /**
     * Kept so the detail progress dialog can be dismissed after completion; it is recovered from
     * the child fragment manager after recreation.
     */
    private ProgressDialog progressDialog;

    /**
     * True while the list is hidden and the map is used for picking; it is saved in instance state
     * so the mode survives recreation.
     */
    private boolean selectOnMap = false;

    /**
     * Gate for Google autocomplete, set initially from a resource and switched on when the user
     * taps the "load Google" row.
     */
    private boolean canLoadGoogleAc = false;
    /**
     * Latest known location, used as an input for the next suggestion or Google request; a change
     * does not reload existing suggestions.
     */
    private LocPoint currentLocPoint = LocPoint.INVALID;
    /**
     * Rows currently shown; every adapter position below its size maps to one suggestion, and
     * positions past it are the loading row or the footer.
     */
    private ImmutableList<CmnAutocomplete.AcSuggestion> suggestions = ImmutableList.of();
    /**
     * Last valid suggestion result. Its param holds the searched text, page index and page size,
     * and moreResults tells whether another page exists. It stays null until the first valid
     * result, and while it is null the adapter reports zero rows.
     */
    private CmnAutocomplete.AcGetSuggestionsResult result;
    /**
     * Next-page request stored when the scroll listener fires while the toolbar is hidden; a new
     * search resets it to null.
     */
    private CmnAutocomplete.AcGetSuggestionsParam pendingNextPageParam = null;
    /**
     * Set once Google predictions have been merged for the current text, which adds a footer row;
     * each new search resets it.
     */
    private boolean googleAcLoadedForCurrText = false;

    private Toolbar toolbar;
    private EditText editText;
    private RecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Looked up after the menu is inflated; the text watcher null-checks menuItemMicOrClear
     * because it may fire before the lookup.
     */
    private MenuItem menuItemMicOrClear, menuItemMap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // gct supplies the databases, analytics, factory and places DB used throughout the
        // fragment.
        gct = GlobalContext.get(getActivity());
        param = getArguments().getParcelable("param");

        ttIdentsWithPriority = gct.getCommonDb().getTtIdentsWithPriority();
        optGoogleApiKey = null;
        // The Google key is read only when the user preference allows Google autocomplete, so it
        // stays null otherwise.
        if (gct.getSharedPrefDb().getGoogleAcEnabled())
            optGoogleApiKey = gct.getCommonDb().getGoogleApiKey();

        Resources res = getResources();

        // Rows that fit on screen, clamped to 10..40 and then truncated. For example, 1920 px
        // height with a 112 px line gives 17.14, so 17; 2400 / 48 = 50 becomes 40; 800 / 120 = 6.7
        // becomes 10.
        suggestionsPageSize = (int)Math.min(40, Math.max(10, (float)res.getDisplayMetrics().heightPixels / (float)res.getDimensionPixelSize(R.dimen.line_height_large)));
        // A positive resource radius selects a fixed bias point built from default latitude and
        // longitude resources in E6 form. Otherwise the INVALID point and the -1 radius make
        // executeGooglePlaceAutocompleteIfCan use currentLocPoint and no radius.
        if (res.getInteger(R.integer.ac_fragment_loc_biasing_radius) > 0)
        {
            googleAcLocBiasingLocPoint = new LocPoint(res.getInteger(R.integer.def_lat_e6), res.getInteger(R.integer.def_lng_e6));
            googleAcLocBiasingRadius = res.getInteger(R.integer.ac_fragment_loc_biasing_radius);
        }
        else
        {
            googleAcLocBiasingLocPoint = LocPoint.INVALID;
            googleAcLocBiasingRadius = -1;
        }
        // The opposite place id is part of the algorithm id, so suggestions can depend on the
        // other endpoint being chosen.
        acAlgId = gct.getPlacesDb().createAcAlgId(gct.getCommonDb().getSelectedGroupId(), param.optOppositePlaceId);
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // After recreation the old detail dialog is still attached, and taking it back here lets
        // onTaskCompleted or ProgressDialog.show reuse or dismiss it.
        progressDialog = (ProgressDialog)getChildFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);

        // Only the two flags are restored from saved state; any stored next page is dropped on
        // recreation.
        if (savedInstanceState != null)
        {
            canLoadGoogleAc = savedInstanceState.getBoolean("canLoadGoogleAc");
            pendingNextPageParam = null;
            selectOnMap = savedInstanceState.getBoolean("selectOnMap");
        }
        else
        {
            // The OnShow event is sent only on first creation, not when the fragment is restored.
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);
            canLoadGoogleAc = res.getBoolean(R.bool.ac_fragment_can_load_google_ac);
            pendingNextPageParam = null;
            // On first creation the picking mode comes from the caller's parameter.
            selectOnMap = param.selectOnMap;
        }
    }

    @Override
    public View onCreateViewExt(LayoutInflater inflater, ViewGroup container)
    {
        // Views are looked up once here and nulled again in onDestroyViewExt.
        View rootLayout = inflateBelowStatusBar(inflater, R.layout.ac2_fragment, container, false);
        toolbar = (Toolbar)rootLayout.findViewById(R.id.action_bar);
        editText = (EditText)rootLayout.findViewById(R.id.edit_text);
        recyclerView = (RecyclerView)rootLayout.findViewById(R.id.recycler_view);

        int icColor = getResources().getColor(R.color.ic_color);

        toolbar.setNavigationIcon(BitmapUtils.getColoredDrawable(getActivity(), R.drawable.ic_arrow_back_black_24dp, icColor));
        // Up navigation finishes with a null place, so the target receives null as
        // placeDescOrNull.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Up", "", 0);
                finishWithResultIfCan(null);
            }
        });


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // One menu item does two jobs: with empty text it starts voice input, otherwise it
                // clears the text. Clearing fires afterTextChanged, which starts a new empty-text
                // search.
                if (item.getItemId() == R.id.mic_or_clear)
                {
                    if (TextUtils.isEmpty(editText.getText()))
                    {
                        gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Mic", "", 0);
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // Shows a toast when no activity can handle speech recognition. Otherwise
                        // it launches recognition with request code 100, which onActivityResult
                        // matches.
                        if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() == 0)
                        {
                            Toast.makeText(getActivity(), R.string.voice_recognition_not_available, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            voice.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));
                            startActivityForResult(voice, 100);
                        }
                    }
                    else
                    {
                        gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Clear", "", 0);
                        editText.setText("");
                    }
                    return true;
                }
                else if (item.getItemId() == R.id.my_location)
                {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:CurrLoc", "", 0);
                    // The current location is returned as a singleton place without going through
                    // the list.
                    finishWithResultIfCan(CustomPlaces.CurrentLoc.singleton());
                    return true;
                }
                else if (item.getItemId() == R.id.select_on_map)
                {
                    // Switches to map picking: hides the keyboard, adds and sets up the map
                    // fragment, then animates the list out. Setting GONE inside the delayed
                    // transition triggers RecyclerViewTransition.onDisappear.
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:SelectOnMap", "", 0);
                    hideKeyboard();
                    createAndAddMapFragmentIfCan();
                    if (getMapFragment() != null)
                        getMapFragment().setup(true, true, null);
                    Transition transition = new RecyclerViewTransition(true);
                    transition.addListener(new TransitionListenerAdapter()
                    {
                        @Override
                        public void onTransitionEnd(Transition transition)
                        {
                            // Runs after selectOnMap is already true, so the refresh hides the map
                            // menu item.
                            refreshToolbarMapItemVisibility();
                        }
                    });
                    TransitionManager.beginDelayedTransition((ViewGroup)recyclerView.getParent(), transition);
                    recyclerView.setVisibility(View.GONE);
                    editText.clearFocus();
                    selectOnMap = true;
                    return true;
                }

                // Returning false leaves any other menu item to default handling.
                return false;
            }
        });
        // The menu is inflated after the listener is set, then the icons are recoloured and the
        // two toggled items are cached.
        toolbar.inflateMenu(R.menu.ac2_fragment_menu);
        PhoneBitmapUtils.changeMenuIconColors(toolbar.getMenu(), icColor, 0);
        menuItemMicOrClear = toolbar.getMenu().findItem(R.id.mic_or_clear);
        menuItemMap = toolbar.getMenu().findItem(R.id.select_on_map);

        adapter = new Adapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Infinite scroll: the last attached child is checked to see whether the trailing loading
        // or footer row has come into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                View lastVisibleChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                // For example, with 20 suggestions and moreResults the adapter shows 21 rows; when
                // the last child is at position 20, 20 >= 20 triggers loading.
                if (result != null && lastVisibleChild != null && recyclerView.getChildAdapterPosition(lastVisibleChild) >= suggestions.size())
                {
                    if (result.moreResults)
                    {
                        // Skips the request while a suggestions task is still running, so pages
                        // are never requested twice.
                        if (getTaskHandler().containsTask(TASK_GET_SUGGESTIONS))
                            return;
                        gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreAutocompletePlaces", "", editText.getText().length());

                        // The next page reuses the text and page size of the last result and
                        // increments its page index, but uses the current location.
                        CmnAutocomplete.AcGetSuggestionsParam nextPageParam = gct.getFactory().createAcGetSuggestionsParam(
                                acAlgId,
                                result.getParam().text,
                                currentLocPoint,
                                param.priorityForNearbyPois,
                                false,
                                ttIdentsWithPriority,
                                result.getParam().pageSize,
                                result.getParam().pageInd + 1
                        );

                        // When the toolbar is visible, the next page is requested at once.
                        // Otherwise only the first such page is remembered, and later scroll
                        // events leave it unchanged.
                        if (isFullyVisible())
                        {
                            pendingNextPageParam = null;
                            getTaskHandler().cancelTask(TASK_GET_SUGGESTIONS);
                            getTaskHandler().executeTask(TASK_GET_SUGGESTIONS, nextPageParam, null, true);
                        }
                        else if (pendingNextPageParam == null)
                        {
                            pendingNextPageParam = nextPageParam;
                        }
                    }
                    else if (!googleAcLoadedForCurrText && !getTaskHandler().containsTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE))
                    {
                        executeGooglePlaceAutocompleteIfCan();
                    }
                }
            }
        });

        editText.setHint(param.hint);
        // Both drawables are built once and swapped by the text watcher, so typing does not
        // recreate them.
        final Drawable icMic = BitmapUtils.getColoredDrawable(getResources().getDrawable(R.drawable.ic_mic_black_24dp), getResources().getColor(R.color.ic_color), 0);
        final Drawable icClear = BitmapUtils.getColoredDrawable(getResources().getDrawable(R.drawable.ic_clear_black_24dp), getResources().getColor(R.color.ic_color), 0);
        // In single pane, focusing the text field while in map mode returns to list mode. The list
        // is animated in, and after the transition the map fragment is removed and hidden.
        editText.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus && selectOnMap && getMainActivity().isSinglePane())
            {
                // Cleared before the transition starts so the end-of-transition refresh shows the
                // map menu item again.
                selectOnMap = false;
                Transition transition = new RecyclerViewTransition(false);
                transition.addListener(new TransitionListenerAdapter()
                {
                    @Override
                    public void onTransitionEnd(Transition tr)
                    {
                        removeMapFragmentIfCan();
                        getMainActivity().setMapVisible(false);
                        refreshToolbarMapItemVisibility();
                    }
                });

                TransitionManager.beginDelayedTransition((ViewGroup)recyclerView.getParent(), transition);
                recyclerView.setVisibility(View.VISIBLE);
                showKeyboard();
            }
        });

        // Every edit, including a programmatic setText, updates the mic/clear item and restarts
        // the search from page 0.
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (menuItemMicOrClear != null)
                {
                    menuItemMicOrClear.setIcon(TextUtils.isEmpty(s) ? icMic : icClear);
                    menuItemMicOrClear.setTitle(TextUtils.isEmpty(s) ? R.string.mic : R.string.clear);
                }
                executeGetSuggestions(s.toString());
            }
        });

        // Seeds the location with the last known or default point before the first request is
        // built.
        currentLocPoint = LocationUtils.getCurrLocPointOrDefault(getActivity());

        // The list is hidden only in single pane while in map-picking mode; in multi-pane the list
        // and the map are both shown.
        final boolean showRecyclerView = !selectOnMap || !getMainActivity().isSinglePane();
        if (!showRecyclerView)
        {
            recyclerView.setVisibility(View.GONE);
            // Moves focus off the text field, so focusing it again later triggers the focus
            // listener's return to list mode.
            clearEditTextFocus();
        }
        else
        {
            // The keyboard is requested after layout by posting to the view.
            recyclerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showKeyboard();
                }
            });
        }

        // Fallback: if no valid result arrived within MAX_ENTER_TIME, the postponed enter
        // transition starts anyway so the screen does not stay blank.
        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (result == null)
                    startPostponedEnterTransition();
            }
        }, MAX_ENTER_TIME);

        // The list slides in only when it is shown, targeted by transition name. The toolbar
        // transition applies only when the caller is not on the map; on the map the list instead
        // gets the window background.
        TransitionSet transitionSet = new TransitionSet();
        if (showRecyclerView)
            transitionSet.addTransition(new RecyclerViewTransition(param.isOnMap).addTarget(getString(R.string.trans_name_ac_recycler_view)));
        if (!param.isOnMap)
            transitionSet.addTransition(new ActionToolbarTransition().addTarget(getString(R.string.trans_name_ac_toolbar)));
        else
            recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_window));

        // A clone of the set becomes the enter transition. At its end the text field is enabled
        // and focused, or, in map mode, focus is cleared and the map fragment is added if fragment
        // commits are allowed.
        Transition enterTransition = transitionSet.clone();
        final boolean willShowRecyclerView = showRecyclerView;
        enterTransition.addListener(new TransitionListenerAdapter()
        {
            @Override
            public void onTransitionEnd(Transition transition)
            {
                // The view may already be destroyed when the transition ends; editText is null
                // then.
                if (editText != null)
                {
                    editText.setEnabled(true);

                    if (willShowRecyclerView)
                    {
                        editText.requestFocus();
                    }
                    else
                    {
                        clearEditTextFocus();

                        if (isReadyToCommitFragments())
                        {
                            createAndAddMapFragmentIfCan();
                            if (getMapFragment() != null)
                                getMapFragment().setup(true, true, null);
                        }
                    }
                }
            }
        });
        // The enter transition waits for startPostponedEnterTransition, which the first completed
        // suggestions task or the timeout runnable calls.
        setEnterTransition(enterTransition);
        postponeEnterTransition();

        // The first search runs only when no result is kept yet; if the fragment instance outlives
        // its view, the existing result is reused.
        if (result == null)
            executeGetSuggestions(editText.getText().toString());

        return rootLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 100 is the voice recognition started from the menu; the first recognised
        // phrase is put into the field, and the text watcher then starts a search.
        switch (requestCode)
        {
            case 100:
                if (resultCode == Activity.RESULT_OK)
                {
                    ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (texts != null && texts.size() > 0 && editText != null)
                        editText.setText(texts.get(0));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the suggestions location task unless it is already running, registers both receivers
     * and syncs the map menu item; onHideGui undoes each of these.
     */
    @Override
    public void onShowGui()
    {
        super.onShowGui();
        if (!getLocationHandler().containsLocationTask(GET_LOC_ID_SUGGESTIONS))
            getLocationHandler().runGetLocation(getActivity(), GET_LOC_ID_SUGGESTIONS, null, 1, 0, 1000000000L, 1e6f, 30, 0, false, true);
        onPlacesDbChangedReceiver.register(getActivity(), true);
        onSelectPlaceOnMapSelectedReceiver.register(getActivity());
        refreshToolbarMapItemVisibility();
    }

    @Override
    public void onHideGui()
    {
        super.onHideGui();
        getLocationHandler().cancelLocationTask(GET_LOC_ID_SUGGESTIONS);
        onSelectPlaceOnMapSelectedReceiver.unregister(getActivity());
        onPlacesDbChangedReceiver.unregister(getActivity());
    }

    /**
     * Stores the current text and both mode flags; onCreate restores the two flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("text", editText.getText());
        outState.putBoolean("canLoadGoogleAc", canLoadGoogleAc);
        outState.putBoolean("selectOnMap", selectOnMap);
    }

    /**
     * Nulls the view references so that posted runnables and callbacks that null-check editText
     * skip work after the view is gone.
     */
    @Override
    public Toolbar onDestroyViewExt()
    {
        toolbar = null;
        editText = null;
        recyclerView = null;
        adapter = null;
        menuItemMicOrClear = null;
        return null;
    }

    /**
     * In single pane the map fragment is removed and hidden before default back handling.
     */
    @Override
    public boolean onBackPressed()
    {
        if (getMainActivity().isSinglePane())
        {
            removeMapFragmentIfCan();
            getMainActivity().setMapVisible(false);
        }
        return super.onBackPressed();
    }

    /**
     * Returning false allows this fragment to show the map in single-pane layout.
     */
    @Override
    protected boolean neverShowsMapInSinglePane()
    {
        return false;
    }

    /**
     * The map fragment reports picks through onSelectPlaceOnMapSelectedReceiver, which finishes
     * with the chosen place.
     */
    @Override
    protected SelectPlaceOnMapFragment2 createMapFragment()
    {
        return SelectPlaceOnMapFragment2.newInstance();
    }

    @Override
    public String getOptTrackScreenName() { return null; }

    /**
     * Only the detail dialog is expected here; cancelling it drops the reference and cancels the
     * detail task.
     */
    @Override
    public void onProgressDialogCancel(String dialogId, Bundle savedInstanceState)
    {
        if (dialogId.equals(DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS))
        {
            progressDialog = null;
            getTaskHandler().cancelTask(TASK_GOOGLE_PLACE_DETAIL);
        }
        else throw new RuntimeException("Not implemented");
    }

    /**
     * Saving a Google prediction that has no valid location first runs the detail task with
     * addToUserPlaces set. Its completion calls this method again with a located clone, which then
     * opens the naming dialog if feature 32L is allowed.
     */
    public void onTryNameUserPlaceCandidateDialog(CustomPlaces.IUserPlaceCandidate placeCandidate)
    {
        if (placeCandidate instanceof CustomPlaces.GoogleAcPlace && !placeCandidate.getLocPoint().isValid())
        {
            executeGooglePlaceDetailTaskIfCan((CustomPlaces.GoogleAcPlace)placeCandidate, true);
        }
        else if (getActivity() != null && gct.checkCanUseAppFeature(getActivity(), 32L))
        {
            NameUserPlaceCandidateDialog.newInstance(placeCandidate).show(getChildFragmentManager(), NameUserPlaceCandidateDialog.FRAGMENT_TAG);
        }
    }

    /**
     * A saved place goes into PlacesDb; the places-change receiver then reruns the search if the
     * user-place set differs from the one in acAlgId.
     */
    @Override
    public void onNameUserPlaceCandidateDialogDone(boolean isUserCancel, CustomPlaces.IUserPlaceCandidate placeCandidate, String placeName, String placeDesc)
    {
        if (!isUserCancel)
            gct.getPlacesDb().addUserPlace(placeCandidate, placeName, placeDesc);
    }

    /**
     * A Google prediction whose location equals INVALID is resolved through the detail task first.
     * Its completion calls this method again with a located clone, which takes the else branch and
     * finishes.
     */
    public void onAcFragmentItemSelected(CmnPlaces.IPlaceDesc selectedPlaceDesc)
    {
        if (selectedPlaceDesc instanceof CustomPlaces.GoogleAcPlace && ((CustomPlaces.GoogleAcPlace)selectedPlaceDesc).getLocPoint().equals(LocPoint.INVALID))
        {
            executeGooglePlaceDetailTaskIfCan((CustomPlaces.GoogleAcPlace)selectedPlaceDesc, false);
        }
        else
        {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ListItem", selectedPlaceDesc.getPlaceId().getGoogleAnalyticsId(), editText.getText().length());
            finishWithResultIfCan(selectedPlaceDesc);
        }
    }

    /**
     * Focus is handed to the parent view so it does not fall back onto the text field.
     */
    private void clearEditTextFocus()
    {
        editText.clearFocus();
        ((View)editText.getParent()).requestFocus(); //Move focus to some other view
    }

    /**
     * Delayed by 100 ms. The null check covers a view destroyed in the meantime, and the keyboard
     * is shown only if the field actually took focus.
     */
    private void showKeyboard()
    {
        editText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (editText != null && editText.requestFocus())
                    inputMethodManager.showSoftInput(editText, 0);
            }
        }, 100);
    }

    /**
     * Uses the field's window token, so it needs the view to exist.
     */
    private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    //TaskHandler
    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult res, Bundle data)
    {
        // Suggestions completion: a valid page 0 replaces the list, a later page appends to it,
        // and an invalid result keeps the old list and shows a toast.
        if (taskName.equals(TASK_GET_SUGGESTIONS))
        {
            CmnAutocomplete.AcGetSuggestionsResult newResult = (CmnAutocomplete.AcGetSuggestionsResult)res;

            // Captured before the result is overwritten, so the enter transition is started only
            // by the first completion.
            final boolean wasNoPreviousResult = this.result == null;

            if (newResult.isValidResult())
            {
                this.result = newResult;
                // Page 0 means a new text, so the whole list is replaced and Google autocomplete
                // is then attempted.
                if (newResult.getParam().pageInd == 0)
                {
                    //create new list of suggestions and replace previous
                    if (newResult.getParam().text.isEmpty() && param.optCurrentSelectedPlaceId != null)
                    {
                        int suggestionInd = newResult.getSuggestionInd(param.optCurrentSelectedPlaceId);
                        if (suggestionInd >= 0)
                        {
                            ArrayList<CmnAutocomplete.AcSuggestion> tmpSuggestions = new ArrayList<>(newResult.suggestions);
                            tmpSuggestions.remove(suggestionInd);
                            tmpSuggestions.add(newResult.suggestions.get(suggestionInd));
                            this.suggestions = ImmutableList.copyOf(tmpSuggestions);
                        }
                        else this.suggestions = newResult.suggestions;
                    }
                    else this.suggestions = newResult.suggestions;
                    adapter.notifyDataSetChanged();
                    executeGooglePlaceAutocompleteIfCan();
                }
                else
                {
                    // A later page is appended. The row at the old size, which was the loading
                    // row, is rebound, and the new rows are inserted starting there.
                    if (!newResult.suggestions.isEmpty())
                    {
                        //append to current list of suggestions
                        ImmutableList.Builder<CmnAutocomplete.AcSuggestion> suggestionsB = ImmutableList.builder();
                        suggestionsB.addAll(this.suggestions);
                        suggestionsB.addAll(newResult.suggestions);
                        final int changeStartInd = this.suggestions.size();
                        this.suggestions = suggestionsB.build();
                        adapter.notifyItemChanged(changeStartInd); //Update the "Loading..."
                        adapter.notifyItemRangeInserted(changeStartInd, newResult.suggestions.size());
                    }
                    else
                    {
                        // An empty page adds nothing, so only the trailing row at the old size is
                        // rebound to reflect the new moreResults state.
                        adapter.notifyItemChanged(this.suggestions.size()); //Update the "Loading...", no more items to be added into list
                    }
                }
            }
            else
            {
                TaskErrors.TaskError.showToast(gct, res.getError());
            }

            // Posted so the transition starts after the new rows are laid out.
            if (wasNoPreviousResult)
                recyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startPostponedEnterTransition();
                    }
                });
        }
        else if (taskName.equals(TASK_GOOGLE_PLACE_AUTOCOMPLETE))
        {
            WsGoogleApis.GooglePlaceAutocompleteResult newResult = (WsGoogleApis.GooglePlaceAutocompleteResult)res;
            // Predictions are used only if they match the text of the current result and local
            // paging is finished; otherwise they are dropped.
            if (result != null && result.getParam().text.equals(newResult.getParam().getInput()) && !result.moreResults)
            {
                // An invalid Google result counts as no predictions but still marks Google as
                // loaded for this text.
                ImmutableList<WsGoogleApis.GooglePrediction> predictions = newResult.isValidResult() ? newResult.getPredictions() : ImmutableList.of();

                //Google places already among suggestions, directly or as the original of a user place
                Map<String, CustomPlaces.GoogleAcPlace> realExistingGoogleAcSuggestions = new HashMap<>();
                for (CmnAutocomplete.AcSuggestion suggestion : suggestions)
                {
                    CustomPlaces.GoogleAcPlace gPlace;
                    if (suggestion.placeDesc instanceof CustomPlaces.GoogleAcPlace)
                        gPlace = (CustomPlaces.GoogleAcPlace)suggestion.placeDesc;
                    else if (suggestion.placeDesc instanceof CustomPlaces.IUserPlace && ((CustomPlaces.IUserPlace)suggestion.placeDesc).getOrigPlace() instanceof CustomPlaces.GoogleAcPlace)
                        gPlace = (CustomPlaces.GoogleAcPlace)((CustomPlaces.IUserPlace)suggestion.placeDesc).getOrigPlace();
                    else
                        gPlace = null;
                    if (gPlace != null)
                        realExistingGoogleAcSuggestions.put(gPlace.getName() + "|" + gPlace.getDesc() + "|" + gPlace.getGooglePlaceId(), gPlace);
                }
                PlacesDb placesDb = gct.getPlacesDb();
                ImmutableList.Builder<CmnAutocomplete.AcSuggestion> suggestionsB = ImmutableList.builder();
                suggestionsB.addAll(suggestions);
                for (WsGoogleApis.GooglePrediction prediction : predictions)
                {
                    CustomPlaces.GoogleAcPlace gPlaceOrig = CustomPlaces.GoogleAcPlace.create(prediction);
                    if (!realExistingGoogleAcSuggestions.containsKey(gPlaceOrig.getName() + "|" + gPlaceOrig.getDesc() + "|" + gPlaceOrig.getGooglePlaceId()))
                    {
                        CmnPlaces.ICustomPlace gPlace = placesDb.tryFixUserPlace(gPlaceOrig); //skusime zistit, ci nema ulozene location
                        // When no stored user place matches, the prediction itself is listed.
                        if (gPlace == null)
                            gPlace = gPlaceOrig;
                        suggestionsB.add(createAcSuggestion(gPlace, gct));
                    }
                }
                // The flag is set before the adapter notifications so getItemCount already counts
                // the footer row.
                this.googleAcLoadedForCurrText = true;
                final int changeStartInd = suggestions.size();
                this.suggestions = suggestionsB.build();
                // The row at the old size was the loading row; it is removed, the predictions are
                // inserted there, and the last row is rebound as the footer.
                adapter.notifyItemRemoved(changeStartInd);
                adapter.notifyItemRangeInserted(changeStartInd, suggestions.size() - changeStartInd);
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
            }
        }
        else if (taskName.equals(TASK_GOOGLE_PLACE_DETAIL))
        {
            // The dialog is dismissed whether the lookup succeeded or failed.
            if (progressDialog != null) progressDialog.dismiss();
            WsGoogleApis.GooglePlaceDetailResult placeDetailRes = (WsGoogleApis.GooglePlaceDetailResult)res;
            if (placeDetailRes.isValidResult())
            {
                // The place travelled in the task's data bundle; the clone carries the fetched
                // coordinates so the re-entered handler takes its located branch.
                CustomPlaces.GoogleAcPlace gPlace = ((CustomPlaces.GoogleAcPlace)data.getParcelable(BUNDLE_GOOGLE_AC_PLACE)).clone(placeDetailRes.getLocation());
                if (data.getBoolean(BUNDLE_ADD_TO_USER_PLACES))
                {
                    onTryNameUserPlaceCandidateDialog(gPlace);
                }
                else
                {
                    onAcFragmentItemSelected(gPlace);
                }
            }
            else
            {
                TaskErrors.TaskError.showToast(gct, res.getError());
            }
        }
        else throw new RuntimeException("Not implemented");
    }

    /**
     * The suggestion's display name and description are taken from the place via gct.
     */
    private static CmnAutocomplete.AcSuggestion createAcSuggestion(CmnPlaces.IPlaceDesc placeDesc, GlobalContext gct)
    {
        return new CmnAutocomplete.AcSuggestion(placeDesc, placeDesc.getName(gct), placeDesc.getDesc(gct));
    }

    //LocationHandlerListener
    private static final String GET_LOC_ID_SUGGESTIONS = "GET_LOC_ID_SUGGESTIONS";
    /**
     * Each location event only updates currentLocPoint for later requests; the suggestions already
     * shown are not reloaded.
     */
    @Override
    public int onGetLocationEvent(LocationHandler.ILocationTask task, int eventInd)
    {
        currentLocPoint = task.getCurrentBestLocPointEx().getLocPoint();
        return 2;
    }

    private static final String TASK_GET_SUGGESTIONS = "TASK_GET_SUGGESTIONS";
    /**
     * Always requests page 0 with the computed page size. It clears the pending page and the
     * Google-loaded flag and cancels any running suggestions and Google tasks before starting the
     * new search.
     */
    private void executeGetSuggestions(String text)
    {
        CmnAutocomplete.AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(
                acAlgId,
                text,
                currentLocPoint,
                this.param.priorityForNearbyPois,
                false,
                ttIdentsWithPriority,
                suggestionsPageSize,
                0
        );
        pendingNextPageParam = null;
        googleAcLoadedForCurrText = false;
        getTaskHandler().cancelTask(TASK_GET_SUGGESTIONS);
        getTaskHandler().cancelTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE);
        getTaskHandler().executeTask(TASK_GET_SUGGESTIONS, param, null, true);
    }

    /**
     * Runs only when a result exists, local paging is finished, the text is non-empty, a key
     * exists and Google loading is allowed. The bias point is the fixed one if it is valid, else
     * the current location; the radius is positive or -1.
     */
    private void executeGooglePlaceAutocompleteIfCan()
    {
        if (result == null || result.moreResults || result.getParam().text.isEmpty() || TextUtils.isEmpty(optGoogleApiKey) || !canLoadGoogleAc)
            return;
        WsGoogleApis.GooglePlaceAutocompleteParam googleParam = new WsGoogleApis.GooglePlaceAutocompleteParam(
                result.getParam().text,
                optGoogleApiKey,
                googleAcLocBiasingLocPoint != null && googleAcLocBiasingLocPoint.isValid() ? googleAcLocBiasingLocPoint : currentLocPoint,
                googleAcLocBiasingRadius > 0 ? googleAcLocBiasingRadius : -1,
                0,
                null
        );
        getTaskHandler().cancelTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE);
        getTaskHandler().executeTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE, googleParam, null, true);
    }

    private void executeGooglePlaceDetailTaskIfCan(CustomPlaces.GoogleAcPlace gPlace, boolean addToUserPlaces)
    {
        // Without a Google key, selecting or saving an unlocated prediction does nothing.
        if (TextUtils.isEmpty(optGoogleApiKey))
            return;
        // Passing the existing dialog lets ProgressDialog.show reuse it; the returned instance is
        // kept for dismissal on completion.
        progressDialog = ProgressDialog.show(
                getChildFragmentManager(),
                progressDialog,
                null,
                DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS,
                getString(R.string.google_getting_place_loc_progress),
                true,
                true,
                null);
        WsGoogleApis.GooglePlaceDetailParam param = new WsGoogleApis.GooglePlaceDetailParam(optGoogleApiKey, gPlace.getGooglePlaceId());
        // The data bundle is handed back to onTaskCompleted together with the result.
        Bundle data = new Bundle();
        data.putParcelable(BUNDLE_GOOGLE_AC_PLACE, gPlace);
        data.putBoolean(BUNDLE_ADD_TO_USER_PLACES, addToUserPlaces);
        getTaskHandler().executeTask(TASK_GOOGLE_PLACE_DETAIL, param, data, true);
    }

    /**
     * Acts only when a target exists, the fragment is resumed and the fragment manager is not
     * mid-transaction; otherwise the call does nothing. On success it hides the keyboard, removes
     * the map in single pane, notifies the target and pops the back stack.
     */
    public void finishWithResultIfCan(final CmnPlaces.IPlaceDesc placeDesc)
    {
        final IAcFragmentTarget target = getTargetIfCan();
        if (target != null && isResumed() && !FragmentUtils.isExecutingActions(getFragmentManager()))
        {
            LogUtils.d("FjParamFragment", "AcTest: Ac: finishWithResultIfCan: " + ((placeDesc != null) ? placeDesc.getName(gct) : "null"));
            hideKeyboard();
            if (getMainActivity().isSinglePane())
            {
                removeMapFragmentIfCan();
                getMainActivity().setMapVisible(false);
            }
            target.onAcFragmentDone(param.data, placeDesc);
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Lookup order is target fragment, then parent fragment, then activity. The first two are cast
     * without a check, while the activity is used only if it implements the interface.
     */
    private IAcFragmentTarget getTargetIfCan()
    {
        return getTargetFragment() != null ? (IAcFragmentTarget)getTargetFragment()
                : getParentFragment() != null ? (IAcFragmentTarget)getParentFragment()
                : getActivity() instanceof IAcFragmentTarget ? (IAcFragmentTarget)getActivity()
                : null;
    }

    /**
     * Common base so one adapter can hold item, loading and footer rows.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Place row. The button is present only in some layouts, so binding null-checks it; only the
     * custom-place layout gets the button listener.
     */
    private static class ViewHolderItem extends ViewHolder
    {
        final ImageView imgIcon;
        final TextView text1, text2;
        final ImageButton button;

        ViewHolderItem(View itemView)
        {
            super(itemView);
            imgIcon = (ImageView)itemView.findViewById(R.id.img_icon);
            text1 = (TextView)itemView.findViewById(R.id.text1);
            text2 = (TextView)itemView.findViewById(R.id.text2);
            button = (ImageButton)itemView.findViewById(R.id.button);
        }
    }

    private static class ViewHolderLoadMore extends ViewHolder
    {
        final LoadingView loadingView;

        ViewHolderLoadMore(View itemView)
        {
            super(itemView);
            loadingView = (LoadingView)itemView.findViewById(R.id.loading_view);
        }
    }

    private static class ViewHolderGoogleAcFooter extends ViewHolder
    {
        ViewHolderGoogleAcFooter(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Row layout: suggestions first, then an optional loading or "load Google" row, then an
     * optional Google footer. The view types are layout ids, so onCreateViewHolder inflates them
     * directly.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener
    {
        static final int VIEW_TYPE_ITEM_CUSTOM_PLACE = R.layout.ac2_item_custom_place;
        static final int VIEW_TYPE_ITEM_GROUP_POI = R.layout.ac2_item_group_poi;
        static final int VIEW_TYPE_ITEM_LOAD_MORE = R.layout.ac2_item_load_more;
        static final int VIEW_TYPE_ITEM_GOOGLE_FOOTER = R.layout.ac2_fragment_google_logo;

        private final LayoutInflater inflater;
        private Drawable icSave;
        private Drawable icClear;

        Adapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public boolean isLoadGoogleAcItem(int pos)
        {
            // The trailing row becomes a tappable "load Google" item when local paging is done,
            // Google loading is not yet allowed, and a key exists.
            return getItemViewType(pos) == VIEW_TYPE_ITEM_LOAD_MORE && result != null && !result.moreResults && !canLoadGoogleAc && !TextUtils.isEmpty(optGoogleApiKey);
        }

        @Override
        public int getItemCount()
        {
            // While result is null the list is empty. For example, with 20 suggestions and
            // moreResults the count is 21; with text "abc", Google not loaded and a key present it
            // is also 21; after Google is loaded with 25 suggestions it is 26 (footer). Empty text
            // and no more pages gives exactly suggestions.size().
            if (result == null)
                return 0;
            int res;
            if (result.moreResults || (!googleAcLoadedForCurrText && result.getParam().text.length() > 0 && !TextUtils.isEmpty(optGoogleApiKey)))
                res = suggestions.size() + 1;
            else
                res = suggestions.size();
            if (googleAcLoadedForCurrText)
                res++;
            return res;
        }

        @Override
        public int getItemViewType(int pos)
        {
            // Group POIs use their own layout, which does not get the button listener.
            if (pos < suggestions.size())
            {
                return suggestions.get(pos).placeDesc.getPlaceId().getPlaceType() == CmnPlaces.PlaceType.GROUP_POI ? VIEW_TYPE_ITEM_GROUP_POI : VIEW_TYPE_ITEM_CUSTOM_PLACE;
            }
            else
            {
                // Past the suggestions, the last row is the footer once Google is loaded; any
                // other row there is the loading row.
                if (googleAcLoadedForCurrText && pos == getItemCount() - 1)
                    return VIEW_TYPE_ITEM_GOOGLE_FOOTER;
                else
                    return VIEW_TYPE_ITEM_LOAD_MORE;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ViewHolder vh;
            switch (viewType)
            {
                case VIEW_TYPE_ITEM_CUSTOM_PLACE:
                    vh = new ViewHolderItem(inflater.inflate(VIEW_TYPE_ITEM_CUSTOM_PLACE, parent, false));
                    ((ViewHolderItem)vh).button.setOnClickListener(onBtnClickListener);
                    break;
                case VIEW_TYPE_ITEM_GROUP_POI:
                    vh = new ViewHolderItem(inflater.inflate(VIEW_TYPE_ITEM_GROUP_POI, parent, false));
                    break;
                case VIEW_TYPE_ITEM_LOAD_MORE:
                    vh = new ViewHolderLoadMore(inflater.inflate(VIEW_TYPE_ITEM_LOAD_MORE, parent, false));
                    break;
                case VIEW_TYPE_ITEM_GOOGLE_FOOTER:
                    vh = new ViewHolderGoogleAcFooter(inflater.inflate(VIEW_TYPE_ITEM_GOOGLE_FOOTER, parent, false));
                    break;
                default: throw new Exceptions.NotImplementedException();
            }
            // Every row gets the adapter's onClick, which dispatches using the position tag set in
            // onBindViewHolder.
            vh.itemView.setOnClickListener(this);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position)
        {
            // The position tag lets onClick and onBtnClickListener map a view back to a
            // suggestion.
            vh.itemView.setTag(position);
            if (position < suggestions.size())
            {
                ViewHolderItem vhItem = (ViewHolderItem)vh;
                CmnAutocomplete.AcSuggestion suggestion = suggestions.get(position);
                CmnPlaces.IPlaceDesc placeDesc = suggestion.placeDesc;
                CmnClasses.StyledIcon styledIcon = placeDesc.getStyledIcon(gct);
                // Icon background tint and glyph both come from the place's styled icon.
                ViewCompat.setBackgroundTintList(vhItem.imgIcon, ColorStateList.valueOf(styledIcon.getDefaultColor(vhItem.imgIcon.getContext())));
                vhItem.imgIcon.setImageDrawable(BitmapUtils.getColoredStyledIcon(vhItem.imgIcon.getContext(), styledIcon.iconType, -1, false));
                vhItem.text1.setText(suggestion.formattedName);
                vhItem.text2.setText(CustomHtml.fromPoiDesc(getContext(), placeDesc, false));

                if (vhItem.button != null)
                {
                    Resources res = vhItem.button.getResources();
                    // A save icon is shown for candidates not yet stored, and a clear icon for
                    // user places whose original is stored; otherwise the button is hidden. Each
                    // drawable is built on first use and then reused.
                    if ((placeDesc instanceof CustomPlaces.IUserPlaceCandidate) && !gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate)placeDesc))
                    {
                        vhItem.button.setTag(position);
                        vhItem.button.setVisibility(View.VISIBLE);
                        if (icSave == null)
                            icSave = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_save_black_24dp), res.getColor(R.color.ic_color));
                        vhItem.button.setImageDrawable(icSave);
                    }
                    else if (placeDesc instanceof CustomPlaces.IUserPlace && gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)placeDesc).getOrigPlace()))
                    {
                        vhItem.button.setTag(position);
                        vhItem.button.setVisibility(View.VISIBLE);
                        if (icClear == null)
                            icClear = BitmapUtils.getColoredDrawable(res.getDrawable(R.drawable.ic_clear_black_24dp), res.getColor(R.color.ic_color));
                        vhItem.button.setImageDrawable(icClear);
                    }
                    else
                    {
                        vhItem.button.setVisibility(View.GONE);
                    }
                }
            }
            else if (getItemViewType(position) == VIEW_TYPE_ITEM_LOAD_MORE)
            {
                LoadingView loadingView = ((ViewHolderLoadMore)vh).loadingView;
                if (isLoadGoogleAcItem(position))
                {
                    loadingView.setProgresBarVisible(false);
                    loadingView.setText(R.string.ac_load_google_ac);
                    vh.itemView.setEnabled(true);
                }
                else
                {
                    loadingView.setProgresBarVisible(true);
                    loadingView.setText(R.string.loading);
                    vh.itemView.setEnabled(false);
                }
            }
        }

        /**
         * Re-checks the same conditions as binding, because the places DB may have changed since
         * the row was bound. Save starts the naming flow and clear removes the stored user place.
         */
        private final View.OnClickListener onBtnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = (Integer)v.getTag();
                CmnPlaces.IPlaceDesc placeDesc = suggestions.get(pos).placeDesc;
                if (placeDesc instanceof CustomPlaces.IUserPlaceCandidate && !gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate)placeDesc))
                {
                    onTryNameUserPlaceCandidateDialog((CustomPlaces.IUserPlaceCandidate)placeDesc);
                }
                else if (placeDesc instanceof CustomPlaces.IUserPlace && gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)placeDesc).getOrigPlace()))
                {
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Delete", placeDesc.getPlaceId().getGoogleAnalyticsId(), editText.getText().length());
                    gct.getPlacesDb().removeUserPlace(((CustomPlaces.IUserPlace)placeDesc).getOrigPlace());
                }
            }
        };

        /**
         * A tap on the "load Google" row enables Google loading, requests predictions and rebinds
         * the row, which then shows the disabled spinner. A tap on a suggestion selects it; taps
         * on other rows do nothing.
         */
        @Override
        public void onClick(View v)
        {
            int pos = (Integer)v.getTag();
            if (adapter.isLoadGoogleAcItem(pos))
            {
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:EnableGoogleAcPlaces", "", editText.getText().length());
                canLoadGoogleAc = true;
                executeGooglePlaceAutocompleteIfCan();
                adapter.notifyItemChanged(pos); //zmenit nech dostane/stratit listener
            }
            else if (pos < suggestions.size()) Ac2Fragment.this.onAcFragmentItemSelected(suggestions.get(pos).placeDesc);
        }
    }

    private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver()
    {
        @Override
        public void onPlacesDbChangedReceiver(boolean groupsChanged, boolean customPlacesChanged, boolean selectedGroupIdChanged)
        {
            // Reloads only when custom places changed and the user-place list differs from the one
            // built into acAlgId, which avoids a reload when nothing relevant changed.
            if (customPlacesChanged && !EqualsUtils.itemsEqual(gct.getPlacesDb().generateAcUserPlaces(), acAlgId.userPlaces))
            {
                acAlgId = gct.getPlacesDb().createAcAlgId(gct.getCommonDb().getSelectedGroupId(), param.optOppositePlaceId);
                executeGetSuggestions(editText.getText().toString());
            }
        }
    };

    private final SelectPlaceOnMapFragment2.OnSelectPlaceOnMapSelectedReceiver onSelectPlaceOnMapSelectedReceiver = new SelectPlaceOnMapFragment2.OnSelectPlaceOnMapSelectedReceiver()
    {
        @Override
        public void onSelectPlaceOnMapSelected(CmnPlaces.IPlaceDesc selectedPlace)
        {
            finishWithResultIfCan(selectedPlace);
        }
    };

    private boolean isFullyVisible()
    {
        // The toolbar's visibility is used as the test for whether the fragment is fully shown.
        return toolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * The map item is hidden while in map mode, when the caller is already on the map, or in
     * multi-pane layout.
     */
    private void refreshToolbarMapItemVisibility()
    {
        if (menuItemMap != null)
        {
            boolean hideItem = selectOnMap || param.isOnMap || !getMainActivity().isSinglePane();
            menuItemMap.setVisible(!hideItem);
            menuItemMap.setEnabled(!hideItem);
        }
    }

    /**
     * Caller parameters. save and the input constructor must keep the same order: two optional
     * ids, hint, three booleans, then optional data.
     */
    public static class AcFragmentParam extends ApiBase.ApiParcelable
    {
        public final CmnPlaces.IPlaceId optCurrentSelectedPlaceId;
        public final CmnPlaces.IPlaceId optOppositePlaceId;
        public final String hint;
        public final boolean priorityForNearbyPois;
        public final boolean isOnMap;
        public final boolean selectOnMap;
        public final ApiBase.IApiParcelable data;

        public AcFragmentParam(CmnPlaces.IPlaceId optCurrentSelectedPlaceId, CmnPlaces.IPlaceId optOppositePlaceId, String hint, boolean priorityForNearbyPois, boolean isOnMap, boolean selectOnMap, ApiBase.IApiParcelable data)
        {
            this.optCurrentSelectedPlaceId = optCurrentSelectedPlaceId;
            this.optOppositePlaceId = optOppositePlaceId;
            this.hint = hint;
            this.priorityForNearbyPois = priorityForNearbyPois;
            this.isOnMap = isOnMap;
            this.selectOnMap = selectOnMap;
            this.data = data;
        }

        @Override public void save(ApiDataIO.ApiDataOutput output, int flags)
        {
            output.writeOptWithName(optCurrentSelectedPlaceId, flags);
            output.writeOptWithName(optOppositePlaceId, flags);
            output.write(hint);
            output.write(priorityForNearbyPois);
            output.write(isOnMap);
            output.write(selectOnMap);
            output.writeOptWithName(data, flags);
        }

        public static final ApiBase.ApiCreator<AcFragmentParam> CREATOR = new ApiBase.ApiCreator<AcFragmentParam>()
        {
            @Override public AcFragmentParam create(ApiDataIO.ApiDataInput input) { return new AcFragmentParam(input); }
            @Override public AcFragmentParam[] newArray(int size) { return new AcFragmentParam[size]; }
        };

        public AcFragmentParam(ApiDataIO.ApiDataInput input)
        {
            optCurrentSelectedPlaceId = input.readOptParcelableWithName();
            optOppositePlaceId = input.readOptParcelableWithName();
            hint = input.readString();
            priorityForNearbyPois = input.readBoolean();
            isOnMap = input.readBoolean();
            selectOnMap = input.readBoolean();
            data = input.readOptParcelableWithName();
        }
    }

    /**
     * Keeps the view invisible for the transition's duration, using a 0-to-1 animator only as a
     * timer, then leaves it visible on appear or invisible on disappear.
     */
    private static class ActionToolbarTransition extends Visibility
    {
        @Override
        public Animator onAppear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues)
        {
            if (endValues == null) return null;

            view.setVisibility(View.INVISIBLE);
            ValueAnimator animator = ValueAnimator.ofInt(0, 1);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    view.setVisibility(View.VISIBLE);
                }
            });
            return animator;
        }

        @Override
        public Animator onDisappear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues)
        {
            if (startValues == null) return null;

            view.setVisibility(View.INVISIBLE);
            ValueAnimator animator = ValueAnimator.ofInt(0, 1);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    view.setVisibility(View.INVISIBLE);
                }
            });
            return animator;
        }
    }

    /**
     * Slides and fades the list in or out. When isOnMap is false, appear paints the window
     * background during the animation and removes it at the end.
     */
    private static class RecyclerViewTransition extends Visibility
    {
        private static final TimeInterpolator sDecelerate = new DecelerateInterpolator();
        private static final TimeInterpolator sAccelerate = new AccelerateInterpolator();

        boolean isOnMap;

        RecyclerViewTransition(boolean isOnMap)
        {
            this.isOnMap = isOnMap;
        }

        @Override
        public Animator onAppear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues)
        {
            if (endValues == null) return null;
            if (!isOnMap)
                view.setBackgroundColor(view.getResources().getColor(R.color.bg_window));
            AnimatorSet set = new AnimatorSet();
            // The start offset is half of top plus height, in integer division; for example, top
            // 56 and height 1000 give 528 px.
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, (view.getTop() + view.getHeight()) / 2, 0),
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
            set.setInterpolator(sDecelerate);
            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (!isOnMap)
                        view.setBackgroundResource(0);
                }
            });
            return set;
        }

        @Override
        public Animator onDisappear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues)
        {
            if (startValues == null) return null;
            // Disappear always paints the window background during the fade and clears it when the
            // animation ends.
            view.setBackgroundColor(view.getResources().getColor(R.color.bg_window));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, (view.getTop() + view.getHeight()) / 2),
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f));
            set.setInterpolator(sAccelerate);
            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    view.setBackgroundResource(0);
                }
            });
            return set;
        }
    }
}
