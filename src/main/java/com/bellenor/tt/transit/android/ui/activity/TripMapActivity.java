/*
 * Shows one public-transport trip on a map, with one overlay for the user's position and compass
 * and one for the trip's detail items, plus action-bar and menu shortcuts that pan to the start,
 * the end or the user. The trip detail comes from saved state, from the launching intent, or is
 * fetched by GetTripDetailTask once a group handle has been confirmed for the current ttIdents.
 * Lifecycle calls are forwarded to three helpers. During a configuration change, the handle helper
 * and the pending task are detached, carried in the retained non-configuration map, and reattached
 * in the next onCreate.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.helper.BaseActivityHelper;
import com.bellenor.tt.transit.android.helper.GroupActivityHelper;
import com.bellenor.tt.transit.android.helper.RoutingServiceActivityHelper;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.GroupActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.map.BalloonItemizedOverlayTripDetail;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.handle.HandleHelperGroup;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class TripMapActivity extends MapActivity implements BaseActivityInterface, RoutingServiceActivityInterface, GroupActivityInterface {
	public static final String BUNDLE_KEY_TRIP = "trip";
	public static final String BUNDLE_KEY_TRIP_DETAIL = "trip_detail";
	public static final String BUNDLE_KEY_MY_LOCATION = "myLocation";
	
	
	/**
	 * Shared helpers hold the generic activity behaviour; most interface methods below only
	 * delegate to one of them.
	 */
	private final BaseActivityHelper<TripMapActivity> bshelper = new BaseActivityHelper<TripMapActivity>(this);
	private final RoutingServiceActivityHelper<TripMapActivity> rshelper = new RoutingServiceActivityHelper<TripMapActivity>(this);
	private final GroupActivityHelper<TripMapActivity> grhelper = new GroupActivityHelper<TripMapActivity>(this);
	
	/**
	 * Set from the intent extra when fetching; showTripOnMap later replaces it with the detail
	 * object itself.
	 */
	private Journeys.Trip trip;
	private Places.Location myLocation;
	private BalloonItemizedOverlayTripDetail overlay;
	private MyLocationOverlay myLocationOverlay;
	private Journeys.TripDetail tripDetail;
	private MapView map;
	/**
	 * Exists only on the fetch path and is set to null once details arrive, so
	 * onRetainNonConfigurationInstance and onDestroy skip it after success.
	 */
	private HandleHelperGroupMP handleHelper;
	/**
	 * Becomes null after onPostExecute, so a finished task is neither cancelled nor retained.
	 */
	private GetTripDetailTask task;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_map_activity);
        
        // Helpers run after the layout is set, so the views they look up already exist.
        bshelper.onCreate(savedInstanceState);
        rshelper.onCreate(savedInstanceState);
        grhelper.onCreate(savedInstanceState);
        
        
        this.map = (MapView)findViewById(R.id.map);
        map.setBuiltInZoomControls(true);
        
        myLocationOverlay = new MyLocationOverlay(this, map);
        // The location overlay is added before the trip overlay, so the trip overlay sits later in
        // the overlay list.
        map.getOverlays().add(myLocationOverlay);
        
        overlay = new BalloonItemizedOverlayTripDetail(this, map);
        map.getOverlays().add(overlay);
        
        
        // The order of the button types sets the indices in the click switch: GOTO_END is 0,
        // GOTO_START is 1 and MY_LOCATION is 2.
        setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_trip_map),  
        		ActionBar.ActionBarButtonType.GOTO_END, ActionBar.ActionBarButtonType.GOTO_START, ActionBar.ActionBarButtonType.MY_LOCATION).
        	setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {
        		@Override
        		public void onClick(int ind) {
        			switch (ind) {
	        			case 0: gotoEnd(); break;
	        			case 1: gotoStart(); break;
	        			case 2: gotoMyLocation(); break;
        			}
        		}
        });
        
        final Bundle extras = getIntent().getExtras();
        // Null on a fresh start and non-null after a configuration change; it decides both whether
        // the camera moves and whether objects are reused.
        final ImmutableMap<Integer, Object> lastNonConfInstance = getLastNonConfigurationInstance();
        
        if (extras.containsKey(BUNDLE_KEY_MY_LOCATION))
        	myLocation = (Places.Location)extras.getParcelable(BUNDLE_KEY_MY_LOCATION);
        
        // Saved state comes before intent extras. The map is only zoomed onto the trip when
        // nothing was retained, so the view is not reset after a rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_TRIP_DETAIL)) {
        	///// restore old trip detail from saved bundle
        	showTripOnMap((Journeys.TripDetail)savedInstanceState.getParcelable(BUNDLE_KEY_TRIP_DETAIL), (lastNonConfInstance == null));
		} else if (extras.containsKey(BUNDLE_KEY_TRIP_DETAIL)) {
			///// trip detail passed by extra bundle
        	showTripOnMap((Journeys.TripDetail)extras.getParcelable(BUNDLE_KEY_TRIP_DETAIL), (lastNonConfInstance == null));
		} else {
			///// fetch new trip details
            trip = (Journeys.Trip)extras.getParcelable(BUNDLE_KEY_TRIP);
            
            
        	// Reusing the retained helper keeps a handle that was already acquired, instead of
        	// requesting a new one after each rotation.
        	if (lastNonConfInstance != null && lastNonConfInstance.containsKey(R.id.group_handle_activity_helper)) {
        		handleHelper = (HandleHelperGroupMP)lastNonConfInstance.get(R.id.group_handle_activity_helper);
        	} else {
        		handleHelper = new HandleHelperGroupMP();
        	}
        	// The helper is attached before the listeners are set and before acquireGroupHandle,
        	// so its callbacks reach this activity.
        	handleHelper.attach(this);
        	handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {
        		@Override
        		public void onHandleConfirmed(int handle) {
        			// Only a PENDING task is started, because AsyncTask.execute throws if the task
        			// is running or finished. A retained task that already started is left alone.
        			if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
        				task.execute();
        			}
        		}
        	});
        	handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() {
        		@Override
        		public void onHandleUnableToConfirm() {
        			// With no handle the data cannot be fetched, so the only choice offered is to
        			// close the activity.
        			new AlertDialog.Builder(TripMapActivity.this)
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.setTitle(R.string.error)
        				.setMessage(R.string.cannot_load_data_files)
        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						finish();
        					}
        				})
        				.show();
        		}
        	});
        	
        	///// acquire group handle for the ttIdents
        	handleHelper.acquireGroupHandle(getTtIdents());
        	
        	///// retrieve old task
            if (lastNonConfInstance != null && lastNonConfInstance.containsKey(R.id.trip_detail_activity_task)) {
        		// The retained task keeps its state and result callback; attach points it at the
        		// new activity instance.
        		task = (GetTripDetailTask)lastNonConfInstance.get(R.id.trip_detail_activity_task);
        		task.attach(this);
            } else {
            	// Created but not run here; the handle-confirmed listener executes it.
            	task = new GetTripDetailTask(trip);
                task.attach(this);
            }
        }
        
    }
    
    
    ///// callbacks

	@Override
	protected void onStart() {
		super.onStart();
		rshelper.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bshelper.onResume();
		
		// Location and compass updates run only between onResume and onPause, where they are
		// turned off again.
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		bshelper.onPause();
		
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bshelper.onSaveInstanceState(outState);
        
        // Only a loaded detail is saved. While a fetch is still running, the retained handle
        // helper and task carry the state instead.
        if (tripDetail != null)
        	outState.putParcelable(BUNDLE_KEY_TRIP_DETAIL, tripDetail);
    }
	
    @Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
		rshelper.onRetainNonConfigurationInstance(map);
		
		// Retention only matters while the detail is still missing. Detaching first stops the
		// retained objects from holding this activity, which is being destroyed.
		if (handleHelper != null && tripDetail == null) {
			handleHelper.detach();
			map.put(R.id.group_handle_activity_helper, handleHelper);
			
			if (task != null) {
				task.detach();
				map.put(R.id.trip_detail_activity_task, task);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// On a real finish the fetch is cancelled and the handle released. On a configuration
		// change both survive through the retained map.
		if (!isConfigurationChanging() && task != null) {
			task.cancel(true);
		}
		if (!isConfigurationChanging() && handleHelper != null) {
			handleHelper.releaseGroupHandle();
		}
		
		// The routing helper is torn down before super.onDestroy, after the task and handle have
		// been dealt with.
		rshelper.onDestroy();
		super.onDestroy();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trip_map_activity_menu, menu);
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Starts as true, so only ids not matched by the switch fall through to the superclass
    	// result.
    	boolean handled = true;

        switch (item.getItemId()) {
        	case R.id.my_location:
        		gotoMyLocation();
        		break;
        	case R.id.journey_start:
        		gotoStart();
        		break;
        	case R.id.journey_end:
        		gotoEnd();
        		break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    
    
    
    @Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; the trip is drawn by the overlay, so no route is
		// reported.
		return false;
	}
    
    
    
    ///// private methods
    
    private void showTripOnMap(Journeys.TripDetail tripDetail, boolean moveMapToTrip) {
    	this.tripDetail = tripDetail;
    	// This assignment compiles only because TripDetail is assignable to Trip, so both fields
    	// then point to the same object.
    	this.trip = tripDetail;
    	
    	// The overlay reports false when it cannot build items from the detail; the user then sees
    	// an error and the activity exits.
    	if (!overlay.setTripDetail(tripDetail, myLocation)) {
    		showErrorMessageAndExit(getString(R.string.cannot_display_trip));
    	}
    	
    	if (moveMapToTrip) {
    		// Zooming to the overlay's span in E6 micro-degrees, then animating to its centre,
    		// fits every trip item on screen.
    		map.getController().zoomToSpan(overlay.getLatSpanE6(), overlay.getLonSpanE6());
    		map.getController().animateTo(overlay.getCenter());
    	}
    }
    
    private void gotoMyLocation() {
    	// Null until the location overlay has a fix, in which case the tap does nothing.
    	final GeoPoint p = myLocationOverlay.getMyLocation();
    	if (p != null) map.getController().animateTo(p);
    }
    
    private void gotoStart() {
    	// A negative index means the overlay has no start item.
    	final int i = overlay.getFirstStartItemIndex();
    	if (i >= 0) map.getController().animateTo(overlay.getItem(i).getPoint());
    }
    
    private void gotoEnd() {
    	final int i = overlay.getLastEndItemIndex();
    	if (i >= 0) map.getController().animateTo(overlay.getItem(i).getPoint());
    }
    
    
    
    ///// interface implementations
    
    ///// BaseActivityInterface
    
    @Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The helper handles the event first; only if it returns false does the default behaviour
		// run.
		return bshelper.onKeyLongPress(keyCode, event) ? true : 
			super.onKeyLongPress(keyCode, event);
	}
    
    @Override
	public void addContextMenuListener(View view, BaseActivityInterface.ContextMenuListener l) {
		bshelper.addContextMenuListener(view, l);
	}
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		bshelper.onCreateContextMenu(menu, v, menuInfo);
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Helper-registered context-menu listeners take priority over the superclass.
		return bshelper.onContextItemSelected(item) ? true : 
			super.onContextItemSelected(item);
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// The helper builds the dialogs it knows about; other ids fall back to the superclass,
		// which may return null.
		Dialog dialog = bshelper.onCreateDialog(id);
		if (dialog == null) dialog = super.onCreateDialog(id);
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		bshelper.onPrepareDialog(id, dialog);
	}

	@Override
	public void onMinuteChanged() {
		
	}

	@Override
	public ActionBar setupActionbar(ActionBar.ActionBarType type,
			String subTitle, ActionBar.ActionBarButtonType... actionBarButtonTypes) {
		return bshelper.setupActionbar(type, subTitle, actionBarButtonTypes);
	}

	@Override
	public void goHome() {
		bshelper.goHome();
	}

	@Override
	public void goJourneys() {
		bshelper.goJourneys();
	}

	@Override
	public void goDepartures() {
		bshelper.goDepartures();
	}

	@Override
	public void goTimetables() {
		bshelper.goTimetables();
	}

	@Override
	public void goSettings() {
		bshelper.goSettings();
	}

	@Override
	public void showErrorMessageAndExit(String message) {
		bshelper.showErrorMessageAndExit(message);
	}

	@Override
	public void showWarningMessage(String message) {
		bshelper.showWarningMessage(message);
	}
	
	@Override
	public boolean isRoutingServiceBound() {
		return rshelper.isRoutingServiceBound();
	}
	
	@Override
	public ApiFunc getApiFunc() {
		return rshelper.getApiFunc();
	}
	



	///// RoutingServiceActivityInterface

	@Override
	public boolean isConfigurationChanging() {
		return rshelper.isConfigurationChanging();
	}

	@Override
	public void onRoutingServiceConnected() {
		rshelper.onRoutingServiceConnected();
	}

	@Override
	public void onRoutingServiceDisconnected() {
		rshelper.onRoutingServiceDisconnected();
	}

	@Override
	public void addOnRoutingServiceConnectedListener(
			RoutingServiceActivityInterface.OnRoutingServiceConnectedListener listener) {
		rshelper.addOnRoutingServiceConnectedListener(listener);
	}

	@Override
	public void addOnRoutingServiceDisconnectedListener(
			RoutingServiceActivityInterface.OnRoutingServiceDisconnectedListener listener) {
		rshelper.addOnRoutingServiceDisconnectedListener(listener);
	}

	/**
	 * Final, so the routing helper alone builds the retained object from the map that
	 * onRetainNonConfigurationInstance(Builder) fills.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return rshelper.onRetainNonConfigurationInstance();
	}

	@Override
	public final ImmutableMap<Integer, Object> getLastNonConfigurationInstance() {
		// Unwraps the platform's retained object back into the id-keyed map read in onCreate.
		return rshelper.getLastNonConfigurationInstance(
				super.getLastNonConfigurationInstance());
	}
	
	
	///// GroupActivityInterface

	@Override
	public ImmutableList<String> getTtIdents() {
		return grhelper.getTtIdents();
	}
    
    
    
    /**
     * Static, so it holds no hidden outer reference. The activity is linked only through attach
     * and detach, which lets it outlive a rotation.
     */
    private static class GetTripDetailTask extends AsyncTask<Void, Void, ApiClasses.ApiGetTripDetailsResult> {
    	private final Journeys.Trip trip;
    	private TripMapActivity activity;
    	private ApiClasses.ApiGetTripDetailsParam param;
    	private ApiFunc func;
    	
    	public GetTripDetailTask(Journeys.Trip trip) {
    		this.trip = trip;
    	}
    	
    	public void attach(TripMapActivity activity) {
    		this.activity = activity;
    	}
    	
    	public void detach() {
    		this.activity = null;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Runs on the UI thread, so an activity must be attached and its handleHelper must be
    		// set. The request asks for exactly one trip id.
    		this.param = new ApiClasses.ApiGetTripDetailsParam(
    			Utility.getCurrentLangAbbrev(activity),
    			Utility.getScreenDensity(activity),
    			activity.handleHelper.getHandle(),
    			ImmutableList.of(trip.getTripId()));
    		// The API function is captured here, so doInBackground does not touch the activity off
    		// the UI thread.
    		func = activity.getApiFunc();
    	}
    	
    	@Override
    	protected ApiClasses.ApiGetTripDetailsResult doInBackground(Void... params) {
    		return func.getTripDetails(param);
    	}

    	@Override
    	protected void onPostExecute(ApiClasses.ApiGetTripDetailsResult result) {
    		super.onPostExecute(result);
    		
   			// Cleared first, so a later onDestroy or retain does not act on a task that has
   			// finished.
   			activity.task = null;
			
			// Both the function error code and the handle error code must be clear. Any other
			// result shows an error and closes the activity.
			if (result.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && 
					result.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				// Only one trip id was requested, so the first element of the result list holds
				// its details. The camera is moved because this is a fresh load.
				activity.showTripOnMap(new Journeys.TripDetail(
					trip, result.getTripDetails().get(0), activity), true);
				
				///// release handle
	            activity.handleHelper.releaseGroupHandle();
	            activity.handleHelper = null;
			} else {
				activity.showErrorMessageAndExit(activity.getString(R.string.cannot_display_trip));
			}
    	}
    }
    
    /**
     * A concrete, non-generic class, so the instance can be stored in the retained map and cast
     * back by name in onCreate.
     */
    public static class HandleHelperGroupMP extends HandleHelperGroup<TripMapActivity> {}

}
