/*
 * Defines the action names that screens report as analytics events, plus the entry points for
 * reporting them. The names follow a few families: search results as plain and "Err" pairs,
 * "OnTap:"/"OnLoad:"/"OnConfirm:"/"OnChangeSetting:" prefixes followed by a detail, and a few bare
 * names for screen and purchase steps. Both sendEvent overloads end in the five-argument form,
 * which checks category and action before anything else. All public methods are synchronized on
 * the instance, so calls from different threads run one at a time.
 */
package com.bellenor.tt.transit.android.common;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class Analytics {
    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Result actions come in pairs: the plain value for success and the same value with "Err"
     * appended for failure. ACTION_FOUND_VEHS_OR_TRIPS is the one result action without an error
     * twin. ACTION_FOUND_STATIONS_AROUND sends "FoundStations", not a value matching its constant
     * name.
     */
    public static final String ACTION_FOUND_JOURNEYS = "FoundJourneys";
    public static final String ACTION_FOUND_JOURNEYS_ERR = "FoundJourneysErr";
    public static final String ACTION_FOUND_DEPARTURES = "FoundDepartures";
    public static final String ACTION_FOUND_DEPARTURES_ERR = "FoundDeparturesErr";
    public static final String ACTION_FOUND_DEPARTURE_PREVIEWS = "FoundDeparturePreviews";
    public static final String ACTION_FOUND_DEPARTURE_PREVIEWS_ERR = "FoundDeparturePreviewsErr";
    public static final String ACTION_FOUND_STATIONS_AROUND = "FoundStations";
    public static final String ACTION_FOUND_STATIONS_AROUND_ERR = "FoundStationsErr";
    public static final String ACTION_FOUND_VEHS_OR_TRIPS = "FoundVehsOrTrips";

    /**
     * Tap values have the form "OnTap:" plus a control name. The colon separates the family from
     * the detail, and most of the constants below keep that shape.
     */
    public static final String ACTION_ON_TAP_POSITIVE_BTN = "OnTap:Positive";
    public static final String ACTION_ON_TAP_NEGATIVE_BTN = "OnTap:Negative";
    public static final String ACTION_ON_TAP_NEUTRAL_BTN = "OnTap:Neutral";
    public static final String ACTION_ON_TAP_OPEN_DT_PICKER = "OnTap:OpenDtPicker";
    public static final String ACTION_ON_TAP_DATETIME_NOW = "OnTap:DateTimeNow";
    public static final String ACTION_ON_TAP_DEP_OR_ARR = "OnTap:DepOrArr";
    public static final String ACTION_ON_TAP_SWITCH_DIR = "OnTap:SwitchDir";
    public static final String ACTION_ON_TAP_NO_CHANGES_TOGGLE = "OnTap:NoChangesToggle";
    public static final String ACTION_ON_TAP_OPEN_EXT_PARAMS = "OnTap:OpenExtParams";
    public static final String ACTION_ON_TAP_EXP_TOGGLE = "OnTap:ExpToggle";
    public static final String ACTION_ON_TAP_BUY_LICENSE = "OnTap:BuyLicense";
    public static final String ACTION_ON_TAP_LIST_ITEM = "OnTap:ListItem";
    public static final String ACTION_ON_TAP_DOWNLOAD = "OnTap:Download";
    public static final String ACTION_ON_TAP_CANCEL_DOWNLOAD = "OnTap:CancelDownload";
    public static final String ACTION_ON_TAP_CANCEL_ALL_DOWNLOADS = "OnTap:CancelAllDownloads";
    public static final String ACTION_ON_TAP_DOWNLOADED_ITEM = "OnTap:DownloadedItem";
    public static final String ACTION_ON_TAP_OPEN_AUTOCOMPLETE = "OnTap:OpenAutocomplete";
    public static final String ACTION_ON_TAP_CURR_LOC = "OnTap:CurrLoc";
    public static final String ACTION_ON_TAP_FULL_SCREEN_TOGGLE = "OnTap:FullScreenToggle";
    public static final String ACTION_ON_TAP_SHOW_MAP = "OnTap:ShowMap";
    public static final String ACTION_ON_TAP_SELECT_ON_MAP = "OnTap:SelectOnMap";
    public static final String ACTION_ON_TAP_SHOW_ON_MAP = "OnTap:ShowOnMap";
    public static final String ACTION_ON_TAP_PLACE_OF_INTERCHANGE = "OnTap:PlaceOfInterchange";
    public static final String ACTION_ON_TAP_FAVHIST_STAR = "OnTap:FavHistStar";
    public static final String ACTION_ON_TAP_FAVHIST_ITEM = "OnTap:FavHistItem";
    public static final String ACTION_ON_TAP_FAVHIST_FILL = "OnTap:FavHistFill";
    public static final String ACTION_ON_TAP_PROPERTIES = "OnTap:Properties";
    public static final String ACTION_ON_TAP_SPEED_DIAL_FROM = "OnTap:SpeedDialFrom";
    public static final String ACTION_ON_TAP_SPEED_DIAL_TO = "OnTap:SpeedDialTo";
    public static final String ACTION_ON_TAP_ADD_ALT = "OnTap:AddAlt";
    public static final String ACTION_ON_TAP_ADD_VIA = "OnTap:AddVia";
    public static final String ACTION_ON_TAP_REMOVE_VIA = "OnTap:RemoveVia";
    public static final String ACTION_ON_TAP_REMOVE_PLACE = "OnTap:RemovePlace";
    public static final String ACTION_ON_TAP_SELECT_PLACE_ON_MAP = "OnTap:SelectPlaceOnMap";
    public static final String ACTION_ON_TAP_SELECT_PLACE_ON_MAP_REMOVE = "OnTap:SelectPlaceOnMapRemove";
    public static final String ACTION_ON_TAP_UPDATE_ALL = "OnTap:UpdateAll";
    public static final String ACTION_ON_TAP_UP = "OnTap:Up";
    public static final String ACTION_ON_TAP_NEW = "OnTap:New";
    public static final String ACTION_ON_TAP_SAVE = "OnTap:Save";
    public static final String ACTION_ON_TAP_RESTORE = "OnTap:Restore";
    public static final String ACTION_ON_TAP_DISCARD = "OnTap:Discard";
    public static final String ACTION_ON_TAP_REFRESH = "OnTap:Refresh";
    public static final String ACTION_ON_TAP_CLEAR = "OnTap:Clear";
    public static final String ACTION_ON_TAP_CHANGE_TIME = "OnTap:ChangeTime";
    public static final String ACTION_ON_TAP_DELETE = "OnTap:Delete";
    public static final String ACTION_ON_TAP_SHOW_IN_FORM = "OnTap:ShowInForm";
    public static final String ACTION_ON_TAP_GROUP_BY_STOPS = "OnTap:GroupByStops";
    public static final String ACTION_ON_TAP_MIC = "OnTap:Mic";
    public static final String ACTION_ON_TAP_SEARCH = "OnTap:Search";
    public static final String ACTION_ON_TAP_CLEAR_HIST = "OnTap:ClearHist";
    /**
     * The "OnLoad:" family reports requests for further pages of an already shown list; each list
     * kind has its own value.
     */
    public static final String ACTION_ON_LOAD_MORE_JOURNEYS = "OnLoad:MoreJourneys";
    public static final String ACTION_ON_LOAD_MORE_DEPARTURES = "OnLoad:MoreDepartures";
    public static final String ACTION_ON_LOAD_MORE_DEPARTURE_PREVIEWS = "OnLoad:MoreDeparturePreviews";
    public static final String ACTION_ON_LOAD_MORE_VEHS_OR_TRIPS = "OnLoad:MoreVehsOrTrips";
    public static final String ACTION_ON_LOAD_MORE_AUTOCOMPLETE_PLACES = "OnLoad:MoreAutocompletePlaces";
    /**
     * This is the one long-press action; it uses its own "OnLongTap:" prefix, so it does not fall
     * into the tap family.
     */
    public static final String ACTION_ON_LONG_TAP_MAP = "OnLongTap:Map";
    public static final String ACTION_ON_TAP_MAP_MARKER = "OnTap:MapMarker";
    public static final String ACTION_ON_TAP_MAP_INFO_WINDOW = "OnTap:MapInfoWindow";
    public static final String ACTION_ON_TAP_ENTER_PROMO_CODE = "OnTap:EnterPromoCode";
    public static final String ACTION_ON_TAP_ENTER_PROMO_CODE_CONFIRMED = "OnTap:EnterPromoCodeConfirmed";
    public static final String ACTION_ON_TAP_GET_PREMIUM_BTN = "OnTap:GetPremiumBtn";
    public static final String ACTION_ON_TAP_ADD_TO_CALENDAR = "OnTap:AddToCalendar";
    public static final String ACTION_ON_TAP_BUY_SMS_TICKET = "OnTap:BuySmsTicket";
    public static final String ACTION_ON_CONFIRM_AUTO_TTS_WARN = "OnConfirm:AutoTtsWarn";
    public static final String ACTION_ON_TAP_ENABLE_GOOGLE_AC_PLACES = "OnTap:EnableGoogleAcPlaces";
    public static final String ACTION_ON_TAP_REPORT_PROBLEM = "OnTap:ReportProblem";
    /**
     * The list setting value is named as a prefix, unlike its check box sibling, so callers may
     * extend it rather than send it as is.
     */
    public static final String ACTION_ON_CHANGE_SETTING_CHECKBOX = "OnChangeSetting:CheckBox";
    public static final String ACTION_ON_CHANGE_SETTING_LIST_PREFIX = "OnChangeSetting:List";
    public static final String ACTION_ON_CONFIRM_SWITCH_TO_STATIONS = "OnConfirm:SwitchToStations";
    public static final String ACTION_ON_TAP_SHOW_GOOGLE_PLAY_SERVICES_DIALOG = "OnTap:ShowGooglePlayServicesDialog";
    public static final String ACTION_ON_TAP_SYNC_WITH_WEAR_TOGGLE = "OnTap:SyncWithWearToggle";
    public static final String ACTION_ON_TAP_OVERFLOW = "OnTap:Overflow";

    /**
     * These carry no colon and so form no family, except "OnShow:Msg", which shares the "OnShow"
     * start.
     */
    public static final String ACTION_ON_SHOW = "OnShow";
    public static final String ACTION_ON_BACK = "OnBack";
    public static final String ACTION_ON_SHOW_MSG = "OnShow:Msg";
    public static final String ACTION_ON_LAUNCH_PURCHASE_START = "OnLaunchPurchaseStart";
    public static final String ACTION_ON_LAUNCH_PURCHASE_END = "OnLaunchPurchaseEnd";
    public static final String ACTION_ON_GET_PURCHASES = "OnGetPurchases";

    public static final String ACTION_SEARCH_EXECUTED = "SearchExecuted";
    public static final String ACTION_PLACE_TYPE_USED = "PlaceTypeUsed";

    /**
     * An immutable pair of a numeric slot and a string value. A list of these is passed to the
     * five-argument sendEvent.
     */
    public static class GaCustomDimension {
        public final int index;
        public final String dimension;

        /**
         * Neither field is checked: any index and a null or empty dimension are stored as given.
         */
        public GaCustomDimension(int index, String dimension) {
            this.index = index;
            this.dimension = dimension;
        }
    }

    /**
     * Only logs the tracking id at debug level under TAG; neither the context nor the id is kept
     * in a field.
     */
    public Analytics(GlobalContext ctx, String gaTrackingId) {
        Log.d(TAG, "trackingId: " + gaTrackingId);


    }

    /**
     * Synchronized on this instance like both sendEvent overloads, so screen reports and event
     * reports never run at the same time.
     */
    public synchronized void sendScreenNameIfAny(String screenName) {

    }

    /**
     * Delegates with ImmutableList.of(), an empty list, so both overloads apply the same checks
     * and the dimension list is never null on this path.
     */
    public synchronized void sendEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value, ImmutableList.of());
    }

    /**
     * Category is checked before action, so when both are empty the exception names the category.
     * Label and value are not checked: a null label or a zero or negative value passes. The
     * dimension list is not checked for null either.
     */
    public synchronized void sendEvent(String category, String action, String label, long value, List<? extends GaCustomDimension> customDimensions) {
        // TextUtils.isEmpty treats null and "" alike, so both fail here.
        if (TextUtils.isEmpty(category)) {
            throw new IllegalArgumentException("Category not set!");
        }
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("Action not set!");
        }


    }

    private String lastScreenName;
}
