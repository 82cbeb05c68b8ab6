/*
 * Shows the detailed course of one trip. The detail either arrives ready in the intent extras, is
 * restored from saved state, or is fetched by a background task once a group handle has been
 * confirmed. A DelayInfoGetter tracks delays for the trip and is carried across configuration
 * changes. Both its listener and the minute tick push fresh delays into the TripCourse widget. The
 * handle helper and the fetch task are kept alive only while a fetch is outstanding. The action
 * bar, the options menu and the quick actions lead to journeys, departures, the map, sharing, a
 * calendar entry and a legend dialog.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.TripCourse;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.NoteKeys;
import com.bellenor.tt.transit.android.utils.Style;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class TripDetailActivity extends GroupActivity {
	/**
	 * Intent extras key for a ready trip detail; when it is present no fetch happens. The
	 * saved-state bundle reuses the same key.
	 */
	public final static String BUNDLE_KEY_TRIP_DETAIL = "trip_detail";
	public final static String BUNDLE_KEY_TRIP = "trip";
	/**
	 * Saved only together with the trip detail, because the scroll offset means nothing while the
	 * loading view is shown.
	 */
	private static final String BUNDLE_KEY_SCROLL_POSITION = "scrollPosition";
	private static final String BUNDLE_KEY_DELAY_INFO_GETTER = "delayInfoGetter";

	private static final int DIALOG_LEGEND = 1;

	private ScrollView scrollView;
	private ViewSwitcher switcher;
	private TripCourse tripCourse;
	private DelayInfoGetter delayInfoGetter;

	private Journeys.Trip trip;
	/**
	 * Null until showTripDetail runs; several methods test it to decide whether the detail view is
	 * up.
	 */
	private Journeys.TripDetail tripDetail;

	/**
	 * Set only on the fetch path and cleared once the task has delivered. A non-null helper
	 * together with a null tripDetail means a fetch is still in progress.
	 */
	private RoutingServiceActivity.HandleHelperGroupRS handleHelper;
	/**
	 * Stays PENDING until the handle is confirmed; onPostExecute sets it back to null.
	 */
	private GetTripDetailTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_detail_activity);

		switcher = (ViewSwitcher)findViewById(R.id.view_switcher);
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		tripCourse = (TripCourse)findViewById(R.id.trip_course);
		tripCourse.setShowInfoFromStation(true);

		setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_trip_detail),
				ActionBar.ActionBarButtonType.SEARCH, ActionBar.ActionBarButtonType.MAP).setOnActionBarButtonClickListener(
					new ActionBar.OnActionBarButtonClickListener() { @Override public void onClick(int buttonIndex) {
						// Button indexes follow the order of the button types passed above: 0 is
						// SEARCH and 1 is MAP.
						switch(buttonIndex) {
							case 0: goJourneys(); break;
							case 1: showTripOnMap(); break;
						}
					} });

		Bundle bundle = getIntent().getExtras();

		// A TripDetail is assignable to Journeys.Trip, so either extra fills trip.
		trip = bundle.containsKey(BUNDLE_KEY_TRIP_DETAIL) ?
				(Journeys.TripDetail)bundle.getParcelable(BUNDLE_KEY_TRIP_DETAIL) :
				(Journeys.Trip)bundle.getParcelable(BUNDLE_KEY_TRIP);

		// Live objects retained from the previous instance, keyed by resource ids. They are
		// preferred over the saved bundle, which is only used when nothing was retained.
		ImmutableMap<Integer, Object> state = getLastNonConfigurationInstance();
		if(state != null && state.containsKey(R.id.delay_info_getter)) {
			delayInfoGetter = (DelayInfoGetter)state.get(R.id.delay_info_getter);
		} else if (savedInstanceState != null){
			delayInfoGetter = (DelayInfoGetter)savedInstanceState.getParcelable(BUNDLE_KEY_DELAY_INFO_GETTER);
		} else {
			delayInfoGetter = new DelayInfoGetter(this);
		}
		// Attaching after restoring binds the listener to this instance rather than to the
		// destroyed one.
		delayInfoGetter.attach(this, new DelayInfoGetter.OnDelayInfoReceivedListener() {
			@Override
			public void onDelayInfoReceived(Map<String, DelayInfoGetter.DelayInfo> newDelays) {
				refreshDelay();
			}
		});
		// Registers the trip so that delay info is gathered for it.
		delayInfoGetter.addTrips(ImmutableList.<Journeys.Trip>of(trip));

		// A detail restored from saved state wins over the intent extras. The scroll is posted so
		// that it runs after the views have been laid out.
		if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_TRIP_DETAIL)) {
			showTripDetail((Journeys.TripDetail)savedInstanceState.getParcelable(BUNDLE_KEY_TRIP_DETAIL));
			final int scrollPosition = savedInstanceState.getInt(BUNDLE_KEY_SCROLL_POSITION);
			scrollView.post(new Runnable() { public void run() {
				scrollView.scrollTo(0, scrollPosition);
			} });
		} else if (bundle.containsKey(BUNDLE_KEY_TRIP_DETAIL)) {
			showTripDetail((Journeys.TripDetail)bundle.getParcelable(BUNDLE_KEY_TRIP_DETAIL));
		} else {
			// Fetch path: reuse the retained handle helper if there is one, otherwise create a new
			// one.
			if (state != null && state.containsKey(R.id.group_handle_activity_helper)) {
				handleHelper = (RoutingServiceActivity.HandleHelperGroupRS)state.get(R.id.group_handle_activity_helper);
			} else {
				handleHelper = new RoutingServiceActivity.HandleHelperGroupRS();
			}
			handleHelper.attach(this);
			handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() { @Override public void onHandleConfirmed(int handle) {
				// Only a task that has never started is executed. A retained task that is already
				// running or finished is left alone, since AsyncTask.execute throws on a
				// non-pending task.
				if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
					task.execute();
				}
			} });
			handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() { @Override public void onHandleUnableToConfirm() {
				new AlertDialog.Builder(TripDetailActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error)
				.setMessage(R.string.cannot_load_data_files)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
					finish();
				} }).show();
			} });
			// Confirmation of this handle triggers the listener above, which is what starts the
			// fetch.
			handleHelper.acquireGroupHandle(super.getTtIdents());

			// attach throws if the task is already attached. That is why
			// onRetainNonConfigurationInstance detaches a task before storing it.
			if (state != null && state.containsKey(R.id.trip_detail_activity_task)) {
				task = (GetTripDetailTask)state.get(R.id.trip_detail_activity_task);
				task.attach(this);
			} else {
				task = new GetTripDetailTask(trip);
				task.attach(this);
			}
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(tripDetail != null) {
			outState.putParcelable(BUNDLE_KEY_TRIP_DETAIL, tripDetail);
			outState.putInt(BUNDLE_KEY_SCROLL_POSITION, scrollView.getScrollY());
		}

		// Always saved, so a fresh instance without retained state can still restore the delay
		// getter.
		outState.putParcelable(BUNDLE_KEY_DELAY_INFO_GETTER, delayInfoGetter);
	}

	@Override public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> state) {
		super.onRetainNonConfigurationInstance(state);
		// The helper and the task are retained only while a fetch is outstanding. They are
		// detached first so the retained objects no longer point at the old activity.
		if(handleHelper != null && tripDetail == null) {
			handleHelper.detach();
			state.put(R.id.group_handle_activity_helper, handleHelper);
			if(task != null) {
				task.detach();
				state.put(R.id.trip_detail_activity_task, task);
			}
		}

		delayInfoGetter.detach();
		state.put(R.id.delay_info_getter, delayInfoGetter);
	}

	@Override protected void onDestroy() {
		// During a configuration change the task and the handle survive in the retained state, so
		// they are cancelled and released only when the activity is really going away.
		if(!this.isConfigurationChanging() && task != null)
			task.cancel(true);
		if(!this.isConfigurationChanging() && handleHelper != null)
			handleHelper.releaseGroupHandle();
		super.onDestroy();
	}

	@Override public void onMinuteChanged() {
		super.onMinuteChanged();
		// Refreshes the delay data first, then redraws the course from it.
		delayInfoGetter.refreshAll();
		refreshDelay();
	}

	@Override protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_LEGEND:
				// Without a detail, control falls through to the superclass.
				if(tripDetail != null) {
					NoteKeys.Builder b = new NoteKeys.Builder(this);
					tripDetail.addNoteKeysDetail(b);
					return b.build().createDialog(this);
				}
			default: return super.onCreateDialog(id);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.trip_detail_activity_menu_old, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final boolean ret;

		switch(item.getItemId()) {
			case R.id.journeys: goJourneys(); ret = true; break;
			case R.id.departures: goDepartures(); ret = true; break;
			// The share text is built from trip, which exists before any detail is loaded.
			case R.id.share: Utility.shareText(TripDetailActivity.this, trip.generateTextDesc(TripDetailActivity.this, false)); ret = true; break;
			case R.id.show_on_map: showTripOnMap(); ret = true; break;
			case R.id.add_calendar_event: Utility.addTripToCalendar(TripDetailActivity.this, trip); ret = true; break;
			// The item is consumed even when no detail is loaded yet and so no dialog is shown.
			case R.id.legend: if(tripDetail != null) showDialog(DIALOG_LEGEND); ret = true; break;
			default: ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	public Journeys.TripDetail getTripDetail() {
		return tripDetail;
	}

	private void showTripDetail(Journeys.TripDetail td) {
		this.tripDetail = td;
		// Switches the ViewSwitcher to its second child, away from the view shown while loading.
		switcher.setDisplayedChild(1);
		tripCourse.setTripDetail(tripDetail);
		// Delays are looked up for the detail here, while later refreshes in refreshDelay look
		// them up for trip.
		tripCourse.setDelayInfo(delayInfoGetter.getDelayInfo(tripDetail));
		tripCourse.setOnTripQuickActionClickListener(new TripCourse.OnTripQuickActionClickListener() { @Override public void onTripQuickActionClick(TripCourse tripCourse, QuickActionSelector.QuickActionType actionType) {
			switch(actionType) {
			case CALENDAR: Utility.addTripToCalendar(TripDetailActivity.this, tripCourse.getTrip()); break;
			case MAP: showTripOnMap(); break;
			case SHARE: Utility.shareText(TripDetailActivity.this, tripCourse.getTrip().generateTextDesc(TripDetailActivity.this, false)); break;
			case LEGEND: showDialog(DIALOG_LEGEND); break;
			// Any quick action type not handled above throws.
			default: throw new RuntimeException("TripDetailActivity|onTripQuickActionClickListener");
			}
		} });


		final LayoutInflater inflater = getLayoutInflater();
        final ViewGroup v = (ViewGroup)findViewById(R.id.trip_notes);
        // Only notes with bit value 2 set in their flags are shown.
        for(Journeys.TripNote n : tripDetail.getTripNotes()) {
        	if((n.getFlags() & 2) != 0) {
        		String text = n.getText();
        		// Each placeholder is replaced with a tag from Style.getTtFontHtmlTag before the
        		// text is parsed as HTML.
        		text = text.replace("{1}", Style.getTtFontHtmlTag(49));
        		text = text.replace("{2}", Style.getTtFontHtmlTag(50));
        		text = text.replace("{3}", Style.getTtFontHtmlTag(51));
        		text = text.replace("{4}", Style.getTtFontHtmlTag(52));
        		text = text.replace("{5}", Style.getTtFontHtmlTag(53));
        		text = text.replace("{6}", Style.getTtFontHtmlTag(54));
        		text = text.replace("{7}", Style.getTtFontHtmlTag(55));
        		text = text.replace("{+}", Style.getTtFontHtmlTag(43));
        		text = text.replace("{X}", Style.getTtFontHtmlTag(88));
        		final Spanned s = Style.fromHtmlWithTtFontSpans(this, text);

        		// With attachToRoot true, inflate returns the parent, so the new note is taken as
        		// the last child.
        		inflater.inflate(R.layout.trip_note, v, true);
        		final TextView note = (TextView)v.getChildAt(v.getChildCount() - 1);
        		note.setText(s);
        		// The note's icon is drawn to the left of its text.
        		final BitmapDrawable b = new BitmapDrawable(getResources(), n.getIcon());
        		note.setCompoundDrawablesWithIntrinsicBounds(b, null, null, null);
        	}
        }
	}

	private void refreshDelay() {
		tripCourse.setDelayInfo(delayInfoGetter.getDelayInfo(trip));
	}

	private void showTripOnMap() {
		try {
			// A NoClassDefFoundError while opening the map activity is turned into a warning
			// message instead of a crash.
			Intent intent = new Intent(this, TripMapActivity.class);
			// The idents are passed as a String array under the "ttIdents" key, along with the
			// trip under "trip".
			intent.putExtra("ttIdents", getTtIdents().toArray(new String[getTtIdents().size()]));
			intent.putExtra("trip", trip);
			startActivity(intent);
		} catch(NoClassDefFoundError e) {
			super.showWarningMessage(getString(R.string.cannot_open_map));
		}
	}

	/**
	 * A static class, so it holds no implicit reference to an activity; the activity is attached
	 * and detached by hand across configuration changes.
	 */
	private static class GetTripDetailTask extends AsyncTask<Void, Void, ApiClasses.ApiGetTripDetailsResult> {
		private final Journeys.Trip trip;
		private TripDetailActivity activity;
		private ApiClasses.ApiGetTripDetailsParam param;
		private ApiFunc func;

		public GetTripDetailTask(Journeys.Trip trip) {
			this.trip = trip;
		}

		/**
		 * attach and detach must alternate: attach throws if an activity is already set, and
		 * detach throws if none is set.
		 */
		public void attach(TripDetailActivity activity) {
			if (this.activity != null)
				throw new RuntimeException("GetTripDetailTask|1");
			this.activity = activity;
		}

		public void detach() {
			if (this.activity == null)
				throw new RuntimeException("GetTripDetailTask|2");
			this.activity = null;
		}

		/**
		 * Runs on the UI thread and needs an attached activity with a live handleHelper. It
		 * captures the parameters and the ApiFunc up front so that doInBackground never touches
		 * the activity.
		 */
		@Override protected void onPreExecute() {
			super.onPreExecute();

			param = new ApiClasses.ApiGetTripDetailsParam(
				Utility.getCurrentLangAbbrev(activity),
				Utility.getScreenDensity(activity),
				activity.handleHelper.getHandle(),
				ImmutableList.of(trip.getTripId()));

			func = activity.getApiFunc();
		}

		/**
		 * Runs on a worker thread, using only the param and func captured in onPreExecute.
		 */
		@Override protected ApiClasses.ApiGetTripDetailsResult doInBackground(Void... args) {
			return func.getTripDetails(param);
		}

		/**
		 * Assumes an activity is attached. Any API or handle error is reported, and only the first
		 * result is used because one trip id was requested.
		 */
		@Override protected void onPostExecute(ApiClasses.ApiGetTripDetailsResult res) {
			super.onPostExecute(res);
			// Clearing the reference first lets the activity know no fetch is pending, whatever
			// the outcome.
			activity.task = null;

			// Either a function error or a handle error aborts with the same message and exits.
			if(res.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE || res.getHandleErrorCode() != ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				activity.showErrorMessageAndExit(activity.getString(R.string.cannot_load_data_files));
				return;
			}

			// The detail is built from the original trip and the single returned entry.
			activity.showTripDetail(new Journeys.TripDetail(trip, res.getTripDetails().get(0), activity));
			activity.handleHelper.releaseGroupHandle();
			// Nulling the helper after releasing it stops onRetainNonConfigurationInstance from
			// retaining it and onDestroy from releasing it a second time.
			activity.handleHelper = null;
		}
	}
}
