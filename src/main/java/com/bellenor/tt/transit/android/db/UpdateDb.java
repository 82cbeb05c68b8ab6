/*
 * Keeps a persisted map of pending update identifiers, each paired with a timestamp, together with
 * a "fresh" flag, and uses them to show or cancel one "updates available" system notification.
 * State is loaded from a file in the constructor through the FileUtils callbacks in info, and each
 * change is written back asynchronously. Every public accessor synchronizes on the instance, which
 * is also the lock handed to the file helper, so file reads and writes and the setters do not
 * interleave. Swiping the notification away fires OnUpdateNotifClearedReceiver, which clears the
 * fresh flag through setUpdatesNotifClicked.
 */
package com.bellenor.tt.transit.android.db;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.utils.NotificationUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class UpdateDb {

    private static final String TAG = "UpdateDb";

	private final GlobalContextBaseCommon gct;
	private final Context context;
    private final Notification notification;
    private final NotificationManager notifManager;

	/**
	 * Milliseconds in 24 hours; an update's timestamp must be earlier than now minus this to count
	 * in getAnyUpdateOldEnoughForCardNotif.
	 */
	private static final long INTERVAL_CARD_NOTIF = 86400000L;

	/**
	 * Always replaced as a whole and never changed in place, so the getter can hand it out
	 * directly.
	 */
	private ImmutableMap<String, DateTime> pendingUpdateIdents = ImmutableMap.of();	
	/**
	 * Set when a new or changed ident arrives and cleared by setUpdatesNotifClicked or when the
	 * map becomes empty.
	 */
	private boolean updatesNotifFresh = false;

    /**
     * Of these modes, only AUTO_UPDATES_NOTIFICATIONS is checked here: it decides whether the
     * notification is posted.
     */
    public static final int AUTO_UPDATES_OFF = 0;
    public static final int AUTO_UPDATES_NOTIFICATIONS = 1;
    public static final int AUTO_UPDATES_ON_WIFI = 2;
    public static final int AUTO_UPDATES_ON_ALL_NETWORKS_EXCEPT_ROAMING = 3;
    public static final int AUTO_UPDATES_ON_ALL_NETWORKS_INCLUDING_ROAMING = 4;

	/**
	 * The callbacks below assign fields of the enclosing UpdateDb directly and run under the same
	 * lock as its synchronized methods.
	 */
	private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "UpdateDb.obj",
            38) {

		@Override
		public void setDefaults() {
			pendingUpdateIdents = ImmutableMap.of();
			updatesNotifFresh = false;
		}

		@Override
		public void readObjects(ApiDataIO.ApiDataInput in) {
			// Data from version 60 or earlier starts with a long that is read and thrown away so
			// the following fields line up.
			if (in.getDataAppVersionCode() <= 60) {
				in.readLong();
			}

			ImmutableMap.Builder<String, DateTime> pendingUpdateIdentsBuilder = ImmutableMap.builder();

			// The layout is a count, then that many string and DateTime pairs, then the fresh
			// flag; it must stay in step with writeObjects.
			int pendingUpdateIdentsCount = in.readInt();
			for (int i = 0; i < pendingUpdateIdentsCount; i++) {
				pendingUpdateIdentsBuilder.put(in.readString(), in.readDateTime());
			}
			pendingUpdateIdents = pendingUpdateIdentsBuilder.build();

			updatesNotifFresh = in.readBoolean();
		}

		@Override
		public void writeObjects(ApiDataIO.ApiDataOutput out) {

			// No leading long is written, so only data reported as version 60 or earlier is read
			// with the skip above.
			out.write(pendingUpdateIdents.size());
			for (Map.Entry<String, DateTime> pu : pendingUpdateIdents.entrySet()) {
				out.write(pu.getKey());
				out.write(pu.getValue());
			}
			out.write(updatesNotifFresh);
		}

		// Legacy code 0 or 1 maps to 5, which is at most 60, so readObjects skips the leading
		// long; any other legacy code maps to 38, which also takes that branch.
		@Override
		public int resolveAppVersionCodeLegacy(int appVersionCode) {
			if (appVersionCode < 2) {
				return 5;
			} else {
				return 38;
			}
		}

	};

	public UpdateDb(GlobalContextBaseCommon gct) {
		this.gct = gct;
		context = gct.getAndroidContext();

        notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once and reused on every notify call; the delete intent broadcasts to
        // OnUpdateNotifClearedReceiver, so dismissing the notification clears the fresh flag.
        notification = new NotificationCompat.Builder(context, NotificationUtils.createChannel(context,
                "UpdatesAvail", R.string.notif_update_avail_title))
                // Configure basic stuff
                .setSmallIcon(R.drawable.stat_sys_updates_available)
                .setTicker(context.getString(R.string.notif_update_avail_ticker))
                .setContentTitle(context.getString(R.string.notif_update_avail_title))
                .setContentText(context.getString(R.string.notif_update_avail_subtitle))
                .setContentIntent(gct.createPendingIntentTtManagerActivity(GlobalContextBaseCommon.TT_MANAGER_START_FROM_UPDATE_NOTIF))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                        OnUpdateNotifClearedReceiver.createIntent(context),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                // Notification type config
                .setOnlyAlertOnce(true) // do not play sound again and again
                .setAutoCancel(true)
                .build();

		// Runs after the notification fields are set; the read fills the state fields through
		// setDefaults or readObjects.
		FileUtils.readObjsFromFile(context, info);
	}

	/**
	 * Returning this makes the file helper lock the same monitor as the synchronized methods.
	 */
	private Object getLock() {
		return this;
	}

	private void flushAsync() {
		FileUtils.writeObjsToFileAsync(info);
	}	

	public synchronized ImmutableMap<String, DateTime> getPendingUpdateIdents() { 
		return pendingUpdateIdents; 
	}

	public synchronized boolean getAnyUpdateOldEnoughForCardNotif() { 
		return getAnyUpdateOldEnoughForCardNotif(pendingUpdateIdents.keySet());
	}

	/**
	 * Example: with the flag fresh, an ident stamped 25 hours ago gives true, and one stamped 23
	 * hours ago does not; idents missing from the map are skipped.
	 */
	public synchronized boolean getAnyUpdateOldEnoughForCardNotif(Collection<String> updateIdentList) { 
		if (updatesNotifFresh && !pendingUpdateIdents.isEmpty()) {
			DateTime now = new DateTime();
			DateTime nowMinusDay = now.minus(INTERVAL_CARD_NOTIF);
			for (String ident : updateIdentList) {
				DateTime v = pendingUpdateIdents.get(ident);
				if (v != null && v.isBefore(nowMinusDay)) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized void setPendingUpdateIdents(ImmutableMap<String, DateTime> pendingUpdateIdents) { 
		LogUtils.d(TAG, "setPendingUpdateIdents: pendingUpdateIdents.size() = " + pendingUpdateIdents.size());

		// If the size and every entry match, nothing changes and the method returns without
		// touching the notification or the file.
		boolean isSame = this.pendingUpdateIdents.size() == pendingUpdateIdents.size();
		if (isSame) {
			for (Map.Entry<String, DateTime> e : pendingUpdateIdents.entrySet()) {
				if (!EqualsUtils.equalsCheckNull(e.getValue(), this.pendingUpdateIdents.get(e.getKey()))) {
					isSame = false;
					break;
				}
			}

			if (isSame) {
				return;
			}
		}

		// An ident counts as new if it was absent before or its timestamp differs; removals alone
		// leave isAnyNew false.
		boolean isAnyNew = false;
		for (Map.Entry<String, DateTime> e : pendingUpdateIdents.entrySet()) {
			if (!EqualsUtils.equalsCheckNull(this.pendingUpdateIdents.get(e.getKey()), e.getValue())) {
				isAnyNew = true;
				break;
			}
		}

		// Example: old {a}, new {a,b} makes it true; old {a,b}, new {a} keeps the previous value;
		// an empty map always clears it.
		updatesNotifFresh = pendingUpdateIdents.size() > 0 && (updatesNotifFresh || isAnyNew);

        // On API 33 and later without POST_NOTIFICATIONS the notification is neither posted nor
        // cancelled; otherwise, when nothing is new, it is cancelled even if the flag stays fresh.
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Notifications permission not granted - leave notifications untouched
        } else if (gct.getAutoUpdatesMode() == AUTO_UPDATES_NOTIFICATIONS && isAnyNew) {
            notifManager.notify(GlobalContextBaseCommon.NOTIF_UPDATES_AVAIL, notification);
        } else {
            notifManager.cancel(GlobalContextBaseCommon.NOTIF_UPDATES_AVAIL);
        }

		// Assigned only now because the comparisons above need the old map.
		this.pendingUpdateIdents = pendingUpdateIdents; 		
		
		flushAsync();
    }	
	
	public synchronized void removePendingUpdateIdent(String updateIdent) { 
		LogUtils.d(TAG, "removePendingUpdateIdent: " + updateIdent);
		
		if (pendingUpdateIdents.containsKey(updateIdent)) {
			// Goes through setPendingUpdateIdents so the notification and fresh flag are updated
			// in the usual way; unknown idents do nothing.
			HashMap<String, DateTime> m = new HashMap<>(pendingUpdateIdents);
			m.remove(updateIdent);
			setPendingUpdateIdents(ImmutableMap.copyOf(m));
		}
	}

	public synchronized void setUpdatesNotifClicked() {
		// Acts only while fresh, so repeated clicks or dismissals do not cancel or write again.
		if (updatesNotifFresh) {
			updatesNotifFresh = false;
            notifManager.cancel(GlobalContextBaseCommon.NOTIF_UPDATES_AVAIL);
			flushAsync();
		}
	}

    /**
     * The platform creates this receiver, so it reaches the instance through
     * GlobalContextBaseCommon.get() and not through a reference.
     */
    public static class OnUpdateNotifClearedReceiver extends BroadcastReceiver {
        public static Intent createIntent(Context context) {
            return new Intent(context, OnUpdateNotifClearedReceiver.class);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            GlobalContextBaseCommon.get().getUpdateDb().setUpdatesNotifClicked();
        }
    }

}
