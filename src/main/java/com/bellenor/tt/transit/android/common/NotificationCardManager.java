/*
 * Picks at most one card for the drawer and wraps it in a NotificationPopup.INotification
 * implementation that the popup asks for text, colours, a label and whether to show a close
 * button, then calls back on a button press. The three card classes are inner classes sharing the
 * manager's GlobalContext, reading resources from its Android context and writing clicks to the
 * database that selected them: license data for server cards, update data for the updates card and
 * usage data for the rate card. Value equality lets cards built by separate calls to
 * createNotificationIfAny compare equal when they stand for the same notification.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.RateMailDialogActivity;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.view.NotificationPopup;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;

/**
 * Chooses the card shown at the top of the drawer's content: a notification sent by the server
 * first, then timetable updates waiting for more than a day, then the offer to rate the app.
 */
public class NotificationCardManager {
    /**
     * Searches (journeys, departures, lines) the user has to make before the rate card appears.
     */
    private static final int RATE_APP_MIN_USE_COUNT = 20;

    /**
     * Shared by the inner card classes, which read their text and colours through it and record
     * button presses in its databases.
     */
    private final GlobalContext gct;

    public NotificationCardManager(GlobalContext gct) {
        this.gct = gct;
    }

    /**
     * Returns the first card whose condition holds, in a fixed priority, or null when none does; a
     * stored server notification hides the other two even when they are due. Example: with no
     * server notification, no old update, the rate card never clicked and a total use count of 20,
     * the rate card is returned; at 19 the result is null.
     */
    public NotificationPopup.INotification createNotificationIfAny() {
        CgwsCvNotification cvNotification = gct.getLicenseDb().getNotificationIfAny();
        if (cvNotification != null) {
            return new ServerNotification(cvNotification);
        }
        if (gct.getUpdateDb().getAnyUpdateOldEnoughForCardNotif()) {
            return new UpdatesNotification();
        }
        // Both buttons of the rate card pass true to setRateAppNotifClicked, and this check reads
        // that flag back, so once either is pressed the card is not offered again however large
        // the count grows.
        if (!gct.getUsageDb().getRateAppNotifClicked() && gct.getUsageDb().getTotalUseCount() >= RATE_APP_MIN_USE_COUNT) {
            return new RateAppNotification();
        }
        return null;
    }

    /**
     * Wraps one notification held by the license database; its text, colours, label and action all
     * come from that notification.
     */
    private class ServerNotification implements NotificationPopup.INotification {
        private final CgwsCvNotification notification;

        ServerNotification(CgwsCvNotification notification) {
            this.notification = notification;
        }

        @Override public CharSequence getText() {
            // The message is parsed as markup by CustomHtml with the app context, so the server
            // can style the card's text.
            return CustomHtml.fromHtml(gct.getAndroidContext(), notification.getMessage());
        }
        @Override public int getBgColor() { return notification.getBgColor(); }
        @Override public int getFgColor() { return notification.getFgColor(); }
        @Override public String getGoogleAnalyticsLabel() { return notification.getTag(); }
        @Override public boolean getShowCloseBtn() { return true; }

        /**
         * The card is used up by its action: "products", "tt_manager" or "url|" followed by the
         * address to open.
         */
        @Override
        public void onBtnActionClick(FragmentActivity activity, NotificationPopup notifPopup) {
            // Removed before the action runs, so the card is gone even when the action matches
            // none of the known forms or starting the activity throws.
            gct.getLicenseDb().removeNotification(notification);

            // A null action, or one matching none of the three forms, does nothing beyond the
            // removal.
            String action = notification.getAction();
            if (CgwsCvNotification.ACTION_PRODUCTS.equals(action)) {
                gct.handleNotifCardProductsClick(activity);
            } else if (CgwsCvNotification.ACTION_TT_MANAGER.equals(action)) {
                activity.startActivity(gct.createIntentTtManagerActivity(GlobalContextBaseCommon.TT_MANAGER_START_NORMAL));
            } else if (action != null && action.startsWith(CgwsCvNotification.ACTION_URL_PREFIX)) {
                // Only the part after the prefix is parsed as the URI, and it is opened with
                // ACTION_VIEW by whichever app handles it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.substring(CgwsCvNotification.ACTION_URL_PREFIX.length()))));
            }
        }

