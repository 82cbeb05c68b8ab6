/*
 * Shows the departures, or arrivals when the search parameters say so, found for the parameters
 * passed in the launching intent, and extends the list in either direction as the user scrolls to
 * its ends. Searches run in FindDeparturesTask, which needs a handle from handleHelper.
 * findDepartures only creates a task, and executeFindTripsIfReady starts it once the handle is
 * ready and no other task is running, so only one search runs at a time. On a configuration
 * change, the handle helper, any tasks and the delay getter are detached, passed through the
 * non-configuration map and reattached in onCreate. Otherwise the results and scroll position come
 * back from the saved bundle.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.ui.adapter.DeparturesFoundAdapter;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Params;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DeparturesFoundActivity extends GroupActivity {

	/**
	 * Key of the intent extra holding the search parameters. onCreate reads it with no null check,
	 * so every caller must supply it.
	 */
	public static final String BUNDLE_KEY_FD_PARAMS = "fdParams";
	/**
	 * The result and first-visible keys are written only once a result exists. The delay getter
	 * key is always written.
	 */
	private static final String BUNDLE_KEY_FD_RESULT = "fdResult";
	private static final String BUNDLE_KEY_FIRST_VISIBLE_TRIP = "fdFirstVisibleTrip";
	private static final String BUNDLE_KEY_DELAY_INFO_GETTER = "delayInfoGetter";
	
	private RoutingServiceActivity.HandleHelperFdRS handleHelper;
	private Params.FdParams fdParam;
	private ListView list;
	private DeparturesFoundAdapter adapter;
	private ProgressDialog progressDialog;
	/**
	 * taskFwd holds both the initial search (mode 0) and next-page searches (mode > 0), while
	 * taskBck holds previous-page searches (mode < 0). A non-null field means a search in that
	 * direction is queued or running, and no new one is created for it.
	 */
	private FindDeparturesTask taskFwd = null;
	private FindDeparturesTask taskBck = null;
	private DelayInfoGetter delayInfoGetter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.departures_found_activity);

		fdParam = getIntent().getExtras().getParcelable(BUNDLE_KEY_FD_PARAMS);

		// --- actionbar ---
		setupActionbar(ActionBar.ActionBarType.NORMAL, getString(fdParam.getByArrival() ? R.string.action_bar_arrivals_found : R.string.action_bar_departures_found), ActionBar.ActionBarButtonType.SEARCH)
			.setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() { public void onClick(int buttonIndex) {
				switch (buttonIndex) {
					case 0:
						goJourneys();
						break;
				}
			}});
		
		
		// delayInfoGetter is taken from the retained map after a configuration change, else from
		// the saved bundle, else created new.
		Object lastNonCC = getLastNonConfigurationInstance();
		if (lastNonCC != null && ((ImmutableMap<Integer, Object>)lastNonCC).containsKey(R.id.delay_info_getter)) {
			delayInfoGetter = (DelayInfoGetter)((ImmutableMap<Integer, Object>)lastNonCC).get(R.id.delay_info_getter);
		}
		else if (savedInstanceState != null) {
			delayInfoGetter = savedInstanceState.getParcelable(BUNDLE_KEY_DELAY_INFO_GETTER);
		}
		else {
			delayInfoGetter = new DelayInfoGetter(this);
		}
		// Whichever getter was obtained is attached to this instance, so delays it receives redraw
		// this adapter.
		delayInfoGetter.attach(this, new DelayInfoGetter.OnDelayInfoReceivedListener() {
			@Override public void onDelayInfoReceived(Map<String, DelayInfoGetter.DelayInfo> delayInfos) {
				adapter.notifyDataSetChanged();
			}	
		});
		
		
		list = (ListView)findViewById(android.R.id.list);
		adapter = new DeparturesFoundAdapter(this, delayInfoGetter);
		list.setAdapter(adapter);
		registerForContextMenu(list);

		
		// Reaching the top (start true) asks for earlier trips (mode -1), and reaching the bottom
		// asks for later ones (mode 1).
		adapter.setOnListEndReachedListener(new DeparturesFoundAdapter.OnListEndReachedListener() {
			@Override
			public void onListEndReached(boolean start) {
				if (start) findDepartures(-1);
				else findDepartures(1);
			}
		});
		
		adapter.setOnTripQuickActionClickListener(new DeparturesFoundAdapter.OnTripQuickActionClickListener() {
			@Override
			public void onTripQuickActionClick(int tripIndex, QuickActionSelector.QuickActionType actionType) {
				DeparturesFoundActivity.this.onTripQuickActionClick(tripIndex, actionType);
			}
		});

		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first and last rows are skipped, and row positions are offset by one from
				// trip indexes, so row 1 opens trip 0.
				if (position > 0 && position < adapter.getCount()-1) {
					Intent intent = new Intent(DeparturesFoundActivity.this, TripDetailActivity.class);
					intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
					intent.putExtra("trip", adapter.getTripAt(position-1));
					startActivity(intent);
				}
			}
		});

		
		// Restoring a result here keeps the check at the end of onCreate from starting a fresh
		// initial search.
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_FD_RESULT)) {
			adapter.setTrips((Params.FdResult)savedInstanceState.getParcelable(BUNDLE_KEY_FD_RESULT), fdParam.getByArrival());
			list.setSelectionFromTop(savedInstanceState.getInt(BUNDLE_KEY_FIRST_VISIBLE_TRIP), 0);
		}

		if (lastNonCC != null) {
			handleHelper = (RoutingServiceActivity.HandleHelperFdRS)((ImmutableMap<Integer, Object>)lastNonCC).get(R.id.fd_handle_activity_helper);
		} else {
			handleHelper = new RoutingServiceActivity.HandleHelperFdRS();
		}
		handleHelper.attach(this);
		
		// A task created before the handle was ready starts once the handle is confirmed.
		handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() { @Override public void onHandleConfirmed(int handle) {
			executeFindTripsIfReady();
		}});

		handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() { @Override public void onHandleUnableToConfirm() {
			new AlertDialog.Builder(DeparturesFoundActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error)
				.setMessage(R.string.cannot_load_data_files)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					finish();
				}})
				.show();
		}});
		
		// The handle is requested only if it is not already acquired or pending, so a retained
		// helper is not asked twice.
		acquireFdHandle();
		
		if (lastNonCC != null && ((ImmutableMap<Integer, Object>)lastNonCC).containsKey(R.id.fd_task_fwd)) {
			taskFwd = (FindDeparturesTask)((ImmutableMap<Integer, Object>)lastNonCC).get(R.id.fd_task_fwd);
			taskFwd.attach(this);
			// Only the initial search (mode 0) shows the blocking progress dialog. onDestroy
			// dismissed it, so it is shown again for a retained running initial search.
			if (taskFwd.getSearchMode() == 0) showProgressBar();
		}
		
		if (lastNonCC != null && ((ImmutableMap<Integer, Object>)lastNonCC).containsKey(R.id.fd_task_bck)) {
			taskBck = (FindDeparturesTask)((ImmutableMap<Integer, Object>)lastNonCC).get(R.id.fd_task_bck);
			taskBck.attach(this);
		}

		// The initial search starts only when no result was restored and no forward task was
		// retained.
		if (adapter.getFdResult() == null && taskFwd == null) findDepartures(0);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (adapter.getFdResult() != null) {
			outState.putParcelable(BUNDLE_KEY_FD_RESULT, adapter.getFdResult());
			outState.putInt(BUNDLE_KEY_FIRST_VISIBLE_TRIP, list.getFirstVisiblePosition());
		}
		outState.putParcelable(BUNDLE_KEY_DELAY_INFO_GETTER, delayInfoGetter);
	}
	
	
	/**
	 * Each retained object is detached from this instance before being handed over, because a
	 * task's attach throws if an activity is still set.
	 */
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> builder) {
		super.onRetainNonConfigurationInstance(builder);
		
		handleHelper .detach();
		builder.put(R.id.fd_handle_activity_helper, handleHelper);
		
		if (taskFwd != null) {
			taskFwd.detach();
			builder.put(R.id.fd_task_fwd, taskFwd);
		}
		
		if (taskBck != null) {
			taskBck.detach();
			builder.put(R.id.fd_task_bck, taskBck);
		}
		
		delayInfoGetter.detach();
		builder.put(R.id.delay_info_getter, delayInfoGetter);
	}

	/**
	 * The dialog is always dismissed. The handle is released and tasks detached only when the
	 * activity is not being recreated, since on a configuration change those objects were handed
	 * over instead.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		if (!super.isConfigurationChanging()) {
			handleHelper.releaseFdHandle();
			if (taskFwd != null) taskFwd.detach();
			if (taskBck != null) taskBck.detach();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onMinuteChanged() {
		super.onMinuteChanged();
		adapter.refreshDelays();
		adapter.notifyDataSetChanged();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.departures_found_activity_menu, menu);		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	switch (item.getItemId()) {
    		case R.id.journeys:
    			goJourneys();
    			break;
    		case R.id.timetables:
    			goTimetables();
    			break;
    		case R.id.departures:
    			goDepartures();
    			break;
    		default:
    			handled = super.onOptionsItemSelected(item);
    			break;
    	}
    	return handled;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// Only rows that map to a trip index of 0 or more get the item menu.
			if (adapter.getPositionToTripIndex(adapterMenuInfo.position) >= 0) { 
				getMenuInflater().inflate(R.menu.departures_found_item_menu, menu);	
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The trip is looked up by row id rather than position. A negative index means the row
			// is not a trip, so nothing is handled.
			int tripIndex = adapter.getIdToTripIndex(menuInfo.id);
			if (tripIndex >= 0) {
				switch (item.getItemId()) {
				case R.id.map:
					onTripQuickActionClick(tripIndex, QuickActionSelector.QuickActionType.MAP);
					handled = true;
					break;
				case R.id.share:
					onTripQuickActionClick(tripIndex, QuickActionSelector.QuickActionType.SHARE);
					handled = true;
					break;
				case R.id.calendar:
					onTripQuickActionClick(tripIndex, QuickActionSelector.QuickActionType.CALENDAR);
					handled = true;
					break;
				}
			}
		}
		// Items this activity does not handle fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}
	
	private void acquireFdHandle() {
		if (!handleHelper.handleIsOrWillBeAcquired()) {
			handleHelper.acquireHandle(getTtIdents());
		}
	}
	
	/**
	 * searchMode 0 is the initial search, above 0 is the next page and below 0 is the previous
	 * page. A task is created only if its slot is empty and, for paging, a result with trips
	 * exists.
	 */
	private void findDepartures(int searchMode) {
		if (searchMode == 0) {
			if (taskFwd == null) {
				taskFwd = new FindDeparturesTask(fdParam, searchMode);
				taskFwd.attach(this);
				showProgressBar();
			}
		} else if (searchMode > 0) {
			if (taskFwd == null && adapter.getFdResult() != null && adapter.getFdResult().getTrips() != null) {
				// The next page starts one minute after the last listed trip's time, so a last
				// trip at 10:15 gives 10:16.
				Params.FdParams f = new Params.FdParams(
					fdParam.getMyLocation(),
					fdParam.getPlace(),
					fdParam.getDir(),
					adapter.getFdResult().getTrips().get(adapter.getFdResult().getTrips().size()-1).getDateTimeFrom().plusMinutes(1),
					fdParam.getByArrival(),
					true,
					fdParam.getForbiddenVehCatIds()
				);
				
				taskFwd = new FindDeparturesTask(f, searchMode);
				taskFwd.attach(this);
 			}
		} else {
			if (taskBck == null && adapter.getFdResult() != null && adapter.getFdResult().getTrips() != null) {
				// The previous page starts one minute before the first listed trip's time, so
				// 10:15 gives 10:14.
				Params.FdParams f = new Params.FdParams(
					fdParam.getMyLocation(),
					fdParam.getPlace(),
					fdParam.getDir(),
					adapter.getFdResult().getTrips().get(0).getDateTimeFrom().minusMinutes(1),				
					fdParam.getByArrival(),
					false,
					fdParam.getForbiddenVehCatIds()
				);

				taskBck = new FindDeparturesTask(f, searchMode);
				taskBck.attach(this);
			}
		}
		
		// This runs even when no task was created, so an already queued task gets another chance
		// to start.
		executeFindTripsIfReady();
	}
	
	private void executeFindTripsIfReady() {
		// An AsyncTask can be executed only once, so only PENDING tasks may start, and a running
		// or finished task in either slot blocks both. Forward is preferred. A blocked task starts
		// when the running one's onPostExecute calls this method again.
		if (handleHelper.isHandleReady() && (taskFwd == null || taskFwd.getStatus() == AsyncTask.Status.PENDING)
				&& (taskBck == null || taskBck.getStatus() == AsyncTask.Status.PENDING)) {
			
			if (taskFwd != null) taskFwd.execute();
			else if (taskBck != null) taskBck.execute();
		}
	}
	
	private void showProgressBar() {
		// This keeps a second dialog from being stacked over one that is already showing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.searching_departures), false, false);
		}
	}

	/**
	 * tripIndex is an index into the trips, not a list row position.
	 */
	private void onTripQuickActionClick(int tripIndex, QuickActionSelector.QuickActionType actionType) {
		Journeys.Trip trip = adapter.getTripAt(tripIndex);
		switch (actionType) {
			case CALENDAR:
				Utility.addTripToCalendar(this, trip);				
				break;
			case MAP:
				try {
					Intent intent = new Intent(DeparturesFoundActivity.this, TripMapActivity.class);
					intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
					intent.putExtra("trip", trip);
					if (fdParam.getMyLocation() != null) intent.putExtra("myLocation", fdParam.getMyLocation());
					startActivity(intent);
				} catch(NoClassDefFoundError e) {
					super.showWarningMessage(getString(R.string.cannot_open_map));
				}
				break;
			case SHARE:
				Utility.shareText(this, trip.generateTextDesc(this, false));
				break;
			default:
				throw new RuntimeException("DeparturesFoundActivity|onTripQuickActionClickListener");
		}
	}
	
	
	/**
	 * Runs one search. onPreExecute builds the request on the UI thread from the attached
	 * activity's language, density, handle and API. doInBackground calls the API, and
	 * onPostExecute applies the result to whichever activity is attached at that moment.
	 */
	static class FindDeparturesTask extends AsyncTask<Void, Void, ApiClasses.ApiFindDeparturesResult> {
		DeparturesFoundActivity activity;	// neudrzovat si cyklickou referenci, protoze se to musi ukladat pro configuration change jako non configuration instance		
		private final com.bellenor.tt.transit.android.utils.Params.FdParams fdParams;
		private ApiClasses.ApiFindDeparturesParam param;
		private ApiFunc func;
		final int searchMode;
		
		
		public FindDeparturesTask(com.bellenor.tt.transit.android.utils.Params.FdParams fdParams, final int searchMode) {
			this.fdParams = fdParams;
			this.searchMode = searchMode;
		}
		
		public void attach(DeparturesFoundActivity activity) {
			// attach and detach throw on a double attach or on a detach with nothing attached, so
			// the calls must alternate.
			if (this.activity != null) throw new RuntimeException();
			this.activity = activity;
		}
		
		public void detach() {
			if (this.activity == null) throw new RuntimeException();
			this.activity = null;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The handle is read here, on the UI thread, so executeFindTripsIfReady must confirm
			// it is ready before execute is called.
			param = new ApiClasses.ApiFindDeparturesParam(
				Utility.getCurrentLangAbbrev(activity),
				Utility.getScreenDensity(activity),
				activity.handleHelper.getHandle(),
				fdParams.createApiFdParams()
			);

			func = activity.getApiFunc();
		}
		
		@Override
		protected ApiClasses.ApiFindDeparturesResult doInBackground(Void... args) {
			return func.findDepartures(param);
		}
		
		@Override
		protected void onPostExecute(ApiClasses.ApiFindDeparturesResult result) {
			super.onPostExecute(result);

			// If no activity is attached when the search finishes, the result is discarded.
			if (activity != null) {
				
				// Modes 0 and above share taskFwd, so clearing the right slot lets the next search
				// in that direction be created.
				if (searchMode >= 0) activity.taskFwd = null;
				else activity.taskBck = null;
				
				if (activity.progressDialog != null) { activity.progressDialog.dismiss(); activity.progressDialog = null; }
				
				// Both the API call and the handle must have succeeded. Otherwise a generic error
				// dialog closes the activity.
				if (result.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && result.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
					if (result.getFdResult().getErrorCode() != ApiFindDeparturesAlg.ApiFdResult.ApiFdResultErrorCode.NO_ERROR_CODE) {
						// No trips found on a paging search is not shown as an error; it only
						// marks that end as exhausted. Any other error, and any error on the
						// initial search, shows a dialog.
						if (searchMode == 0 || result.getFdResult().getErrorCode() != ApiFindDeparturesAlg.ApiFdResult.ApiFdResultErrorCode.NO_TRIPS_FOUND) {
							String mess;
							switch (result.getFdResult().getErrorCode()) {
								case NO_TRIPS_FOUND: mess = activity.getString(R.string.no_departuress_found); break;
								case START_DATE_OUT_OF_RANGE: mess = activity.getString(R.string.date_out_of_range); break;
								case WRONG_PATH: mess = activity.getString(R.string.wrong_path); break;
								case LICENSE_NOT_VALID: mess = activity.getString(R.string.invalid_license_mess); break;
								default: mess = activity.getString(R.string.unknown_error); break;
							}
							new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(mess)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
									// After a failed initial search there is nothing to show, so
									// OK closes the activity. A paging error leaves the list in
									// place.
									if (searchMode == 0) activity.finish();
								}})
								.show();
						} else {
							if (searchMode > 0) activity.adapter.setNoNextTrips();
							else activity.adapter.setNoPrevTrips();
						}
						
						// Another search waiting in the other slot may start now.
						activity.executeFindTripsIfReady();
					} else {
						Params.FdResult r = new Params.FdResult(result.getFdResult(), activity);
						if (searchMode == 0) {
							activity.adapter.setTrips(r, fdParams.getByArrival());
							// Position 1 puts the first trip at the top, past the first row.
							activity.list.setSelectionFromTop(1, 0);
						} else if (searchMode > 0) {
							activity.adapter.addTripsAfter(r);
						} else {
							// When the top row was visible, the old first trip sits at the
							// prepended count plus one. For example, 5 new trips put it at 6,
							// offset by the loading row's height so that row stays visible above
							// it.
							if (activity.list.getFirstVisiblePosition() == 0) {
								activity.adapter.addTripsBefore(r);
								activity.list.setSelectionFromTop(result.getFdResult().getTrips().size()+1, activity.getResources().getDimensionPixelOffset(R.dimen.journeys_found_item_loading_height));
							} else {
								activity.adapter.addTripsBefore(r);
								// For example, with 5 trips prepended and position 3 first
								// visible, the list moves to 5+3 = 8.
								activity.list.setSelectionFromTop(result.getFdResult().getTrips().size() + activity.list.getFirstVisiblePosition(), 0);
							}
						}
						
						activity.executeFindTripsIfReady();
					}
				}
				else {
					new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error)
						.setMessage(R.string.unknown_error)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}})
						.show();
				}
			}
		}
		
		/**
		 * onCreate uses this to decide whether a retained task needs the progress dialog again.
		 */
		public int getSearchMode() {
			return searchMode;
		}

	}
}
