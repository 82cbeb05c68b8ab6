/*
 * Shows one journey on a map with its trips drawn by a journey overlay, plus the user's live
 * location. The journey comes either already extended with trip details (from saved state or the
 * intent) or as a plain journey whose details must first be fetched. For a fetch, a group handle
 * is acquired; once it is confirmed, the pending GetTripDetailsTask runs, builds the extended
 * journey, draws it and releases the handle. Across a configuration change, an unfinished handle
 * helper and task are detached, passed through the non-configuration map and reattached by the
 * next instance. Lifecycle, menu and dialog calls are forwarded to three helpers.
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
import android.view.MenuInflater;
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
import com.bellenor.tt.transit.android.map.BalloonItemizedOverlayJourneyExt;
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

public class JourneyMapActivity extends MapActivity implements BaseActivityInterface, RoutingServiceActivityInterface, GroupActivityInterface {
	/**
	 * These keys are read from the intent extras; BUNDLE_KEY_JOURNEY_EXT is also written to and
	 * read back from the saved instance state.
	 */
	public static final String BUNDLE_KEY_JOURNEY = "journey";
	public static final String BUNDLE_KEY_JOURNEY_EXT = "journeyExt";
	public static final String BUNDLE_KEY_MY_LOCATION = "myLocation";
	
	private final BaseActivityHelper<JourneyMapActivity> bshelper = new BaseActivityHelper<JourneyMapActivity>(this);
	private final RoutingServiceActivityHelper<JourneyMapActivity> rshelper = new RoutingServiceActivityHelper<JourneyMapActivity>(this);
	private final GroupActivityHelper<JourneyMapActivity> grhelper = new GroupActivityHelper<JourneyMapActivity>(this);
	
	private MapView map;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Draws the extended journey and supplies the span, centre and start/end item indices used to
	 * move the map.
	 */
	private BalloonItemizedOverlayJourneyExt overlay;
	/**
	 * Static, so it holds no implicit reference to an activity; the activity is set through attach
	 * and detach so a retained task can be handed to the next instance. onPreExecute and
	 * onPostExecute dereference activity, so an activity must be attached whenever execute is
	 * called or a result is delivered.
	 */
	private static class GetTripDetailsTask extends AsyncTask<Void, Void, ApiClasses.ApiGetTripDetailsResult> {
		private ApiFunc func;
		private ApiClasses.ApiGetTripDetailsParam param;
		private JourneyMapActivity activity;
		private final Journeys.Journey journey;
		
		public GetTripDetailsTask(Journeys.Journey journey) {
			this.journey = journey;
		}
		
		public void attach(JourneyMapActivity activity) {
			this.activity = activity;
		}
		public void detach() {
			this.activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread. The request carries one trip id per transfer, in transfer
			// order, together with the language, the screen density and the confirmed group
			// handle.
			ImmutableList.Builder<String> tripIds = new ImmutableList.Builder<String>();
			for (Journeys.TripTransfer t : journey.getTripTransfers())
				tripIds.add(t.getTrip().getTripId());
			param = new ApiClasses.ApiGetTripDetailsParam(Utility.getCurrentLangAbbrev(activity), Utility.getScreenDensity(activity), activity.handleHelper.getHandle(), tripIds.build());
			
			// Captured here so the worker thread only uses func and param and never touches the
			// activity.
			func = activity.getApiFunc();
		}
		
		@Override
		protected ApiClasses.ApiGetTripDetailsResult doInBackground(Void... params) {
			return func.getTripDetails(param);
		}
		@Override
		protected void onPostExecute(ApiClasses.ApiGetTripDetailsResult result) {
			super.onPostExecute(result);
			
			// Clearing the field stops onRetainNonConfigurationInstance and onDestroy from
			// handling a finished task.
			activity.task = null;
			
			// A function error or handle error shows an error and exits instead of showing a
			// journey without details.
			if (result.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE || result.getHandleErrorCode() != ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				activity.showErrorMessageAndExit(activity.getString(R.string.cannot_load_data_files));
				return;
			}
			
			// Passing true zooms and centres the map on the newly drawn journey.
			activity.showJourneyOnMap(Journeys.JourneyExt.create(journey, result.getTripDetails(), activity), true);
			
			// On success the handle is no longer needed; nulling the field also keeps
			// onRetainNonConfigurationInstance and onDestroy from touching it again. The error
			// branch above returns before reaching this.
			activity.handleHelper.releaseGroupHandle();
			activity.handleHelper = null;
		}
	}
	/**
	 * Null when no fetch is needed, and again once the fetch has completed.
	 */
	private GetTripDetailsTask task;
	
	/**
	 * Optional location from the intent, passed to the overlay with the journey.
	 */
	private Places.Location myLocation;
	
	/**
	 * Binds the generic group handle helper to this activity type; it is the cast target when the
	 * helper is taken back out of the non-configuration map.
	 */
	public static class HandleHelperGroupMP extends HandleHelperGroup<JourneyMapActivity> {
		
	}
	/**
	 * showJourneyOnMap sets both fields to the same object. A non-null journeyExt means the
	 * details are on screen, which decides what is saved and what is retained.
	 */
	private Journeys.Journey journey;
	private Journeys.JourneyExt journeyExt;
	
	/**
	 * Non-null only while trip details are still being fetched.
	 */
	private HandleHelperGroupMP handleHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_map_activity);

        bshelper.onCreate(savedInstanceState);
        rshelper.onCreate(savedInstanceState);
        grhelper.onCreate(savedInstanceState);
        
        map = (MapView)findViewById(R.id.map);
        map.setBuiltInZoomControls(true);
        
        // Overlays are drawn in list order, so the journey overlay added next is drawn above the
        // location marker.
        myLocationOverlay = new MyLocationOverlay(this, map);
        map.getOverlays().add(myLocationOverlay);
        
        overlay = new BalloonItemizedOverlayJourneyExt(this, map);
        map.getOverlays().add(overlay);
        
        setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_journey_map), 
				ActionBar.ActionBarButtonType.GOTO_END,
				ActionBar.ActionBarButtonType.GOTO_START,
				ActionBar.ActionBarButtonType.MY_LOCATION)
        .setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {
			@Override
			public void onClick(int buttonIndex) {
				// The indices follow the order of the button types passed to setupActionbar: 0 is
				// GOTO_END, 1 is GOTO_START and 2 is MY_LOCATION.
				switch (buttonIndex) {
					case 0: gotoEnd(); break;
					case 1: gotoStart(); break;
					case 2: gotoMyLocation(); break;
				}
			}
        });
        
        Bundle bundle = getIntent().getExtras();
        // Null on a fresh start. Each showJourneyOnMap call below passes lastNonConfInstance ==
        // null, so the map is moved to the journey only on a fresh start and not after a
        // configuration change.
        ImmutableMap<Integer, Object> lastNonConfInstance = getLastNonConfigurationInstance();
        
        if (bundle.containsKey(BUNDLE_KEY_MY_LOCATION))
        	myLocation = bundle.getParcelable(BUNDLE_KEY_MY_LOCATION);
        
        // Sources are tried in order: the extended journey from saved state, then the extended
        // journey from the intent, then the plain journey from the intent, which is the only case
        // that fetches.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_JOURNEY_EXT)) {
        	showJourneyOnMap(savedInstanceState.<Journeys.JourneyExt>getParcelable(BUNDLE_KEY_JOURNEY_EXT), lastNonConfInstance == null);
        } else {
	        if (bundle.containsKey(BUNDLE_KEY_JOURNEY_EXT)) {
	        	showJourneyOnMap(bundle.<Journeys.JourneyExt>getParcelable(BUNDLE_KEY_JOURNEY_EXT), lastNonConfInstance == null);
	        } else {
		        journey = bundle.getParcelable(BUNDLE_KEY_JOURNEY);
		        
		        // A journey with no transfers has no trips to request, so it is extended with an
		        // empty details list and no handle or task is created.
		        if (journey.getTripTransfers().size() == 0) {
		        	showJourneyOnMap(Journeys.JourneyExt.create(journey, ImmutableList.of(), this), lastNonConfInstance == null);
		        } else {
		        	// A helper retained from a previous instance is reused so that its handle
		        	// carries over; otherwise a new one is created.
		        	if (lastNonConfInstance != null && lastNonConfInstance.containsKey(R.id.group_handle_activity_helper))
		        		handleHelper = (HandleHelperGroupMP)lastNonConfInstance.get(R.id.group_handle_activity_helper);
		        	else
		        		handleHelper = new HandleHelperGroupMP();
		        	handleHelper.attach(this);
		        	// The task starts only once the handle is confirmed. The PENDING check keeps a
		        	// retained task that is already running or finished from being executed again,
		        	// because an AsyncTask can run only once.
		        	handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {
						@Override
						public void onHandleConfirmed(int handle) {
							if (task != null && task.getStatus() == AsyncTask.Status.PENDING)
								task.execute();
						}
		        	});
		        	// If no handle can be confirmed the details cannot be loaded, so the user sees
		        	// an error dialog whose OK button finishes the activity.
		        	handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() {
						@Override
						public void onHandleUnableToConfirm() {
							new AlertDialog.Builder(JourneyMapActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.error)
							.setMessage(R.string.cannot_load_data_files)
							.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
						}
		        	});
		        	// The table idents for the group come from the group helper.
		        	handleHelper.acquireGroupHandle(getTtIdents());
		        	
		            if (lastNonConfInstance != null && lastNonConfInstance.containsKey(R.id.journey_detail_activity_task))
		            	task = (GetTripDetailsTask)lastNonConfInstance.get(R.id.journey_detail_activity_task);
		            else
		            	task = new GetTripDetailsTask(journey);
		            // Both a new task and a retained one must be attached to this instance before
		            // they run or deliver a result.
		            task.attach(this);
	        	}
	        }
        }
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    rshelper.onStart();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    bshelper.onResume();
	    
	    // Location and compass updates run only between onResume and onPause.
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
	    
	    // Only a fully loaded journey is saved. On recreation onCreate prefers it over the intent
	    // extras, so its details are not fetched again.
	    if (journeyExt != null)
	    	outState.putParcelable(BUNDLE_KEY_JOURNEY_EXT, journeyExt);
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> nonConfInstance) {
		rshelper.onRetainNonConfigurationInstance(nonConfInstance);
        // The handle helper and the task are retained only while details are still missing. Each
        // is detached from this instance and stored under the same R.id key that onCreate looks it
        // up by.
        if (handleHelper != null && journeyExt == null) {
            handleHelper.detach();
            nonConfInstance.put(R.id.group_handle_activity_helper, handleHelper);
            
            if (task != null) {
            	task.detach();
            	nonConfInstance.put(R.id.journey_detail_activity_task, task);
            }
        }
	}
	
	@Override
	protected void onDestroy() {
	    // On a real destroy the unfinished task is cancelled, interrupting its worker thread if it
	    // is running; during a configuration change it is left for the next instance.
	    if (!isConfigurationChanging() && task != null)
	    	task.cancel(true);
	    if (!isConfigurationChanging() && handleHelper != null) // on a configuration change the handle is kept
	    	handleHelper.releaseGroupHandle();              // and reused by the new instance
	    rshelper.onDestroy();

	    super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.journey_map_activity_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.my_location:
				gotoMyLocation();
				return true;
			case R.id.journey_start:
				gotoStart();
				return true;
			case R.id.journey_end:
				gotoEnd();
				return true;
			default:
			    return super.onOptionsItemSelected(item);
		}
	}
    
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; the overlay drawing is not reported as a route.
		return false;
	}
	
	/**
	 * Stores the journey as the displayed one, then draws it and checks how much could be drawn.
	 */
	private void showJourneyOnMap(Journeys.JourneyExt journeyExt, boolean moveMapToJourney) {
		this.journeyExt = journeyExt;
		this.journey = journeyExt;
		
		// Draw the trips on the map
		BalloonItemizedOverlayJourneyExt.JourneyExtDrawingResult res = overlay.setJourneyExt(journeyExt, myLocation);
		// If only some trips were drawn, a warning is shown and the map is still used. If none
		// were drawn, an error is shown instead. Any other result needs no message.
		switch (res) {
			case SOME_TRIPS_DRAWN:
				showWarningMessage(getString(R.string.some_trips_not_displayed));
				break;
			case NO_TRIPS_DRAWN:
				showErrorMessageAndExit(getString(R.string.cannot_display_journey));
				break;
		}
		
		if (moveMapToJourney) {
			// Spans are in millionths of a degree. Zooming to span before animating to the centre
			// fits the whole journey on screen.
			map.getController().zoomToSpan(overlay.getLatSpanE6(), overlay.getLonSpanE6());
			map.getController().animateTo(overlay.getCenter());
		}
	}
	
	private void gotoMyLocation() {
		GeoPoint g = myLocationOverlay.getMyLocation();
		// getMyLocation returns null until a location fix is available, in which case the map
		// stays where it is.
		if (g != null)
			map.getController().animateTo(g);
	}
	private void gotoStart() {
	    int startItemInd = overlay.getFirstStartItemIndex();
	    // A negative index means the overlay has no such item, so the map does not move.
	    if (startItemInd >= 0)
	        map.getController().animateTo(overlay.getItem(startItemInd).getPoint());
	}
	private void gotoEnd() {
	    int endItemInd = overlay.getLastEndItemIndex();
	    if (endItemInd >= 0)
	        map.getController().animateTo(overlay.getItem(endItemInd).getPoint());
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The helper gets the first chance at a long press; the default handling is used only if
		// it declines.
		return (bshelper.onKeyLongPress(keyCode, event)) ? true : super.onKeyLongPress(keyCode, event);
	}
	@Override
	public void addContextMenuListener(View v, ContextMenuListener l) {
		bshelper.addContextMenuListener(v, l);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    bshelper.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return (bshelper.onContextItemSelected(item)) ? true : super.onContextItemSelected(item);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog d = bshelper.onCreateDialog(id);
		return (d != null) ? d : super.onCreateDialog(id);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		bshelper.onPrepareDialog(id, dialog);
	}
	/**
	 * Nothing on this screen depends on the current minute.
	 */
	@Override public void onMinuteChanged() {}
	@Override
	public ActionBar setupActionbar(ActionBar.ActionBarType type, String text, ActionBar.ActionBarButtonType... buttons) {
		return bshelper.setupActionbar(type, text, buttons);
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
	public void addOnRoutingServiceConnectedListener(OnRoutingServiceConnectedListener l) {
		rshelper.addOnRoutingServiceConnectedListener(l);
	}
	@Override
	public void addOnRoutingServiceDisconnectedListener(OnRoutingServiceDisconnectedListener l) {
		rshelper.addOnRoutingServiceDisconnectedListener(l);
	}
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return rshelper.onRetainNonConfigurationInstance();
	}
	@Override
	public final ImmutableMap<Integer, Object> getLastNonConfigurationInstance() {
		// Unwraps the platform's retained object into the integer-keyed map that onCreate reads.
		// It is null when nothing was retained.
		return rshelper.getLastNonConfigurationInstance(super.getLastNonConfigurationInstance());
	}
	
	@Override
	public ImmutableList<String> getTtIdents() {
		return grhelper.getTtIdents();
	}
}
