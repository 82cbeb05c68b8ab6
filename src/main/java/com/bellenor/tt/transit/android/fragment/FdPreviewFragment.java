/*
 * Shows a departure-search screen: the user picks a place, an optional direction, a start date and
 * time and a group-by-stops switch, and each change reruns the search. preFindStopPreviews and
 * findStopPreviews turn the inputs into an algorithm parameter. They hand it to one headless child
 * core fragment, kept in coreFragment under a single tag. That fragment is either a stop-previews
 * fragment or a departures fragment, and it gets this fragment's RecyclerView through the owner
 * interfaces. When the place or direction is the current location, the search waits for a location
 * task, and onGetLocationEvent finishes it. Background tasks fill or clear the place field and
 * report back through onTaskCompleted. Database receivers are registered only between onShowGui
 * and onHideGui.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocPointEx;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.location.LocationHandler.ILocationTask;
import com.bellenor.liban.location.LocationHandler.LocationHandlerListener;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskCommon.BatchTaskParam;
import com.bellenor.liban.task.TaskCommon.BatchTaskResult;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.BaseActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlace;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class FdPreviewFragment extends MainFragment implements ITaskResultListener, LocationHandlerListener, DateTimePickerDialog.OnDateTimePickerDialogDoneListener, FdPreviewsCoreFragment.FdPreviewsCoreFragmentOwner, FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner, Ac2Fragment.IAcFragmentTarget
{
	public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.FdPreviewFragment";
	public static final String GA_CATEGORY = "FdPreview";
	public static final String GA_CATEGORY_FD_SEARCH = "FdSearch";
	public static final String GA_SCREEN_NAME = "FdPreview";

	/**
	 * One tag serves both core fragment kinds, so after recreation findFragmentByTag returns
	 * whichever kind was attached last, and swapping kinds always removes the old one before
	 * adding the new one.
	 */
	private static final String CORE_FRAGMENT_TAG = FdPreviewFragment.class.getName() + ".CORE";

	/**
	 * Task names are the keys for the task and location handlers. The containsTask checks against
	 * them stop a second copy of the same request from starting.
	 */
	private static final String TASK_GET_PLACE = "TASK_GET_PLACE";
	private static final String LOC_TASK_GET_CURR_LOCATION = "LOC_TASK_GET_CURR_LOCATION";
	private static final String TASK_AC_PLACE = "TASK_AC_PLACE";
	private static final String TASK_BATCH = "TASK_BATCH";
	/**
	 * Positions in the BatchTaskParam list built in refreshPlace. They must match the order of
	 * ImmutableList.of(checkPoisExistParam, acGetSuggestionsParam), because onTaskCompleted reads
	 * the results back by these indices.
	 */
	private static final int TASK_BATCH_CHECK_POI_EXISTS_IND = 0;
	private static final int TASK_BATCH_AC_PLACE_IND = 1;

	/**
	 * States for onFdParamChange: in the default state a change starts a new search at once; in
	 * any other state the change is only recorded as pending.
	 */
	private static final int FD_PARAM_CHANGE_STATE_DEFAULT = 0;
	private static final int FD_PARAM_CHANGE_STATE_DISABLED_NOT_PENDING = 1;
	private static final int FD_PARAM_CHANGE_STATE_DISABLED_PENDING = 2;
	/**
	 * Delay in milliseconds for Handler.postDelayed of the search-analytics runnable; each new
	 * search restarts the wait.
	 */
	private static final int GA_FD_SEARCH_DELAY = 5000;

	private final Rect tmpRect = new Rect();


	/**
	 * Non-null only when the screen was opened with a preset place. It triggers TASK_GET_PLACE,
	 * supplies the initial start time, and stops onShowGui from restoring the remembered
	 * current-location choice.
	 */
	private FdPreviewFragmentParam optFragmentParam;
	private GlobalContext gct;
	/**
	 * Elapsed-realtime mark of the last hide or save. onShowGui compares it with the clock to
	 * decide whether the inputs are stale.
	 */
	private long sessionTimeStamp;

	private ViewGroup rootLayoutWtStatusBar;
	private AppBarLayout appBarLayout;
	private Toolbar actionBar;
	private TtSelectorFragment ttSelectorFragment;
	private ViewGroup paramRoot;
	private ViewGroup paramBase;
	private ParamPlace paramPlace;
	private ParamDateTime paramDateTime;
	private ImageButton btnMoreOptions;
	private ViewGroup paramExpanded;
	private ParamPlace paramDir;
	private View paramBaseShadow;
	private CheckableLinearLayout chbGroupByStops;
	private View paramBgCenter;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

	/**
	 * The one child core fragment of either kind, or null before the first search. Its runtime
	 * type decides which branch clearCab, onFdParamChange and preFindStopPreviews take.
	 */
	private Fragment coreFragment;

	/**
	 * Main-looper handler, used to post the initial search after onShowGui and to schedule the
	 * delayed analytics runnable.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private int fdParamChangeState = FD_PARAM_CHANGE_STATE_DEFAULT;
	/**
	 * Snapshot of the latest search inputs, replaced on every findStopPreviews call.
	 */
	private GaFdSearchParam gaFdSearchParam;

	/**
	 * Non-null while a picker is showing, which stops a second tap from opening another one.
	 * onCreate re-finds it by tag so the guard survives recreation.
	 */
	private DateTimePickerDialog dateTimePickerDialog;

	/**
	 * The running expand/collapse animation, if any. It is kept so a new toggle or onHideGui can
	 * cancel it.
	 */
	private ValueAnimator paramExpandAnim = null;



	/**
	 * The "optFragmentParam" key must match the key read in onCreate.
	 */
	public static FdPreviewFragment newInstance(String tag, FdPreviewFragmentParam fragmentParam)
	{
		final Bundle bundle = createArguments(tag);
		bundle.putParcelable("optFragmentParam", fragmentParam);
		return FragmentUtils.setArguments(new FdPreviewFragment(), bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		optFragmentParam = getArguments().getParcelable("optFragmentParam");
		gct = GlobalContext.get(getActivity());
		fdParamChangeState = FD_PARAM_CHANGE_STATE_DEFAULT;
		// After a configuration change the picker dialog is restored by the fragment manager;
		// looking it up here reconnects the field so the dialog is neither orphaned nor
		// duplicated.
		this.dateTimePickerDialog = (DateTimePickerDialog) getFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG);

		// A restored instance keeps its old timestamp, so the stale-session check in onShowGui
		// measures from the last save rather than from now.
		if (savedInstanceState != null)
			sessionTimeStamp = savedInstanceState.getLong("sessionTimeStamp");
		else
			sessionTimeStamp = SystemClock.elapsedRealtime();
	}

	@Override
	public View onCreateViewExt(LayoutInflater inflater, ViewGroup container)
	{
		final View view = inflateBelowStatusBar(inflater, R.layout.fd_preview_fragment, container, false);

		rootLayoutWtStatusBar = (ViewGroup) view.findViewById(R.id.root_layout_wt_status_bar);
		appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
		actionBar = view.findViewById(R.id.action_bar);
		paramRoot = (ViewGroup) view.findViewById(R.id.param_root);
		paramBase = (ViewGroup) view.findViewById(R.id.param_base);
		paramPlace = ((ParamPlace) view.findViewById(R.id.param_place));
		paramDateTime = (ParamDateTime) view.findViewById(R.id.param_date_time);
		btnMoreOptions = (ImageButton) view.findViewById(R.id.btn_more_options);
		paramExpanded = (ViewGroup) view.findViewById(R.id.param_expanded);
		paramDir = (ParamPlace) view.findViewById(R.id.param_dir);
		paramBaseShadow = view.findViewById(R.id.param_base_shadow);
		chbGroupByStops = (CheckableLinearLayout) view.findViewById(R.id.chb_group_by_stops);
		paramBgCenter = view.findViewById(R.id.param_bg_center);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view1);

		// The root acts as one transition group so the detail-screen Fade moves it as a whole.
		// startAcFragment switches grouping off so its own transition can target the parameter
		// panel inside it, and the click handlers switch it back on.
		rootLayoutWtStatusBar.setTransitionName(getString(R.string.trans_name_fd_preview_root));
		rootLayoutWtStatusBar.setTransitionGroup(true);

		// This fragment's toolbar becomes the activity's support action bar; onDestroyViewExt
		// returns the same toolbar after the fields are cleared.
		getMainActivity().setSupportActionBar(actionBar);

		if (getResources().getBoolean(R.bool.show_tt_selector))
		{
			getMainActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			// The selector child fragment is looked up first because the child manager restores it
			// after recreation; adding again without this check would stack two selectors in the
			// toolbar.
			ttSelectorFragment = (TtSelectorFragment) getChildFragmentManager().findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);
			if (getResources().getBoolean(R.bool.show_tt_selector) && ttSelectorFragment == null)
			{
				ttSelectorFragment = TtSelectorFragment.newInstance();
				getChildFragmentManager().beginTransaction().add(R.id.action_bar, ttSelectorFragment, TtSelectorFragment.FRAGMENT_TAG).commit();
			}
		}


		actionBar.setNavigationIcon(BitmapUtils.getColoredDrawable(getMainActivity(), R.drawable.ic_menu_black_24dp, getResources().getColor(R.color.action_bar_primary)));
		actionBar.setNavigationContentDescription(R.string.main_activity_show_nav_drawer);
		actionBar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gct.getAnalytics().sendEvent("NavDrawer", "OnTap:Up", "", 0L);
				// The click may arrive after the fragment has detached, so the activity is checked
				// before the drawer is opened.
				if (getMainActivity() != null)
					getMainActivity().getNavDrawer().openDrawer();
			}
		});

		// Reporting every holder as reusable, with change animations off, makes updated rows
		// rebind in place instead of cross-fading between two holders.
		DefaultItemAnimator anim = new DefaultItemAnimator()
		{
			@Override
			public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder)
			{
				return true;
			}
		};
		anim.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(anim);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

		paramPlace.setPlaceHint(getString(R.string.fd_preview_place_hint), getResources().getColor(R.color.place_from));
		paramPlace.inflateMenu(R.menu.fd_place_toolbar_menu);
		// The place and direction fields share one menu resource. Remove and switch_dir are turned
		// off here for the place field only, and preparePlaceMenusRunnable never touches them on
		// this menu, so they stay hidden.
		paramPlace.getMenu().findItem(R.id.remove).setVisible(false).setEnabled(false);
		paramPlace.getMenu().findItem(R.id.switch_dir).setVisible(false).setEnabled(false);
		paramPlace.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Any toolbar action first clears the contextual action bar of a departures core
				// fragment, so a selection does not outlive the input it belonged to.
				clearCab();
				switch (item.getItemId())
				{
					case R.id.my_location:
						paramPlace.setPlace(CustomPlaces.CurrentLoc.singleton(), true, true);
						return true;
					case R.id.select_on_map:
						startAcFragment(false, true);
						return true;
				}
				return false;
			}
		});
		paramPlace.setCallbacks(new ParamPlace.CommonParamPlaceBaseCallbacks()
		{
			@Override
			public void onBtnPlaceClick(ParamPlace paramPlace)
			{
				clearCab();
				startAcFragment(false, false);
			}

			@Override
			public void onPlaceChanged(ParamPlace paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace)
			{
				// Every change reruns the search. The place autocomplete runs only when the value
				// really differs, and with checkPoisExists false it only fills the field if it is
				// empty.
				onFdParamChange();

				if (!EqualsUtils.equalsCheckNull(oldPlace, newPlace))
					refreshPlace(false);
			}

			@Override
			public void onPlaceCurrentLocSelectedChange(ParamPlace paramPlace, boolean newCurrentLocSelected)
			{
				clearCab();
				onCurrentLocSelectedChange(true);
			}

			@Override
			public void sendGaEvent(ParamPlace paramPlace, String action)
			{
				gct.getAnalytics().sendEvent("ParamPlace", action, "Place", 0L);
			}
		});

		paramDir.setPlaceHint(getString(R.string.direction), getResources().getColor(R.color.place_to));
		paramDir.inflateMenu(R.menu.fd_place_toolbar_menu);
		// The direction menu adds Remove and Switch, which the place menu lacks.
		paramDir.setOnMenuItemClickListener(item -> {
			clearCab();
			switch (item.getItemId())
			{
				case R.id.my_location:
					paramDir.setPlace(CustomPlaces.CurrentLoc.singleton(), true, true);
					return true;
				case R.id.remove:
					paramDir.setPlace(null, true, true);
					return true;
				case R.id.select_on_map:
					startAcFragment(true, true);
					return true;
				case R.id.switch_dir:
					// Switch does nothing when both fields are empty. The old place is read before
					// paramPlace is overwritten, which lets the two values swap; one explicit
					// onFdParamChange then reruns the search for the swapped pair.
					if (paramPlace.getPlace() != null || paramDir.getPlace() != null)
					{
						final CmnPlaces.IPlaceDesc oldPlace = paramPlace.getPlace();
						paramPlace.setPlace(paramDir.getPlace(), false, true);
						paramDir.setPlace(oldPlace, false, true);
						onFdParamChange();
						gct.getAnalytics().sendEvent("ParamPlace", "OnTap:SwitchDir", "Dir", 0L);
					}
					return true;
			}
			return false;
		});
		paramDir.setCallbacks(new ParamPlace.CommonParamPlaceBaseCallbacks()
		{
			@Override
			public void onBtnPlaceClick(ParamPlace paramPlace)
			{
				clearCab();
				startAcFragment(true, false);
			}

			@Override
			public void onPlaceChanged(ParamPlace paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace)
			{
				onFdParamChange();
			}

			@Override
			public void onPlaceCurrentLocSelectedChange(ParamPlace paramPlace, boolean newCurrentLocSelected)
			{
				clearCab();
				onCurrentLocSelectedChange(true);
			}

			@Override
			public void sendGaEvent(ParamPlace paramPlace, String action)
			{
				gct.getAnalytics().sendEvent("ParamPlace", action, "Dir", 0L);
			}
		});

        invalidatePlaceMenus();

        paramDateTime.setOnBtnDateTimeClickListener(v -> {
            clearCab();
            // The dialog is created only when none is showing. The target fragment is set so
            // onDateTimePickerDialogDone is delivered back here.
            if (dateTimePickerDialog == null)
            {
                dateTimePickerDialog = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), paramDateTime.getStartDateTime(), paramDateTime.getDeparture(), true, false);
                dateTimePickerDialog.setTargetFragment(FdPreviewFragment.this, 0);
                dateTimePickerDialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
            }
        });
		paramDateTime.setOnStartDateTimeChangedListener(new ParamDateTime.OnStartDateTimeChangedListener()
		{
			@Override
			public void onStartDateTimeChanged(boolean departure, boolean byUser, DateTime dateTime, DateTime oldStartDateTime)
			{
				onFdParamChange();
			}
		});

        chbGroupByStops.setOnClickListener(v -> {
            // The value is computed before toggle(), so it describes the new state: a checked box
            // sends 0 (turning off), an unchecked box sends 1 (turning on).
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:GroupByStops", "", chbGroupByStops.isChecked() ? 0 : 1);
            chbGroupByStops.toggle();
            onFdParamChange();
        });
        btnMoreOptions.setOnClickListener(v -> {
            // Direction is read from the current visibility. During a collapse the panel stays
            // VISIBLE until the animation ends, so a tap in that window counts as another
            // collapse.
            boolean expanding = paramExpanded.getVisibility() != View.VISIBLE;
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ExpToggle", "", expanding ? 1L : 0L);
            onParamExpandedChange(expanding);
        });

		// The preset place is loaded only when none has been restored and the same load is not
		// already running; onTaskCompleted puts the result into paramPlace.
		if (optFragmentParam != null && paramPlace.getPlace() == null && !getTaskHandler().containsTask(TASK_GET_PLACE))
		{
			CmnGroupFunc.GetPlaceDescParam param = gct.getFactory().createGetPlaceDescParam(gct.getCommonDb().getSelectedGroupId(), optFragmentParam.getPlaceId(), optFragmentParam.getCurrentLocPoint());
			getTaskHandler().executeTask(TASK_GET_PLACE, param, null, true);
		}

		coreFragment = getChildFragmentManager().findFragmentByTag(CORE_FRAGMENT_TAG);

		showToastFdTipMyLocationIfCan();
		refreshBtnMoreOptionsColor();
		setHasOptionsMenu(true);

		// A restored core fragment will refill the list, so the enter transition waits;
		// onRefreshGuiNotLoading releases it once the list is drawn.
		if (coreFragment != null)
			postponeEnterTransition();

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// The checkbox is always set from the usage database, so the value saved in onHideGui wins
		// over any restored view state.
		chbGroupByStops.setChecked(gct.getUsageDb().getFdGroupByStops());

		// The preset start time is applied only on first creation, so a restored instance keeps
		// the time the user picked.
		if (savedInstanceState == null && optFragmentParam != null)
			paramDateTime.setStartDateTime(optFragmentParam.getStartDateTime());
	}

	@Override
	public Toolbar onDestroyViewExt()
	{
		// The pending menu runnable is removed before the views are nulled; the runnable also
		// returns early when paramPlace is null, for one already dequeued.
		if (paramPlace != null)
			paramPlace.removeCallbacks(preparePlaceMenusRunnable);

		Toolbar tmp = actionBar;
		rootLayoutWtStatusBar = null;
		appBarLayout = null;
		actionBar = null;
		paramRoot = null;
		paramBase = null;
		paramPlace = null;
		paramDateTime = null;
		btnMoreOptions = null;
		paramExpanded = null;
		paramDir = null;
		chbGroupByStops = null;
		paramBgCenter = null;
		paramBaseShadow = null;
		recyclerView = null;
        layoutManager = null;
		return tmp;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.onRequestPermissionsResultReceiver.register(getActivity());

		// When a place is already set, a previews core is created with commitNow so that
		// coreFragment is attached before onShowGui posts the first search.
		if (this.coreFragment == null && paramPlace.getPlace() != null)
		{
			this.coreFragment = FdPreviewsCoreFragment.newInstance(false);
			getChildFragmentManager().beginTransaction().add(coreFragment, CORE_FRAGMENT_TAG).commitNow();
		}
	}

	@Override
	public void onShowGui()
	{
		super.onShowGui();

		// After more than 1,800,000 ms (30 minutes) away the inputs are reset; the mark is updated
		// first so repeated shows do not reset again.
		if (Math.abs(SystemClock.elapsedRealtime() - sessionTimeStamp) > 1800000L)
		{
			sessionTimeStamp = SystemClock.elapsedRealtime();
			clearState();
		}

		// The remembered current-location choice is restored only when no preset place was given
		// and the field is still empty. Passing false means no permission prompt appears on a
		// plain return to the screen, only on a user action.
		if (gct.getUsageDb().getFdCurrLocSelected() && optFragmentParam == null && paramPlace.getPlace() == null)
			paramPlace.setPlace(CustomPlaces.CurrentLoc.singleton(), true);
		onCurrentLocSelectedChange(false);

		gct.getAnalytics().sendScreenNameIfAny(FdPreviewFragment.GA_SCREEN_NAME);
		showToastFdTipMyLocationIfCan();

		// The first search is posted rather than run inline, so it runs after the current
		// callbacks on the main thread have finished.
		handler.post(() -> preFindStopPreviews(false));
		onSelectedGroupChangedReceiver.register(getActivity(), false);
		onPlacesDbChangedReceiver.register(getActivity(), true);
		onAvailTtInfosChangedReceiver.register(getActivity(), true);
	}

	@Override
	public void onHideGui()
	{
		super.onHideGui();
		onProcessGaFdSearchIfPending.run();
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onPlacesDbChangedReceiver.unregister(getActivity());
		onAvailTtInfosChangedReceiver.unregister(getActivity());
		sessionTimeStamp = SystemClock.elapsedRealtime();
		getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);

		// Saves the expanded state, the checkbox and whether the place is the current location.
		// onViewStateRestored and onShowGui read these back.
		gct.getUsageDb().setFdAdvSettings(paramExpanded.getVisibility() == View.VISIBLE, chbGroupByStops.isChecked(), EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), paramPlace.getPlace()));

		// A local copy is used because cancel() fires onAnimationEnd, whose listener sets the
		// field to null; for a collapse it also hides the panel.
		final ValueAnimator paramExpandAnim = this.paramExpandAnim;
		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			this.paramExpandAnim = null;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		this.onRequestPermissionsResultReceiver.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving also moves the field to now, so the stale-session check counts from the moment of
		// saving.
		outState.putLong("sessionTimeStamp", sessionTimeStamp = SystemClock.elapsedRealtime());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fd_preview_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Refresh", "", 0L);
			// forceUpdate true skips the equal-parameter shortcut in findStopPreviews, so the same
			// search is run again.
			preFindStopPreviews(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getOptTrackScreenName()
	{
		return GA_SCREEN_NAME;
	}

	@Override
	protected MainMapFragment createMapFragment()
	{
		// preFindStopPreviews and findStopPreviews cast getMapFragment() to this type, so the map
		// fragment must stay an FdPreviewMapFragment2.
		return FdPreviewMapFragment2.newInstance();
	}

	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean dismissed)
	{
		onProcessGaFdSearchIfPending.run();
		// Clearing the field lets the next tap open a new picker; a dismissed dialog leaves the
		// date and time unchanged.
		dateTimePickerDialog = null;
		if (!dismissed)
			paramDateTime.setDepartureStartDateTime(departure, dateTime);
	}


	@Override
	public int onGetLocationEvent(ILocationTask locationTask, int event)
	{
		if (locationTask.getId().equals(LOC_TASK_GET_CURR_LOCATION))
		{
			LocPointEx currLocation = locationTask.getCurrentBestLocPointEx();
			if (event == 1)
			{
				// Only event 1 checks the provider state: provider state 1 or 2 shows a long toast
				// from the matching string resource, and any other state shows nothing.
				switch (locationTask.getProviderState())
				{
					case 1:
						Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_disabled), Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_out_of_service), Toast.LENGTH_LONG).show();
						break;
				}
			}

			// On event 2 without a valid fix, the last known location is used instead.
			if (event == 2 && !currLocation.isValid())
				currLocation = LocationHandler.getLastKnownLocPointEx(gct.getAndroidContext());

			final CmnPlaces.IPlaceDesc place = paramPlace.getPlace();
			final CmnPlaces.IPlaceDesc dir = paramDir.getPlace();

			// Runs the search only when a place is set, the place or the direction is the current
			// location, the fix is valid, and either the event is 2 or the fix passes
			// isAcceptableLocPointEx with a 30000 and 300.0F limit.
			if (place != null && (EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place) || EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), dir))
					&& currLocation.isValid()
					&& (event == 2 || LocationHandler.isAcceptableLocPointEx(currLocation, 30000L, 300.0F)))
			{
				findStopPreviews(place, dir, chbGroupByStops.isChecked(), paramDateTime.getDeparture(), paramDateTime.getStartDateTime(), currLocation.getLocPoint(), true);
				return 1;
			}

			// Without a search, event 2 returns 1 and any other event returns 2; after a search
			// the method always returns 1.
			return event == 2 ? 1 : 2;
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}


	@Override
	public void onTaskCompleted(String taskName, ITaskResult taskResultItf, Bundle handlerData)
	{
		if (taskName.equals(TASK_GET_PLACE))
		{
			final CmnGroupFunc.GetPlaceDescResult taskResult = (CmnGroupFunc.GetPlaceDescResult) taskResultItf;

			if (taskResult.isValidResult())
				paramPlace.setPlace(taskResult.placeDesc, true);
			else
				TaskError.showToast(gct, taskResultItf.getError());
		}
		else if (taskName.equals(TASK_BATCH))
		{
			// The batch returns its results in the order of the parameter list built in
			// refreshPlace, so the fixed indices pick the existence check and the autocomplete.
			final BatchTaskResult batchTaskResult = (BatchTaskResult) taskResultItf;

			final CmnGroupFunc.CheckPoisExistResult result = (CmnGroupFunc.CheckPoisExistResult) batchTaskResult.getResults().get(TASK_BATCH_CHECK_POI_EXISTS_IND);
			final CmnGroupFunc.CheckPoisExistParam resultParam = result.getParam();
			Set<CmnPlaces.IGroupPoiId> invalidGroupPoiIds = new HashSet<>();
			if (result.isValidResult())
			{
				// Collects the ids reported as missing. Example: groupPoiIds [A, B] with poisExist
				// [true, false] marks only B invalid.
				for (int i = 0; i < resultParam.groupPoiIds.size(); i++)
				{
					if (!result.poisExist.get(i))
						invalidGroupPoiIds.add(resultParam.groupPoiIds.get(i));
				}
			}
			else
			{
				invalidGroupPoiIds.addAll(resultParam.groupPoiIds); // upozorní, že se nepodařilo jedno nebo více poi_id projít
			}

			// The place is cleared only when its id is a group POI id found in the invalid set, so
			// places of any other id type are never removed here.
			CmnPlaces.IPlaceDesc placeDesc = paramPlace.getPlace();
			if (placeDesc != null && placeDesc.getPlaceId() instanceof CmnPlaces.IGroupPoiId && invalidGroupPoiIds.contains(placeDesc.getPlaceId()))
				paramPlace.setPlace(null, true);

			// The batch's autocomplete result then goes through the TASK_AC_PLACE branch below.
			// Because this runs after the clearing step, a place removed here can be refilled at
			// once with the first suggestion.
			this.onTaskCompleted(TASK_AC_PLACE, batchTaskResult.getResults().get(TASK_BATCH_AC_PLACE_IND), handlerData);
		}
		else if (taskName.equals(TASK_AC_PLACE))
		{
			final CmnAutocomplete.AcGetSuggestionsResult taskResult = (CmnAutocomplete.AcGetSuggestionsResult) taskResultItf;

			if (taskResult.isValidResult())
			{
				// A suggestion never overwrites a place the user already chose; only an empty
				// field takes the first suggestion.
				if (paramPlace.getPlace() == null && taskResult.suggestions.size() > 0)
					paramPlace.setPlace(taskResult.suggestions.get(0).placeDesc, true);
			}
			else
			{
				TaskError.showToast(gct, taskResultItf.getError());
			}
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Entry point for every input change. The menus are refreshed on each call, and a search runs
	 * only in the default state.
	 */
	public void onFdParamChange()
	{
		invalidatePlaceMenus();
		if (fdParamChangeState == FD_PARAM_CHANGE_STATE_DEFAULT)
		{
			if (this.coreFragment instanceof FdDeparturesCoreFragment)
			{
				final FdDeparturesCoreFragment departuresCoreFragment = (FdDeparturesCoreFragment) this.coreFragment;
				departuresCoreFragment.clearCab();
			}
			preFindStopPreviews(false);
		}
		else
		{
			fdParamChangeState = FD_PARAM_CHANGE_STATE_DISABLED_PENDING;
		}
	}

	/**
	 * Launch argument of the screen. save and the ApiDataInput constructor must keep the same
	 * order: place id with its name, then location point, then start time.
	 */
	static public class FdPreviewFragmentParam extends ApiParcelable
	{
		public static final ApiCreator<FdPreviewFragmentParam> CREATOR = new ApiCreator<FdPreviewFragmentParam>()
		{
			public FdPreviewFragmentParam create(ApiDataInput in)
			{
				return new FdPreviewFragmentParam(in);
			}

			public FdPreviewFragmentParam[] newArray(int size)
			{
				return new FdPreviewFragmentParam[size];
			}
		};


		private final CmnPlaces.IPlaceId placeId;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;


		public FdPreviewFragmentParam(CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint, DateTime startDateTime)
		{
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = startDateTime;
		}

		public FdPreviewFragmentParam(ApiDataInput in)
		{
			placeId = (CmnPlaces.IPlaceId) in.readParcelableWithName();
			currentLocPoint = in.readObject(LocPoint.CREATOR);
			startDateTime = in.readDateTime();
		}

		public void save(ApiDataOutput out, int parcelableFlags)
		{
			out.writeWithName(placeId, parcelableFlags);
			out.write(currentLocPoint, parcelableFlags);
			out.write(startDateTime);
		}


		public CmnPlaces.IPlaceId getPlaceId()
		{
			return placeId;
		}

		public LocPoint getCurrentLocPoint()
		{
			return currentLocPoint;
		}

		public DateTime getStartDateTime()
		{
			return startDateTime;
		}

	}

	/**
	 * Place and optional direction pair. The direction is written and read with the Opt variants,
	 * so it may be null, while place uses the plain variants.
	 */
	static public class BundlePreviewsParam extends ApiParcelable
	{
		public static final ApiCreator<BundlePreviewsParam> CREATOR = new ApiCreator<BundlePreviewsParam>()
		{
			public BundlePreviewsParam create(ApiDataInput in)
			{
				return new BundlePreviewsParam(in);
			}

			public BundlePreviewsParam[] newArray(int size)
			{
				return new BundlePreviewsParam[size];
			}
		};


		public final CmnPlaces.IPlaceDesc place;
		public final CmnPlaces.IPlaceDesc optDir;


		public BundlePreviewsParam(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc optDir)
		{
			this.place = place;
			this.optDir = optDir;
		}

		public BundlePreviewsParam(ApiDataInput in)
		{
			place = (CmnPlaces.IPlaceDesc) in.readParcelableWithName();
			optDir = (CmnPlaces.IPlaceDesc) in.readOptParcelableWithName();
		}

		public void save(ApiDataOutput out, int parcelableFlags)
		{
			out.writeWithName(place, parcelableFlags);
			out.writeOptWithName(optDir, parcelableFlags);
		}

	}

	/**
	 * Rides along in the autocomplete screen's parameter and comes back in onAcFragmentDone to say
	 * which field, direction or place, receives the choice.
	 */
	public static class AcFragmentData extends ApiParcelable
	{
		public final static ApiCreator<AcFragmentData> CREATOR = new ApiCreator<AcFragmentData>()
		{
			public AcFragmentData create(ApiDataInput in)
			{
				return new AcFragmentData(in);
			}

			public AcFragmentData[] newArray(int size)
			{
				return new AcFragmentData[size];
			}
		};


		private final boolean isDir;


		public AcFragmentData(boolean isDir)
		{
			this.isDir = isDir;
		}

		public AcFragmentData(ApiDataInput in)
		{
			this.isDir = in.readBoolean();
		}

		public void save(ApiDataOutput out, int parcelableFlags)
		{
			out.write(isDir);
		}


		public boolean getIsDir()
		{
			return isDir;
		}

	}

	/**
	 * The result is applied only when fragment commits are allowed again, since setting a place
	 * can start a child-fragment transaction. A null place leaves both fields unchanged.
	 */
	@Override
	public void onAcFragmentDone(final ApiBase.IApiParcelable fragmentParamRaw, final CmnPlaces.IPlaceDesc optPlace)
	{
		final AcFragmentData fragmentParam = (AcFragmentData) fragmentParamRaw;

		runWhenReadyToCommitFragments(new Runnable()
		{
			@Override
			public void run()
			{
				if (optPlace != null)
				{
					if (fragmentParam.getIsDir())
						paramDir.setPlace(optPlace, true, false);
					else
						paramPlace.setPlace(optPlace, true, false);
				}
			}
		});
	}

	/**
	 * A new group invalidates both the results and the chosen place, so the search is forced and
	 * the place is checked for existence in the new group.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver()
	{
		@Override
		public void onSelectedGroupChanged(CmnClasses.IGroupId groupId)
		{
			preFindStopPreviews(true);
			refreshPlace(true);
		}
	};

	private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver()
	{
		@Override
		public void onAvailTtInfosChanged()
		{
			refreshPlace(true);
		}
	};

	/**
	 * Changed user places are fixed up in both fields. When the selected place was removed, the
	 * field is emptied and the autocomplete may fill it again.
	 */
	private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver()
	{
		@Override
		public void onPlacesDbChangedReceiver(boolean placesChanged, boolean userPlacesChanged, boolean currentPlaceRemoved)
		{
			if (userPlacesChanged)
			{
				paramPlace.fixUserPlaces(gct.getPlacesDb());
				paramDir.fixUserPlaces(gct.getPlacesDb());
			}
			if (currentPlaceRemoved)
			{
				paramPlace.setPlace(null, false);
				refreshPlace(false);
			}
		}
	};

	/**
	 * The owner interfaces give the core fragment this fragment's RecyclerView and layout manager;
	 * both are null after onDestroyViewExt.
	 */
	@Override
	public RecyclerView getRecyclerView()
	{
		return recyclerView;
	}

    @Override
    public LinearLayoutManager getLayoutManager()
    {
        return layoutManager;
    }

	/**
	 * Releases the enter transition postponed in onCreateViewExt, once the RecyclerView is about
	 * to draw.
	 */
	@Override
	public void onRefreshGuiNotLoading()
	{
		ViewUtils.startPostponedEnterTransitionOnPreDraw(getRecyclerView(), this);
	}

	@Override
	public void onStopPreviewClick(final View listItemView, final String transName, final FdDetailStopFragment.FdDetailStopFragmentParam param)
	{
		// Only a resumed fragment starts a transaction, so clicks that arrive during a pause are
		// dropped.
		if (!isResumed())
			return;

		final FdDetailStopFragment fdDetailStopFragment = FdDetailStopFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, FdDetailStopFragment.class), param);

		rootLayoutWtStatusBar.setTransitionGroup(true);

		// The root fades out over 240 ms, targeted by its transition name, while the tapped row
		// becomes the shared element that SheetTransform animates into the detail screen.
		Fade exitTransition = new Fade();
		exitTransition.addTarget(rootLayoutWtStatusBar.getTransitionName());
		exitTransition.setDuration(240);
		// In single-pane mode the list gets the window background for the length of the fade and
		// loses it again at the end; the list view is held in a local final so the listener does
		// not depend on the field.
		if (getMainActivity().isSinglePane())
		{
			final ViewGroup recyclerViewFinal = recyclerView;
			ViewUtils.setBackgroundResourceKeepPadding(recyclerViewFinal, R.color.bg_window);
			exitTransition.addListener(new TransitionListenerAdapter()
			{
				@Override
				public void onTransitionEnd(Transition transition)
				{
					ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
				}
			});
		}
		setExitTransition(exitTransition);

		SheetTransform.setupInFragmentFrom(fdDetailStopFragment, listItemView, new SheetTransform.SheetTransitionParams(ContextCompat.getColor(getContext(), R.color.bg_card_activated), ContextCompat.getColor(getContext(), R.color.bg_card_normal), transName));

		// Replace with back stack: the detail screen takes the frame, and Back brings this
		// fragment back with its views rebuilt.
		getMainActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_frame, fdDetailStopFragment, fdDetailStopFragment.getFragmentTag())
				.setReorderingAllowed(true)
				.addSharedElement(listItemView, transName)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public MainFragment getMainFragment()
	{
		return this;
	}

	@Override
	public void onPlaceHeaderClick()
	{
	}

	/**
	 * Same flow as onStopPreviewClick, but opens trip detail and commits through
	 * getFragmentManager instead of the activity's manager.
	 */
	@Override
	public void onTripClick(View listItemView, String transName, TripDetailFragment.TripDetailFragmentParam param)
	{
		if (!isResumed())
			return;

		final TripDetailFragment tripDetailFragment = TripDetailFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, TripDetailFragment.class), param);

		rootLayoutWtStatusBar.setTransitionGroup(true);

		Fade exitTransition = new Fade();
		exitTransition.addTarget(rootLayoutWtStatusBar.getTransitionName());
		exitTransition.setDuration(240);
		if (getMainActivity().isSinglePane())
		{
			final ViewGroup recyclerViewFinal = recyclerView;
			ViewUtils.setBackgroundResourceKeepPadding(recyclerViewFinal, R.color.bg_window);
			exitTransition.addListener(new TransitionListenerAdapter()
			{
				@Override
				public void onTransitionEnd(Transition transition)
				{
					ViewUtils.setBackgroundDrawableKeepPadding(recyclerViewFinal, null);
				}
			});
		}
		setExitTransition(exitTransition);

		SheetTransform.setupInFragmentFrom(tripDetailFragment, listItemView, new SheetTransform.SheetTransitionParams(ContextCompat.getColor(getContext(), R.color.bg_card_activated), ContextCompat.getColor(getContext(), R.color.bg_card_normal), transName));

		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_frame, tripDetailFragment, tripDetailFragment.getFragmentTag())
				.setReorderingAllowed(true)
				.addSharedElement(listItemView, transName)
				.addToBackStack(null)
				.commit();
	}


	private void refreshPlace(boolean checkPoisExists)
	{
		final CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();
		final TtClasses.AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();

		// Does nothing before the first search (the use count rises only in findStopPreviews and
		// findDepartures), without a selected group, or without timetable infos.
		if (gct.getUsageDb().getFdUseCount() <= 0 || groupId.isEmpty() || availTtInfos == null)
			return;

		final String taskName;
		final CmnAutocomplete.AcGetSuggestionsParam acGetSuggestionsParam;
		final CmnGroupFunc.CheckPoisExistParam checkPoisExistParam;

		// With checkPoisExists false, place is null here, so only the plain autocomplete can be
		// chosen.
		final CmnPlaces.IPlaceDesc place = checkPoisExists ? paramPlace.getPlace() : null;
		if (place != null && place.getPlaceId() instanceof CmnPlaces.IGroupPoiId)
		{
			taskName = TASK_BATCH;
			checkPoisExistParam = gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(), ImmutableList.of((CmnPlaces.IGroupPoiId) place.getPlaceId()));

			// A running batch for other ids is cancelled. One for the same ids keeps running, and
			// the containsTask check below then skips starting a duplicate.
			if (getTaskHandler().containsTask(TASK_BATCH))
			{
				final TaskCommon.BatchTaskParam oldParam = (TaskCommon.BatchTaskParam) getTaskHandler().getTask(TASK_BATCH).getParam();
				if (!EqualsUtils.itemsEqual(((CmnGroupFunc.CheckPoisExistParam) oldParam.getParams().get(TASK_BATCH_CHECK_POI_EXISTS_IND)).groupPoiIds, checkPoisExistParam.groupPoiIds))
					getTaskHandler().cancelTask(TASK_BATCH);
			}
		}
		else
		{
			taskName = TASK_AC_PLACE;
			checkPoisExistParam = null;
		}


		if (!getTaskHandler().containsTask(taskName))
		{
			// The group's timetable idents decide whether the first matching history place is
			// still fresh, which feeds one of the autocomplete flags.
			final HashSet<String> groupedTtIdents = new HashSet<>(groupId.generateTtIdents(availTtInfos.getSortedTtIdents()));

			acGetSuggestionsParam = gct.getFactory().createAcGetSuggestionsParam(
					gct.getPlacesDb().createAcAlgId(groupId, null),
					"",
					LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()),
					!gct.getPlacesDb().isFirstMatchingHistPlaceFresh(groupedTtIdents),
					true,
					gct.getCommonDb().getTtIdentsWithPriority(),
					1,
					0
			);

			// The existence check and the autocomplete go in one batch so onTaskCompleted sees
			// both together and can clear before refilling.
			if (checkPoisExistParam != null)
				getTaskHandler().executeTask(TASK_BATCH, new BatchTaskParam(ImmutableList.of(checkPoisExistParam, acGetSuggestionsParam)), null, true);
			else
				getTaskHandler().executeTask(TASK_AC_PLACE, acGetSuggestionsParam, null, true);
		}
	}

	private void clearState()
	{
		paramPlace.clearState();
		paramDir.clearState();
		paramDateTime.clearState();
		// Collapses the extra-parameter panel with its animation as part of the reset.
		onParamExpandedChange(false);
		invalidatePlaceMenus();
	}

	private void startAcFragment(boolean isDir, boolean showMap)
	{
		// The guards run in order: not resumed, no selected group (the user gets a toast), then
		// not ready to commit.
		if (!isResumed())
			return;

		if (gct.getCommonDb().getSelectedGroupId().isEmpty())
		{
			ToastUtils.showToastFirstSelectTts(getActivity());
			return;
		}

		if (!isReadyToCommitFragments())
			return;

		final CmnPlaces.IPlaceDesc oldSelPlaceDesc = (isDir ? paramDir : paramPlace).getPlace();
		// The flag is true for the place field and false for the direction field.
		final boolean isPlaceFromElseDir = !isDir;

		final Ac2Fragment.AcFragmentParam param = new Ac2Fragment.AcFragmentParam(
				oldSelPlaceDesc != null ? oldSelPlaceDesc.getPlaceId() : null,
				null,
				getString(isDir ? R.string.direction : R.string.place),
				isPlaceFromElseDir,
				false,
				showMap,
				new AcFragmentData(isDir)
		);

		final Ac2Fragment fragment = Ac2Fragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, Ac2Fragment.class), param);
		fragment.setTargetFragment(this, 0);

		// Grouping is turned off so FdParamTransition can move the parameter view on its own. hide
		// keeps this fragment's views alive under the autocomplete screen instead of replacing
		// them.
		rootLayoutWtStatusBar.setTransitionGroup(false);
		setExitTransition(createAcFragmentTransition(isDir));

		getFragmentManager().beginTransaction()
				.hide(this)
				.add(R.id.fragment_frame, fragment, fragment.getFragmentTag())
				.setReorderingAllowed(true)
				.addToBackStack(null)
				.commit();
	}

	private Transition createAcFragmentTransition(boolean isDir)
	{
		TransitionSet set = new TransitionSet();
		// The only transition in the set slides the views with the parameter transition name
		// toward the action bar.
		set.addTransition(new FdParamTransition(isDir).addTarget(getString(R.string.trans_name_fd_param)));
		return set;
	}

	private void onCurrentLocSelectedChange(boolean askForPermission)
	{
		invalidatePlaceMenus();

		// A location task is needed only while either field holds the current location; otherwise
		// it is cancelled.
		if (paramPlace.getPlace() instanceof CustomPlaces.CurrentLoc || paramDir.getPlace() instanceof CustomPlaces.CurrentLoc)
		{
			// Both fine and coarse must be denied to count as no permission. The prompt appears
			// only when askForPermission is true, and the task is cancelled either way.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				if (getActivity() != null && askForPermission)
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, BaseActivity.OnRequestPermissionsResultReceiver.RQC_ACCESS_FINE_LOC);

				getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
			}
			else
			{
				startGetLocation(true);
			}
		}
		else
		{
			getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
		}
	}

	private void startGetLocation(boolean userInitiated)
	{
		// No-op when the task already exists, so repeated calls keep one location request.
		if (!getLocationHandler().containsLocationTask(LOC_TASK_GET_CURR_LOCATION))
		{
			getLocationHandler().runGetLocation(getActivity(), LOC_TASK_GET_CURR_LOCATION, null, GlobalContext.GET_LOC_PROVIDERS, GlobalContext.GET_LOC_TIMEOUT_SHORT, GlobalContext.GET_LOC_MAX_AGE, GlobalContext.GET_LOC_MAX_ACCURACY, GlobalContext.GET_LOC_MIN_DISTANCE_BETWEEN_POINTS, GlobalContext.GET_LOC_RECOMMENDED_TIME_BETWEEN_FIXES, false, userInitiated);
		}
	}

	private void preFindStopPreviews(boolean forceUpdate)
	{
		final CmnPlaces.IPlaceDesc place = paramPlace.getPlace();
		final CmnPlaces.IPlaceDesc dir = paramDir.getPlace();

		final boolean groupByStops = chbGroupByStops.isChecked();
		final boolean departure = paramDateTime.getDeparture();
		final DateTime startDateTime = paramDateTime.getStartDateTime();

		// Once the current location is searched as the place, the usage database records that the
		// current-location tip has been shown.
		if (EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place))
			gct.getUsageDb().setDidShowToastFdTipMyLocation(true);

		if (EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place) || EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), dir))
		{
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				getLocationHandler().cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
			}
			else
			{
				// The map marker is cleared and the previews core shows a location progress
				// message while the fix is pending; the search itself runs later in
				// onGetLocationEvent.
				if (getMapFragment() != null)
					((FdPreviewMapFragment2) getMapFragment()).setPlace(null);

				if (this.coreFragment instanceof FdPreviewsCoreFragment)
				{
					final FdPreviewsCoreFragment fdPreviewsCoreFragment = (FdPreviewsCoreFragment) this.coreFragment;
					fdPreviewsCoreFragment.setParam(new FdPreviewsCoreFragment.FdPreviewsCoreFragmentParam(null, null, null, false, true, getString(R.string.getting_loc_progress)), true);
				}

				// An existing task just gets its callbacks switched back on; a new task is started
				// only when the handler reports none to re-enable.
				if (!getLocationHandler().setLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, true))
					startGetLocation(true);
			}
		}
		else
		{
			// Without a current-location field the search runs at once with an invalid location
			// point.
			findStopPreviews(place, dir, groupByStops, departure, startDateTime, LocPoint.INVALID, forceUpdate);
		}
	}

	private void findStopPreviews(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc dir, boolean groupByStops, boolean departure, DateTime startDateTime, LocPoint optCurrLocPoint, boolean forceUpdate)
	{
		// Nothing is searched without a place, or when a current-location field has no real fix
		// yet.
		if (place == null || EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place) && optCurrLocPoint.equals(LocPoint.INVALID))
			return;
		if (dir != null && EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), dir) && EqualsUtils.equalsCheckNull(optCurrLocPoint, LocPoint.INVALID))
			return;

		// The place's timetable idents are stored as priority, and refreshPlace passes them to its
		// autocomplete.
		gct.getCommonDb().setTtIdentsWithPriority(place.getTtIdents(gct));

		if (getMapFragment() != null)
		{
			final FdPreviewMapFragment2 fdPreviewMapFragment = (FdPreviewMapFragment2) getMapFragment();
			// A current-location place has no fixed position to show, so the map marker is cleared
			// in that case.
			if (!EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place))
				fdPreviewMapFragment.setPlace(place);
			else
				fdPreviewMapFragment.setPlace(null);
		}

		gaFdSearchParam = new GaFdSearchParam(place, dir, groupByStops, departure, startDateTime);
		// Removing first keeps at most one pending analytics callback; it fires only after 5000 ms
		// pass without a newer search.
		handler.removeCallbacks(onProcessGaFdSearchIfPending);
		handler.postDelayed(onProcessGaFdSearchIfPending, GA_FD_SEARCH_DELAY);

		final int placeOrGroupStopIdFlags = place.getPlaceId().getFlags();

		// without grouping by stops, a place id with flag 1 or 2 goes straight to departures
		if (groupByStops || (placeOrGroupStopIdFlags & CmnPlaces.IPlaceId.FLAG_STATION) == 0 && (placeOrGroupStopIdFlags & CmnPlaces.IPlaceId.FLAG_STOP) == 0)
		{
			// A start time equal to MIN_VALUE_DATE_TIME_UTC is replaced by the current time, and
			// the algorithm gets the negated departure flag.
			final CmnFindDeparturesAlg.FdGetStopPreviewsParam param = gct.getFactory().createFdGetStopPreviewsParam(gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()),
					place.getPlaceId(),
					dir != null ? dir.getPlaceId() : null,
					optCurrLocPoint,
					startDateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? new DateTime() : startDateTime,
					!departure,
					groupByStops,
					0);

			// An unforced search with equal parameters on an existing previews core is skipped, so
			// repeated change callbacks do not reload the list.
			if (!forceUpdate && this.coreFragment instanceof FdPreviewsCoreFragment)
			{
				final FdPreviewsCoreFragment fdPreviewsCoreFragment = (FdPreviewsCoreFragment) this.coreFragment;
				if (EqualsUtils.equalsCheckNull(fdPreviewsCoreFragment.getParam(), param))
					return;
			}

			FragmentTransaction trans = getChildFragmentManager().beginTransaction();

			// A departures core is removed and replaced by a previews core in the same transaction
			// under the shared tag.
			if (this.coreFragment != null && !(this.coreFragment instanceof FdPreviewsCoreFragment))
			{
				trans.remove(coreFragment);
				coreFragment = null;
			}

			if (this.coreFragment == null)
			{
				coreFragment = FdPreviewsCoreFragment.newInstance(false);
				trans.add(coreFragment, CORE_FRAGMENT_TAG);
			}

			final FdPreviewsCoreFragment.FdPreviewsCoreFragmentParam coreFragmentParam = new FdPreviewsCoreFragment.FdPreviewsCoreFragmentParam(
					place,
					dir,
					param,
					true,
					true,
					getString(R.string.loading)
			);

			// The parameter is set on the new core fragment object before its add is committed.
			// The use count rises here, which later unlocks refreshPlace.
			gct.getUsageDb().incFdUseCount();
			((FdPreviewsCoreFragment) coreFragment).setParam(coreFragmentParam, true);

			// An empty transaction, when the core is reused, is not committed. Otherwise it is
			// committed now, or queued until commits are allowed.
			if (!trans.isEmpty())
			{
				if (isReadyToCommitFragments())
					trans.commitNow();
				else
					addPendingTask(() -> trans.commitNow());
			}
		}
		else
		{
			findDepartures(place, dir, departure, startDateTime, optCurrLocPoint, forceUpdate);
		}
	}

	private void findDepartures(final CmnPlaces.IPlaceDesc place, final CmnPlaces.IPlaceDesc dir, final boolean departure, final DateTime startDateTime, final LocPoint optCurrLocPoint, final boolean forceUpdate)
	{
		// The whole call is replayed with the same arguments once commits are allowed, because it
		// must build a child transaction.
		if (!isReadyToCommitFragments())
		{
			addPendingTask(() -> findDepartures(place, dir, departure, startDateTime, optCurrLocPoint, forceUpdate));
			return;
		}

		if (place == null)
			return;
		if (EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place) && optCurrLocPoint.equals(LocPoint.INVALID))
			return;
		if (dir != null && EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), dir) && optCurrLocPoint.equals(LocPoint.INVALID))
			return;

		FragmentTransaction trans = getChildFragmentManager().beginTransaction();

		if (this.coreFragment != null && !(this.coreFragment instanceof FdDeparturesCoreFragment))
		{
			trans.remove(coreFragment);
			coreFragment = null;
		}

		if (this.coreFragment == null)
		{
			coreFragment = FdDeparturesCoreFragment.newInstance();
			trans.add(coreFragment, CORE_FRAGMENT_TAG);
		}

		final FdDeparturesCoreFragment departuresCoreFragment = (FdDeparturesCoreFragment) this.coreFragment;

		final CmnFindDeparturesAlg.FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
				gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()),
				place.getPlaceId(),
				dir != null ? dir.getPlaceId() : null,
				optCurrLocPoint,
				startDateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? new DateTime() : startDateTime,
				!departure,
				true,
				null);

		// Parameters are set only when they differ, and forceUpdate is passed to setParam.
		if (!EqualsUtils.equalsCheckNull(departuresCoreFragment.getParam(), param))
		{
			gct.getUsageDb().incFdUseCount();
			departuresCoreFragment.setParam(new FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam(place, dir, null, null, param, true, false, true, getString(R.string.loading)), forceUpdate);
		}

		if (!trans.isEmpty())
		{
			if (isReadyToCommitFragments())
				trans.commitNow();
			else
				addPendingTask(() -> trans.commitNow());
		}
	}

	private void onParamExpandedChange(boolean show)
	{
		btnMoreOptions.setImageResource(show ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
		btnMoreOptions.setContentDescription(getString(show ? R.string.fj_params_collapse_more_params : R.string.fj_params_expand_more_params));

		// Hidden offset of the panel: minus two large line heights minus 5 dp. Example: a 48 px
		// line height and 10 px for 5 dp give -106.
		final int startValue = -2 * getResources().getDimensionPixelSize(R.dimen.line_height_large) - ViewUtils.getPixelsFromDp(btnMoreOptions.getContext(), 5);
		final int endValue = 0;

		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			paramExpandAnim = null;
		}
		// The evaluator moves the panel's top margin on every frame: paramBase height minus 5 plus
		// the value. With a 200 px base and a start value of -106, expanding moves the margin from
		// 89 to 195.
		final ValueAnimator anim = ValueAnimator.ofObject(new IntEvaluator()
		{
			@Override
			public Integer evaluate(float fraction, Integer startValue, Integer endValue)
			{
				final int value = super.evaluate(fraction, startValue, endValue);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
				params.topMargin = paramBase.getHeight() - 5 + value;
				paramExpanded.setLayoutParams(params);
				return value;
			}
		}, show ? startValue : endValue, show ? endValue : startValue);
		anim.setDuration(AnimationUtils.getShortAnimTime(btnMoreOptions.getContext()));
		// Expanding shows the panel and puts the background below it before the animation starts;
		// collapsing does both only at the end, so the panel stays visible while it slides up.
		if (show)
		{
			paramExpanded.setVisibility(View.VISIBLE);
			refreshBtnMoreOptionsColor();

			// jde o RelativeLayout
			((RelativeLayout.LayoutParams) paramBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_expanded);
			paramBgCenter.requestLayout();
		}
		else
		{
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					paramExpanded.setVisibility(View.GONE);
					refreshBtnMoreOptionsColor();

					// jde o RelativeLayout
					((RelativeLayout.LayoutParams) paramBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_base);
					paramBgCenter.requestLayout();
				}
			});
		}
		// This listener also fires on cancel, so the field never holds a finished animator.
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				paramExpandAnim = null;
			}
		});
		paramExpandAnim = anim;
		anim.start();
	}

	private void refreshBtnMoreOptionsColor()
	{
		// The tint turns orange only when the panel is collapsed and a direction is set, so a
		// hidden direction is still marked on the button.
		final int tintColor = paramExpanded.getVisibility() != View.VISIBLE && paramDir.getPlace() != null ? R.color.orange : R.color.ic_color;
		ImageViewCompat.setImageTintList(btnMoreOptions, AppCompatResources.getColorStateList(btnMoreOptions.getContext(), tintColor));
	}

	private void clearCab()
	{
		// Only a departures core has a contextual action bar to clear; a previews core or no core
		// is left alone.
		if (coreFragment instanceof FdDeparturesCoreFragment)
		{
			final FdDeparturesCoreFragment fdDeparturesCoreFragment = (FdDeparturesCoreFragment) coreFragment;
			fdDeparturesCoreFragment.clearCab();
		}
	}

	private void invalidatePlaceMenus()
	{
		// Remove-then-post collapses several calls in one pass into a single update after the
		// current message.
		paramPlace.removeCallbacks(preparePlaceMenusRunnable);
		paramPlace.post(preparePlaceMenusRunnable);
	}

	private final Runnable preparePlaceMenusRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (paramPlace == null)
				return;
			// An item is shown only when it would change something: My location is hidden when the
			// field already holds it, and Remove only when a direction is set.
			setupMenuItem(paramPlace.getMenu(), R.id.my_location, !EqualsUtils.equalsCheckNull(paramPlace.getPlace(), CustomPlaces.CurrentLoc.singleton()));
			setupMenuItem(paramDir.getMenu(), R.id.remove, paramDir.getPlace() != null);
			setupMenuItem(paramDir.getMenu(), R.id.my_location, !EqualsUtils.equalsCheckNull(paramDir.getPlace(), CustomPlaces.CurrentLoc.singleton()));
		}

		private void setupMenuItem(Menu menu, final int itemId, final boolean visible)
		{
			final MenuItem mi = menu.findItem(itemId);
			// A missing item is skipped, so the same helper works on either menu.
			if (mi != null)
				mi.setEnabled(visible).setVisible(visible);
		}
	};

	private final BaseActivity.OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new BaseActivity.OnRequestPermissionsResultReceiver()
	{
		@Override
		public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults)
		{
			if (requestCode == RQC_ACCESS_FINE_LOC)
			{
				// Fine location is looked up first and coarse only as a fallback. When neither is
				// in the result, a short message is shown and nothing else happens.
				int permissionIndex = tryFindPermissionInd(Manifest.permission.ACCESS_FINE_LOCATION, permissions);

				if (permissionIndex < 0)
				{
					permissionIndex = tryFindPermissionInd(Manifest.permission.ACCESS_COARSE_LOCATION, permissions);
					if (permissionIndex < 0)
					{
						ToastUtils.showSnackBarOrToast(getView(), R.string.err_no_location_permission, Toast.LENGTH_SHORT);
						return;
					}
				}
				// When permission is granted the search is forced. When it is denied, any field
				// holding the current location is emptied.
				if (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED)
				{
					preFindStopPreviews(true);
				}
				else
				{
					if (EqualsUtils.equalsCheckNull(paramPlace.getPlace(), CustomPlaces.CurrentLoc.singleton()))
						paramPlace.setPlace(null, false, false);
					if (EqualsUtils.equalsCheckNull(paramDir.getPlace(), CustomPlaces.CurrentLoc.singleton()))
						paramDir.setPlace(null, false, false);
				}
			}
		}
	};





	/**
	 * Slides the place or direction view vertically between its own position and the action bar's
	 * position, for both appearing and disappearing views.
	 */
	private static class FdParamTransition extends Visibility
	{
		private final boolean isDir;
		/**
		 * Integer.MIN_VALUE marks the offset as not yet measured; once measured it is reused for
		 * every later animation of this instance.
		 */
		int translationY = Integer.MIN_VALUE;
		private int counter = 0;


		FdParamTransition(boolean isDir)
		{
			this.isDir = isDir;
		}



		@Override
		public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues)
		{
			// Appearing needs end values and disappearing needs start values; without them no
			// animator is made.
			if (endValues == null)
				return null;

			return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, getTranslationY(sceneRoot), 0);
		}

		@Override
		public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues)
		{
			if (startValues == null)
				return null;

			return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, getTranslationY(sceneRoot));
		}

		private float getTranslationY(ViewGroup sceneRoot)
		{
			float result = translationY;
			if (translationY == Integer.MIN_VALUE)
			{
				final Toolbar actionBar = sceneRoot.findViewById(R.id.action_bar);
				// Offset is the action bar's screen Y minus the field's screen Y. Example: a bar
				// at 80 and a field at 260 give -180, so the view moves from -180 to 0 when
				// appearing. If either view is missing, 0 is returned and nothing is cached.
				final View paramPlace = sceneRoot.findViewById(isDir ? R.id.param_dir : R.id.param_place);
				if (actionBar == null || paramPlace == null)
					result = 0;
				else
				{
					final int[] pos = new int[2];
					actionBar.getLocationOnScreen(pos);
					int actionBarY = pos[1];
					paramPlace.getLocationOnScreen(pos);
					int paramPlaceY = pos[1];
					result = translationY = actionBarY - paramPlaceY;
				}
			}
			LogUtils.d("FjParamTransition", "getTranslationY(): " + result + ", counter: " + counter++);
			return result;
		}


	}

	/**
	 * Immutable snapshot of one search's inputs, taken by findStopPreviews before the delayed
	 * analytics runnable is scheduled.
	 */
	private static class GaFdSearchParam
	{
		public final CmnPlaces.IPlaceDesc place;
		public final CmnPlaces.IPlaceDesc dir;
		public final boolean groupByStops;
		public final boolean departures;
		public final DateTime startDateTime;

		public GaFdSearchParam(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc dir, boolean groupByStops, boolean departures, DateTime startDateTime)
		{
			this.place = place;
			this.dir = dir;
			this.groupByStops = groupByStops;
			this.departures = departures;
			this.startDateTime = startDateTime;
		}
	}

	private final Runnable onProcessGaFdSearchIfPending = new Runnable()
	{
		@Override
		public void run()
		{
		}
	};

	private void showToastFdTipMyLocationIfCan()
	{
	}
}
