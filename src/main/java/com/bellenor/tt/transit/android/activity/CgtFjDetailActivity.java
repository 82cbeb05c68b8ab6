/*
 * Adds live data from the TASK_CRWS_MAP_CONNECTION background task to the journey detail screen: a
 * price line, a restrictions button, a platform note per stop and delay text per trip section.
 * Once the base class has built its content, setupContent inflates the extra views and calls
 * executeCrwsMapConnectionIfCan. That call either reuses a journey younger than 45 seconds from
 * the app-wide cache or starts the task, and the minute tick repeats the check. onTaskCompleted
 * builds a CrwsJourney from the reply and stores it in the field and the cache, then
 * refreshCrwsJourneyGui redraws notes, delays, price and restrictions. The journey survives
 * activity recreation through the saved-state bundle, while its id and description are derived
 * lazily from the base class's result.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStack;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.view.TripRestrictionsButton;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsJourney;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsJourneyId;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsPlatformInfo;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsPlatformKey;
import com.bellenor.tt.transit.android.ws.cr.CrwsAppData.CrwsTrip;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsConnectionInfo;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsMapConnectionAuxDescParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsConnections.CrwsMapConnectionAuxDescResult;
import com.bellenor.tt.transit.android.ws.cr.CrwsUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class CgtFjDetailActivity extends FjDetailActivity {

	private CgtContext gct;
	private TextView txtPrice;
	private TripRestrictionsButton btnRestrictions;
	/**
	 * Lazily filled together with journeyId by setupJourneyIdAndDesc; null means not yet derived.
	 */
	private String journeyDesc;
	private CrwsJourneyId journeyId;
	/**
	 * Latest journey from the task or the cache; null until one is loaded, and every reader checks
	 * for null before use.
	 */
	private CrwsJourney journey;

	public static Intent createIntent(Context context, SnapshotsStack snapshotsStack, FjDetailActivityParam activityParam) {
		Intent intent = new Intent(context, CgtFjDetailActivity.class);
		FjDetailActivity.setupIntent(intent, snapshotsStack, activityParam);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that gct is already set if the base onCreate reaches
		// overridden methods here that use it.
		gct = CgtContext.get();
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Reads the value written by onSaveInstanceState; both places must use the same key
			// string.
			journey = savedInstanceState.getParcelable("CrwsJourney");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("CrwsJourney", journey);
	}

	@Override
	public void onTaskCompleted(String taskName, ITaskResult result, Bundle extras) {
		// Only this task name is handled here; every other task goes to the base class unchanged.
		if (taskName.equals("TASK_CRWS_MAP_CONNECTION")) {
			if (result.isValidResult()) {
				CrwsJourney journey = null;
				// Any failure, such as an empty connection list or a result of another type, is
				// logged and leaves the local journey null. The local variable shadows the field,
				// and this.result is the base activity's search result, not the task result.
				try {
					CrwsMapConnectionAuxDescResult r = (CrwsMapConnectionAuxDescResult)result;
					CrwsConnectionInfo connection = r.getInfo().getAoConnections().get(0);
					journey = new CrwsJourney(getJourneyId(), connection, this.result.getPlatformLegends().getPlatformLegends());
				}
				catch(Exception e) {
					LogUtils.e("CgtFjDetailActivity", "TASK_CRWS_MAP_CONNECTION", e);
				}

				// Only a journey that was built successfully replaces the field and the cache
				// entry; after a failure the previous journey stays in place.
				if (journey != null) {
					this.journey = journey;
					gct.getCrwsAppDataCache().putJourney(journey);
				}
			}

			// Runs even for an invalid result: with onlyIfFail true and no journey, the price line
			// shows the failure text.
			refreshCrwsJourneyGui(true);
		}
		else {
			super.onTaskCompleted(taskName, result, extras);
		}
	}

	@Override
	protected void setupContent() {
		super.setupContent();

		LayoutInflater li = LayoutInflater.from(getContentFrame().getContext());
		LinearLayout llInfoNotes = getContentFrame();
		// The extra layout is appended to the content frame after the base content, which is why
		// super.setupContent runs first.
		li.inflate(R.layout.cgt_fj_detail_fragment_crws_content, llInfoNotes);

		txtPrice = (TextView) llInfoNotes.findViewById(R.id.txt_price);
		btnRestrictions = (TripRestrictionsButton) llInfoNotes.findViewById(R.id.btn_restrictions);

		// Both views stay hidden until a fetch starts or data arrives.
		txtPrice.setVisibility(View.GONE);
		btnRestrictions.setVisibility(View.GONE);

		// Passes true so that a fresh cached journey is drawn at once instead of waiting for a
		// fetch.
		executeCrwsMapConnectionIfCan(true);
	}

	@Override
	protected void onMinuteChangeOrConnected(boolean connectionRestored) {
		super.onMinuteChangeOrConnected(connectionRestored);
		// Passes false: a tick only refetches stale data and does not redraw from a fresh journey
		// that is already shown.
		executeCrwsMapConnectionIfCan(false);
	}

	@Override
	public void injectTripStopNotes(TripSectionDetail tripSection, TripStop tripStop, List<Note> notesList) {
		super.injectTripStopNotes(tripSection, tripStop, notesList);

		if (journey != null) {
			// Trips are keyed by trip section id. Platforms are keyed by stop alt id plus the
			// departure minute of day, so a departure at 14:05 looks up minute 845.
			CrwsTrip crwsTrip = journey.getTrips().get(tripSection.getTripSectionId());
			if (crwsTrip != null && crwsTrip.getPlatformInfos().size() > 0) {
				CrwsPlatformInfo platformInfo = crwsTrip.getPlatformInfos().get(
						new CrwsPlatformKey(tripStop.getAltId(), tripStop.getOutDateTime().getMinuteOfDay()));
				if (platformInfo != null) {
					notesList.add(new Note(
							platformInfo.getPlatform(),
							platformInfo.getPlatformLegend(), 0, 1,
							getContentFrame().getResources().getColor(R.color.trip_note_normal)));
				}
			}
		}
	}

	@Override
	public String injectDelaySuffixHtml(TripSectionDetail tripSectionDetail, IDelayInfo delayInfo) {
		if (journey != null) {
			CrwsTrip crwsTrip = journey.getTrips().get(tripSectionDetail.getTripSectionId());
			if (crwsTrip != null) {
				// When a matching trip exists, its delay HTML replaces the base suffix entirely
				// instead of being appended to it.
				return crwsTrip.getDelayTextHtmlIfCan(gct, true);
			}
		}

		return super.injectDelaySuffixHtml(tripSectionDetail, delayInfo);
	}

	private CrwsJourneyId getJourneyId() {
		if (journeyId == null) {
			setupJourneyIdAndDesc();
		}
		return journeyId;
	}
	private String getJourneyDesc() {
		if (journeyDesc == null) {
			setupJourneyIdAndDesc();
		}
		return journeyDesc;
	}
	/**
	 * Walks the base result's details in order, skips non-trip sections, appends one description
	 * per trip section and collects the section ids in the same order. Each trip section needs at
	 * least one stop; with a single stop, that stop is both first and last.
	 */
	private void setupJourneyIdAndDesc() {
		ImmutableList.Builder<ITripSectionId> journeyIdBuilder = ImmutableList.builder();

		StringBuilder sb = new StringBuilder();
		for (IJourneySectionDetail d : result.getDetails()) {
			if (d.isTripSection()) {
				TripSectionDetail tsd = (TripSectionDetail)d;
				TripStop firstStop = tsd.getStops().get(0);
				TripStop lastStop = tsd.getStops().get(tsd.getStops().size()-1);
				sb.append(CrwsUtils.createTripDesc(tsd.getCrwsTrCat(), tsd.getCrwsTrSubCat(),
						tsd.getTripSectionId().getRouteShortName(),
						firstStop.getAltId(), firstStop.getOutDateTime(),
						lastStop.getAltId(), lastStop.getInDateTime()));
				journeyIdBuilder.add(tsd.getTripSectionId());
			}
		}

		journeyDesc = sb.toString();
		journeyId = new CrwsJourneyId(journeyIdBuilder.build());
	}

	private void executeCrwsMapConnectionIfCan(boolean refreshGuiIfData) {
		// Fetches only when there is a result with a non-empty combination id, no task of the same
		// name is already running (so replies are never duplicated), and the feature is enabled in
		// shared preferences.
		if (result != null
				&& !TextUtils.isEmpty(result.getCrwsCombId())
				&& !getTaskHandler().containsTask("TASK_CRWS_MAP_CONNECTION")
				&& gct.getSharedPrefDb().getCrwsEnabled()) {

			if (journey == null) {
				// The cache is consulted only when nothing is held in memory, for example on first
				// display.
				journey = gct.getCrwsAppDataCache().getJourneyIfCan(getJourneyId());
			}

			// cached journey is reused for 45 seconds
			if (journey == null || Math.abs(SystemClock.elapsedRealtime() - journey.getTimeStamp()) >= 45000L) {
				// Refetches when the age is at least 45000 ms of elapsedRealtime. For a timestamp
				// of 100000, a clock of 144999 reuses the journey and 145000 refetches. The
				// request carries the combination id and the derived description.
				CrwsMapConnectionAuxDescParam param = new CrwsMapConnectionAuxDescParam(
						result.getCrwsCombId(), getJourneyDesc(), -1, 28672, 4, null, 3435993309219L);

				txtPrice.getContext();
				txtPrice.setVisibility(View.VISIBLE);
				// While loading, shows either the loading text or the old price followed by three
				// dots.
				if (journey == null || TextUtils.isEmpty(journey.getPrice())) {
					txtPrice.setText(R.string.cgt_fj_detail_loading_info_crws);
					txtPrice.setTextColor(txtPrice.getResources().getColor(R.color.text_tertiary));
				}
				else {
					txtPrice.setText(getPriceText(true));
					txtPrice.setTextColor(txtPrice.getResources().getColor(R.color.primary_light));
				}

				// The reply arrives in onTaskCompleted, which stores the journey and redraws.
				getTaskHandler().executeTask("TASK_CRWS_MAP_CONNECTION", param, null, true);
			}
			else if (refreshGuiIfData) {
				refreshCrwsJourneyGui(true);
			}
		}
	}

	/**
	 * With no journey, onlyIfFail true shows the failure message and false hides the price line;
	 * the restrictions button is hidden in both cases.
	 */
	private void refreshCrwsJourneyGui(boolean onlyIfFail) {
		if (journey != null) {
			refreshTripStopNotes();
			refreshTripDelays();

			if (!TextUtils.isEmpty(journey.getPrice())) {
				txtPrice.setVisibility(View.VISIBLE);
				txtPrice.setText(getPriceText(false));
				txtPrice.setTextColor(txtPrice.getResources().getColor(R.color.primary_light));
			}
			else {
				txtPrice.setVisibility(View.GONE);
			}
			btnRestrictions.setup(this, journey.getRestrictions());
		}
		else {
			if (onlyIfFail) {
				txtPrice.setVisibility(View.VISIBLE);
				txtPrice.setText(getString(R.string.cgt_fj_detail_loading_info_crws_failed));
				txtPrice.setTextColor(txtPrice.getResources().getColor(R.color.text_tertiary));
			}
			else {
				txtPrice.setVisibility(View.GONE);
			}
			btnRestrictions.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds HTML: a bold localized label and ": ", then the price, plus the three-dots string
	 * when pridatTriTecky is true, which is the case while a refetch is running. Needs a non-null
	 * journey.
	 */
	private CharSequence getPriceText(boolean pridatTriTecky) {
		return CustomHtml.fromHtmlWithCustomSpans(txtPrice.getContext(),
				CustomHtml.getBoldTag(txtPrice.getContext().getString(R.string.cgt_fj_detail_price) + ": ") +
				journey.getPrice() + (pridatTriTecky ? (txtPrice.getContext().getString(R.string.three_dots)) : ""));
	}
}
