/*
 * Shows the journeys found for a route search passed in through the launching intent, and loads
 * earlier or later journeys when the list's top or bottom row is reached. onCreate gets the
 * delay-info getter, handle helper and any running search tasks from the retained
 * non-configuration map when there is one, and the journey result from the saved bundle. It starts
 * the first search only when it has neither a result nor a forward task. Each search is a
 * FindJourneysTask that waits for the handle helper to report a ready handle, and
 * executeFindJourneysIfReady runs one task at a time, forward before backward. A finished task
 * clears its own slot on the activity, updates the adapter and starts any task still queued.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiHandleErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindJourneysParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindJourneysResult;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.ui.activity.RoutingServiceActivity.HandleHelperFjRS;
import com.bellenor.tt.transit.android.ui.adapter.JourneysFoundAdapter;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper.OnHandleConfirmedListener;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper.OnHandleUnableToConfirmListener;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.ActionBarButtonType;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.ActionBarType;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.OnActionBarButtonClickListener;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter.DelayInfo;
import com.bellenor.tt.transit.android.utils.Journeys.Journey;
import com.bellenor.tt.transit.android.utils.Params.FjParams;
import com.bellenor.tt.transit.android.utils.Params.FjResult;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class JourneysFoundActivity extends GroupActivity {
	private static final String BUNDLE_KEY_FJ_RESULT = "fjResult";
	private static final String BUNDLE_KEY_FIRST_VISIBLE_JOURNEY = "fjFirstVisibleJourney";
    private static final String BUNDLE_KEY_DELAY_INFO_GETTER = "delayInfoGetter";
	
    /**
     * The launching intent must carry the FjParams under this key: onCreate reads the extras and
     * this parcelable without checking for null.
     */
    public static final String BUNDLE_KEY_FJ_PARAMS = "fjParams";
	
	private HandleHelperFjRS handleHelper;	
	private ListView list;
	private JourneysFoundAdapter adapter;
	private FjParams fjParam;
    private DelayInfoGetter delayInfoGetter;
	
    /**
     * taskFwd holds both the first search (mode 0) and later-journey searches (mode 1), and
     * taskBck holds earlier-journey searches (mode -1). A non-null slot means a search is queued
     * or running, and the task sets its own slot back to null in onPostExecute.
     */
    private FindJourneysTask taskFwd = null, taskBck = null;
    /**
     * Shown only for the first search (mode 0), and dismissed by the task when it completes or by
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journeys_found_activity);
        setupActionbar(ActionBarType.NORMAL, getString(R.string.action_bar_journeys_found), ActionBarButtonType.SEARCH).setOnActionBarButtonClickListener(new OnActionBarButtonClickListener() {
	    	 @Override
			public void onClick(int buttonIndex) {
	    		 switch (buttonIndex) {
	    		 case 0:
	    			 goJourneys();
	    			 break;
	    		 }
			}
	    });

        // Holds the objects stored by onRetainNonConfigurationInstance when the activity is
        // recreated after a configuration change. The delay getter comes from this map first, then
        // from the saved bundle, and is created new only when neither has one.
        final ImmutableMap<Integer, Object> map = super.getLastNonConfigurationInstance();
    	
        if (map != null && map.containsKey(R.id.delay_info_getter)) 
			delayInfoGetter = (DelayInfoGetter)map.get(R.id.delay_info_getter);
		else if (savedInstanceState != null)
			delayInfoGetter = savedInstanceState.getParcelable(BUNDLE_KEY_DELAY_INFO_GETTER);
		else
			delayInfoGetter = new DelayInfoGetter(this);
		
		delayInfoGetter.attach(this, new DelayInfoGetter.OnDelayInfoReceivedListener() {
			@Override
			public void onDelayInfoReceived(Map<String, DelayInfo> delayInfos) {
				adapter.notifyDataSetChanged();
			}
		});
        
        list = (ListView) findViewById(android.R.id.list);
        adapter = new JourneysFoundAdapter(this, delayInfoGetter);
        list.setAdapter(adapter);
        registerForContextMenu(list);
        
        // The adapter reports which end of the list was reached: start=true asks for earlier
        // journeys (mode -1), otherwise later ones (mode 1).
        adapter.setOnListEndReachedListener(new JourneysFoundAdapter.OnListEndReachedListener() {
			@Override
			public void onListEndReached(boolean start) {
				if (start)
					findJourneys(-1);
				else
					findJourneys(1);
			}
		});
        adapter.setOnJourneyQuickActionClickListener(new JourneysFoundAdapter.OnJourneyQuickActionClickListener() {
			@Override
			public void onJourneyQuickActionClick(int journeyIndex, QuickActionSelector.QuickActionType quickAction) {
				JourneysFoundActivity.this.onJourneyQuickActionClick(journeyIndex, quickAction);
			}
		});
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first and last positions are the loading rows at each end, so a journey's
				// index is its position minus one. For example, position 1 opens journey 0.
				if (position > 0 && position < adapter.getCount()-1) {
					Intent intent = new Intent(JourneysFoundActivity.this, JourneyDetailActivity.class);
					intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
					intent.putExtra("journey", adapter.getJourneyAt(position-1));
					if (fjParam.getMyLocation() != null)
						intent.putExtra("myLocation", fjParam.getMyLocation());
					startActivity(intent);
				}
			}
		});
        
        fjParam = getIntent().getExtras().getParcelable(BUNDLE_KEY_FJ_PARAMS);
        
        // Restoring the saved result here makes adapter.getFjResult() non-null, so the check at
        // the end of onCreate skips the first search after a process restart.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_FJ_RESULT)) {
        	adapter.setJourneys((FjResult)savedInstanceState.getParcelable(BUNDLE_KEY_FJ_RESULT));
        	list.setSelectionFromTop(savedInstanceState.getInt(BUNDLE_KEY_FIRST_VISIBLE_JOURNEY), 0);
        }
		
		// attach binds the retained or new helper to this instance, and the retained helper may
		// already hold a handle.
		if (map != null)
			handleHelper = (RoutingServiceActivity.HandleHelperFjRS)map.get(R.id.fj_handle_activity_helper);
		else
			handleHelper = new RoutingServiceActivity.HandleHelperFjRS();
		handleHelper.attach(this);
		handleHelper.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// A search queued while the handle was still being acquired is started here, once
				// the handle is confirmed.
				executeFindJourneysIfReady();
			}
		});
		handleHelper.setOnHandleUnableToConfirmListener(new OnHandleUnableToConfirmListener() {
			@Override
			public void onHandleUnableToConfirm() {
				new AlertDialog.Builder(JourneysFoundActivity.this)
	        		.setIcon(android.R.drawable.ic_dialog_alert)
	            	.setTitle(R.string.error)
	            	.setMessage(R.string.cannot_load_data_files)
	            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	JourneysFoundActivity.this.finish();
					    }
	            	})
	            .show();
			}
		});
		// Asks for a handle only when the helper neither holds one nor is getting one, so a
		// recreated activity does not acquire a second handle.
		acquireFjHandle();
		
        // A retained forward task is bound to the new instance. If it is the first search (mode
        // 0), the progress dialog that onDestroy dismissed is shown again. Backward tasks never
        // show the dialog.
        if (map != null && map.containsKey(R.id.fj_task_fwd)) {
        	taskFwd = (FindJourneysTask)map.get(R.id.fj_task_fwd);
        	taskFwd.attach(this);
        	if (taskFwd.getSearchMode() == 0)
        		showProgressBar();
        }
        if (map != null && map.containsKey(R.id.fj_task_bck)) {
        	taskBck = (FindJourneysTask)map.get(R.id.fj_task_bck);
        	taskBck.attach(this);
        }
        
        // zjisti zda je prvni volani nebo kvuli zmene konfigu
        if (adapter.getFjResult() == null && taskFwd == null) {
        	findJourneys(0);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The scroll position is saved only together with a result, because restoring it is
		// pointless without journeys. The delay getter is always saved.
		if (adapter.getFjResult() != null) {
			outState.putParcelable(BUNDLE_KEY_FJ_RESULT, adapter.getFjResult());
			outState.putInt(BUNDLE_KEY_FIRST_VISIBLE_JOURNEY, list.getFirstVisiblePosition());
		}
        outState.putParcelable(BUNDLE_KEY_DELAY_INFO_GETTER, delayInfoGetter);
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
		// Each retained object is detached before it is stored, so none keeps a reference to this
		// instance. attach throws if the object is still bound, so the new instance's attach calls
		// in onCreate depend on these detaches.
		super.onRetainNonConfigurationInstance(map);
		handleHelper.detach();
		map.put(R.id.fj_handle_activity_helper, handleHelper);
		if (taskFwd != null) {
			taskFwd.detach();
			map.put(R.id.fj_task_fwd, taskFwd);
		}
		if (taskBck != null) {
			taskBck.detach();
			map.put(R.id.fj_task_bck, taskBck);
		}
		delayInfoGetter.detach();
		map.put(R.id.delay_info_getter, delayInfoGetter);
	}
	
    @Override
    protected void onDestroy() {
    	// During a configuration change the tasks and the handle pass to the new instance, so they
    	// are cancelled and released only on a final destroy. The dialog is dismissed in both
    	// cases because it belongs to this instance's window.
    	if (!super.isConfigurationChanging()) {
    		if (taskFwd != null) {
    			taskFwd.cancel(false);
    			taskFwd.detach();
    		}
    		if (taskBck != null) {
    			taskBck.cancel(false);
    			taskBck.detach();
    		}
    		handleHelper.releaseFjHandle();
    	}
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
		super.onDestroy();
	}

	@Override
	public void onMinuteChanged() {
		super.onMinuteChanged();
		// Delays are recomputed once a minute, and the list is then redrawn to show them.
		adapter.refreshDelays();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.journeys_found_activity_menu, menu);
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
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo amenuInfo = (AdapterContextMenuInfo)menuInfo;
			// The item menu is inflated only for rows the adapter maps to a journey index of zero
			// or more, so the loading rows get no menu.
			if (adapter.getPositionToJourneyIndex(amenuInfo.position) >= 0)
				getMenuInflater().inflate(R.menu.journeys_found_item_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getMenuInfo() instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo amenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
			// The journey is looked up by row id, not by position. Each menu entry then goes
			// through the same quick-action path as the adapter's quick-action buttons.
			int journeyIndex = adapter.getIdToJourneyIndex(amenuInfo.id);
			if (journeyIndex >= 0) {
				switch (item.getItemId()) {
				case R.id.map:
					onJourneyQuickActionClick(journeyIndex, QuickActionSelector.QuickActionType.MAP);
					break;
				case R.id.share:
					onJourneyQuickActionClick(journeyIndex, QuickActionSelector.QuickActionType.SHARE);
					break;
				case R.id.calendar:
					onJourneyQuickActionClick(journeyIndex, QuickActionSelector.QuickActionType.CALENDAR);
					break;
				default:
					handled = super.onContextItemSelected(item);
				}
			} else
				handled = super.onContextItemSelected(item);
		} else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	private void acquireFjHandle() {
		if (!handleHelper.handleIsOrWillBeAcquired())
			handleHelper.acquireHandle(getTtIdents());
	}
	
	/**
	 * Mode 0 searches with the original parameters. Mode >0 searches by departure from one minute
	 * after the last departure shown, and mode <0 searches by arrival up to one minute before the
	 * first arrival. For example, a last departure at 10:42 starts the next search at 10:43. Each
	 * branch creates a task only when its slot is empty, so repeated list-end events do not queue
	 * duplicates, and a later search waits until the first search has freed taskFwd.
	 */
	private void findJourneys(int searchMode) {
		if (searchMode == 0) {
			if (taskFwd == null) {
				taskFwd = new FindJourneysTask(fjParam, searchMode);
				taskFwd.attach(this);
				showProgressBar();
			}
		} else if (searchMode > 0) {
			if (taskFwd == null && adapter.getFjResult() != null && adapter.getFjResult().getLastDeparture() != null) {
				FjParams f = new FjParams(fjParam.getMyLocation(), fjParam.getPath(), adapter.getFjResult().getLastDeparture().plusMinutes(1), false, 
						fjParam.getMaxInterchanges(), fjParam.getMinInterchangeTime(), fjParam.getForbiddenVehCatIds());
				taskFwd = new FindJourneysTask(f, searchMode);
				taskFwd.attach(this);
			}
		} else {
			if (taskBck == null && adapter.getFjResult() != null && adapter.getFjResult().getFirstArrival() != null) {
				FjParams f = new FjParams(fjParam.getMyLocation(), fjParam.getPath(), adapter.getFjResult().getFirstArrival().minusMinutes(1), true, 
						fjParam.getMaxInterchanges(), fjParam.getMinInterchangeTime(), fjParam.getForbiddenVehCatIds());
				taskBck = new FindJourneysTask(f, searchMode);
				taskBck.attach(this);
			}
		}
		executeFindJourneysIfReady();
	}
	
	/**
	 * Starts a task only when the handle is ready and each slot is either empty or holds a task
	 * that has not started (PENDING). Forward runs first. Example: with both queued, taskFwd
	 * executes; when its onPostExecute clears taskFwd and calls this again, the still-PENDING
	 * taskBck executes.
	 */
	private void executeFindJourneysIfReady() {
		if (handleHelper.isHandleReady()) {
			if ((taskFwd == null || taskFwd.getStatus() == AsyncTask.Status.PENDING)
					&& (taskBck == null || taskBck.getStatus() == AsyncTask.Status.PENDING)) {
				if (taskFwd != null)
					taskFwd.execute();
				else if (taskBck != null)
					taskBck.execute();
			}
		}
	}
	
	private void showProgressBar() {
		// The guard stops a second dialog being stacked over one already showing. The dialog
		// cannot be cancelled by the user and closes only when code dismisses it.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(JourneysFoundActivity.this, "", getString(R.string.searching_journeys), false, false);
	}
	
	/**
	 * journeyIndex is a zero-based journey index, not a list position.
	 */
	private void onJourneyQuickActionClick(int journeyIndex, QuickActionSelector.QuickActionType quickAction) {
		Journey journey = adapter.getJourneyAt(journeyIndex);
		switch (quickAction) {
		case CALENDAR:
			Utility.addJourneyToCalendar(this, journey);
			break;
		case MAP:
			try {
				Intent intent = new Intent(JourneysFoundActivity.this, JourneyMapActivity.class);
				intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
				intent.putExtra("journey", journey);
				if (fjParam.getMyLocation() != null)
					intent.putExtra("myLocation", fjParam.getMyLocation());
				startActivity(intent);
			} catch (NoClassDefFoundError e) {
				super.showWarningMessage(getString(R.string.cannot_open_map));
			}
			break;
		case SHARE:
			Utility.shareText(this, journey.generateTextDesc(this, false));
			break;
		default:
			throw new RuntimeException("JourneysFoundActivity|onJourneyQuickActionClickListener");
		}
	}
    
    /**
     * A static nested class, so it keeps no hidden link to the activity; the only link is the
     * activity field, set by attach and cleared by detach. searchMode is 0 for the first search, 1
     * for later journeys and -1 for earlier ones.
     */
    static class FindJourneysTask extends AsyncTask<Void, Void, ApiFindJourneysResult> {
    	private final FjParams fjParams;
    	final int searchMode;
    	JourneysFoundActivity activity;
    	private ApiFindJourneysParam param;
    	private ApiFunc func;
    	
    	public FindJourneysTask(FjParams fjParams, int searchMode) {
			this.fjParams = fjParams;
			this.searchMode = searchMode;
		}

		/**
		 * attach and detach throw unless they alternate strictly, which catches a task bound to
		 * two activities or unbound twice.
		 */
		public void attach(JourneysFoundActivity activity) {
    		if (this.activity != null)
    			throw new RuntimeException();
    		this.activity = activity;
    	}
    	
    	public void detach() {
    		if (activity == null)
    			throw new RuntimeException();
    		this.activity = null;
    	}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread and needs a bound activity for the language, screen density,
			// handle and API object. executeFindJourneysIfReady is called only from a bound
			// activity, so this holds.
			param = new ApiFindJourneysParam(Utility.getCurrentLangAbbrev(activity), Utility.getScreenDensity(activity), activity.handleHelper.getHandle(), fjParams.createApiFjParams());
			func = activity.getApiFunc();
		}
    	
		@Override
		protected ApiFindJourneysResult doInBackground(Void... params) {
			// Uses only what onPreExecute built, so the search can go on while the task is
			// detached during a configuration change.
			return func.findJourneys(param);
		}
		
		@Override
		protected void onPostExecute(ApiFindJourneysResult result) {
			super.onPostExecute(result);
			// A result that arrives while no activity is bound is dropped.
			if (activity != null) {
				// A mode of zero or more clears taskFwd, because that slot holds both the first
				// search and later-journey searches.
				if (searchMode >= 0)
					activity.taskFwd = null;
				else
					activity.taskBck = null;
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				// An API or handle error shows a general error, and pressing OK finishes the
				// activity. This branch starts no further queued task.
				if (result.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE|| result.getHandleErrorCode() != ApiHandleErrorCode.NO_ERROR_CODE) {
					new AlertDialog.Builder(activity)
			        	.setIcon(android.R.drawable.ic_dialog_alert)
			            .setTitle(R.string.error)
			            .setMessage(R.string.unknown_error)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								activity.finish();
							}
			            })
			            .show();
				} else if (result.getFjResult().getErrorCode() != ApiFindJourneysAlg.ApiFjResult.ApiFjResultErrorCode.NO_ERROR_CODE) {
					// For paging searches, finding no journeys marks that end of the list as
					// exhausted without any dialog. The first search shows a message instead, and
					// only in mode 0 does pressing OK finish the activity.
					if (searchMode != 0 && result.getFjResult().getErrorCode() == ApiFindJourneysAlg.ApiFjResult.ApiFjResultErrorCode.NO_JOURNEYS_FOUND) {
						if (searchMode == 1)
							activity.adapter.setNoNextJourneys();
						else
							activity.adapter.setNoPrevJourneys();
					} else {
						String mess;
						switch (result.getFjResult().getErrorCode()) {
						case NO_JOURNEYS_FOUND:
							mess = activity.getString(R.string.no_journeys_found);
							break;
						case START_DATE_OUT_OF_RANGE:
							mess = activity.getString(R.string.date_out_of_range);
							break;
						case WRONG_PATH:
							mess = activity.getString(R.string.wrong_path);
							break;
						case LICENSE_NOT_VALID:
							mess = activity.getString(R.string.invalid_license_mess);
							break;
						default:
							mess = activity.getString(R.string.unknown_error);
							break;
						}
						
						new AlertDialog.Builder(activity)
				        	.setIcon(android.R.drawable.ic_dialog_alert)
				            .setMessage(mess)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (searchMode == 0)
										activity.finish();
								}
				            })
				            .show();
					}
					// After a search error, any other queued task still gets its turn.
					activity.executeFindJourneysIfReady();
				} else {
					FjResult fjResult = new FjResult(result.getFjResult(), fjParams.getPath(), activity);
					// The first result replaces the list. A departure search scrolls to position
					// 1, the first journey below the top loading row. An arrival search scrolls to
					// count-2, the last journey above the bottom loading row; with 5 journeys plus
					// two loading rows, count is 7 and row 5 is selected.
					if (searchMode == 0) {
						activity.adapter.setJourneys(fjResult);
						if (!fjParams.getByArrival())
							activity.list.setSelectionFromTop(1, 0);
						else
							activity.list.setSelection(activity.adapter.getCount()-2);
					} else if (searchMode > 0)
						activity.adapter.addJourneysAfter(fjResult);
					else {
						// After prepending n journeys, the row that was on top moves down by n.
						// For example, with 5 new journeys and first visible row 3, the list is
						// reselected at 5+3=8. If the top loading row was visible, the new list
						// is offset by that row's height so nothing jumps.
						if (activity.list.getFirstVisiblePosition() == 0) {
							activity.adapter.addJourneysBefore(fjResult);
							activity.list.setSelectionFromTop(result.getFjResult().getJourneys().size()+1, 
									activity.getResources().getDimensionPixelOffset(R.dimen.journeys_found_item_loading_height));
						} else {
							activity.adapter.addJourneysBefore(fjResult);
							activity.list.setSelectionFromTop(result.getFjResult().getJourneys().size() + activity.list.getFirstVisiblePosition(), 0);
						}
					}
					
					// Starts the other queued search, such as an earlier-journey request made
					// while this one was running.
					activity.executeFindJourneysIfReady();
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
