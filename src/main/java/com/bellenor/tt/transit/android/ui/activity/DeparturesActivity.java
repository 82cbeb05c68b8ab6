/*
 * Builds and runs a departure search form: a timetable selection, a path of one or two places (a
 * station and an optional direction), a date and time, an arrival flag and forbidden vehicle
 * categories. The search button or a recent-search click hands these to DeparturesFoundActivity
 * and records them as a recent search. Whenever the selected timetables change, three helper
 * objects acquire API handles: the vehicle-category group handle gates GetVehicleCatsTask, the
 * "from" autocomplete handle checks stored POI places and may fill in the current location, and
 * the opposite handle fills the other end of a two-place path. The helpers and a pending task are
 * carried across configuration changes through the non-configuration instance map, while the form
 * contents travel in the InstanceState parcelable. A search that uses the current location first
 * waits for a location fix behind a progress dialog.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcSuggestion;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAcSuggestionsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAcSuggestionsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetPoiParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetPoiResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetVehicleCatsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetVehicleCatsResult;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.ui.activity.RoutingServiceActivity.HandleHelperAcRS;
import com.bellenor.tt.transit.android.ui.activity.RoutingServiceActivity.HandleHelperGroupRS;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper.OnHandleConfirmedListener;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper.OnHandleUnableToConfirmListener;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.ActionBarButtonType;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.ActionBarType;
import com.bellenor.tt.transit.android.ui.widget.ActionBar.OnActionBarButtonClickListener;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams.OnDirSelectorVisibilityChangedListener;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams.OnMyLocationStateChangedListener;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams.OnPathChangedListener;
import com.bellenor.tt.transit.android.ui.widget.DeparturesParams.OnPlaceSelectorLineEditTextClickListener;
import com.bellenor.tt.transit.android.ui.widget.RecentDepartureSearches;
import com.bellenor.tt.transit.android.ui.widget.RecentDepartureSearches.OnRecentDepartureSearchActionListener;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelector.OnTimetableAddListener;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelector.OnTimetablesChangedListener;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelectorLine.OnGetOtherTimetablesClickListener;
import com.bellenor.tt.transit.android.ui.widget.VehicleCatList;
import com.bellenor.tt.transit.android.ui.widget.WheelDateTimePicker;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Params.AcParams;
import com.bellenor.tt.transit.android.utils.Params.FdParams;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.bellenor.tt.transit.android.utils.Places.Poi;
import com.bellenor.tt.transit.android.utils.RecentDepartureSearchItem;
import com.bellenor.tt.transit.android.utils.RecentTimetables;
import com.bellenor.tt.transit.android.utils.UserLocationGetter;
import com.bellenor.tt.transit.android.utils.UserLocationGetter.OnLocationFixListener;
import com.bellenor.tt.transit.android.utils.Utility;
import com.bellenor.tt.transit.android.utils.Utility.OnWheelDateTimePickerDialogDismissListener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateTime;

/**
 * Extends AllTtInfosActivity, whose onTtInfosRefreshed and onRoutingServiceConnected callbacks are
 * overridden here to fill the timetable list and to re-check whether the vehicle-category task can
 * run.
 */
public class DeparturesActivity extends AllTtInfosActivity {
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog
	 * refreshes the date picker before it is shown again.
	 */
	private static final int DIALOG_ADD_TIMETABLE = 0;
	private static final int DIALOG_DATETIME = 1;
	private static final int DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION = 2;
	
	/**
	 * Both constants are passed as the first two AcParams arguments in every autocomplete request
	 * this activity makes, including the one sent to AutocompleteActivity.
	 */
	private static final int POI_CAT_FLAGS_ANY = -5;
	private static final int POI_CAT_FLAGS_NONE = 44;
	
	/**
	 * Request code that onActivityResult matches to recognise the place returned by
	 * AutocompleteActivity.
	 */
	private static final int AUTOCOMPLETE_REQUEST = 1;
	
	/**
	 * Bundle key under which onSaveInstanceState stores the InstanceState parcel and onCreate
	 * reads it back.
	 */
	private static final String BUNDLE_INSTANCE_STATE = "departuresActivityInstanceState";
	
		
	private ScrollView scrollView;
	private DeparturesParams departuresParams;
	private RecentDepartureSearches recentDepartureSearches;
	/**
	 * Started while the path contains "my location" (in onStart and when that place is selected)
	 * and stopped on deselection, in onStop and in onDestroy; prepareFindDepartures also uses it
	 * to wait for a single sufficient fix.
	 */
	private UserLocationGetter userFineLocationGetter;
	
	/**
	 * Set once a timetable selection has been applied, either from saved state or from
	 * RecentTimetables, so that a later onTtInfosRefreshed does not overwrite it. onPause resets
	 * it, and the selection it just saved is then reapplied on the next refresh.
	 */
	private boolean selectedTtsAlreadySet = false;
	/**
	 * Set just before AutocompleteActivity is launched so that the onStop it triggers keeps the
	 * location getter running; every onStop clears it again.
	 */
	private boolean isStartingAutocompleteActivity;
	/**
	 * Place line that the autocomplete result is written into; it is saved in InstanceState
	 * because the activity can be recreated while the picker is open.
	 */
	private int acResultPlaceSelectorLineIndex;
	/**
	 * Position reported by TimetableSelector when the add dialog opens; the dialog's click handler
	 * reads it to insert the chosen timetable there.
	 */
	private int timetableAddIndex;
	/**
	 * Forbidden category ids that arrived before the category lists were loaded;
	 * GetVehicleCatsTask.onPostExecute takes them, clears this field and applies them after the
	 * categories are set.
	 */
	private ImmutableList<ImmutableList<Integer>> tempForbiddenVehicleCatIds;
	