        @Override
        public void onBtnCloseClick(NotificationPopup notifPopup) {
            gct.getLicenseDb().removeNotification(notification);
        }

        @Override
        public boolean equals(Object o) {
            // Cards wrapping equal notifications are equal, including two cards built by separate
            // calls to createNotificationIfAny.
            return o instanceof ServerNotification && EqualsUtils.equalsCheckNull(notification, ((ServerNotification) o).notification);
        }

        @Override
        public int hashCode() {
            // Matches equals; notification is not null here because the only construction, in
            // createNotificationIfAny, follows a null check.
            return notification.hashCode();
        }
    }

    /**
     * Holds no state: the text and colours are fixed resources, and whether it is shown is decided
     * by the update database.
     */
    private class UpdatesNotification implements NotificationPopup.INotification {
        @Override public CharSequence getText() { return gct.getAndroidContext().getText(R.string.notif_update_avail_title); }
        @Override public int getBgColor() { return ContextCompat.getColor(gct.getAndroidContext(), R.color.primary_normal); }
        @Override public int getFgColor() { return Color.WHITE; }
        @Override public String getGoogleAnalyticsLabel() { return "UpdatesAvail"; }
        @Override public boolean getShowCloseBtn() { return true; }

        @Override
        public void onBtnActionClick(FragmentActivity activity, NotificationPopup notifPopup) {
            // Opens the timetable manager in the mode for this card but, unlike the close button,
            // records nothing in the update database.
            activity.startActivity(gct.createIntentTtManagerActivity(GlobalContextBaseCommon.TT_MANAGER_START_FROM_UPDATE_NOTIF));
        }

        @Override
        public void onBtnCloseClick(NotificationPopup notifPopup) {
            gct.getUpdateDb().setUpdatesNotifClicked();
        }

        /**
         * All instances are equal since the class has no fields; hashCode uses the class object so
         * equal instances agree.
         */
        @Override public boolean equals(Object o) { return o instanceof UpdatesNotification; }
        @Override public int hashCode() { return UpdatesNotification.class.hashCode(); }
    }

    /**
     * Holds no state; it is shown until either button sets the rate-app clicked flag in the usage
     * database.
     */
    private class RateAppNotification implements NotificationPopup.INotification {
        @Override public CharSequence getText() { return gct.getAndroidContext().getText(R.string.notif_card_rate_app); }
        @Override public int getBgColor() { return ContextCompat.getColor(gct.getAndroidContext(), R.color.primary_normal); }
        @Override public int getFgColor() { return Color.WHITE; }
        @Override public String getGoogleAnalyticsLabel() { return RateMailDialogActivity.GA_CATEGORY; }
        @Override public boolean getShowCloseBtn() { return true; }

        @Override
        public void onBtnActionClick(FragmentActivity activity, NotificationPopup notifPopup) {
            // Both buttons set the clicked flag to true; only the second argument differs, true
            // after acting here and false after closing.
            gct.getUsageDb().setRateAppNotifClicked(true, true);
            activity.startActivity(RateMailDialogActivity.createIntent(activity));
        }

        @Override
        public void onBtnCloseClick(NotificationPopup notifPopup) {
            gct.getUsageDb().setRateAppNotifClicked(true, false);
        }

        /**
         * All instances are equal since the class has no fields; hashCode uses the class object so
         * equal instances agree.
         */
        @Override public boolean equals(Object o) { return o instanceof RateAppNotification; }
        @Override public int hashCode() { return RateAppNotification.class.hashCode(); }
    }
}
