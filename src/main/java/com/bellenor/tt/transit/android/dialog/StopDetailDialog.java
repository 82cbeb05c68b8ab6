/*
 * Shows a dialog for one place: a station or stop gets its upcoming departures, any other place
 * gets the stations around it. onCreateDialog builds the buttons, then either redraws a result
 * restored from the saved state or starts a named background task through the task handler.
 * onTaskCompleted passes the task result to the matching setResult overload, which rebuilds the
 * table rows and stores the result for onSaveInstanceState. The neutral button saves or deletes
 * the place as a user place; saving goes through a naming dialog that reports back through
 * onNameUserPlaceCandidateDialogDone.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.style.Html;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class StopDetailDialog extends BaseDialogFragmentExt implements TaskInterfaces.ITaskResultListener, NameUserPlaceCandidateDialog.OnNameUserPlaceCandidateDialogDone {

	public static final String GA_CATEGORY = "StopDetail";
	/**
	 * Also the key under which SavedState is put into and read from the instance-state bundle.
	 */
	public static final String FRAGMENT_TAG = StopDetailDialog.class.getName();

	/**
	 * Task names serve both as keys in the task handler and to pick the result type in
	 * onTaskCompleted.
	 */
	private static final String TASK_FIND_STATIONS = "TASK_FIND_STATIONS";
	private static final String TASK_FIND_DEPARTURES = "TASK_FIND_DEPARTURES";

	private String fragmentTag;
	private GlobalContext gct;
	private TaskHandler taskHandler;
	private StopDetailDialogParam paramFragment;
	private LoadingView loadingView;
	private ScrollView scrollView;
	private TableLayout table;
	private TextView subtitle;
	/**
	 * One holder per departure row built by the departures setResult; cleared whenever the table
	 * is rebuilt.
	 */
	private final ArrayList<TripHolder> tripHolders = new ArrayList<>();
	/**
	 * The place actually shown, which is the repaired user place id when the places database
	 * returns one, else the id from the arguments.
	 */
	private CmnPlaces.IPlaceId place;

	/**
	 * Last shown result of either kind; null while a search is pending, and written to the saved
	 * state as an optional value.
	 */
	private CmnFuncBase.Result result;


	/**
	 * Arguments of the dialog, stored in the fragment arguments by newInstance and read back in
	 * onCreateDialog.
	 */
	public static class StopDetailDialogParam extends ApiBase.ApiParcelable {

		public final CmnClasses.IGroupId groupId;
		public final CmnPlaces.IPlaceId placeId;
		public final String name;
		public final LocPoint currentLocPoint;
		public final DateTime startDateTime;

		public static final ApiBase.ApiCreator<StopDetailDialogParam> CREATOR = new ApiBase.ApiCreator<StopDetailDialogParam>() {
			@Override
			public StopDetailDialogParam create(ApiDataIO.ApiDataInput input) {
				return new StopDetailDialogParam(input);
			}
			@Override
			public StopDetailDialogParam[] newArray(int size) {
				return new StopDetailDialogParam[size];
			}
		};

		public StopDetailDialogParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, String name, LocPoint currentLocPoint, DateTime startDateTime) {
			this.groupId = groupId;
			this.placeId = placeId;
			this.name = name;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = startDateTime;
		}

		/**
		 * Reads fields in exactly the order save writes them; changing one side without the other
		 * corrupts every field read after the change.
		 */
		public StopDetailDialogParam(ApiDataIO.ApiDataInput input) {
			this.groupId = (CmnClasses.IGroupId) input.readParcelableWithName();
			this.placeId = (CmnPlaces.IPlaceId) input.readParcelableWithName();
			this.name = input.readString();
			this.currentLocPoint = input.readObject(LocPoint.CREATOR);
			this.startDateTime = input.readDateTime();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int apiFlags) {
			output.writeWithName(groupId, apiFlags);
			output.writeWithName(placeId, apiFlags);
			output.write(name);
			output.write(currentLocPoint, apiFlags);
			output.write(startDateTime);
		}
	}
	/**
	 * Holds only the last result, so a re-created dialog can redraw it without searching again.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {

		private final CmnFuncBase.Result result;

		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO.ApiDataInput input) {
				return new SavedState(input);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(CmnFuncBase.Result result) {
			this.result = result;
		}
		public SavedState(ApiDataIO.ApiDataInput input) {
			// Optional read, matching writeOptWithName, so a null result from a dialog still
			// loading round-trips as null.
			this.result = (CmnFuncBase.Result) input.readOptParcelableWithName();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int apiFlags) {
			output.writeOptWithName(result, apiFlags);
		}
		public CmnFuncBase.Result getResult() {
			return result;
		}
	}

	public StopDetailDialog() {

	}
	/**
	 * The parameter travels as a fragment argument, so it survives re-creation of the fragment.
	 */
	public static StopDetailDialog newInstance(StopDetailDialogParam paramFragment) {
		return FragmentUtils.setArgumentParcelable(new StopDetailDialog(), paramFragment);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

		fragmentTag = FragmentUtils.getNestedTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		paramFragment = (StopDetailDialogParam) FragmentUtils.getArgumentParcelable(this);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.stop_detail_dialog, null);
		loadingView = (LoadingView) view.findViewById(R.id.loading_view);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        table = (TableLayout) view.findViewById(R.id.table);
        subtitle = (TextView) view.findViewById(R.id.subtitle);

		// A null from tryFixUserPlaceId means no fix applies, and the original id is kept.
		CmnPlaces.IPlaceId tmpPlaceId = gct.getPlacesDb().tryFixUserPlaceId(paramFragment.placeId);
		place = tmpPlaceId != null ? tmpPlaceId : paramFragment.placeId;

		// places with flag 1 or 2 show departures, others the stations around them
		int ds = place.getFlags() & (CmnPlaces.IPlaceId.FLAG_STATION | CmnPlaces.IPlaceId.FLAG_STOP);
		boolean departures = ds != 0;
		// Custom places supply their own name from the global context; other places use the name
		// passed in the parameter.
		String title = (place instanceof CmnPlaces.ICustomPlace) ? ((CmnPlaces.ICustomPlace)place).getName(gct) : paramFragment.name;
		builder.setTitle(title);
		builder.setView(view);
		builder.setPositiveButton(R.string.close, (dialog, which) -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", 0);
			dismiss();
		});
		// A candidate not yet stored gets a Save button, a stored user place gets a Delete button,
		// and any other place gets no neutral button.
		if ((place instanceof CustomPlaces.IUserPlaceCandidate) && !gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate) place)) {
			builder.setNeutralButton(R.string.fd_detail_user_place_save, (dialog, which) -> {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Save", "", 0);

				// The naming dialog is opened only while this fragment is resumed and the feature
				// check passes.
				if (isResumed() && gct.checkCanUseAppFeature(getActivity(), 32L)) {
					NameUserPlaceCandidateDialog df = NameUserPlaceCandidateDialog.newInstance((CustomPlaces.IUserPlaceCandidate) place);
					df.setTargetFragment(StopDetailDialog.this, 0);
					// This dialog is removed in the same transaction that shows the naming dialog,
					// and the transaction goes on the back stack, so Back restores this dialog.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(StopDetailDialog.this);
					ft.addToBackStack(null);
					df.show(ft, NameUserPlaceCandidateDialog.FRAGMENT_TAG);
				}
			});
		}
		else if ((place instanceof CustomPlaces.IUserPlace) && gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)place).getOrigPlace())) {
			// Deleting removes the original place the user place wraps, the same object the
			// containsUserPlace check above looked for.
			final CustomPlaces.IUserPlace finalUserPlace = (CustomPlaces.IUserPlace) place;
			builder.setNeutralButton(R.string.fd_detail_user_place_delete, (dialog, which) -> {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Delete", "", 0);
				gct.getPlacesDb().removeUserPlace(finalUserPlace.getOrigPlace());
				StopDetailDialog.this.dismiss();
			});
		}
		// Always passes true, so the switch to the preview screen happens without a further
		// prompt.
		builder.setNegativeButton(R.string.stop_detail_switch_to_stations, (dialog, which) -> switchToStationsIfConfirmed(true));

		// Cleared first so that, when nothing is restored, the check below starts a search.
		result = null;
		if (savedInstanceState != null) {
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);

			// Any restored result that is not a departures result is cast to the stations-around
			// result; force redraws the rows unconditionally.
			if(state.getResult() != null) {
				if (state.getResult() instanceof CmnFindDeparturesAlg.FdFindDeparturesResult) {
					this.setResult((CmnFindDeparturesAlg.FdFindDeparturesResult)state.getResult(), true);
				} else {
					this.setResult((CmnFindDeparturesAlg.FdFindStationsAroundResult)state.getResult(), true);
				}
			}
		}

		// With no result, the loading view replaces the table, and every table row but the first
		// is removed before a search starts.
		if(result == null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.loading);
			scrollView.setVisibility(View.GONE);

			while (this.table.getChildCount() > 1) this.table.removeViewAt(this.table.getChildCount() - 1);
			tripHolders.clear();

			if(departures) {
				// The task handler comes from the view model loaded for this fragment; a task
				// already registered under this name is not started a second time, and its result
				// still arrives through onTaskCompleted.
				if (!taskHandler.containsTask(TASK_FIND_DEPARTURES)) {
					// A start time equal to the minimum date constant means no time was chosen, so
					// the current time is used instead.
					CmnFindDeparturesAlg.FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
							gct.getFactory().createFdAlgId(paramFragment.groupId),
							place, null, paramFragment.currentLocPoint, paramFragment.startDateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? new DateTime() : paramFragment.startDateTime, false, true, null);
					taskHandler.executeTask(TASK_FIND_DEPARTURES, param, null, true);
				}
			} else {
				if (!taskHandler.containsTask(TASK_FIND_STATIONS)) {
					CmnFindDeparturesAlg.FdFindStationsAroundParam param = gct.getFactory().createFdFindStationsAroundParam(
							paramFragment.groupId, place, paramFragment.currentLocPoint);
					taskHandler.executeTask(TASK_FIND_STATIONS, param, null, true);
				}
			}
		}

		// Sent only on first creation, not when the dialog is rebuilt from saved state.
		if(savedInstanceState == null) gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);

		return builder.create();
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current result even when it is null, which SavedState writes as an optional
		// value.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(result));
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
	}

	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult taskResult, Bundle taskState) {
		// Sends an analytics event with the item count or the error id, then redraws; an unknown
		// task name throws.
		if (taskName.equals(TASK_FIND_DEPARTURES)) {
			CmnFindDeparturesAlg.FdFindDeparturesResult result = (CmnFindDeparturesAlg.FdFindDeparturesResult) taskResult;
			if (result.isValidResult()) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDepartures", "", result.trips.size());
			} else {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDeparturesErr", result.getError().getGoogleAnalyticsId(), 0);
			}

			setResult(result, false);
		}
		else if (taskName.equals(TASK_FIND_STATIONS)) {
			CmnFindDeparturesAlg.FdFindStationsAroundResult result = (CmnFindDeparturesAlg.FdFindStationsAroundResult) taskResult;
			if (result.isValidResult()) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundStations", "", result.stations.size());
			} else {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundStationsErr", result.getError().getGoogleAnalyticsId(), 0);
			}

			setResult(result, false);
		}
		else throw new RuntimeException("Not implemented");
	}
	@Override
	public void onNameUserPlaceCandidateDialogDone(boolean cancel, CustomPlaces.IUserPlaceCandidate candidate, String name, String description) {
		// The user place is stored only when the naming dialog was not cancelled.
		if (!cancel) gct.getPlacesDb().addUserPlace(candidate, name, description);
	}


	/**
	 * Rebuilds the departure table from result unless it equals the stored one, where a null
	 * stored result counts as different; force skips that check.
	 */
	private void setResult(CmnFindDeparturesAlg.FdFindDeparturesResult result, boolean force) {
		if(force || !EqualsUtils.equalsCheckNull(this.result, result)) {
			this.result = result;
			FragmentActivity activity = getActivity();

            while (this.table.getChildCount() > 1) this.table.removeViewAt(this.table.getChildCount() - 1);
			// Every row after the first is removed and the holders are dropped, so repeated calls
			// never pile rows up.
			tripHolders.clear();

			// An invalid result hides the table and shows the error message in the loading view
			// with its progress bar off.
			if (!result.isValidResult()) {
				loadingView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(result.getError().getMsg(gct));
			} else {
				loadingView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);

				// The placeholder ^d^ in the subtitle string is replaced by the bold start time
				// taken from the result's own parameter.
				subtitle.setText(Html.fromHtml(getString(R.string.stop_detail_deps_after)
						.replace("^d^", CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(getActivity(), result.getParam().startDateTime)))));

				LayoutInflater inflater = getActivity().getLayoutInflater();
				// Adds one row per trip, in the order of result.trips: name with icon and notes,
				// direction, and bold departure time.
				for(int i = 0; i < result.trips.size(); i++) {
					CmnFindDeparturesAlg.FdTrip trip = result.trips.get(i);

					View rowView = inflater.inflate(R.layout.fd_preview_stop_row, table, false);

					TripHolder tripHolder = new TripHolder(
							(TextView) rowView.findViewById(R.id.trip_name),
							(TextView) rowView.findViewById(R.id.stop_name),
							(TextView) rowView.findViewById(R.id.stop_time));
					// The holder is kept both as the row tag and in tripHolders.
					rowView.setTag(tripHolder);

					tripHolder.getTripName().setText(CustomHtml.fromSimpleVehName(activity, trip.tripName.getBaseShortName(), trip.styledIcon, trip.symbolNotes, true, true, trip.tripName.hasIdsRouteName()));
					tripHolder.getStopName().setText(trip.direction);
					tripHolder.getStopTime().setText(CustomHtml.fromHtml(activity, CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(activity, trip.getDateTime()))));

					table.addView(rowView);
					tripHolders.add(tripHolder);
				}
			}
		}
	}
	/**
	 * Rebuilds the stations table in the same way, with one name row per station and no holders.
	 */
	private void setResult(CmnFindDeparturesAlg.FdFindStationsAroundResult result, boolean force) {
		if(force || !EqualsUtils.equalsCheckNull(this.result, result)) {
			this.result = result;
			getActivity();

			while (this.table.getChildCount() > 1) this.table.removeViewAt(this.table.getChildCount() - 1);
			tripHolders.clear();

			if (result.isValidResult()) {
				loadingView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);

				subtitle.setText(getString(R.string.stop_detail_stations_around));

				LayoutInflater inflater = getActivity().getLayoutInflater();
				int cc = 0;
				for(CmnFindDeparturesAlg.FdStation station : result.stations) {
					// cc++ compares the value before the increment, so stations at indexes 0 to 25
					// are shown, 26 in all; at index 26 a row with three dots is added instead and
					// the loop stops, while a list of exactly 26 gets no dots row.
					if (cc++ > 25) {
						View rowView = inflater.inflate(R.layout.stop_detail_dialog_station_row, table, false);

						TextView tvIcon = (TextView) rowView.findViewById(R.id.icon_tns);
						TextView tvName = (TextView) rowView.findViewById(R.id.name);

						tvIcon.setText(R.string.three_dots);
						tvName.setText("");

						table.addView(rowView);
						break;
					}
					View rowView = inflater.inflate(R.layout.stop_detail_dialog_station_row, table, false);

					TextView tvIcon = (TextView) rowView.findViewById(R.id.icon_tns);
					TextView tvName = (TextView) rowView.findViewById(R.id.name);

					tvIcon.setText("");
					tvName.setText(station.name);

					table.addView(rowView);
				}
			}
			else {
				loadingView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(result.getError().getMsg(gct));
			}
		}
	}
	/**
	 * Logs the choice with value 1 or 0 and, when confirmed, opens the main activity on the
	 * preview screen for the same place, location and start time.
	 */
	private void switchToStationsIfConfirmed(boolean confirmed) {
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnConfirm:SwitchToStations", "", confirmed ? 1 : 0);

		if(confirmed) {
			startActivity(MainActivity.createIntent(getContext(), null, new FdPreviewFragment.FdPreviewFragmentParam(place, paramFragment.currentLocPoint, paramFragment.startDateTime)));
		}
	}

	/**
	 * Keeps the three text views of one departure row so their text can be set without repeated
	 * lookups.
	 */
	private static class TripHolder {
		private final TextView tripName;
		private final TextView stopName;
		private final TextView stopTime;

		public TripHolder(TextView tripName, TextView stopName, TextView stopTime) {
			this.tripName = tripName;
			this.stopName = stopName;
			this.stopTime = stopTime;
		}

		public TextView getTripName() {
			return tripName;
		}
		public TextView getStopName() {
			return stopName;
		}
		public TextView getStopTime() {
			return stopTime;
		}
	}
}
