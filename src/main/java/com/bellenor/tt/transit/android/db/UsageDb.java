/*
 * Persists per-user usage state: four feature use counters, the last main menu item, a bitfield of
 * one-shot hints and settings, a saved action choice and a count of rating prompts shown. The
 * constructor loads it through the FileUtils callbacks in info; every setter writes
 * asynchronously, and most skip the write when the value is unchanged. All public accessors
 * synchronize on the instance, which getLock also hands to the file helper. The main menu item is
 * held in memory as a layout resource id but stored on disk as a MAIN_MENU_* index, converted by
 * getMainMenuStableId and getMainMenuButtonId.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class UsageDb {

	private final GlobalContext gct;
	private final Context context;

	private boolean userDidClickOnBtnPlace = false;
	/**
	 * Holds an R.id value, not a MAIN_MENU_* index; writeObjects converts it, and that throws
	 * unless it is one of the five menu ids.
	 */
	private int lastMainMenuItemId = R.id.journeys;
	private int fjUseCount = 0;
	private int fjOnMapUseCount = 0;
	private int fdUseCount = 0;
	private int vaUseCount = 0;
	private boolean rateAppNotifClicked = false;
	/**
	 * Bitfield of the FLAG_* bits below, updated through getNewFlags and saved as one int.
	 */
	private int flags = 0;
	
	private int fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
	private int rateShownCount = 0;

	/**
	 * These bit positions are written to the file, so moving a bit would change the meaning of
	 * flags already saved.
	 */
	private static final int FLAG_FD_ADV_SETTINGS_OPEN = 1 << 0;
	/**
	 * Stored inverted: a set bit means grouping by stops is off, so zeroed flags read as grouping
	 * on.
	 */
	private static final int FLAG_FD_GROUP_BY_STOPS = 1 << 1;
	private static final int FLAG_FD_CURRENT_LOC_SELECTED = 1 << 2;
	private static final int FLAG_AUTO_TTS_WARNING_SHOWN = 1 << 3;

	private static final int FLAG_APP_DID_SHOW_MAIN_MENU = 1 << 4;
	private static final int FLAG_DID_SHOW_TOAST_MAIN_MENU = 1 << 5;
	private static final int FLAG_DID_SHOW_TOAST_MAP_IN_HEADER = 1 << 6;
	private static final int FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION = 1 << 7;
	
	private static final int FLAG_DID_CLICK_RATE_APP = 1 << 8;
	private static final int FLAG_DID_MAKE_SNAPSHOT = 1 << 9;
	
	/**
	 * The parameter tab is held in two bits; when neither is set, the tab reads as stops.
	 */
	private static final int FLAG_FJ_PARAM_HISTORY_TAB = 1 << 10;
	private static final int FLAG_FJ_PARAM_FAVORITES_TAB = 1 << 11;
	
	private static final int FLAG_DID_SHOW_PLAN_FJ_RESULTS = 1 << 12;
	/**
	 * Values for fjExtParamAction; ASK is the default and is used for data older than version 27.
	 */
	public static final int FJ_EXT_PARAM_ACTION_ASK = 0;
	public static final int FJ_EXT_PARAM_ACTION_SAVE = 1;
	public static final int FJ_EXT_PARAM_ACTION_DONT_SAVE = 2;

	public static final int FJ_PARAM_TAB_STOPS = 0;
	public static final int FJ_PARAM_TAB_HISTORY = 1;
	public static final int FJ_PARAM_TAB_FAVORITES = 2;
	
	private static final int FLAG_DID_SHOW_TUTORIAL_FJ_SIBLINGS = 1 << 13;
	private static final int FLAG_DID_SHOW_TUTORIAL_SNAPSHOT = 1 << 14;
	
	private static final int FLAG_WEARABLE_WAS_DETECTED_BEFORE = 1 << 15;
	private static final int FLAG_WEARABLE_DID_SYNC_TTS = 1 << 16;
	
	private static final int FLAG_DID_SHOW_TUTORIAL_RT_DEPARTURES = 1 << 17;

	/**
	 * Stable indices written to the file in place of resource ids; reading maps them back.
	 */
	public static final int MAIN_MENU_JOURNEYS = 0;
	public static final int MAIN_MENU_MAP = 1;
	public static final int MAIN_MENU_STATIONS = 2;
	public static final int MAIN_MENU_ROUTES = 3;
	public static final int MAIN_MENU_ONLINE_INFO = 4;
	
	private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "UsageDb.obj") {

		@Override
		public void setDefaults() {
			userDidClickOnBtnPlace = false;
			lastMainMenuItemId = R.id.journeys;
			fjUseCount = 0;
			fjOnMapUseCount = 0;
			fdUseCount = 0;
			vaUseCount = 0;
			rateAppNotifClicked = false;
			// Defaults clear every bit except the current-location one, which follows a boolean
			// resource; zero also means grouping by stops is on and the stops tab is selected.
			flags = context.getResources().getBoolean(R.bool.fd_def_select_loc_place) ? FLAG_FD_CURRENT_LOC_SELECTED : 0;
			
			fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
			rateShownCount = 0;
		}

		@Override
		public void readObjects(ApiDataIO.ApiDataInput in) {
			// Data before version 38 carries the first-run flag here; it is read and passed to
			// LocalDb so the rest of the fields line up.
			if (in.getDataAppVersionCode() < 38) {
				boolean firstRunFinished = in.readBoolean();
				gct.getLocalDb().setFirstRunFinished(firstRunFinished);
			}
			
			// Data up to version 93 has one more boolean that is read and dropped.
			if (in.getDataAppVersionCode() <= 93) {
				// legacy value, no longer used
				in.readBoolean();
			}
			
			userDidClickOnBtnPlace = in.readBoolean();
			// An unknown stored index falls back to journeys and does not fail the read.
			lastMainMenuItemId = getMainMenuButtonId(in.readInt());
			fjUseCount = in.readInt();
			fjOnMapUseCount = in.readInt();
			fdUseCount = in.readInt();
			vaUseCount = in.readInt();
			rateAppNotifClicked = in.readBoolean();
			
			// Data before version 27 lacks the last three fields; the main menu and its toast are
			// marked as already shown and every other bit is cleared.
			if (in.getDataAppVersionCode() < 27) {
				flags = FLAG_APP_DID_SHOW_MAIN_MENU | FLAG_DID_SHOW_TOAST_MAIN_MENU;
				fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
				rateShownCount = 0;
			} else {
				flags = in.readInt();
				fjExtParamAction = in.readInt();
				rateShownCount = in.readInt();
			}
		}

		@Override
		public void writeObjects(ApiDataIO.ApiDataOutput out) {
			// Writes only the current layout; the legacy booleans are read only for old data
			// versions, and the order must match readObjects.
			out.write(userDidClickOnBtnPlace);
			out.write(getMainMenuStableId(lastMainMenuItemId));
			out.write(fjUseCount);
			out.write(fjOnMapUseCount);
			out.write(fdUseCount);
			out.write(vaUseCount);
			out.write(rateAppNotifClicked);
			out.write(flags);
			out.write(fjExtParamAction);
			out.write(rateShownCount);
		}		
		
		@Override
		public int resolveAppVersionCodeLegacy(int appVersionCode) {
			if (appVersionCode < 1) {
				return 5;
			} else if (appVersionCode < 2) {
				return 24;				
			} else if (appVersionCode < 3) {
				return 27;
			} else {
				return 38;				
			}
		}

	};

	public UsageDb(GlobalContext gct) {
		this.gct = gct;
		context = gct.getAndroidContext();

		FileUtils.readObjsFromFile(context, info);
	}

	/**
	 * Public so the file helper and callers can use the same monitor as the synchronized methods.
	 */
	public Object getLock() {
		return this;
	}

    private void flushAsync() {
		FileUtils.writeObjsToFileAsync(info);
	}

    public synchronized boolean getUserDidClickOnBtnPlace() {
		return userDidClickOnBtnPlace;
	}

    public synchronized int getLastMainMenuItemId() {
		return lastMainMenuItemId;
	}
    
    public synchronized int getFjUseCount() {
		return fjUseCount;
	}
    
    public synchronized int getFjOnMapUseCount() {
		return fjOnMapUseCount;
	}
    
    public synchronized int getFdUseCount() {
		return fdUseCount;
	}
    
    public synchronized int getVaUseCount() {
		return vaUseCount;
	}
    
    /**
     * Sum of the four feature counters; rateShownCount is not included.
     */
    public synchronized int getTotalUseCount() {
    	return fjUseCount + fjOnMapUseCount + fdUseCount + vaUseCount;
    }    

    public synchronized boolean getRateAppNotifClicked() {
		return rateAppNotifClicked;
	}

    public synchronized boolean getFdAdvSettingsOpen() {
		return (flags & FLAG_FD_ADV_SETTINGS_OPEN) != 0;
	}	
    
    /**
     * Returns true when the bit is clear, matching the inverted storage.
     */
    public synchronized boolean getFdGroupByStops() {
		return (flags & FLAG_FD_GROUP_BY_STOPS) == 0;
	}    
	
    public synchronized boolean getFdCurrLocSelected() {
		return (flags & FLAG_FD_CURRENT_LOC_SELECTED) != 0;
	}

    public synchronized boolean getAutoTtsWarnShown() {
		return (flags & FLAG_AUTO_TTS_WARNING_SHOWN) != 0;
	}

    public synchronized boolean getAppDidShowMainMenu() {
    	return (flags & FLAG_APP_DID_SHOW_MAIN_MENU) != 0;
	}
    
    public synchronized boolean getDidShowToastMainMenu() {
    	return (flags & FLAG_DID_SHOW_TOAST_MAIN_MENU) != 0;
	}
    
    public synchronized boolean getDidShowToastMapInHeader() {
    	return (flags & FLAG_DID_SHOW_TOAST_MAP_IN_HEADER) != 0;
	}
    
    public synchronized boolean getDidShowToastFdTipMyLocation() {
    	return (flags & FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION) != 0;
	}
    
    public synchronized boolean getDidClickRateApp() {
    	return (flags & FLAG_DID_CLICK_RATE_APP) != 0;
	}
    
    public synchronized boolean getDidMakeSnapshot() {
    	return (flags & FLAG_DID_MAKE_SNAPSHOT) != 0;
	}
    
    public synchronized int getFjExtParamAction() {
    	return fjExtParamAction;
	}
    
    /**
     * History is checked first; setFjParamTab never sets both bits at once.
     */
    public synchronized int getFjParamTab() {
    	if ((flags & FLAG_FJ_PARAM_HISTORY_TAB) != 0) {
    		return FJ_PARAM_TAB_HISTORY;
		} else if ((flags & FLAG_FJ_PARAM_FAVORITES_TAB) != 0) {
			return FJ_PARAM_TAB_FAVORITES;
		} else {
			return FJ_PARAM_TAB_STOPS;
		}
	}
    
    public synchronized boolean getDidShowPlainFjResults() {
    	return (flags & FLAG_DID_SHOW_PLAN_FJ_RESULTS) != 0;
	}
    
    public synchronized boolean getDidShowTutorialFjSiblings() {
    	return (flags & FLAG_DID_SHOW_TUTORIAL_FJ_SIBLINGS) != 0;
	}
    
    public synchronized boolean getDidShowTutorialSnapshots() {
    	return (flags & FLAG_DID_SHOW_TUTORIAL_SNAPSHOT) != 0;
	}
    
    public synchronized boolean getWearableWasDetectedBefore() {
    	return (flags & FLAG_WEARABLE_WAS_DETECTED_BEFORE) != 0;
	}
    
    public synchronized boolean getWearableDidSyncTts() {
    	return (flags & FLAG_WEARABLE_DID_SYNC_TTS) != 0;
    }
    
    public synchronized boolean getDidShowTutorialRtDepartures() {
    	return (flags & FLAG_DID_SHOW_TUTORIAL_RT_DEPARTURES) != 0;
    }
	
    public synchronized void setUserDidClickOnBtnPlace(boolean userDidClickOnBtnPlace) { 
    	if (this.userDidClickOnBtnPlace != userDidClickOnBtnPlace) {
    		this.userDidClickOnBtnPlace = userDidClickOnBtnPlace;
    		flushAsync();
    	}
    }
    
    /**
     * Must be one of the five menu resource ids, since the next write converts it with
     * getMainMenuStableId.
     */
    public synchronized void setLastMainMenuItemId(int lastMainMenuItemId) { 
    	if (this.lastMainMenuItemId != lastMainMenuItemId) {
    		 this.lastMainMenuItemId = lastMainMenuItemId;
    		 flushAsync();
    	}
    }
    
    public synchronized void incFjUseCount() { 
		// Counters change on every call, so they always write without a change check.
		fjUseCount++;
		flushAsync();
    }
    
    public synchronized void incFjOnMapUseCount() { 
    	fjOnMapUseCount++;
		flushAsync();
    }
    
    public synchronized void incFdUseCount() { 
    	fdUseCount++;
    	flushAsync();
    }
    
    public synchronized void incVaUseCount() { 
    	vaUseCount++;
    	flushAsync();
    }
    
    public synchronized void incRateShownCount() { 
    	rateShownCount++;
    	flushAsync();
    }
    
    /**
     * Updates the boolean and FLAG_DID_CLICK_RATE_APP together and writes once if either differs.
     */
    public synchronized void setRateAppNotifClicked(boolean rateAppNotifClicked, boolean didCLickRateApp) { 
    	int newFlags = getNewFlags(flags, didCLickRateApp, FLAG_DID_CLICK_RATE_APP);
    	if (this.rateAppNotifClicked != rateAppNotifClicked || flags != newFlags) {
    		this.rateAppNotifClicked = rateAppNotifClicked;
    		flags = newFlags;
    		flushAsync();
    	}
    }
    
    public synchronized void setFdAdvSettings(boolean fdAdvSettingsOpen, boolean fdGroupByStops, boolean fdCurrLocSelected) {
    	int newFlags = getNewFlags(flags, fdAdvSettingsOpen, FLAG_FD_ADV_SETTINGS_OPEN);
    	// Negated because the bit is stored inverted; all three bits are combined before one
    	// comparison and at most one write.
    	newFlags = getNewFlags(newFlags, !fdGroupByStops, FLAG_FD_GROUP_BY_STOPS);
    	newFlags = getNewFlags(newFlags, fdCurrLocSelected, FLAG_FD_CURRENT_LOC_SELECTED);
    	if (flags != newFlags) {
    		flags = newFlags;
    		flushAsync();
    	}
    }

	public synchronized void setAutoTtsWarnShown(boolean autoTtsWarnShown) {
		setFlags(autoTtsWarnShown, FLAG_AUTO_TTS_WARNING_SHOWN);
	}
	
	public synchronized void setAppDidShowMainMenu(boolean appDidShowMainMenu) {
		setFlags(appDidShowMainMenu, FLAG_APP_DID_SHOW_MAIN_MENU);
	}
	
	public synchronized void setDidShowToastMainMenu(boolean didShowToastMainMenu) {
		setFlags(didShowToastMainMenu, FLAG_DID_SHOW_TOAST_MAIN_MENU);
	}
	
	public synchronized void setDidShowToastMapInHeader(boolean didShowToastMapInHeader) {
		setFlags(didShowToastMapInHeader, FLAG_DID_SHOW_TOAST_MAP_IN_HEADER);
	}
	
	public synchronized void setDidShowToastFdTipMyLocation(boolean didShowToastFdTipMyLocation) {
		setFlags(didShowToastFdTipMyLocation, FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION);
	}
	
	public synchronized void setDidMakeSnapshot(boolean didMakeSnapshot) {
		setFlags(didMakeSnapshot, FLAG_DID_MAKE_SNAPSHOT);
	}
	
	public synchronized void setFjExtParamAction(int fjExtParamAction) {
		if (this.fjExtParamAction != fjExtParamAction) {
			this.fjExtParamAction = fjExtParamAction;
			flushAsync();
		}
	}
	
	public synchronized void setFjParamTab(int tab) {
		// Any tab other than history or favorites clears both bits, so it reads back as stops; for
		// example, tab 2 sets the favorites bit and clears the history bit.
		int newFlags = getNewFlags(flags, tab == FJ_PARAM_TAB_HISTORY, FLAG_FJ_PARAM_HISTORY_TAB);
		newFlags = getNewFlags(newFlags, tab == FJ_PARAM_TAB_FAVORITES, FLAG_FJ_PARAM_FAVORITES_TAB);
    	if (flags != newFlags) {
    		flags = newFlags;
    		flushAsync();
    	}
	}
	
	public synchronized void setDidShowPlainFjResults(boolean didShowPlanFjResults) {
		setFlags(didShowPlanFjResults, FLAG_DID_SHOW_PLAN_FJ_RESULTS);
	}
	
	public synchronized void setDidShowTutorialFjSiblings(boolean didShowTutorialFjSiblings) {
		setFlags(didShowTutorialFjSiblings, FLAG_DID_SHOW_TUTORIAL_FJ_SIBLINGS);
	}
	
	public synchronized void setDidShowTutorialSnapshots(boolean didShowTutorialSnapshots) {
		setFlags(didShowTutorialSnapshots, FLAG_DID_SHOW_TUTORIAL_SNAPSHOT);
	}
	
	public synchronized void setWearableWasDetectedBefore(boolean wearableWasDetectedBefore) {
		setFlags(wearableWasDetectedBefore, FLAG_WEARABLE_WAS_DETECTED_BEFORE);
	}
	
	public synchronized void setWearableDidSyncTts(boolean wearableDidSyncTts) {
		setFlags(wearableDidSyncTts, FLAG_WEARABLE_DID_SYNC_TTS);
	}
	
	public synchronized void setDidShowTutorialRtDepartures(boolean didShowTutorialRtDepartures) {
		setFlags(didShowTutorialRtDepartures, FLAG_DID_SHOW_TUTORIAL_RT_DEPARTURES);
	}	
	
	/**
	 * Not synchronized itself: callers must already hold the instance lock, as the synchronized
	 * setters do.
	 */
	private void setFlags(boolean value, int flagID) {
		final int newFlags = getNewFlags(flags, value, flagID);
    	if (flags != newFlags) {
    		flags = newFlags;
    		flushAsync();
    	}			
	}

	/**
	 * Throws for any id outside the five menu items, which makes writeObjects fail for such a
	 * value.
	 */
	public static int getMainMenuStableId(int mainMenuBtnId) {
		if (mainMenuBtnId == R.id.journeys) return MAIN_MENU_JOURNEYS;
		else if (mainMenuBtnId == R.id.map) return MAIN_MENU_MAP;
		else if (mainMenuBtnId == R.id.stations) return MAIN_MENU_STATIONS;
		else if (mainMenuBtnId == R.id.routes) return MAIN_MENU_ROUTES;
		else if (mainMenuBtnId == R.id.online_info) return MAIN_MENU_ONLINE_INFO;
		else throw new RuntimeException("Not implemented");
	}

	/**
	 * Unknown indices map to journeys instead of throwing, so data that is corrupt or comes from a
	 * newer version still loads.
	 */
	public static int getMainMenuButtonId(int mainMenuStableId) {
		switch (mainMenuStableId) {
		case MAIN_MENU_JOURNEYS: return R.id.journeys;
		case MAIN_MENU_MAP: return R.id.map;
		case MAIN_MENU_STATIONS: return R.id.stations;
		case MAIN_MENU_ROUTES: return R.id.routes;
		case MAIN_MENU_ONLINE_INFO: return R.id.online_info;
		default: return R.id.journeys;
		}
	}
	
	/**
	 * Example: flags 0b101 with flagID 0b100 and false gives 0b001; flags 0b101 with flagID 0b010
	 * and true gives 0b111.
	 */
	private static int getNewFlags(int flags, boolean flagValue, int flagID) {
		if (flagValue) return flags | flagID;
		else return flags & ~flagID;		
	}

}
