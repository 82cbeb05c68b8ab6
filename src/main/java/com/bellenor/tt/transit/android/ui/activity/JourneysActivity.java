/*
 * Drives the journey-search screen, a form of timetables, path places, date-time and extended
 * options whose values become a search run in JourneysFoundActivity. Selecting timetables acquires
 * routing-service handles through three helpers. Their confirmation callbacks load vehicle
 * categories through GetVehicleCatsTask, clear stale POIs, prefill the origin and fill the other
 * end of a one-place path from history suggestions. A search that uses the current location first
 * waits for a sufficient location reading. Across recreation, the helpers and any category task
 * pass through the non-configuration map, while the visible form values go into the InstanceState
 * parcelable and are read back at the end of onCreate.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.JourneysParams;
import com.bellenor.tt.transit.android.ui.widget.RecentJourneySearches;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelector;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelectorLine;
import com.bellenor.tt.transit.android.ui.widget.VehicleCatList;
import com.bellenor.tt.transit.android.ui.widget.WheelDateTimePicker;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.RecentJourneySearchItem;
import com.bellenor.tt.transit.android.utils.RecentTimetables;
import com.bellenor.tt.transit.android.utils.UserLocationGetter;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateTime;

public class JourneysActivity extends AllTtInfosActivity {
	/**
	 * Bundle key under which onSaveInstanceState stores the InstanceState and onCreate reads it
	 * back, so both sides must use this same constant.
	 */
	private static final String BUNDLE_INSTANCE_STATE = "journeysActivityInstanceState";
	/**
	 * Managed-dialog ids matched in onCreateDialog; any other id falls through to the superclass
	 * there, so these must not collide with ids the base activity handles.
	 */
	private static final int DIALOG_ADD_TIMETABLE = 0;
	private static final int DIALOG_DATETIME = 1;
	private static final int DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION = 3;
	/**
	 * Request code passed to startActivityForResult for the place autocomplete screen and matched
	 * again in onActivityResult.
	 */
	private static final int AUTOCOMPLETE_REQUEST = 1;
	
	/**
	 * Passed as the first two arguments of every AcParams built in this class.
	 */
	private static final int POI_CAT_FLAGS_ANY = -5, POI_CAT_FLAGS_NONE = 44;
	
	
	private JourneysParams journeysParams;
	private RecentJourneySearches recentJourneySearches;
	private ScrollView scrollView;
	/**
	 * Set once a timetable selection has been restored from saved state or from RecentTimetables,
	 * so onTtInfosRefreshed does not replace it; onPause clears it again.
	 */
	private boolean selectedTtsAlreadySet = false;
	private UserLocationGetter userFineLocationGetter;
	/**
	 * Raised just before the autocomplete activity starts, so the onStop that follows leaves
	 * location updates running; onStop lowers it afterwards.
	 */
	private boolean isStartingAutocompleteActivity;
	
	/**
	 * Category load for the current timetable selection, or null when none exists; a replaced or
	 * retained task is detached first, so this activity ignores its result.
	 */
	private GetVehicleCatsTask getVehicleCatsTask;
	
	/**
	 * Forbidden category ids waiting for the categories to finish loading;
	 * GetVehicleCatsTask.onPostExecute applies and clears them, and null means nothing is waiting.
	 */
	private ImmutableList<ImmutableList<Integer>> tempForbiddenVehicleCatIds;
	private RoutingServiceActivity.HandleHelperGroupRS handleHelperVehCats;
	private RoutingServiceActivity.HandleHelperAcRS handleHelperAcFrom, handleHelperAcOpposite;
	
	/**
	 * Record which place slot an autocomplete result belongs to and where a timetable picked in
	 * the dialog is inserted; they go into InstanceState because the activity may be recreated
	 * before the result or the dialog choice arrives.
	 */
	private int acResultPlaceSelectorIndex, acResultPlaceSelectorLineIndex, timetableAddIndex;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journeys_activity);
        setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_journeys), ActionBar.ActionBarButtonType.REVERSE)
			.setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {
				@Override
				public void onClick(int buttonIndex) {
					journeysParams.reversePath();
				}
			});

        scrollView = (ScrollView)findViewById(R.id.journeys_scroll_view);
        journeysParams = (JourneysParams)findViewById(R.id.journeys_params);
        
    	recentJourneySearches = (RecentJourneySearches)findViewById(R.id.recent_journey_searches);
    	
    	// Passes true only on a fresh start, not when the activity is rebuilt from saved state.
    	recentJourneySearches.load(savedInstanceState == null);
        
        recentJourneySearches.setOnRecentJourneySearchClickListener(new com.bellenor.tt.transit.android.ui.widget.RecentJourneySearches.OnRecentJourneySearchActionListener() {
			@Override
			public void onRecentJourneySearchClick(RecentJourneySearchItem item) {
				// Runs the stored search again with its saved timetables and parameters, then also
				// loads those values into the form.
				prepareFindJourneys(
					item.getTtIdents().toArray(new String[item.getTtIdents().size()]), 
					item.getFjParams()
				);
				fillForm(item);
			}
			@Override
			public void onRecentJourneySearchEditClick(RecentJourneySearchItem item) {
				// Editing only loads the stored search into the form and does not search.
				fillForm(item);
			}
		});
        
        
        // Location source started and stopped by the my-location listeners, onStart, onStop,
        // prepareFindJourneys and onDestroy.
        userFineLocationGetter = new UserLocationGetter(this, true);
        
        
        journeysParams.getTimetableSelector().setOnTimetablesChangedListener(new TimetableSelector.OnTimetablesChangedListener() {
			@Override
			public void onTimetablesChanged() {
				// A null list means no timetables are selected, which the else branch handles.
				ImmutableList<ApiTimetable.ApiTtInfo> ttInfos = journeysParams.getTimetableSelector().getSelectedTtInfos();
				if(ttInfos != null) {
					// confirm cat handles
					ImmutableList.Builder<String> b = new ImmutableList.Builder<String>();
					for(ApiTimetable.ApiTtInfo t : ttInfos)
						b.add(t.getIdent());

					ImmutableList<String> idents = b.build();
					// Acquiring the group handle leads to its confirmation listener calling
					// executeTasksIfReady, which can start the category task created below.
					handleHelperVehCats.acquireGroupHandle(idents);
					
					// acquire handle ac
					ImmutableList<Places.Place> stations = ImmutableList.of();
					
					// Confirmation of this origin handle runs handleHelperAcFrom's listener, which
					// checks stored POIs and may prefill the origin; the station lists are empty
					// and only history places are supplied.
					handleHelperAcFrom.acquireHandle(
						idents,
						new com.bellenor.tt.transit.android.utils.Params.AcParams(POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, "", false, 
							stations, recentJourneySearches.generateHistPlaces(), stations, stations));
					
					
					// Any earlier task is detached so that a late result cannot overwrite the
					// lists for the new selection; its onPostExecute then sees a null activity and
					// does nothing.
					if(getVehicleCatsTask != null) {
						getVehicleCatsTask.detach();
						getVehicleCatsTask = null;
					}
					getVehicleCatsTask = new GetVehicleCatsTask();
					getVehicleCatsTask.attach(JourneysActivity.this);
					
					// Builds one category list per selected timetable, by index, ident and name,
					// and shows them as loading until the task delivers categories.
					journeysParams.getExtParams().getVehicleCatListCont().clearAllVehicleCatLists();
					for(int i = 0; i < ttInfos.size(); i++)				
						journeysParams.getExtParams().getVehicleCatListCont().
							addVehicleCatList(i, ttInfos.get(i).getIdent(), ttInfos.get(i).getName());
					journeysParams.getExtParams().getVehicleCatListCont().setLoading();
					// Runs the new task at once if the group handle is already ready; otherwise
					// handle confirmation, service connection or a timetable refresh starts it.
					executeTasksIfReady();
					
				}
				else {
					// no timetables selected
					journeysParams.clearPath();
					
					if(getVehicleCatsTask != null) {
						getVehicleCatsTask.detach();
						getVehicleCatsTask = null;
					}
					
					tempForbiddenVehicleCatIds = null;
					
					journeysParams.getExtParams().getVehicleCatListCont().clearAllVehicleCatLists();
				}
				
			}
		});
        
        journeysParams.getTimetableSelector().setOnTimetableAddListener(new TimetableSelector.OnTimetableAddListener() {
			@Override
			public void onTimetableAdd(int addIndex) {
				// Stored because the dialog click reports only the chosen adapter position, not
				// where to insert.
				timetableAddIndex = addIndex;
				showDialog(DIALOG_ADD_TIMETABLE);
			}
		});
        
        journeysParams.getTimetableSelector().setOnGetOtherTimetablesClickListener(new TimetableSelectorLine.OnGetOtherTimetablesClickListener() {
			@Override
			public void onGetOtherTimetablesClick() {
				goTimetables();
			}
		});
        
        journeysParams.getDateTimeSelector().setOnEditTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATETIME);
			}
		});
        
        
        journeysParams.setOnMyLocationStateChangedListener(new JourneysParams.OnMyLocationStateChangedListener() {
			@Override
			public void onMyLocationSelected(int placeSelectorIndex, int placeSelectorLineIndex) {
				userFineLocationGetter.start();
			}
			@Override
			public void onMyLocationDeselected(int placeSelectorIndex, int placeSelectorLineIndex) {
				userFineLocationGetter.stop();
			}
		});
        
        journeysParams.setOnPlaceSelectorEditTextClickListener(new JourneysParams.OnPlaceSelectorEditTextClickListener() {
			@Override
			public void onPlaceSelectorEditTextClick(int placeSelectorIndex,
					int placeSelectorLineIndex) {
				
				// Null idents means no timetables are selected, so autocomplete cannot run and a
				// warning is shown instead.
				String[] idents = journeysParams.getTimetableSelector().generateSelectedTtIdents();
				if(idents != null) {
					Intent intent = new Intent(JourneysActivity.this, AutocompleteActivity.class);
					acResultPlaceSelectorIndex = placeSelectorIndex;
					acResultPlaceSelectorLineIndex = placeSelectorLineIndex;
					
					Places.Place origPlace = journeysParams.getPlace(placeSelectorIndex, placeSelectorLineIndex); 
					ImmutableList<Places.Place> histPlaces;
					// When the destination of a plain two-slot form is edited and the origin is
					// set, history is taken relative to that origin. For example, with origin A,
					// editing slot (1, 0) uses generateHistPlacesOpposite(A); every other slot
					// gets the general history.
					if(placeSelectorIndex == 1 && 
						journeysParams.getPlaceSelectorsCount() == 2 &&
						journeysParams.getPlaceSelectorLinesCount(0) == 1 &&
						journeysParams.getPlaceSelectorLinesCount(1) == 1 &&		
						journeysParams.getPlace(0, 0) != null) {
						histPlaces = recentJourneySearches.generateHistPlacesOpposite(journeysParams.getPlace(0, 0));
					}
					else {
						histPlaces = recentJourneySearches.generateHistPlaces();
					}
				
					ImmutableList<Places.Place> emptyPlaces = ImmutableList.of();
					intent.putExtra("ttIdents", idents);
					// The current text of the edited slot becomes the starting query, and the
					// boolean is true only for the first place selector.
					intent.putExtra("acParams", 
						new com.bellenor.tt.transit.android.utils.Params.AcParams(POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, origPlace != null ? origPlace.getText(JourneysActivity.this) : "", placeSelectorIndex == 0,
						emptyPlaces, histPlaces, emptyPlaces, emptyPlaces));
					
					// Set before startActivityForResult so the onStop caused by the new activity
					// keeps location updates running.
					isStartingAutocompleteActivity = true;
					startActivityForResult(intent, AUTOCOMPLETE_REQUEST);
				}
				else {
					showWarningMessage(JourneysActivity.this.getString(R.string.must_download_tts_first));
				}
			}
        });
        
        journeysParams.setOnPlaceChangedListener(new JourneysParams.OnPlaceChangedListener() {
			@Override
			public void onPlaceChanged(int placeSelectorIndex,
					int placeSelectorLineIndex) {
				// A changed place can leave a one-place path, whose other end tryGenerateOpposite
				// may fill from history.
				tryGenerateOpposite();
			}
        });
        
        
        journeysParams.getSearchButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] idents = journeysParams.getTimetableSelector().generateSelectedTtIdents();
				ImmutableList<ImmutableList<Places.Place>> path = journeysParams.getPath();
				
				// Nothing is searched until timetables are selected and getPath returns a path.
				if(idents == null || path == null) {
					return;
				}
				
				// A null start date-time is passed when the selector is on "now"; forbidden
				// categories are read from the current category lists.
				prepareFindJourneys(idents, new com.bellenor.tt.transit.android.utils.Params.FjParams(null, path, 
					journeysParams.getDateTimeSelector().getIsNow() ? null : journeysParams.getDateTimeSelector().getDateTime(), 
					journeysParams.getExtParams().getByArrival(), 
					journeysParams.getExtParams().getMaxInterchanges(), 
					journeysParams.getExtParams().getMinInterchangeTime(), 
					journeysParams.getExtParams().getVehicleCatListCont().generateForbiddenVehicleCatIds()));
			}
		});
        
        
        // A non-null map means the activity is being recreated after a configuration change, so
        // the helpers and any task are taken over from the previous instance to keep handles and
        // work in progress.
        ImmutableMap<Integer, Object> map = getLastNonConfigurationInstance();
        if (map != null) {
        	handleHelperVehCats = (RoutingServiceActivity.HandleHelperGroupRS)map.get(R.id.group_handle_activity_helper);
        	handleHelperAcFrom = (RoutingServiceActivity.HandleHelperAcRS)map.get(R.id.ac_from_handle_activity_helper);
        	handleHelperAcOpposite = (RoutingServiceActivity.HandleHelperAcRS)map.get(R.id.ac_to_handle_activity_helper);
        	
        	if(map.containsKey(R.id.get_vehicle_cats_task)) {
				getVehicleCatsTask = (GetVehicleCatsTask)map.get(R.id.get_vehicle_cats_task);
				// The task was detached in onRetainNonConfigurationInstance, so attaching it again
				// here keeps attach and detach paired.
				getVehicleCatsTask.attach(this);
		    }
        }
        else {
        	handleHelperVehCats = new RoutingServiceActivity.HandleHelperGroupRS();
        	handleHelperAcFrom = new RoutingServiceActivity.HandleHelperAcRS();
        	handleHelperAcOpposite = new RoutingServiceActivity.HandleHelperAcRS();
        }
        
        // Listeners are set after every attach, replacing any that were set up by the previous
        // instance.
        handleHelperVehCats.attach(this);
        handleHelperVehCats.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int groupHandle) {
				// Confirmation of the group handle is one trigger that starts a pending category
				// task.
				executeTasksIfReady();
			}
		});
        handleHelperVehCats.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener() {
			@Override
			public void onHandleUnableToConfirm() {
				// Categories cannot load without the group handle, so the failure goes to
				// showErrorMessageAndExit.
				showErrorMessageAndExit(getString(R.string.cannot_load_data_files));
			}
		});
        
        handleHelperAcFrom.attach(this);
        handleHelperAcFrom.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// drop POIs that can no longer be found
				for(int i = 0; i < journeysParams.getPlaceSelectorsCount(); i++) {
					for(int j = 0; j < journeysParams.getPlaceSelectorLinesCount(i); j++) {
						Places.Place p = journeysParams.getPlace(i, j);
						if(p != null && p instanceof Places.Poi) {
							boolean poiFound = false;
							
							// When the service is not bound, poiFound stays false and the POI is
							// cleared too; when bound, only an ITEM_NOT_FOUND error counts as
							// missing and any other result keeps the place.
							if(isRoutingServiceBound()) {
								ApiClasses.ApiGetPoiResult res = getApiFunc().getPoiGroup(new ApiClasses.ApiGetPoiParam(
									Utility.getCurrentLangAbbrev(JourneysActivity.this), 
									Utility.getScreenDensity(JourneysActivity.this), 
									handleHelperAcFrom.getGroupHandle(), ((Places.Poi)p).getId()));
								if(res.getErrorCode() != ApiBase.ApiFuncErrorCode.ITEM_NOT_FOUND) {
									poiFound = true;
								}
							}
							
							if(!poiFound) {
								journeysParams.setPlace(i, j, null, false, true);
							}
						}
					}
				}	
				
				// prefill the origin with the first suggestion
				if(journeysParams.getIsSimpleOverwritablePath()) {
					// An empty query is sent together with the last known location, or with null
					// when none is available.
					Places.Location myLocation = UserLocationGetter.tryGetCurrentLocation(JourneysActivity.this);
					ApiClasses.ApiGetAcSuggestionsResult res = getApiFunc().getSuggestionsAcGroup(new ApiClasses.ApiGetAcSuggestionsParam(
							Utility.getCurrentLangAbbrev(JourneysActivity.this),  
							Utility.getScreenDensity(JourneysActivity.this),
							handle, "", myLocation != null ? myLocation.createApiLocation() : null, -1));
					// Only a result with no function error, no handle error and at least one
					// suggestion fills the origin; otherwise the form is left as it was.
					if(res.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && 
						res.getHandleErrorCode()== ApiBase.ApiHandleErrorCode.NO_ERROR_CODE && 
						res.getAcSuggestions().size() > 0) {
						ApiAutoComplete.ApiAcSuggestion s = res.getAcSuggestions().get(0);
							
						Places.Place placeFrom = handleHelperAcFrom.getLastAcParams().getPlaceFromApiSuggestion(s);
						
						journeysParams.setPlace(0, 0, placeFrom, true, true);
					}
					
				}

				// The handle is released after both steps, and then the opposite end is tried for
				// the path, which may now hold a single place.
				handleHelperAcFrom.releaseAcHandle();
				tryGenerateOpposite();
				
			}
		});
        
        handleHelperAcOpposite.attach(this);
        handleHelperAcOpposite.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				// Read again at confirmation time because the path may have changed since
				// acquireHandle; if it no longer holds a single place, nothing is filled.
				Places.Place p = journeysParams.getSimplePathSinglePlace();
				if(p != null) {
					ApiClasses.ApiGetAcSuggestionsResult res = getApiFunc().getSuggestionsAcGroup(new ApiClasses.ApiGetAcSuggestionsParam(
						Utility.getCurrentLangAbbrev(JourneysActivity.this),  
						Utility.getScreenDensity(JourneysActivity.this),
						handle, "", null, -1));
					
					if(res.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && 
						res.getHandleErrorCode()== ApiBase.ApiHandleErrorCode.NO_ERROR_CODE && 
						res.getAcSuggestions().size() > 0) {
					
						ApiAutoComplete.ApiAcSuggestion s = res.getAcSuggestions().get(0);
						Places.Place autogeneratedPlaceFrom = handleHelperAcOpposite.getLastAcParams().getPlaceFromApiSuggestion(s);
						// fill the other end of the path
						if(p.equals(journeysParams.getPlace(0, 0)))
							journeysParams.setPlace(1, 0, autogeneratedPlaceFrom, true, true);
						else
							journeysParams.setPlace(0, 0, autogeneratedPlaceFrom, true, true);
					}
				}
				// Released in every case, including when no place was filled.
				handleHelperAcOpposite.releaseAcHandle();
			}
		});
        
        
        
        if(savedInstanceState != null) {
        	// The InstanceState comes back through its CREATOR, which reads the fields in the
        	// order save wrote them.
        	InstanceState instanceState = (InstanceState)savedInstanceState.get(BUNDLE_INSTANCE_STATE);
        	
        	if(instanceState.getTtInfos() != null) {
        		journeysParams.getTimetableSelector().getTimetablesAdapter().refreshTimetables(instanceState.getTtInfos());
        		// A saved selection is applied only when the timetable list itself was saved, and
        		// applying it stops recent timetables from replacing it.
        		if(instanceState.getSelectedTtIdents() != null) {
        			journeysParams.getTimetableSelector().setSelectedTimetables(instanceState.getSelectedTtIdents());
        			selectedTtsAlreadySet = true;
        		}
        	}
        	
        	if(instanceState.getPath() != null) {
        		journeysParams.setPathInclNulls(instanceState.getPath(), instanceState.getPlaceIsWeekSets());
        	}
        	
        	// A null date-time was saved for "now".
        	if(instanceState.getSelectedDateTime() != null) {
        		journeysParams.getDateTimeSelector().setDateTime(instanceState.getSelectedDateTime());
        	}
        	else {
        		journeysParams.getDateTimeSelector().setNow();
        	}
        	
        	acResultPlaceSelectorIndex = instanceState.getAcResultPlaceSelectorIndex();
        	acResultPlaceSelectorLineIndex = instanceState.getAcResultPlaceSelectorLineIndex();
        	timetableAddIndex = instanceState.getTimetableAddIndex();
        	
        	if(instanceState.getExtendedSettingsOpened()) {
        		journeysParams.showExtendedSettings();
        	}
        	else {
        		journeysParams.hideExtendedSettings();
        	}
        	
        	// If the categories are already loaded, the forbidden ids apply at once; otherwise
        	// they wait in tempForbiddenVehicleCatIds.
        	if(journeysParams.getExtParams().getVehicleCatListCont().getState() == VehicleCatList.State.VEHICLE_CATS_SET) {
        		journeysParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(instanceState.getForbiddenVehCatIds());
        	}
        	else {
        		tempForbiddenVehicleCatIds = instanceState.getForbiddenVehCatIds(); // it will be set when cats are loaded
        	}
        	
        	final int scrollPosition = instanceState.getScrollPosition();
        	// Scrolling is posted to the view's queue so it runs after the restored content is
        	// laid out, not during onCreate.
        	scrollView.post(new Runnable() {
                @Override
                public void run() {
                	scrollView.scrollTo(0, scrollPosition); 
                }
            });
        }
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    	// Location updates resume only if some place slot still holds the current location.
    	if(journeysParams.containsMyLocation()) {
    		userFineLocationGetter.start();
    	}
    }

    @Override
    public void onRoutingServiceConnected() {
    	super.onRoutingServiceConnected();
    	// A connected service may be the only thing a pending category task was still waiting for.
    	executeTasksIfReady();
    }

    @Override
    protected void onTtInfosRefreshed() {
    	super.onTtInfosRefreshed();
    	
    	journeysParams.getTimetableSelector().getTimetablesAdapter().refreshTimetables(getTtInfos());
    	
        // display recent tts
        String[] recentTtIdents = RecentTimetables.load(this);
        // Recent timetables are applied only when some were stored and no selection was already
        // restored since the last pause.
        if(recentTtIdents != null && recentTtIdents.length > 0 && !selectedTtsAlreadySet) {
        	journeysParams.getTimetableSelector().setSelectedTimetables(recentTtIdents);
        	selectedTtsAlreadySet = true;
        }
        executeTasksIfReady();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	recentJourneySearches.flush();
        
        // Only a non-empty selection is saved, so clearing the selection leaves the previous
        // recent list in place.
        String[] recentTtIdents = journeysParams.getTimetableSelector().generateSelectedTtIdents();
        if(recentTtIdents != null && recentTtIdents.length > 0) {
        	RecentTimetables.save(recentTtIdents, this);
        }
        
    	// Cleared so that the next onTtInfosRefreshed may apply the recent timetables again.
    	selectedTtsAlreadySet = false;
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        
        // keep location updates running while the autocomplete activity is shown
        if(!isStartingAutocompleteActivity)
        	userFineLocationGetter.stop();
        
        // Reset so that any later onStop not caused by autocomplete stops location updates.
        isStartingAutocompleteActivity = false;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A null date-time is stored when the selector is on "now", matching how the search button
		// builds FjParams.
		InstanceState s = new InstanceState(
			journeysParams.getTimetableSelector().getTimetablesAdapter().getTtInfos(),
			journeysParams.getTimetableSelector().generateSelectedTtIdents(),
			journeysParams.getPathInclNulls(),
			journeysParams.getPlaceIsWeekSets(),
			journeysParams.getDateTimeSelector().getIsNow() ? null : journeysParams.getDateTimeSelector().getDateTime(),
			acResultPlaceSelectorIndex, 
			acResultPlaceSelectorLineIndex,
			timetableAddIndex,
			journeysParams.getExtParamsExpPanel().getExpanded(),
			journeysParams.getExtParams().getVehicleCatListCont().generateForbiddenVehicleCatIds(),
			scrollView.getScrollY()
		);
		outState.putParcelable(BUNDLE_INSTANCE_STATE, s);
	}
    
    
    @Override
    public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
    	 super.onRetainNonConfigurationInstance(map);
    	 
    	 // Each helper is detached before being stored, so it no longer points at the outgoing
    	 // instance; onCreate of the new instance attaches it again.
    	 handleHelperVehCats.detach();
    	 handleHelperAcFrom.detach();
    	 handleHelperAcOpposite.detach();
    	 map.put(R.id.group_handle_activity_helper, handleHelperVehCats);
    	 map.put(R.id.ac_from_handle_activity_helper, handleHelperAcFrom);
    	 map.put(R.id.ac_to_handle_activity_helper, handleHelperAcOpposite);
    	 
    	 // A stored task keeps running while detached; if it finishes before it is attached again,
    	 // onPostExecute finds a null activity and drops the result.
    	 if(getVehicleCatsTask != null) {
			 map.put(R.id.get_vehicle_cats_task, getVehicleCatsTask);
			 getVehicleCatsTask.detach();
			 getVehicleCatsTask = null;
		 }
    }
    
    
    @Override
    protected void onDestroy() {
    	// When the activity is destroyed for a configuration change, the helpers pass to the new
    	// instance, so handles and location updates are released only in other cases.
    	if(!super.isConfigurationChanging()) {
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
        AlertDialog.Builder builder;
        switch(id) {
        // The list rows come from the selector's timetable adapter through its dialog wrapper.
        case DIALOG_ADD_TIMETABLE:
        	builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prompt_select_timetable);
            builder.setAdapter(journeysParams.getTimetableSelector().getTimetablesAdapter().getAdapterDialogWrp(), 
            	new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	// "which" is the clicked adapter position; its timetable is inserted at the
	            	// index stored by onTimetableAdd.
	            	journeysParams.getTimetableSelector().addTimetable(
	            		journeysParams.getTimetableSelector().getTimetablesAdapter().getItem(which).getIdent(), 
	            		timetableAddIndex);
	            }
            });
            dialog = builder.create();
            break;
          
            
        case DIALOG_DATETIME: {
        	// The picker starts at the selector's date-time and writes the chosen value back when
        	// it is dismissed.
        	dialog = Utility.createWheelDateTimePickerDialog(this, journeysParams.getDateTimeSelector().getDateTime(), 
    			new Utility.OnWheelDateTimePickerDialogDismissListener() {
					@Override
					public void onDismiss(DateTime selectedDateTime) {
						journeysParams.getDateTimeSelector().setDateTime(selectedDateTime);
					}
        	});
        	break;
        }
        
        case DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION:
	        builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.cannot_acquire_my_location)
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.dismiss();
	                   }
	               });
	        dialog = builder.create();
	        break;
	        
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch(id) {
    	
    	// The managed dialog is reused between showings, so the picker is reset to the current
    	// selection each time it is shown.
    	case DIALOG_DATETIME: {
    		WheelDateTimePicker w = (WheelDateTimePicker)dialog.findViewById(R.id.wheel_date_time_picker);
    		w.setSelectedDateTime(journeysParams.getDateTimeSelector().getDateTime());
    		break;
    	}
    	}
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.journeys_activity_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not listed here go to the superclass, and its answer is returned.
    	boolean handled = true;
        switch (item.getItemId()) {
        case R.id.reverse:
		    journeysParams.reversePath();
		    break;
        case R.id.timetables:
        	goTimetables();
        	break;
        case R.id.departures:
        	goDepartures();
        	break;
        case R.id.add_via:
        	journeysParams.addPlaceSelector();
        	break;
        case R.id.clear_recent_journeys:
        	recentJourneySearches.clear();
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case AUTOCOMPLETE_REQUEST: 
        	// A cancelled or empty result leaves the slot unchanged.
        	if(resultCode == RESULT_OK && data != null && data.getExtras() != null) {
        		Places.Place place = data.getExtras().getParcelable("resultPlace");
        		
                // Uses the slot stored before the autocomplete activity started, because the
                // result carries no slot.
                journeysParams.setPlace(acResultPlaceSelectorIndex, acResultPlaceSelectorLineIndex, place, false);
        	}
        	break;
        }
    }
    
    /**
     * Loads a recent search into the form: timetables, forbidden categories, path, date-time and
     * the three extended settings.
     */
    private void fillForm(RecentJourneySearchItem item) {
    	// Forbidden ids are applied directly only when setSelectedTimetables returns false and the
    	// categories are already loaded; in every other case they wait for GetVehicleCatsTask.
    	if(!journeysParams.getTimetableSelector().setSelectedTimetables(item.getTtIdents().toArray(new String[item.getTtIdents().size()]))
    		&& journeysParams.getExtParams().getVehicleCatListCont().getState() == VehicleCatList.State.VEHICLE_CATS_SET) {
    		journeysParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(item.getFjParams().getForbiddenVehCatIds());
    	}
    	else {
    		tempForbiddenVehicleCatIds = item.getFjParams().getForbiddenVehCatIds(); // it will be set when cats are loaded
    	}

    	
    	// Copies the stored path into arrays row by row; each week-set flag stays false because
    	// new boolean arrays start out all false.
    	final Places.Place[][] path = new Places.Place[item.getFjParams().getPath().size()][];
    	boolean[][] isWeekSets = new boolean[path.length][];
    	for(int i = 0; i < path.length; i++) {
    		path[i] = item.getFjParams().getPath().get(i).toArray(new Places.Place[item.getFjParams().getPath().get(i).size()]);
    		isWeekSets[i] = new boolean[path[i].length];
    	}
    	
    	journeysParams.setPathInclNulls(path, isWeekSets);
    	
    	if(item.getFjParams().getStartDateTime() == null)
    		journeysParams.getDateTimeSelector().setNow();
    	else
    		journeysParams.getDateTimeSelector().setDateTime(item.getFjParams().getStartDateTime()); 
    	
    	journeysParams.getExtParams().setByArrival(item.getFjParams().getByArrival());
    	journeysParams.getExtParams().setMaxInterchanges(item.getFjParams().getMaxInterchanges());
    	journeysParams.getExtParams().setMinInterchangeTime(item.getFjParams().getMinInterchangeTime());
    }
    
    /**
     * Searches directly unless the params use the current location. In that case a cancelable
     * progress dialog waits for a sufficient location, and the search runs with params cloned to
     * carry that location.
     */
    private void prepareFindJourneys(final String[] idents, final com.bellenor.tt.transit.android.utils.Params.FjParams params) {
		if(params.containsMyLocation()) {
	    	final ProgressDialog dialog = new ProgressDialog(JourneysActivity.this);
	    	dialog.setTitle("");
	    	dialog.setMessage(getString(R.string.acquiring_my_location)); 
	        dialog.setIndeterminate(false);
	        dialog.setCancelable(true);
    	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling removes the listener, so a later location no longer starts a
					// search, and cancels the delayed handler.
					userFineLocationGetter.setOnLocationFixListener(null);
    				userFineLocationGetter.cancelDelayedHandler();
				}
			});
	        dialog.show();
			
			userFineLocationGetter.setOnLocationFixListener(new UserLocationGetter.OnLocationFixListener() {
				@Override
				public void onLocationFix(Location location) {	
				}
				
				@Override
				public void onSufficientLocationFix(Location location) {
					dialog.dismiss();
					// Updates stop once a sufficient location arrives, and the delayed handler and
					// listener are cleared before searching, so no second search can start.
					userFineLocationGetter.stop();
					userFineLocationGetter.cancelDelayedHandler();
					userFineLocationGetter.setOnLocationFixListener(null);
					findJourneys(idents, params.cloneWithMyLocation(new Places.Location(location.getLatitude(), location.getLongitude())));
				}
				
				@Override
				public void onCannotGetSufficientLocation() {
					dialog.dismiss();
					userFineLocationGetter.cancelDelayedHandler();
					userFineLocationGetter.setOnLocationFixListener(null);
					// When no sufficient location is found, no search runs and the location error
					// dialog is shown instead.
					JourneysActivity.this.showDialog(DIALOG_CANNOT_ACQUIRE_CURRENT_LOCATION);
					
				}
			});
			userFineLocationGetter.start();
			userFineLocationGetter.setDelayedHandler();
				
		}
		else {
			findJourneys(idents, params);
		}
	}
    
    /**
     * Opens the results screen and records the same idents and params as a recent search, so a
     * my-location search is stored with the location it used.
     */
    private void findJourneys(String[] idents, com.bellenor.tt.transit.android.utils.Params.FjParams params) {
	    Intent intent = new Intent(JourneysActivity.this, JourneysFoundActivity.class);
	    intent.putExtra("ttIdents", idents);
	    intent.putExtra("fjParams", params);
	    startActivity(intent);
	    
	    recentJourneySearches.add(new RecentJourneySearchItem(
	    	ImmutableList.copyOf(idents),
	    	params));
    }
    
    /**
     * Acquires the opposite autocomplete handle only when timetables are selected and the path
     * holds exactly one place; history is taken relative to that place, and the confirmed listener
     * fills the other end.
     */
    private void tryGenerateOpposite() {
    	String[] idents = journeysParams.getTimetableSelector().generateSelectedTtIdents();
		Places.Place p = journeysParams.getSimplePathSinglePlace();
		if(idents != null && p != null) {
			ImmutableList<Places.Place> stations = ImmutableList.of();
			
			handleHelperAcOpposite.acquireHandle(
				ImmutableList.copyOf(idents),
				new com.bellenor.tt.transit.android.utils.Params.AcParams(POI_CAT_FLAGS_ANY, POI_CAT_FLAGS_NONE, "", false, 
					stations, recentJourneySearches.generateHistPlacesOpposite(p), stations, stations));
		}
    }
    
    /**
     * The task runs at most once: its status stays PENDING only until execute is called, so later
     * calls skip it. It also needs a ready group handle and an existing task.
     */
    private void executeTasksIfReady() {
    	if(handleHelperVehCats.isHandleReady() && getVehicleCatsTask != null &&
    		getVehicleCatsTask.getStatus() == AsyncTask.Status.PENDING) {
    		getVehicleCatsTask.execute();
    	}
    }
    
    
    
    /**
     * Fetches the vehicle categories for the group handle off the main thread. attach throws when
     * already attached and detach throws when not attached, so every attach must be paired with
     * exactly one detach.
     */
    private static class GetVehicleCatsTask extends AsyncTask<Void, Void, ApiClasses.ApiGetVehicleCatsResult> {
    	private JourneysActivity activity;
		private ApiFunc func;
		private ApiClasses.ApiGetVehicleCatsParam param;
		
		public void attach(JourneysActivity activity) {
			if(this.activity != null) throw new RuntimeException();
			this.activity = activity;
		}
		
		public void detach() {
			if(activity == null) throw new RuntimeException(); 
			activity = null;
		}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Parameters and the ApiFunc are read on the main thread before doInBackground, so the
            // activity must be attached when execute is called.
            param = new ApiClasses.ApiGetVehicleCatsParam(
                Utility.getCurrentLangAbbrev(activity),  
                Utility.getScreenDensity(activity), 
                activity.handleHelperVehCats.getHandle());
            
            func = activity.getApiFunc();
		}

		@Override
		protected ApiClasses.ApiGetVehicleCatsResult doInBackground(Void... params) {
			return func.getVehicleCats(param);
		}
		
		@Override
		protected void onPostExecute(ApiClasses.ApiGetVehicleCatsResult result) {
			super.onPostExecute(result);
			
			// A detached task ignores its result.
			if(activity != null) {
				// Clears the activity's task field, releases the group handle used for the query
				// and takes any waiting forbidden ids before the result is checked.
				activity.getVehicleCatsTask = null;
				activity.handleHelperVehCats.releaseGroupHandle();
				ImmutableList<ImmutableList<Integer>> forbVehCats = activity.tempForbiddenVehicleCatIds;
				activity.tempForbiddenVehicleCatIds = null;
				
				
	            // On success the lists get their categories and then any waiting forbidden ids; on
	            // any error the activity calls showErrorMessageAndExit.
	            if(result.getErrorCode() == ApiBase.ApiFuncErrorCode.NO_ERROR_CODE && 
		            result.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
	            	activity.journeysParams.getExtParams().getVehicleCatListCont().setVehicleCats(
	            		Journeys.VehicleCat.convertApiVehicleCatsCont(result.getVehicleCats()));
	            	if(forbVehCats != null) activity.journeysParams.getExtParams().getVehicleCatListCont().setForbiddenVehicleCatIds(forbVehCats);
	            }
	            else {
	                activity.showErrorMessageAndExit(activity.getString(R.string.unknown_error));
	            }
			}
		}
    }
	
	
	/**
	 * Parcelable snapshot of the form written in onSaveInstanceState; save and the reading
	 * constructor must keep the same field order.
	 */
	private static class InstanceState extends ApiBase.ApiParcelable {
		private final ImmutableList<ApiTimetable.ApiTtInfo> ttInfos;
		private final String[] selectedTtIdents;
		private final Places.Place[][] path;
		private final boolean[][] placeIsWeekSets;
		private final DateTime selectedDateTime;
		private final int acResultPlaceSelectorIndex, acResultPlaceSelectorLineIndex, timetableAddIndex;
		private final boolean extendedSettingsOpened;
		private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;
		private final int scrollPosition;
		
		public InstanceState(ImmutableList<ApiTimetable.ApiTtInfo> ttInfos, String[] selectedTtIdents, Places.Place[][] path, boolean[][] placeIsWeekSets,
			DateTime selectedDateTime, int acResultPlaceSelectorIndex, int acResultPlaceSelectorLineIndex, int timetableAddIndex, 
			boolean extendedSettingsOpened, ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds, int scrollPosition) {
			
			this.ttInfos = ttInfos;
			this.selectedTtIdents = selectedTtIdents;
			this.path = path;
			this.placeIsWeekSets = placeIsWeekSets;
			this.selectedDateTime = selectedDateTime;
			this.acResultPlaceSelectorIndex = acResultPlaceSelectorIndex;
			this.acResultPlaceSelectorLineIndex = acResultPlaceSelectorLineIndex;
			this.timetableAddIndex = timetableAddIndex;
			this.extendedSettingsOpened = extendedSettingsOpened;
			this.forbiddenVehCatIds = forbiddenVehCatIds;
			this.scrollPosition = scrollPosition; 
		}
		
		
		
		public ImmutableList<ApiTimetable.ApiTtInfo> getTtInfos() {
			return ttInfos;
		}
		public String[] getSelectedTtIdents() {
			return selectedTtIdents;
		}
		public Places.Place[][] getPath() {
			return path;
		}
		public boolean[][] getPlaceIsWeekSets() {
			return placeIsWeekSets;
		}
		public DateTime getSelectedDateTime() {
			return selectedDateTime;
		}

		public int getAcResultPlaceSelectorIndex() {
			return acResultPlaceSelectorIndex;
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



		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			// Each nullable field is preceded by a presence flag, and its payload follows only
			// when the flag is true; the reading constructor checks the same flags in the same
			// order.
			if(d.write(ttInfos != null))
				writeToDataOutput(d, flags, ttInfos);
				
			if(d.write(selectedTtIdents != null)) {
				d.write(selectedTtIdents.length);
				for(String s : selectedTtIdents) d.write(s);
			}
			
			if(d.write(path != null)) {
				d.write(path.length);
				for(int i = 0; i < path.length; i++) {
					d.write(path[i].length);
					for(int j = 0; j < path[i].length; j++) {
						// A null slot writes only a false flag, while a present place is followed
						// by its week flag, so no week flag is stored for null slots.
						if(d.write(path[i][j] != null)) {
							path[i][j].save(d, flags);
							d.write(placeIsWeekSets[i][j]);
						}
					}
				}
			}
			
			// The date-time is stored as epoch milliseconds.
			if(d.write(selectedDateTime == null ? false : true))
				d.write(selectedDateTime.getMillis());
			
			d.write(acResultPlaceSelectorIndex);
			d.write(acResultPlaceSelectorLineIndex);
			d.write(timetableAddIndex);
			
			d.write(extendedSettingsOpened);
			
			// Written as an outer count, then each inner list's size and ids; for example [[3, 7],
			// []] becomes 2, 2, 3, 7, 0.
			d.write(forbiddenVehCatIds.size());
			for(ImmutableList<Integer> catIds : forbiddenVehCatIds) {
				d.write(catIds.size());
				for(Integer catId : catIds)
					d.write(catId.intValue());
			}
			
			d.write(scrollPosition);
	    }
		

		/**
		 * Reads the fields in exactly the order save writes them.
		 */
		public InstanceState(ApiDataIO.ApiDataInput d) {
			if(d.readBoolean()) {
				ApiTimetable.ApiTtInfo[] ttInfos = new ApiTimetable.ApiTtInfo[d.readInt()];
				for(int i = 0; i < ttInfos.length; i++) ttInfos[i] = new ApiTimetable.ApiTtInfo(d);
				this.ttInfos = ImmutableList.copyOf(ttInfos);
			}
			else
				this.ttInfos = null;

			if(d.readBoolean()) {
				String[] selectedTtIdents = new String[d.readInt()]; 
				for(int i = 0; i < selectedTtIdents.length; i++)
					selectedTtIdents[i] = d.readString();
				this.selectedTtIdents = selectedTtIdents;
			}
			else
				this.selectedTtIdents = null;

			if(d.readBoolean()) {
				Places.Place[][] path = new Places.Place[d.readInt()][];
				boolean[][] placeIsWeekSets = new boolean[path.length][];
				for(int i = 0; i < path.length; i++) {
					path[i] = new Places.Place[d.readInt()];
					placeIsWeekSets[i] = new boolean[path[i].length];
					for(int j = 0; j < path[i].length; j++) {
						// A false flag leaves the slot null and its week flag false.
						if(d.readBoolean()) {
							path[i][j] = Places.Place.create(d);
							placeIsWeekSets[i][j] = d.readBoolean();
						}
					}
				}
				this.path = path;
				this.placeIsWeekSets = placeIsWeekSets;
			}
			else {
				this.path = null;
				this.placeIsWeekSets = null;
			}
			
			if(d.readBoolean()) {
				// new DateTime(millis) uses the default time zone, so the instant is kept but the
				// saved zone is not.
				this.selectedDateTime = new DateTime(d.readLong());
			}
			else {
				this.selectedDateTime = null;
			}
			acResultPlaceSelectorIndex = d.readInt();
			acResultPlaceSelectorLineIndex = d.readInt();
			timetableAddIndex = d.readInt();
			
			this.extendedSettingsOpened = d.readBoolean();
			
			ImmutableList.Builder<ImmutableList<Integer>> forbiddenVehCatIdsBuilder = new ImmutableList.Builder<ImmutableList<Integer>>();
			int forbiddenVehCatIdsCount = d.readInt();
			for(int i = 0; i < forbiddenVehCatIdsCount; i++) {
				Integer[] catIds = new Integer[d.readInt()];
				for(int j = 0; j < catIds.length; j++) catIds[j] = d.readInt();
				forbiddenVehCatIdsBuilder.add(ImmutableList.copyOf(catIds));
			}
			this.forbiddenVehCatIds = forbiddenVehCatIdsBuilder.build();
			
			scrollPosition = d.readInt();
		}

		/**
		 * Wraps the Parcel in ApiParcelWrp and builds the state through the ApiDataInput
		 * constructor.
		 */
		public static final Parcelable.Creator<InstanceState> CREATOR = new Parcelable.Creator<InstanceState>() {
			@Override
			public InstanceState createFromParcel(Parcel source) {
				ApiDataIO.ApiParcelWrp wrp = new ApiDataIO.ApiParcelWrp(source, false);
				return new InstanceState(wrp);
			}
			@Override
			public InstanceState[] newArray(int size) {
				return new InstanceState[size];
			}
		};
	}
}
