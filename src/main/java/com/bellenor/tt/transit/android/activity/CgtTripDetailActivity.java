/*
 * Adds live data from the TASK_CRWS_MAP_CONNECTION background task to the single-trip detail
 * screen: a restrictions button, a platform note per stop and delay text. It follows the same
 * fetch, cache and redraw cycle as the journey screen, with a 45-second reuse window and a
 * CrwsTrip kept in the field, the app cache and the saved-state bundle. The views are added in
 * beforeInfoNotesAdded, the trip id comes from the activity parameter instead of being derived,
 * and there is no price line.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStack;
import com.bellenor.tt.transit.android.view.TripRestrictionsButton;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsPlatformInfo;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsPlatformKey;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsTrip;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsConnectionInfo;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsMapConnectionAuxDescParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsMapConnectionAuxDescResult;
import com.bellenor.tt.transit.android.ws.cr.CrwsUtils;

import java.util.List;

public class CgtTripDetailActivity extends TripDetailActivity {

	private CgtContext gct;
	private TripRestrictionsButton btnRestrictions;
	private String tripDesc;
	private CrwsTrip trip;

	public static Intent createIntent(Context context, SnapshotsStack snapshotsStack, TripDetailActivityParam activityParam) {
		Intent intent = new Intent(context, CgtTripDetailActivity.class);
		TripDetailActivity.setupIntent(intent, snapshotsStack, activityParam);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that gct is already set if the base onCreate reaches
		// overridden methods here that use it.
		gct = CgtContext.get();
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Must use the same key as onSaveInstanceState.
			trip = savedInstanceState.getParcelable("CrwsTrip");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("CrwsTrip", trip);
	}

	@Override
	public void onTaskCompleted(String taskName, ITaskResult result, Bundle extras) {
		if (taskName.equals("TASK_CRWS_MAP_CONNECTION")) {
			if (result.isValidResult()) {
				CrwsTrip trip = null;
				// Takes the first train of the first connection; any failure is logged and leaves
				// the local trip null. this.result is the base activity's result, not the task
				// result.
				try {
					CrwsMapConnectionAuxDescResult r = (CrwsMapConnectionAuxDescResult)result;
					CrwsConnectionInfo con = r.getInfo().getAoConnections().get(0);
					trip = new CrwsTrip(getTripId(), con.getAoTrains().get(0), this.result.getDetail().getPlatformLegends().getPlatformLegends());
				}
				catch(Exception e) {
					LogUtils.e("CgtTripDetailActivity", "TASK_CRWS_MAP_CONNECTION", e);
				}

				// Only a successfully built trip replaces the field and the cache entry.
				if (trip != null) {
					this.trip = trip;
					gct.getCrwsAppDataCache().putTrip(trip);
				}
			}

			// Runs for invalid results too; with no trip it just hides the restrictions button.
			refreshCrwsTripGui(true);
		}
		else {
			super.onTaskCompleted(taskName, result, extras);
		}
	}

	@Override
	protected void beforeInfoNotesAdded(ViewGroup llInfoNotes) {
		super.beforeInfoNotesAdded(llInfoNotes);
		LayoutInflater li = LayoutInflater.from(getContentFrame().getContext());
		// The extra layout is inflated into the info-notes container handed in by the base class,
		// and the button stays hidden until a trip arrives.
		li.inflate(R.layout.cgt_trip_detail_fragment_crws_content, llInfoNotes);
		btnRestrictions = (TripRestrictionsButton) llInfoNotes.findViewById(R.id.btn_restrictions);
		btnRestrictions.setVisibility(View.GONE);

		executeCrwsMapTrainIfCan(true);
	}

	@Override
	protected void onMinuteChangeOrConnected(boolean connectionRestored) {
		super.onMinuteChangeOrConnected(connectionRestored);
		// Passes true, unlike the journey screen, so each tick also redraws from a fresh cached
		// trip.
		executeCrwsMapTrainIfCan(true);
	}

	@Override
	protected void injectTripStopNotes(TripStop tripStop, List<Note> notesList) {
		super.injectTripStopNotes(tripStop, notesList);

		if (trip != null && trip.getPlatformInfos().size() > 0) {
			// Platform key is the stop alt id plus the departure minute of day, for example 845
			// for 14:05.
			CrwsPlatformInfo platformInfo = trip.getPlatformInfos().get(
					new CrwsPlatformKey(tripStop.getAltId(), tripStop.getOutDateTime().getMinuteOfDay()));
			if (platformInfo != null) {
				notesList.add(new Note(
						platformInfo.getPlatform(),
						platformInfo.getPlatformLegend(), 0, 1,
						getContentFrame().getResources().getColor(R.color.trip_note_normal)));
			}
		}
	}

	@Override
	protected String injectDelaySuffixHtml(TripDetail tripDetail, IDelayInfo delayInfo) {
		if (trip != null) {
			// When a trip is known, its delay HTML replaces the base suffix entirely.
			return trip.getDelayTextHtmlIfCan(gct, true);
		}
		return super.injectDelaySuffixHtml(tripDetail, delayInfo);
	}

	private ITripSectionId getTripId() {
		return activityParam.getParam().getTripSectionId();
	}

	/**
	 * Computed once from the first and last stop of the base result's detail, so at least one stop
	 * is required.
	 */
	private String getTripDesc() {
		if (tripDesc == null) {
			TripDetail tripDetail = result.getDetail();
			TripStop firstStop = tripDetail.getStops().get(0);
			TripStop lastStop = tripDetail.getStops().get(tripDetail.getStops().size()-1);
			tripDesc = CrwsUtils.createTripDesc(tripDetail.getCrwsTrCat(), tripDetail.getCrwsTrSubCat(),
					tripDetail.getTripSectionId().getRouteShortName(),
					firstStop.getAltId(), firstStop.getOutDateTime(),
					lastStop.getAltId(), lastStop.getInDateTime());
		}
		return tripDesc;
	}

	private void executeCrwsMapTrainIfCan(boolean refreshGuiIfData) {
		// Fetches only with a result, a non-empty combination id, no same-named task already
		// running, and the feature enabled in preferences.
		if (result != null && !TextUtils.isEmpty(result.getDetail().getCrwsCombId())
				&& !getTaskHandler().containsTask("TASK_CRWS_MAP_CONNECTION")
				&& gct.getSharedPrefDb().getCrwsEnabled()) {
			if (trip == null) {
				trip = gct.getCrwsAppDataCache().getTripIfCan(getTripId());
			}

			// cached trip is reused for 45 seconds
			if (trip == null || Math.abs(SystemClock.elapsedRealtime() - trip.getTimeStamp()) >= 45000L) {
				CrwsMapConnectionAuxDescParam param = new CrwsMapConnectionAuxDescParam(
						result.getDetail().getCrwsCombId(), getTripDesc(), -1, 28672, 4, null, 3435993309219L);
				getTaskHandler().executeTask("TASK_CRWS_MAP_CONNECTION", param, null, true);
			}
			else if (refreshGuiIfData) {
				refreshCrwsTripGui(true);
			}
		}
	}

	/**
	 * With a trip, redraws restrictions, stop notes and delay; otherwise only hides the button.
	 */
	private void refreshCrwsTripGui(boolean onlyIfFail) {
		if (trip != null) {
			btnRestrictions.setup(this, trip.getRestrictions());
			refreshTripStopNotesGui();
			setupDelay();
		}
		else {
			btnRestrictions.setVisibility(View.GONE);
		}
	}
}