	private HandleHelperGroupRS handleHelperVehCats;
	/**
	 * The "from" helper is acquired on every timetable change, and the opposite helper whenever
	 * tryGenerateOpposite finds a single filled place in a two-line path.
	 */
	private HandleHelperAcRS handleHelperAcFrom, handleHelperAcOpposite;	
	/**
	 * Holds at most one task. It is replaced on every timetable change, moved into the retained
	 * map on a configuration change, and set back to null by onPostExecute.
	 */
	private GetVehicleCatsTask getVehicleCatsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.departures_activity);
		
		userFineLocationGetter = new UserLocationGetter(this, true);
		
		scrollView = (ScrollView) findViewById(R.id.departures_scroll_view);
		
		departuresParams = (DeparturesParams)findViewById(R.id.departures_params);
		
		recentDepartureSearches = (RecentDepartureSearches)findViewById(R.id.recent_departure_searches);
		// The argument is true only when the activity starts without saved state.
		recentDepartureSearches.load(savedInstanceState == null);
		recentDepartureSearches.setOnRecentDepartureSearchClickListener(new OnRecentDepartureSearchActionListener() {
			@Override
			public void onRecentDepartureSearchClick(RecentDepartureSearchItem item) {
				// A click runs the stored search at once and also copies its values into the form,
				// so the user comes back to a form showing that search.
				prepareFindDepartures(item.getTtIdents().toArray(new String[item.getTtIdents().size()]), item.getFdParams());
				fillForm(item);
			}			
			
			@Override
			public void onRecentDepartureSearchEditClick(RecentDepartureSearchItem item) {
				fillForm(item);
			}						
		});
		
		departuresParams.getTimetableSelector().setOnTimetablesChangedListener(new OnTimetablesChangedListener() {
			@Override
			public void onTimetablesChanged() {
				ImmutableList<ApiTtInfo> ttInfos = departuresParams.getTimetableSelector().getSelectedTtInfos();
				// A null list from the selector clears the path instead of reloading categories
				// and handles.
				if (ttInfos != null) {
					// Refreshnu zoznam dopravcov
					ImmutableList.Builder<String> b = new ImmutableList.Builder<String>();
					for (ApiTtInfo t : ttInfos) b.add(t.getIdent());
					final ImmutableList<String> idents = b.build();
					
					// handleHelperVehCats
					handleHelperVehCats.acquireGroupHandle(idents);
					
					// handleHelperAcFrom
					ImmutableList<Place> tmp = ImmutableList.of();
					// The "from" request uses empty search text, the flag set to true, the
					// recent-search history places and empty lists in the other three place slots;
					// its result is handled by the confirmed listener set further down.
					handleHelperAcFrom.acquireHandle(idents, new AcParams(POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, "", true, tmp, recentDepartureSearches.generateHistPlaces(), tmp, tmp));
					
					// vehicle cats						
					if (getVehicleCatsTask != null) {
						getVehicleCatsTask.detach();
						getVehicleCatsTask = null;
					}
					getVehicleCatsTask = new GetVehicleCatsTask();
					getVehicleCatsTask.attach(DeparturesActivity.this);
					// One category list per selected timetable, in selection order; all are put
					// into the loading state until GetVehicleCatsTask delivers the categories.
					departuresParams.getExtParams().getVehicleCatListCont().clearAllVehicleCatLists();
					for (int i = 0; i < ttInfos.size(); i++) departuresParams.getExtParams().getVehicleCatListCont().addVehicleCatList(i, ttInfos.get(i).getIdent(), ttInfos.get(i).getName());
					departuresParams.getExtParams().getVehicleCatListCont().setLoading();					
					executeTasksIfReady();
				}
				else {
					departuresParams.clearPath();
				}
			}
		});
		departuresParams.getTimetableSelector().setOnTimetableAddListener(new OnTimetableAddListener() {
			@Override
			public void onTimetableAdd(int index) {
				timetableAddIndex = index;
				showDialog(DIALOG_ADD_TIMETABLE);
			}
		});
		departuresParams.getTimetableSelector().setOnGetOtherTimetablesClickListener(new OnGetOtherTimetablesClickListener() {
			@Override
			public void onGetOtherTimetablesClick() {
				goTimetables();			
			}
		});
		
		departuresParams.getDateTimeSelector().setOnEditTextClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATETIME);
			}
		});
		
		departuresParams.setOnMyLocationStateChangedListener(new OnMyLocationStateChangedListener() {
			@Override
			public void onMyLocationSelected(int placeSelectorLineIndex) {
				userFineLocationGetter.start();
			}			
			
			@Override
			public void onMyLocationDeselected(int placeSelectorLineIndex) {
				userFineLocationGetter.stop();
			}
		});
		
		departuresParams.setOnPlaceSelectorLineEditTextClickListener(new OnPlaceSelectorLineEditTextClickListener() {
			@Override
			public void onPlaceSelectorLineEditTextClick(int placeSelectorLineIndex) {
				
				String[] idents = departuresParams.getTimetableSelector().generateSelectedTtIdents();
				
				// A null ident array means no timetables can be passed to the picker, so a warning
				// is shown instead.
				if (idents != null) {
					Intent intent = new Intent(DeparturesActivity.this, AutocompleteActivity.class);
						
					acResultPlaceSelectorLineIndex = placeSelectorLineIndex;
					
					Place origPlace = departuresParams.getPlace(placeSelectorLineIndex);
					ImmutableList<Place> histPlaces;
					// For the second line, once the first place is set, the history offers places
					// opposite to the first one; otherwise it offers the general history.
					if (placeSelectorLineIndex == 1 && departuresParams.getPlace(0) != null) {
						histPlaces = recentDepartureSearches.generateHistPlacesOpposite(departuresParams.getPlace(0));
					} else {
						histPlaces = recentDepartureSearches.generateHistPlaces();
					}
					ImmutableList<Place> emptyPlaces = ImmutableList.of();
					
					intent.putExtra("ttIdents", idents);
					// The current text of the place prefills the picker (empty when the line has
					// no place), and the boolean flag is true only for the first line.
					intent.putExtra("acParams", new AcParams(
						POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, 
						origPlace != null ? origPlace.getText(DeparturesActivity.this) : "", 
						placeSelectorLineIndex == 0,
						emptyPlaces, histPlaces, emptyPlaces, emptyPlaces));
	
					// Without this flag the onStop caused by the picker would stop the location
					// getter while "my location" is still in use.
					isStartingAutocompleteActivity = true;
					startActivityForResult(intent, AUTOCOMPLETE_REQUEST);	
				}
				else {
					showWarningMessage(getString(R.string.must_download_tts_first));
				}
			}
		});
		departuresParams.setOnPathChangedListener(new OnPathChangedListener() {
			@Override
			public void onPathChanged() {
				// Opposite generation only makes sense when there are two place lines to fill.
				if (departuresParams.getPlaceSelectorLinesCount() == 2) {
					tryGenerateOpposite();
				}				
			}
		});
		departuresParams.setOnDirSelectorVisibilityChangedListener(new OnDirSelectorVisibilityChangedListener() {
			@Override
			public void onDirSelectorVisibilityChanged(boolean visible) {
				// The action bar's reverse button depends on the number of place lines, so the bar
				// is rebuilt whenever direction visibility changes.
				setupActionBar();
			}
		});
		
		departuresParams.getSearchButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] idents = departuresParams.getTimetableSelector().generateSelectedTtIdents();
				Place place = departuresParams.getStation();
				
				// Nothing happens unless both timetables and a station are present. A null date
				// tells the search to use the current time; the first FdParams argument is always
				// null here.
				if (idents != null && place != null) {
					prepareFindDepartures(idents, 
							new FdParams(null, place, departuresParams.getDirection(), 
									departuresParams.getDateTimeSelector().getIsNow() ? null : departuresParams.getDateTimeSelector().getDateTime(),
									departuresParams.getExtParams().getByArrival(),
									true,
									departuresParams.getExtParams().getVehicleCatListCont().generateForbiddenVehicleCatIds()));
				}
			}
		});
		
		// Handle helpers
		ImmutableMap<Integer,Object> map = getLastNonConfigurationInstance();
		// A non-null map comes from the instance torn down by a configuration change; the helpers
		// are reused as they are and a retained task is reattached. Otherwise fresh helpers are
		// created.
		if (map != null){
			handleHelperVehCats = (HandleHelperGroupRS)map.get(R.id.group_handle_activity_helper);
			handleHelperAcFrom = (HandleHelperAcRS)map.get(R.id.ac_from_handle_activity_helper);
			handleHelperAcOpposite = (HandleHelperAcRS)map.get(R.id.ac_to_handle_activity_helper);
			
			if (map.containsKey(R.id.get_vehicle_cats_task)) {
				getVehicleCatsTask = (GetVehicleCatsTask)map.get(R.id.get_vehicle_cats_task);
				// attach throws if the task already has an activity;
				// onRetainNonConfigurationInstance detached it before storing it, so this call
				// succeeds.
				getVehicleCatsTask.attach(this);
			}
		}
		else {
			handleHelperVehCats = new HandleHelperGroupRS();
			handleHelperAcFrom = new HandleHelperAcRS();
			handleHelperAcOpposite = new HandleHelperAcRS();
		}		
		
		// Listeners are set on every creation, including for retained helpers, because these
		// anonymous classes capture this activity instance.
		handleHelperVehCats.attach(this);
		handleHelperVehCats.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// Once the group handle is confirmed, a pending vehicle-category task can run.
				executeTasksIfReady();	
			}
		});
		handleHelperVehCats.setOnHandleUnableToConfirmListener(new OnHandleUnableToConfirmListener() {
			@Override
			public void onHandleUnableToConfirm() {
				showErrorMessageAndExit(getString(R.string.cannot_load_data_files));
			}
		});
		handleHelperAcFrom.attach(this);
		handleHelperAcFrom.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// Otestujem korektnost vybranych Places
				for (int i = 0; i < departuresParams.getPlaceSelectorLinesCount(); i++) {
					Place p = departuresParams.getPlace(i);
					
					if (p != null && p instanceof Poi) {
						boolean poiFound = false;
						if(isRoutingServiceBound()) {
							ApiGetPoiResult res = getApiFunc().getPoiGroup(new ApiGetPoiParam(Utility.getCurrentLangAbbrev(DeparturesActivity.this), Utility.getScreenDensity(DeparturesActivity.this), handleHelperAcFrom.getGroupHandle(), ((Poi)p).getId()));
							if (res.getErrorCode() != ApiBase.ApiFuncErrorCode.ITEM_NOT_FOUND) {
								poiFound = true;
							}
						}
						if (!poiFound) {
							departuresParams.setPlace(i, null, false, true);
						}							
					}
				} 
				
				// Try get current location				
				if (departuresParams.getIsOverwritablePath()) {
					Places.Location myLocation = UserLocationGetter.tryGetCurrentLocation(DeparturesActivity.this);
					ApiGetAcSuggestionsResult res = getApiFunc().getSuggestionsAcGroup(
						new ApiGetAcSuggestionsParam(
								Utility.getCurrentLangAbbrev(DeparturesActivity.this),
								Utility.getScreenDensity(DeparturesActivity.this),
								handle,
								"",
								myLocation != null ? myLocation.createApiLocation() : null,
								-1
					));
					if (res.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && res.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE && res.getAcSuggestions().size() > 0)				 
					{
						Place placeFrom = handleHelperAcFrom.getLastAcParams().getPlaceFromApiSuggestion(res.getAcSuggestions().get(0));
						departuresParams.setPlace(0, placeFrom, true, true);
					}
				}
				
				// Runs after place 0 may have changed, so the opposite is generated from the
				// updated path; the "from" handle is then released because it is no longer needed.
				tryGenerateOpposite();
				
				handleHelperAcFrom.releaseAcHandle();
			}			
		});
		handleHelperAcOpposite.attach(this);
		handleHelperAcOpposite.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// The one filled place of a two-line path; the first suggestion goes into
				// whichever line that place does not occupy.
				Place p = departuresParams.getTwoPlacePathSinglePlace();
				if (p != null) {
					ApiGetAcSuggestionsResult res = getApiFunc().getSuggestionsAcGroup(
						new ApiGetAcSuggestionsParam(
								Utility.getCurrentLangAbbrev(DeparturesActivity.this),
								Utility.getScreenDensity(DeparturesActivity.this),
								handle,
								"",
								null,
								-1
					));
					if (res.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && res.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE && res.getAcSuggestions().size() > 0)				 
					{
						ApiAcSuggestion s = res.getAcSuggestions().get(0);
						Place autogeneratedPlaceFrom = handleHelperAcOpposite.getLastAcParams().getPlaceFromApiSuggestion(s);
						if (p.equals(departuresParams.getPlace(0))) {
							departuresParams.setPlace(1, autogeneratedPlaceFrom, true, true);
						}
						else {
							departuresParams.setPlace(0, autogeneratedPlaceFrom, true, true);
						}
					}
				}
				
				handleHelperAcOpposite.releaseAcHandle();
			}
		});
				
		
		
		// Instance state
		if (savedInstanceState != null) {
			// The timetable list is restored before the selection so the selection refers to
			// loaded entries; setting selectedTtsAlreadySet keeps onTtInfosRefreshed from
			// replacing it with recent timetables.
			InstanceState instanceState = (InstanceState)savedInstanceState.get(BUNDLE_INSTANCE_STATE);
			if (instanceState.getTtInfos() != null) {
				departuresParams.getTimetableSelector().getTimetablesAdapter().refreshTimetables(instanceState.getTtInfos());
				if (instanceState.getSelectedTtIdents() != null) {
					departuresParams.getTimetableSelector().setSelectedTimetables(instanceState.getSelectedTtIdents());
					selectedTtsAlreadySet = true;
				}
			}
			if (instanceState.getPath() != null) {
				departuresParams.setPathInclNulls(instanceState.getPath(), instanceState.getPlaceIsWeekSets());
			}
			// A null saved date means the form was set to "now".
			if (instanceState.getSelectedDateTime() != null) {
				departuresParams.getDateTimeSelector().setDateTime(instanceState.getSelectedDateTime());
			} else {
				departuresParams.getDateTimeSelector().setNow();
			}
			acResultPlaceSelectorLineIndex = instanceState.getAcResultPlaceSelectorLineIndex();
			timetableAddIndex = instanceState.getTimetableAddIndex();
			if (instanceState.getExtendedSettingsOpened()) {
				departuresParams.showExtendedSettings();
			} else {
				departuresParams.hideExtendedSettings();
			}
			// If the category lists are already set, the forbidden ids are applied directly;
			// otherwise they wait in tempForbiddenVehicleCatIds for GetVehicleCatsTask.
			if (departuresParams.getExtParams().getVehicleCatListCont().getState() == VehicleCatList.State.VEHICLE_CATS_SET) {
				departuresParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(instanceState.getForbiddenVehCatIds());				
			} else {
				tempForbiddenVehicleCatIds = instanceState.getForbiddenVehCatIds();
			}
			final int scrollPosition = instanceState.getScrollPosition();
			// The scroll is posted so it runs later on the UI thread, after onCreate has finished
			// filling the form.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollPosition);
				}
			});
		}
		
		// Runs after the path is restored because the button set depends on the number of place
		// lines.
		setupActionBar();
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		
		// Pairs with onStop: location updates resume only when the path still contains "my
		// location".
		if (departuresParams.containsMyLocation()) userFineLocationGetter.start();
	}
	
	@Override
	public void onRoutingServiceConnected() {
		super.onRoutingServiceConnected();
		
		// executeTasksIfReady is called from every event that can complete the task's
		// preconditions; each call re-checks them.
		executeTasksIfReady();
	}
	
	@Override
	protected void onTtInfosRefreshed() {
		super.onTtInfosRefreshed();
		
		departuresParams.getTimetableSelector().getTimetablesAdapter().refreshTimetables(getTtInfos());
		
		String[] recentTtIdents = RecentTimetables.load(this);
		// Recent timetables are applied only when nothing has been selected since the last pause
		// or restore.
		if (recentTtIdents != null && recentTtIdents.length > 0 && !selectedTtsAlreadySet) {
			departuresParams.getTimetableSelector().setSelectedTimetables(recentTtIdents);
			selectedTtsAlreadySet = true;
		}
		
		executeTasksIfReady();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Recent searches and the current timetable selection are persisted here; an empty or null
		// selection leaves the stored recent timetables unchanged.
		recentDepartureSearches.flush();
		
		// Recent timetables
		String[] recentTtIdents = departuresParams.getTimetableSelector().generateSelectedTtIdents();
		if (recentTtIdents != null && recentTtIdents.length > 0) {
			RecentTimetables.save(recentTtIdents, this);
		}
		selectedTtsAlreadySet = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops location updates unless the activity is only being covered by
		// AutocompleteActivity; the flag is reset so the next stop does stop them.
		if (!isStartingAutocompleteActivity) userFineLocationGetter.stop();
		isStartingAutocompleteActivity = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The date is saved as null when the selector is on "now", matching how onCreate restores
		// it; the scroll offset is saved so it can be posted back after recreation.
		InstanceState state = new InstanceState(
			departuresParams.getTimetableSelector().getTimetablesAdapter().getTtInfos(),
			departuresParams.getTimetableSelector().generateSelectedTtIdents(),
			departuresParams.getPathInclNulls(),
			departuresParams.getPlaceIsWeekSets(),
			departuresParams.getDateTimeSelector().getIsNow() ? null : departuresParams.getDateTimeSelector().getDateTime(),
			acResultPlaceSelectorLineIndex,
			timetableAddIndex,
			departuresParams.getExtParamsExpPanel().getExpanded(),
			departuresParams.getExtParams().getVehicleCatListCont().generateForbiddenVehicleCatIds(),
			scrollView.getScrollY()
		);
		
		outState.putParcelable(BUNDLE_INSTANCE_STATE, state);
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer,Object> map) {
		super.onRetainNonConfigurationInstance(map);
		
		// Helpers are detached and stored under view ids for the next instance; the task is
		// detached too, so an onPostExecute that runs in the gap does not touch this activity.
		handleHelperVehCats.detach();
		handleHelperAcFrom.detach();
		handleHelperAcOpposite.detach();
		
		map.put(R.id.group_handle_activity_helper, handleHelperVehCats);	
		map.put(R.id.ac_from_handle_activity_helper, handleHelperAcFrom);	
		map.put(R.id.ac_to_handle_activity_helper, handleHelperAcOpposite);
		
		if (getVehicleCatsTask != null) {
			map.put(R.id.get_vehicle_cats_task, getVehicleCatsTask);			
			getVehicleCatsTask.detach();
			getVehicleCatsTask = null;
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		// Handles and location updates are released only when the activity is finishing, not
		// during a configuration change, because the retained helpers carry on in the new
		// instance.
		if (!super.isConfigurationChanging()) {
			handleHelperVehCats.releaseGroupHandle();
			handleHelperAcFrom.releaseAcHandle();
			handleHelperAcOpposite.releaseAcHandle();
			userFineLocationGetter.stop();
		}		
		
		super.onDestroy();
	}			
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ADD_TIMETABLE:
			// The chosen timetable is inserted at timetableAddIndex, read when the item is clicked
			// rather than when the dialog is built.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt_select_timetable);
			builder.setAdapter(departuresParams.getTimetableSelector().getTimetablesAdapter().getAdapterDialogWrp(), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					departuresParams.getTimetableSelector().addTimetable(departuresParams.getTimetableSelector().getTimetablesAdapter().getItem(which).getIdent(), timetableAddIndex);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_DATETIME:
			// The dialog is created once per id, so onPrepareDialog resets the picker on later
			// showings; dismissing it writes the chosen date and time back to the selector.
			dialog = Utility.createWheelDateTimePickerDialog(this, departuresParams.getDateTimeSelector().getDateTime(), new OnWheelDateTimePickerDialogDismissListener() {
				@Override
				public void onDismiss(DateTime selectedDateTime) {
					departuresParams.getDateTimeSelector().setDateTime(selectedDateTime);
				}
			});
			break;
		case DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.cannot_acquire_my_location)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
			dialog = builder1.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_DATETIME:
			// showDialog reuses the created dialog, so the picker must be set to the selector's
			// current value each time it opens.
			WheelDateTimePicker picker = (WheelDateTimePicker)dialog.findViewById(R.id.wheel_date_time_picker);
			picker.setSelectedDateTime(departuresParams.getDateTimeSelector().getDateTime());
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.departures_activity_menu, menu);
		return true;
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {					
		// Reverse is visible and enabled only when the path has more than one place line.
		boolean visible = departuresParams.getPlaceSelectorLinesCount() > 1;
		
		MenuItem reverseItem = menu.findItem(R.id.reverse);
		reverseItem.setVisible(visible);
		reverseItem.setEnabled(visible);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch(item.getItemId()) {
		case R.id.reverse:
			departuresParams.reversePath();
			handled = true;
			break;
		case R.id.clear_recent_departures:
			recentDepartureSearches.clear();
			handled = true;
			break;
		case R.id.journeys:
			goJourneys();
			handled = true;
			break;
		case R.id.timetables:
			goTimetables();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AUTOCOMPLETE_REQUEST:
			// The returned place goes into the line recorded when the picker was launched;
			// cancelled or empty results leave the form unchanged.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				Place place = data.getExtras().getParcelable("resultPlace");
				
				departuresParams.setPlace(acResultPlaceSelectorLineIndex, place, false);
			}					
			break;
		}
	}

	private void fillForm(RecentDepartureSearchItem item) {
		// Forbidden ids are applied directly only when setSelectedTimetables returns false and the
		// category lists are already set; in all other cases they are stashed for
		// GetVehicleCatsTask to apply once loading finishes.
		if (!departuresParams.getTimetableSelector().setSelectedTimetables(item.getTtIdents().toArray(new String[item.getTtIdents().size()])) 
				&& departuresParams.getExtParams().getVehicleCatListCont().getState() == VehicleCatList.State.VEHICLE_CATS_SET) 
		{
			departuresParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(item.getFdParams().getForbiddenVehCatIds());
		}
		else {
			tempForbiddenVehicleCatIds = item.getFdParams().getForbiddenVehCatIds();
		}
		if (item.getFdParams().getDir() != null) {
			// A stored direction gives a two-place path; new boolean arrays are all false, so no
			// restored place is marked with the week-set flag.
			departuresParams.setPathInclNulls(new Place[] { item.getFdParams().getPlace(), item.getFdParams().getDir() }, new boolean[2]);
		}
		else {
			departuresParams.setPathInclNulls(new Place[] { item.getFdParams().getPlace() }, new boolean[1]);
		}
		// A null start time restores the "now" setting rather than a fixed date.
		if (item.getFdParams().getStartDateTime() == null) {
			departuresParams.getDateTimeSelector().setNow();
		}
		else {
			departuresParams.getDateTimeSelector().setDateTime(item.getFdParams().getStartDateTime());
		}
		departuresParams.getExtParams().setByArrival(item.getFdParams().getByArrival());
	}
	
	private void prepareFindDepartures(final String[] idents, final FdParams params) {			
		// A path using "my location" needs a fresh fix before searching. Cancelling the dialog
		// only drops the listener and the delayed handler, and both outcome callbacks also cancel
		// that handler and remove the listener so later fixes do not trigger the search again.
		if (params.containsMyLocation()) {
	    	final ProgressDialog dialog = new ProgressDialog(this);
	    	dialog.setTitle("");
	    	dialog.setMessage(getString(R.string.acquiring_my_location));
	    	dialog.setIndeterminate(false);
	    	dialog.setCancelable(true);
	    	dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					userFineLocationGetter.setOnLocationFixListener(null);
					userFineLocationGetter.cancelDelayedHandler();
				}
			});
	    	dialog.show();
	    	
	    	userFineLocationGetter.setOnLocationFixListener(new OnLocationFixListener() {
				@Override
				public void onLocationFix(Location l) {}		
				
				@Override
				public void onSufficientLocationFix(Location l) {
					dialog.dismiss();
					
					userFineLocationGetter.stop();					
			    	userFineLocationGetter.cancelDelayedHandler();
					userFineLocationGetter.setOnLocationFixListener(null);
			    	
					// The search runs with a copy of the parameters in which "my location" carries
					// the fix's latitude and longitude.
					findDepartures(idents, params.cloneWithMyLocation(new Places.Location(l.getLatitude(), l.getLongitude())));	
				}
				
				@Override
				public void onCannotGetSufficientLocation() {
					dialog.dismiss();
					
					userFineLocationGetter.cancelDelayedHandler();
					userFineLocationGetter.setOnLocationFixListener(null);
			    	
					showDialog(DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION);
				}			
			});	
	    	userFineLocationGetter.start();
			userFineLocationGetter.setDelayedHandler();
		}
		else {
			findDepartures(idents, params);
		}	
	}
	
	private void findDepartures(String[] idents, FdParams params) {
		// The results activity is started before the search is added to the recent list; the
		// idents are copied into an immutable list for the stored item.
		Intent intent = new Intent(DeparturesActivity.this, DeparturesFoundActivity.class);
		
		intent.putExtra("ttIdents", idents);
		intent.putExtra("fdParams", params);
		
		startActivity(intent);

		recentDepartureSearches.add(new RecentDepartureSearchItem(ImmutableList.copyOf(idents), params));
	}

	private void tryGenerateOpposite() {
		// Needs both selected timetables and a single filled place; the request uses the flag set
		// to false and history places opposite to that place, and handleHelperAcOpposite's
		// confirmed listener writes the result into the empty line.
		String[] idents = departuresParams.getTimetableSelector().generateSelectedTtIdents();
		Place p = departuresParams.getTwoPlacePathSinglePlace();
		if (idents != null && p != null) {
			ImmutableList<Place> tmp = ImmutableList.of();
			handleHelperAcOpposite.acquireHandle(
					ImmutableList.copyOf(idents), 
					new AcParams(POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, "", false, tmp, recentDepartureSearches.generateHistPlacesOpposite(p), tmp, tmp));
		}
	}
	
	private void executeTasksIfReady() {
		// AsyncTask.execute may be called only once per instance, so the task runs only while it
		// is still PENDING and only after the vehicle-category handle is ready.
		if (handleHelperVehCats.isHandleReady() 
				&& getVehicleCatsTask != null 
				&& getVehicleCatsTask.getStatus() == AsyncTask.Status.PENDING) {
			getVehicleCatsTask.execute();
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar;
		
		// With one place line the bar shows only the search button; with more it adds reverse.
		// Button index 0 calls goJourneys and index 1, present only when reverse is shown,
		// reverses the path.
		if (departuresParams.getPlaceSelectorLinesCount() <= 1) {
			actionBar = setupActionbar(ActionBarType.NORMAL, getString(R.string.action_bar_departures), ActionBarButtonType.SEARCH);
		}else{
			actionBar = setupActionbar(ActionBarType.NORMAL, getString(R.string.action_bar_departures), ActionBarButtonType.SEARCH, ActionBarButtonType.REVERSE);
		}
		
		actionBar.setOnActionBarButtonClickListener(new OnActionBarButtonClickListener() {
			@Override
			public void onClick(int buttonIndex) {
				switch (buttonIndex) {
				case 0: goJourneys(); break;
				case 1: departuresParams.reversePath(); break;
				}
			}
		});
	}
	
	/**
	 * Static so it holds no implicit reference to an activity; the activity is attached explicitly
	 * and can be swapped across configuration changes. attach throws if an activity is already
	 * attached, and detach throws if none is.
	 */
	private static class GetVehicleCatsTask extends AsyncTask<Void, Void, ApiClasses.ApiGetVehicleCatsResult>
	{
		private DeparturesActivity activity;
		
		private ApiGetVehicleCatsParam param;
		private ApiFunc func;
		
		public void attach(DeparturesActivity activity) {
			if (this.activity != null) throw new RuntimeException();
			this.activity = activity;
		}
		
		public void detach() {
			if (activity == null) throw new RuntimeException();
			activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread, so the handle and ApiFunc are captured here and
			// doInBackground touches only these two fields.
			this.param = new ApiGetVehicleCatsParam(Utility.getCurrentLangAbbrev(activity), Utility.getScreenDensity(activity), activity.handleHelperVehCats.getHandle());
			this.func = activity.getApiFunc();
		}

		@Override
		protected ApiGetVehicleCatsResult doInBackground(Void... params) {
			return func.getVehicleCats(param);
		}
		
		@Override
		protected void onPostExecute(ApiClasses.ApiGetVehicleCatsResult result) {
			super.onPostExecute(result);
			
			// A detached task drops its result. Otherwise it clears the activity's task field,
			// releases the group handle and takes the stashed forbidden ids, applying them only
			// after the categories are set on success; an error ends the activity with a message.
			if (this.activity != null) {
				activity.getVehicleCatsTask = null;
				activity.handleHelperVehCats.releaseGroupHandle();
				
				ImmutableList<ImmutableList<Integer>> forbVehCats = activity.tempForbiddenVehicleCatIds;
				activity.tempForbiddenVehicleCatIds = null;
				
				if (result.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && result.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
					
					// Nastavim vehicle categories
					activity.departuresParams.getExtParams().getVehicleCatListCont().setVehicleCats(Journeys.VehicleCat.convertApiVehicleCatsCont(result.getVehicleCats()));
					
					// Nastavim forbidden vehicle categories
					if (forbVehCats != null) activity.departuresParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(forbVehCats);
					
				} else {
					activity.showErrorMessageAndExit(activity.getString(R.string.unknown_error));
				}
			}		
		}
	}
	
	/**
	 * Parcelable snapshot of the form. CREATOR wraps the Parcel and calls the input constructor,
	 * and save writes fields in the same order that constructor reads them, so the two must change
	 * together.
	 */
	private static class InstanceState extends ApiBase.ApiParcelable
	{
	    public static final Parcelable.Creator<InstanceState> CREATOR
	            = new Parcelable.Creator<InstanceState>() {
	        public InstanceState createFromParcel(Parcel source) {
	        	final ApiDataIO.ApiParcelWrp wrp = new ApiDataIO.ApiParcelWrp(source, false);			
	            return new InstanceState(wrp);
	        }
	
	        public InstanceState[] newArray(int size) {
	            return new InstanceState[size];
	        }
	    };
		
		private final ImmutableList<ApiTtInfo> ttInfos;
		private final String[] selectedTtIdents;		
		private final Place[] path;
		private final boolean[] placeIsWeekSets;
		private final DateTime selectedDateTime;
		private final int acResultPlaceSelectorLineIndex;
		private final int timetableAddIndex;
		private final boolean extendedSettingsOpened;
		private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;
		private final int scrollPosition;
		
		public InstanceState(ImmutableList<ApiTtInfo> ttInfos, String[] selectedTtIdents, Place[] path, boolean[] placeIsWeekSets, DateTime selectedDateTime, int acResultPlaceSelectorLineIndex, int timetableAddIndex, boolean extendedSettingsOpened, ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds, int scrollPosition) {			
			this.ttInfos = ttInfos;
			this.selectedTtIdents = selectedTtIdents;
			this.path = path;
			this.placeIsWeekSets = placeIsWeekSets;
			this.selectedDateTime = selectedDateTime;
			this.acResultPlaceSelectorLineIndex = acResultPlaceSelectorLineIndex;
			this.timetableAddIndex = timetableAddIndex;
			this.extendedSettingsOpened = extendedSettingsOpened;
			this.forbiddenVehCatIds = forbiddenVehCatIds;
			this.scrollPosition = scrollPosition;
		}
		
		public InstanceState(ApiDataIO.ApiDataInput input) {
			// Each nullable field is preceded by a presence flag, and arrays by their length.
			if (input.readBoolean()) {
				ApiTtInfo[] ttInfos = new ApiTtInfo[input.readInt()];
				for (int i = 0; i < ttInfos.length; i++) ttInfos[i] = new ApiTtInfo(input); 
				this.ttInfos = ImmutableList.copyOf(ttInfos);
			}
			else {
				this.ttInfos = null;
			}
			if (input.readBoolean()) {
				String[] selectedTtIdents = new String[input.readInt()];
				for (int i = 0; i < selectedTtIdents.length; i++) selectedTtIdents[i] = input.readString();
				this.selectedTtIdents = selectedTtIdents;
			}
			else {
				this.selectedTtIdents = null;
			}
			if (input.readBoolean()) {
				Place[] path = new Place[input.readInt()];
				boolean[] placeIsWeekSets = new boolean[path.length];
				// Each path entry has its own presence flag; a null entry reads nothing more and
				// leaves its week-set flag false. For a path [A, null], save writes true, 2, true,
				// A, A's flag, false.
				for (int i = 0; i < path.length; i++) {
					if (input.readBoolean()) {						
						path[i] = Place.create(input);
						placeIsWeekSets[i] = input.readBoolean();
					}	
				}
				this.path = path;
				this.placeIsWeekSets = placeIsWeekSets;
			}
			else {
				this.path = null;
				this.placeIsWeekSets = null;
			}
			// The date travels as epoch milliseconds and is rebuilt with DateTime(long).
			if (input.readBoolean()) selectedDateTime = new DateTime(input.readLong()); else selectedDateTime = null;
			acResultPlaceSelectorLineIndex = input.readInt();
			timetableAddIndex = input.readInt();
			extendedSettingsOpened = input.readBoolean();
			
			ImmutableList.Builder<ImmutableList<Integer>> forbiddenVehCatIdsBuilder = new ImmutableList.Builder<ImmutableList<Integer>>();
			
			// Read as a count of lists, then each list's length followed by its ids; for
			// [[3,5],[]] the stream holds 2, 2, 3, 5, 0.
			int forbiddenVehCatIdsCount = input.readInt();
			for (int i = 0; i < forbiddenVehCatIdsCount; i++) {
				Integer[] vehCatIds = new Integer[input.readInt()];
				for (int j = 0; j < vehCatIds.length; j++) vehCatIds[j] = input.readInt();
				forbiddenVehCatIdsBuilder.add(ImmutableList.copyOf(vehCatIds));
			}
			forbiddenVehCatIds = forbiddenVehCatIdsBuilder.build();
			scrollPosition = input.readInt();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			// The input constructor reads this entry as a count followed by that many ApiTtInfo
			// entries.
			if (output.write(ttInfos != null)) writeToDataOutput(output, flags, ttInfos);
			if (output.write(selectedTtIdents != null)) {
				output.write(selectedTtIdents.length);
				for (String s : selectedTtIdents) output.write(s);
			}
			if (output.write(path != null)) {
				output.write(path.length);
				for (int i = 0; i < path.length; i++) {
					// Week-set flags are written only for non-null places, matching the reader,
					// which skips them for absent entries.
					if (output.write(path[i] != null)) {
						path[i].save(output, flags);
						output.write(placeIsWeekSets[i]);
					}
				}
			}
			if (output.write(selectedDateTime != null)) output.write(selectedDateTime.getMillis());
			output.write(acResultPlaceSelectorLineIndex);
			output.write(timetableAddIndex);	
			output.write(extendedSettingsOpened);	
			// Written without a presence flag, unlike the fields above; the reader always builds a
			// list, which is empty when the count is 0.
			output.write(forbiddenVehCatIds.size());
			for (ImmutableList<Integer> vehCatIds : forbiddenVehCatIds) {
				output.write(vehCatIds.size());
				for (Integer vehCatId : vehCatIds) output.write(vehCatId.intValue());
			}
			output.write(scrollPosition);
		}
		
		public ImmutableList<ApiTtInfo> getTtInfos() {
			return ttInfos;
		}
		
		public String[] getSelectedTtIdents() {
			return selectedTtIdents;
		}

		public Place[] getPath() {
			return path;
		}

		public boolean[] getPlaceIsWeekSets() {
			return placeIsWeekSets;
		}

		public DateTime getSelectedDateTime() {
			return selectedDateTime;
		}

		public int getAcResultPlaceSelectorLineIndex() {
			return acResultPlaceSelectorLineIndex;
		}

		public int getTimetableAddIndex() {
			return timetableAddIndex;
		}

		public boolean getExtendedSettingsOpened() {
			return extendedSettingsOpened;
		}

		public ImmutableList<ImmutableList<Integer>> getForbiddenVehCatIds() {
			return forbiddenVehCatIds;
		}

		public int getScrollPosition() {
			return scrollPosition;
		}
	}
}
