/*
 * Shows the details of one journey passed in the launching intent: a countdown to departure, the
 * total duration, then the start place, transfers and one row per trip, each with live delay info.
 * When the journey has trips, a group handle is acquired through handleHelper, and once it is
 * confirmed GetTripDetailsTask fetches the trip details. Its result builds the extended journey
 * that fills the scroll view, and the handle is then released. Across configuration changes the
 * handle helper, the pending task and the delay getter are passed through the non-configuration
 * map and re-attached in onCreate. The saved state bundle keeps the extended journey and scroll
 * position, so the details need not be fetched again.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.ListViewDivider;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.NoteKeys;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.DateTime;

public class JourneyDetailActivity extends GroupActivity {

	/**
	 * Intent extra keys read in onCreate; the journey extra is required because it is cast and
	 * used directly, while the location extra is optional.
	 */
	public static final String BUNDLE_KEY_JOURNEY = "journey";
	public static final String BUNDLE_KEY_MY_LOCATION = "myLocation";
	
	/**
	 * Keys used only in the saved instance state bundle written by onSaveInstanceState.
	 */
	private static final String BUNDLE_KEY_JOURNEY_EXT = "journeyExt";
	private static final String BUNDLE_KEY_SCROLL_POSITION = "scrollPosition";
	private static final String BUNDLE_KEY_DELAY_INFO_GETTER = "delayInfoGetter";
	
	/**
	 * A per-trip legend dialog id is DIALOG_LEGEND_TRIP_START plus the trip index, so indexes 0 to
	 * 49 map to ids 100 to 149; for example, the third trip (index 2) uses id 102.
	 */
	private static final int DIALOG_LEGEND_TRIP_START = 100;
	private static final int DIALOG_LEGEND_TRIP_END = 150;
	
	/**
	 * Lies outside the per-trip range, so onCreateDialog can tell the whole-journey legend apart
	 * from a trip legend.
	 */
	private static final int DIALOG_LEGEND_JOURNEY = 1;
	
	
	/**
	 * Static, so it holds no implicit reference to the activity; the activity is set by attach and
	 * cleared by detach. onPreExecute and onPostExecute dereference it, so the task must be
	 * attached when it starts and when it finishes.
	 */
	private static class GetTripDetailsTask extends AsyncTask<Void, Void, ApiClasses.ApiGetTripDetailsResult> {

		private final Journeys.Journey journey;
		private ApiClasses.ApiGetTripDetailsParam param;
		private ApiFunc func;
					
		/**
		 * Null between detach in onRetainNonConfigurationInstance and attach in the next onCreate.
		 */
		private JourneyDetailActivity activity;
	
		public GetTripDetailsTask(Journeys.Journey journey) {
			this.journey = journey;
		}
	
		public void attach(JourneyDetailActivity activity) {
			this.activity = activity;
		}
	
		public void detach() {
			this.activity = null;
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// One trip id per trip transfer, in the order the journey lists them.
			ImmutableList.Builder<String> tripIds = new ImmutableList.Builder<String>();
			for (Journeys.TripTransfer t : journey.getTripTransfers())
				tripIds.add(t.getTrip().getTripId());
			
			// Built on the UI thread because it reads the current handle from the activity's
			// handleHelper; execution is triggered only from onHandleConfirmed, so a confirmed
			// handle is available here.
			param = new ApiClasses.ApiGetTripDetailsParam(Utility.getCurrentLangAbbrev(activity), Utility.getScreenDensity(activity), activity.handleHelper.getHandle(), tripIds.build());
			
			func = activity.getApiFunc();
		}
	
		/**
		 * Uses only param and func captured in onPreExecute, so the background thread never
		 * touches the activity.
		 */
		@Override
		protected ApiClasses.ApiGetTripDetailsResult doInBackground(Void... params) {			
			return func.getTripDetails(param);
		}
	
		@Override
		protected void onPostExecute(ApiClasses.ApiGetTripDetailsResult result) {
			super.onPostExecute(result);
			
			// Clearing the activity's reference means onRetainNonConfigurationInstance and
			// onDestroy no longer see a finished task.
			activity.task = null;
			
			// Either an API function error or a handle error counts as failure. The handle is
			// released and the helper nulled before exiting, so onDestroy does not release it a
			// second time.
			if (result.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE || result.getHandleErrorCode() != ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				activity.handleHelper.releaseGroupHandle();
				activity.handleHelper = null;
				activity.showErrorMessageAndExit(activity.getString(R.string.cannot_load_data_files));
				return;
			}
			
			// The handle is released only after the details are shown. Nulling the helper
			// afterwards also makes onRetainNonConfigurationInstance and onDestroy skip it.
			activity.showJourneyDetail(Journeys.JourneyExt.create(journey, result.getTripDetails(), activity));
			
			activity.handleHelper.releaseGroupHandle();
			activity.handleHelper = null;
		}
	}
	
	
	private ViewSwitcher switcher;
	private ScrollView scrollView;
	private LinearLayout content;
	
	private TextView timeToDeparture;
	
	private Journeys.Journey journey;
	private Journeys.JourneyExt journeyExt;
	
	private Places.Location myLocation;
	
	/**
	 * Stays null when the journey has no trips or its details come from saved state, and is set
	 * back to null once the task has finished.
	 */
	private RoutingServiceActivity.HandleHelperGroupRS handleHelper;
	private DelayInfoGetter delayInfoGetter;
	
	/**
	 * Created in the PENDING state and executed only when the handle is confirmed.
	 */
	private GetTripDetailsTask task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.journey_detail_activity);

		// Button index 0 is the search button and index 1 the map button, following the order of
		// the button types passed here.
		setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_journey_detail), ActionBar.ActionBarButtonType.SEARCH, ActionBar.ActionBarButtonType.MAP)
			.setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {				
				@Override
				public void onClick(int buttonIndex) {
					switch (buttonIndex) {
						case 0:
							goJourneys();
							break;
						case 1:
							showJourneyOnMap();
							break;
					}					
				}
			});
		
		Bundle bundle = getIntent().getExtras();
		
		// Assumes the launching intent has extras; a null bundle would fail here.
		journey = (Journeys.Journey)bundle.getParcelable(BUNDLE_KEY_JOURNEY);
		
		switcher = (ViewSwitcher)findViewById(R.id.view_switcher);
		
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		content = (LinearLayout)findViewById(R.id.content);
		
		// show time to departure and total duration
		timeToDeparture = (TextView)content.findViewById(R.id.time_to_departure);
		updateTimeToDeparture();
		((TextView)content.findViewById(R.id.total_time)).setText(Utility
				.getTotalDurationDistanceString(this, journey.getDuration(), journey.getDistance()).toUpperCase());
		
		// Keys of the retained map are view ids, filled in onRetainNonConfigurationInstance. The
		// delay getter is taken in this order: the live retained instance, then the parcelled copy
		// from saved state, else a new one.
		ImmutableMap<Integer, Object> previousObj = getLastNonConfigurationInstance();
		
		// create delay info getter
		if (previousObj != null && previousObj.containsKey(R.id.delay_info_getter))
			delayInfoGetter = (DelayInfoGetter)previousObj.get(R.id.delay_info_getter);
		else if (savedInstanceState != null)
			delayInfoGetter = savedInstanceState.getParcelable(BUNDLE_KEY_DELAY_INFO_GETTER);
		else
			delayInfoGetter = new DelayInfoGetter(this);

		// The listener is bound again on each creation so that received delay info updates the
		// TripCourse rows of this instance.
		delayInfoGetter.attach(this, new DelayInfoGetter.OnDelayInfoReceivedListener() {			
			@Override
			public void onDelayInfoReceived(Map<String, DelayInfoGetter.DelayInfo> delayInfo) {
				refreshDelays();
			}
		});
		
		// add trips for delay info getter
		delayInfoGetter.addTrips(journey.extractAllTrips());						
		
		// check if my location was passed
		if (bundle.containsKey(BUNDLE_KEY_MY_LOCATION))
			myLocation = (Places.Location)bundle.getParcelable(BUNDLE_KEY_MY_LOCATION);
		
		// show details without the need to get details and return from this method
		if (journey.getTripTransfers().size() == 0) {
			// A journey without trip transfers has nothing to fetch, so the extended journey is
			// built at once with an empty detail list. No handle is acquired and no task is
			// created.
			showJourneyDetail(Journeys.JourneyExt.create(journey, ImmutableList.of(), this));
			return;
		}
		// if bundle containing trip details exist, then show them instead of requesting them from the api
		else if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_JOURNEY_EXT)) {
			// Restored details make the API request unnecessary, so handleHelper and task stay
			// null on this path.
			showJourneyDetail((Journeys.JourneyExt)savedInstanceState.getParcelable(BUNDLE_KEY_JOURNEY_EXT));
			
			// scroll scrollview to desired position
			final int scrollPosition = savedInstanceState.getInt(BUNDLE_KEY_SCROLL_POSITION);
			// The scroll is posted to the view's message queue so it runs after the restored rows
			// have been added and laid out.
			scrollView.post(new Runnable() {				
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollPosition);
				}
			});
			
			return;
		}
		
		// A retained helper is reused so the handle state from before the configuration change
		// carries over to this instance.
		if (previousObj != null && previousObj.containsKey(R.id.group_handle_activity_helper))
			handleHelper = (RoutingServiceActivity.HandleHelperGroupRS) previousObj.get(R.id.group_handle_activity_helper);
		else
			handleHelper = new RoutingServiceActivity.HandleHelperGroupRS();

		handleHelper.attach(this);
		handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {		
			@Override
			public void onHandleConfirmed(int handle) {
				// Only a PENDING task is executed; a retained task that is already running or
				// finished is left alone, since AsyncTask cannot be executed twice.
				if (task != null && task.getStatus() == AsyncTask.Status.PENDING)
					task.execute();				
			}
		});
		handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() {		
			@Override
			public void onHandleUnableToConfirm() {
				new AlertDialog.Builder(JourneyDetailActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.error)
					.setMessage(R.string.cannot_load_data_files)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            finish();
				        }
				    })
				    .show();
			}
		});		
		
		// Acquires the handle for the timetable idents from the base class. Confirmation starts
		// the task through the listener above, and failure shows an error dialog that finishes the
		// activity.
		handleHelper.acquireGroupHandle(super.getTtIdents());
		
		// retrieve trip details task from previousObj
		if (previousObj != null && previousObj.containsKey(R.id.journey_detail_activity_task)) {
			// The retained task is re-attached so that its UI-thread callbacks reach this instance
			// rather than the destroyed one.
			task = (GetTripDetailsTask)previousObj.get(R.id.journey_detail_activity_task);
			task.attach(this);
		}
		
		// create trip details task
		else {
			task = new GetTripDetailsTask(journey);
			task.attach(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
				
		// Details and scroll position are saved only once they are loaded; otherwise a recreated
		// activity requests them again.
		if (journeyExt != null) {
			outState.putParcelable(BUNDLE_KEY_JOURNEY_EXT, journeyExt);
			outState.putInt(BUNDLE_KEY_SCROLL_POSITION, scrollView.getScrollY());
		}

		// The delay getter is always parcelled, because onCreate falls back to it when no retained
		// instance exists.
		outState.putParcelable(BUNDLE_KEY_DELAY_INFO_GETTER, delayInfoGetter);
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
		super.onRetainNonConfigurationInstance(map);
				
		// if journey is not detailed, save handleHelper and task
		if (handleHelper != null && journeyExt == null) {
			// Helper and task are retained only while the details are still loading; once they are
			// loaded, handleHelper is already null. Both are detached so that nothing keeps a
			// reference to the old activity.
			handleHelper.detach();
			map.put(R.id.group_handle_activity_helper, handleHelper);
			
			if (task != null) {
				task.detach();
				map.put(R.id.journey_detail_activity_task, task);
			}
		}
		
		// Always retained, detached from this instance; onCreate prefers it over the parcelled
		// copy.
		delayInfoGetter.detach();
		map.put(R.id.delay_info_getter, delayInfoGetter);
	}
	
	@Override
	protected void onDestroy() {
		// we must release handle in every case exclude configuration change
		if (!isConfigurationChanging()) {
			// On a real finish, a pending or running task is cancelled with interruption and
			// detached, so onPostExecute does not run for it, and the handle is released.
			if (task != null) {
				task.cancel(true);
				task.detach();
			}
			if (this.handleHelper != null)
				this.handleHelper.releaseGroupHandle();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onMinuteChanged() {
		// Runs every minute: updates the countdown, asks the delay getter to refresh, and
		// reapplies the current delay info to the rows.
		super.onMinuteChanged();
		
		updateTimeToDeparture();
		delayInfoGetter.refreshAll();
		refreshDelays();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// legend dialog for a single trip
		if (id >= DIALOG_LEGEND_TRIP_START && id < DIALOG_LEGEND_TRIP_END) {
			// The dialog id is mapped back to a trip index, for example 101 to index 1. When the
			// details are missing or the index is out of range, the id falls through to the
			// superclass.
			int legendTripIndex = id - DIALOG_LEGEND_TRIP_START;
			if (journeyExt != null && journeyExt.getTripTransfers() != null && journeyExt.getTripTransfers().size() > legendTripIndex) {
				NoteKeys.Builder b = new NoteKeys.Builder(this);
				journeyExt.getTripTransfers().get(legendTripIndex).getTrip().addNoteKeysExt(b);
				return b.build().createDialog(this);
			}
		}
		// legend dialog for the whole journey
		else if (id == DIALOG_LEGEND_JOURNEY) {
			// Reached only through the legend menu item, which shows this dialog only when
			// journeyExt is non-null.
			NoteKeys.Builder b = new NoteKeys.Builder(this);
			journeyExt.addNoteKeysExt(b);
			return b.build().createDialog(this);
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.journey_detail_activity_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId())
		{
			case R.id.journeys: goJourneys(); break;
			case R.id.departures: goDepartures(); break;
			// Share and calendar use the basic journey, so they work before the details have
			// loaded.
			case R.id.share: Utility.shareText(this, journey.generateTextDesc(this, false)); break;
			case R.id.show_on_map: showJourneyOnMap(); break;
			case R.id.add_calendar_event: Utility.addJourneyToCalendar(this, journey); break;
			case R.id.legend: if (journeyExt != null) showDialog(DIALOG_LEGEND_JOURNEY); break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Shows the time left until the journey's departure, in upper case.
	 */
	public void updateTimeToDeparture() {
		timeToDeparture.setText(Utility.getTimeToDepartureString(this, journey.getDateTimeFrom()).toUpperCase());
	}
	
	public void refreshDelays() {
		// Scans every child of content; only TripCourse rows receive delay info, while place,
		// transfer and divider rows are skipped.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof TripCourse) {
				TripCourse t = (TripCourse)content.getChildAt(i);
				t.setDelayInfo(delayInfoGetter.getDelayInfo(t.getTrip()));
			}
		}
	}
	
	public Journeys.JourneyExt getJourneyExt() {
		return this.journeyExt;
	}
	
	// displayes complete journey details
	private void showJourneyDetail(Journeys.JourneyExt journeyExt) {
		this.journeyExt = journeyExt;
		
		// Switches the view switcher to its second child, the one holding the scroll view content.
		switcher.setDisplayedChild(1);
		
		// Rows are appended without clearing content: start place, start transfer, then for each
		// trip its row, a divider and any transfer after it, and finally the end place. The method
		// is called at most once per onCreate.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		LayoutInflater inflater = getLayoutInflater();
		
		// add start
		if (journeyExt.getStartPlace() != null)
			addStartEndPlace(inflater, journeyExt.getStartPlace(), journeyExt.getDateTimeFrom());

		if (journeyExt.getStartTransfer() != null)
			addTransfer(inflater, journeyExt.getStartTransfer());
		
		int paddingLeftRight = getResources().getDimensionPixelOffset(R.dimen.results_medium_item_margin_left_right);
		int paddingTopBottom = getResources().getDimensionPixelOffset(R.dimen.results_medium_item_margin_top_bottom);
		
		for (int i = 0; i < journeyExt.getTripTransfers().size(); i++) {
			final TripCourse tripCourse = new TripCourse(this);
			tripCourse.setTripExt(journeyExt.getTripTransfers().get(i).getTrip());
			tripCourse.setDelayInfo(delayInfoGetter.getDelayInfo(journeyExt.getTripTransfers().get(i).getTrip()));
			tripCourse.setClickable(true);
			tripCourse.setFocusable(true);
			tripCourse.setEnabled(true);
			tripCourse.setBackgroundResource(android.R.drawable.menuitem_background);
			tripCourse.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

			tripCourse.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(JourneyDetailActivity.this, TripDetailActivity.class);					
					// Passes the timetable idents as a String array and the row's trip cast to
					// TripDetail.
					intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
					intent.putExtra("trip_detail", (Journeys.TripDetail)((TripCourse)v).getTrip());
					
					startActivity(intent);
				}
			});
			
			
			tripCourse.setOnTripQuickActionClickListener(new TripCourse.OnTripQuickActionClickListener() {
				public void onTripQuickActionClick(TripCourse tripCourse, QuickActionSelector.QuickActionType quickActionType) {
					JourneyDetailActivity.this.onTripQuickActionClick(tripCourse, quickActionType);
				}
			});
			
			// Each context menu item is routed through the same handler as the quick actions;
			// unknown items return false.
			addContextMenuListener(tripCourse, new BaseActivityInterface.ContextMenuListener() {				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v) {
					getMenuInflater().inflate(R.menu.trip_menu, menu);					
				}		
				public boolean onContextItemSelected(MenuItem item, View v) {
					boolean result = true;
					
					switch (item.getItemId()) {						
						case R.id.map: onTripQuickActionClick(tripCourse, QuickActionSelector.QuickActionType.MAP); break;
						case R.id.share: onTripQuickActionClick(tripCourse, QuickActionSelector.QuickActionType.SHARE); break;
						case R.id.calendar: onTripQuickActionClick(tripCourse, QuickActionSelector.QuickActionType.CALENDAR); break;
						case R.id.legend: onTripQuickActionClick(tripCourse, QuickActionSelector.QuickActionType.LEGEND); break;
						default:
							result = false;
							break;
					}
					
					return result;
				}
			});
						
			content.addView(tripCourse, layoutParams);
			content.addView(new ListViewDivider(this));
			
			if (journeyExt.getTripTransfers().get(i).getTransferAfter() != null)
				addTransfer(inflater, journeyExt.getTripTransfers().get(i).getTransferAfter());
		}
		
		if (journeyExt.getEndPlace() != null)
			addStartEndPlace(inflater, journeyExt.getEndPlace(), journeyExt.getDateTimeTo());
	}
	
	private void addStartEndPlace(LayoutInflater inflater, Places.Place place, DateTime dateTime) {
		// Inflating with attachToRoot set to true returns the parent, not the new view, so the
		// added row is read back as the last child of content.
		inflater.inflate(R.layout.journey_detail_start_end_place, content, true);
		View v = content.getChildAt(content.getChildCount() - 1);
		
		((TextView)v.findViewById(R.id.place)).setText(place.getText(this));
		((TextView)v.findViewById(R.id.time)).setText(Utility.getTimeToString(this, dateTime));
		
		content.addView(new ListViewDivider(this));
	}
	
	private void addTransfer(LayoutInflater inflater, Journeys.Transfer t) {
		// Same pattern as addStartEndPlace: the inflated row is the last child of content,
		// followed by a divider.
		inflater.inflate(R.layout.journey_detail_transfer, content, true);
		View v = content.getChildAt(content.getChildCount() - 1);
		
		((TextView)v.findViewById(R.id.transfer)).setText(Utility.getTransferString(this, t.getDuration(), t.getDistance()));
		
		content.addView(new ListViewDivider(this));
	}
	
	private void showJourneyOnMap() {
		try
    	{
			Intent intent = new Intent(this, JourneyMapActivity.class);
			
			intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
	
			// The map gets the detailed journey when it is available, otherwise the basic one
			// passed in.
			if (journeyExt != null)
				intent.putExtra("journeyExt", journeyExt);
			else
				intent.putExtra("journey", journey);
			
			if (myLocation != null)
				intent.putExtra("myLocation", myLocation);
				
			startActivity(intent);    		
    	}
		catch (NoClassDefFoundError e)
    	{
    		// If the map activity's classes cannot be loaded, a warning is shown instead of a
    		// crash.
    		super.showWarningMessage(getString(R.string.cannot_open_map));
    	}
	}
	
	private void onTripQuickActionClick(TripCourse tripCourse, QuickActionSelector.QuickActionType quickActionType) {		
		switch (quickActionType) {				
			case CALENDAR: Utility.addTripToCalendar(this, tripCourse.getTrip()); break;
			case MAP:
			{
				try
		    	{
		    		Intent intent = new Intent(this, TripMapActivity.class);
		    		
		    		intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
		    		intent.putExtra("trip", tripCourse.getTrip());
		    		
		    		if (myLocation != null)
		    			intent.putExtra("myLocation", myLocation);
					
					startActivity(intent);
		    	}
				catch (NoClassDefFoundError e)
		    	{
		    		super.showWarningMessage(getString(R.string.cannot_open_map));
		    	}
				
				break;
			}
			case SHARE: Utility.shareText(this, tripCourse.getTrip().generateTextDesc(this, false)); break;				
			case LEGEND:
			{
				// Finds the trip's index by reference identity and shows the matching dialog id;
				// onCreateDialog maps that id back to the trip. If there is no match, no dialog is
				// shown.
				for (int i = 0; i < journeyExt.getTripTransfers().size(); i++) {
					if (journeyExt.getTripTransfers().get(i).getTrip() == tripCourse.getTrip()) {
						showDialog(DIALOG_LEGEND_TRIP_START + i);
						break;
					}
				}
				
				break;
			}
			// Any quick action type without a case throws.
			default: throw new RuntimeException("JourneyDetailActivity|onTripQuickActionClickListener");
		}
	}
}
