/*
 * Keeps the app's license records, promo codes, per-identifier license end dates and server
 * notifications as immutable collections, loaded from one object file in the constructor and
 * written back asynchronously after each change. Every mutator runs synchronized on the instance,
 * which is also the lock handed to the file helper, and replaces a whole collection instead of
 * editing it, so returned maps and lists stay stable for callers. Changes that matter to listeners
 * are announced through OnLicenseDbChangedReceiver. The expiry check scans end dates of downloaded
 * identifiers, posts or cancels one system notification and records which kind was last shown;
 * dismissing that notification resets the record.
 */
package com.bellenor.tt.transit.android.db;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.BaseLocalReceiver;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsBaseAuth.ICgwsLicense;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateMidnight;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;

public class LicenseDb {
    private static final String TAG = LicenseDb.class.getSimpleName();

    /**
     * Values of lastNotifType; the expiry check sets them and setLastNotifClicked resets to
     * LAST_NOTIF_TYPE_NOTHING.
     */
    public static final int LAST_NOTIF_TYPE_NOTHING = 0;
    public static final int LAST_NOTIF_TYPE_ABOUT_TO_EXPIRE = 1;
    public static final int LAST_NOTIF_TYPE_EXPIRED = 2;

    /**
     * Cap on the promo code list; addPromoCode keeps the newest code plus at most this many minus
     * one older ones.
     */
    private static final int MAX_PROMO_CODES = 10;

    private String lastNotificationId = "";
    private String installId = "";
    private ImmutableMap<String, License> licenses = ImmutableMap.of();
    private ImmutableList<String> promoCodes = ImmutableList.of();
    /**
     * End date per identifier; isValidLicense treats a license as valid up to and including this
     * day.
     */
    private ImmutableMap<String, DateMidnight> licensesTo = ImmutableMap.of();
    /**
     * Each value is an increasing number given when the notification was added, used as the
     * tie-breaker in getNotificationIfAny so the later one wins.
     */
    private ImmutableMap<CgwsCvNotification, Integer> notifications = ImmutableMap.of();
    /**
     * Most recent end dates already notified; a date is only notified when it is later than the
     * one stored here, so the same date never alerts twice.
     */
    private DateMidnight lastNotifAboutToExpire = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
    private DateMidnight lastNotifExpired = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
    private int lastNotifType = LAST_NOTIF_TYPE_NOTHING;
    /**
     * Derived from licensesTo and not written to the file; recomputed on read and whenever
     * licensesTo is replaced.
     */
    private DateMidnight maxLicenseTo = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

    /**
     * Kept only in memory, so after a restart it starts at the minimum date and the first
     * checkLicensesExpirationIfCanNow call always runs the check.
     */
    private DateMidnight nextLicenseCheckDate = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

    private final Context context;
    private final GlobalContext gct;
    private final NotificationManager notifManager;

    /**
     * The info field initializer runs before this body, so info is already built when the file is
     * read here.
     */
    public LicenseDb(GlobalContext gct) {
        this.context = gct.getAndroidContext();
        this.gct = gct;
        this.notifManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        FileUtils.readObjsFromFile(context, info);
    }

    /**
     * A license string and its signature, serialized as two strings in that order; save and the
     * ApiDataInput constructor must stay in the same order.
     */
    public static class License extends ApiParcelable implements ICgwsLicense {
        public static final ApiCreator<License> CREATOR = new ApiCreator<License>() {
            @Override
            public License[] newArray(int size) {
                return new License[size];
            }

            @Override
            public License create(ApiDataInput in) {
                return new License(in);
            }
        };

        private final String license;
        private final String signature;

        public License(String license, String signature) {
            this.license = license;
            this.signature = signature;
        }

        public License(ApiDataInput in) {
            this.license = in.readString();
            this.signature = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(this.license);
            out.write(this.signature);
        }

        @Override
        public String getLicense() {
            return this.license;
        }

        @Override
        public String getSignature() {
            return this.signature;
        }

        /**
         * Combines both fields with the null-tolerant helper, so records with a null license or
         * signature still hash and compare.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 29 * result + hashCodeCheckNull(this.license);
            result = 29 * result + hashCodeCheckNull(this.signature);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (!(obj instanceof License)) return false;
            License other = (License)obj;

            return other != null
                    && equalsCheckNull(this.license, other.license)
                    && equalsCheckNull(this.signature, other.signature);
        }
    }

    /**
     * Local broadcast announcing a change in this store; subclasses receive the cause through
     * onLicenseDbChanged.
     */
    public static abstract class OnLicenseDbChangedReceiver extends BaseLocalReceiver {
        /**
         * Built from the class name so the action string is unique to this receiver.
         */
        private static final String ACTION = OnLicenseDbChangedReceiver.class.getName() + ".ACTION";


        public static final int CAUSE_NEW_LICENSES_ADDED = 1;
        public static final int CAUSE_LICENSES_TO_CHANGED = 2;

        public OnLicenseDbChangedReceiver() {
            super(ACTION);
        }


        /**
         * Delivers the cause as an int extra through the base class's static sendBroadcast.
         */
        public static void sendBroadcast(Context context, int cause) {
            Intent intent = new Intent(ACTION);
            intent.putExtra("cause", cause);
            sendBroadcast(context, intent);
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            // An intent without the extra is reported as CAUSE_LICENSES_TO_CHANGED.
            final int cause = intent.getIntExtra("cause", CAUSE_LICENSES_TO_CHANGED);
            onLicenseDbChanged(cause);
        }

        public abstract void onLicenseDbChanged(int cause);
    }

    /**
     * Describes the persisted file and its format; the same object is used for the synchronous
     * read in the constructor, the writes after legacy migration and flushAsync.
     */
    private final FileObjsStaticInfo info = new FileObjsStaticInfo(getLock(), "LicenseDb.obj") {
        @Override
        public void setDefaults() {
            // Resets every persisted field to its empty value with a fresh install id, then still
            // merges any legacy files so their content survives a missing or unreadable main file.
            lastNotificationId = "";
            resetInstallId();
            licenses = ImmutableMap.of();
            promoCodes = ImmutableList.of();
            licensesTo = ImmutableMap.of();
            notifications = ImmutableMap.of();
            lastNotifAboutToExpire = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
            lastNotifExpired = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            maxLicenseTo = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

            addLegacyPromoCodes();
            addLegacyLicenses();
        }

        @Override
        public void readObjects(ApiDataInput in) {
            lastNotificationId = in.readString();
            installId = in.readString();

            // Guava's builder throws on build if the same key is put twice, so each license string
            // must appear once in the file.
            ImmutableMap.Builder<String, License> mapBuilder = ImmutableMap.<String, License>builder();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                License l = in.readObject(License.CREATOR);
                mapBuilder.put(l.getLicense(), l);
            }
            licenses = mapBuilder.build();

            promoCodes = in.readStrings();

            ImmutableMap.Builder<String, DateMidnight> mapBuilder2 = ImmutableMap.<String, DateMidnight>builder();
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                String identifier = in.readString();
                DateMidnight to = in.readDateMidnight();
                mapBuilder2.put(identifier, to);
            }
            licensesTo = mapBuilder2.build();

            ImmutableMap.Builder<CgwsCvNotification, Integer> mapBuilder3 = ImmutableMap.<CgwsCvNotification, Integer>builder();
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                CgwsCvNotification n = in.readObject(CgwsCvNotification.CREATOR);
                Integer id = in.readInt();
                mapBuilder3.put(n, id);
            }
            notifications = mapBuilder3.build();

            lastNotifAboutToExpire = in.readDateMidnight();
            lastNotifExpired = in.readDateMidnight();
            lastNotifType = in.readInt();

            // Files written with a data version below 53 carry one extra boolean after
            // lastNotifType; it is consumed so the stream stays aligned and the value is dropped.
            if (in.getDataAppVersionCode() < 53) {
                // legacy boolean value, ignored
                in.readBoolean();
            }

            // maxLicenseTo is not stored, so it is rebuilt from the end dates just read.
            maxLicenseTo = findMaxDateMidnight(licensesTo.values());

            addLegacyPromoCodes();
            addLegacyLicenses();

            // A file with an empty install id gets a newly generated one.
            if (TextUtils.isEmpty(installId)) {
                resetInstallId();
            }
        }

        @Override
        public void writeObjects(ApiDataOutput out) {
            out.write(lastNotificationId);
            out.write(installId);
            // Each map is stored as its size followed by its entries, which readObjects relies on
            // to know how many entries to read.
            out.write(licenses.size());
            for (License l : licenses.values()) {
                out.write(l, 0);
            }
            out.writeStrings(promoCodes);

            out.write(licensesTo.size());
            for (Entry<String, DateMidnight> entry : licensesTo.entrySet()) {
                out.write(entry.getKey());
                out.write(entry.getValue());
            }

            out.write(notifications.size());
            for (Entry<CgwsCvNotification, Integer> entry : notifications.entrySet()) {
                out.write(entry.getKey(), 0);
                out.write(entry.getValue().intValue());
            }

            out.write(lastNotifAboutToExpire);
            out.write(lastNotifExpired);
            out.write(lastNotifType);
        }

        // Builds the id from a random long as the high bits and the current time in milliseconds
        // as the low bits, then stores its string form in the outer field.
        private void resetInstallId() {
            SecureRandom rand = new SecureRandom();
            UUID installId = new UUID(rand.nextLong(), System.currentTimeMillis());
            LicenseDb.this.installId = installId.toString();
        }

        // Merges codes from an older standalone file into promoCodes and then renames that file so
        // the exists check fails on the next load.
        private void addLegacyPromoCodes() {
            if (context.getFileStreamPath("PromoCodes.obj").exists()) {
                // Set only by a successful read, so the main file is saved and the legacy file
                // renamed only when its codes were merged.
                final AtomicBoolean canMove = new AtomicBoolean(false);

                FileUtils.readObjsFromFile(context, new FileObjsStaticInfo(getLock(), "PromoCodes.obj") {
                    @Override
                    public void setDefaults() {
                        LogUtils.e(TAG, "Loading legacy promo codes failed...");
                        canMove.set(false);
                    }

                    @Override
                    public void readObjects(ApiDataInput in) {
                        LogUtils.i(TAG, "Loading legacy promo codes started...");
                        // Going through a set drops duplicates between stored and legacy codes;
                        // the list order afterwards follows the HashSet, not the order of
                        // addPromoCode.
                        Set<String> set = new HashSet<String>();

                        set.addAll(promoCodes);

                        int count = in.readInt();
                        for (int i = 0; i < count; i++) {
                            String code = in.readString();
                            // Each legacy record holds a code followed by a long, which is read
                            // only to move past it.
                            in.readLong();
                            if (!set.contains(code)) {
                                set.add(code);
                            }
                        }

                        promoCodes = ImmutableList.copyOf(set);
                        LogUtils.i(TAG, "Loading legacy promo codes finished... (" + count + ")");
                        canMove.set(true);
                    }

                    @Override
                    public void writeObjects(ApiDataOutput out) {
                        // This descriptor is only used for reading the legacy file.
                        throw new NotImplementedException();
                    }
                });

                if (canMove.get()) {
                    // The merged data is written to the main file before the rename, so the codes
                    // are not lost once the legacy file is no longer read.
                    FileUtils.writeObjsToFile(context, info);
                    // rename file to avoid loading it again
                    File f = context.getFileStreamPath("PromoCodes.obj");
                    String par = f.getPath();
                    f.renameTo(new File(par.replace("PromoCodes.obj", "PromoCodes2.obj")));
                }
            }
        }

        // Same migration as addLegacyPromoCodes for an older licenses file; legacy entries replace
        // stored ones with the same license string.
        private void addLegacyLicenses() {
            if (context.getFileStreamPath("Licenses.obj").exists()) {
                final AtomicBoolean canMove = new AtomicBoolean(false);

                FileUtils.readObjsFromFile(context, new FileObjsStaticInfo(getLock(), "Licenses.obj") {
                    @Override
                    public void setDefaults() {
                        LogUtils.e(TAG, "Loading legacy licenses failed...");
                        canMove.set(false);
                    }

                    @Override
                    public void readObjects(ApiDataInput in) {
                        LogUtils.i(TAG, "Loading legacy licenses started...");
                        Map<String, License> map = new HashMap<String, License>(licenses);

                        int count = in.readInt();
                        for (int i = 0; i < count; i++) {
                            String code = in.readString();
                            String signature = in.readString();
                            map.put(code, new License(code, signature));
                        }

                        licenses = ImmutableMap.copyOf(map);
                        LogUtils.i(TAG, "Loading legacy licenses finished... (" + count + ")");
                        canMove.set(true);
                    }

                    @Override
                    public void writeObjects(ApiDataOutput out) {
                        throw new NotImplementedException();
                    }
                });

                if (canMove.get()) {
                    FileUtils.writeObjsToFile(context, info);
                    // rename file to avoid loading it again
                    File f = context.getFileStreamPath("Licenses.obj");
                    String par = f.getPath();
                    f.renameTo(new File(par.replace("Licenses.obj", "Licenses2.obj")));
                }
            }
        }
    };

    /**
     * Schedules a write of the whole state through info without waiting for it.
     */
    private void flushAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }




    public synchronized String getLastNotificationId() {
        return lastNotificationId;
    }

    public synchronized String getInstallId() {
        return installId;
    }

    public synchronized ImmutableMap<String, License> getLicenses() {
        return licenses;
    }

    public synchronized ImmutableList<String> getPromoCodes() {
        return promoCodes;
    }

    public synchronized ImmutableMap<String, DateMidnight> getLicensesTo() {
        return licensesTo;
    }

    /**
     * Example: with an end date of 10 March, a call on 10 March returns true and one on 11 March
     * returns false; an unknown identifier returns false.
     */
    public synchronized boolean isValidLicense(String identifier) {
        DateMidnight to = licensesTo.get(identifier);
        DateMidnight now = DateMidnight.now();
        return to != null && !now.isAfter(to);
    }

    /**
     * Among notifications whose getUiType returns 1, picks the highest priority, and on equal
     * priority the one with the larger stored number; with priority 2 stored as 3 and priority 2
     * stored as 5 the second wins, while priority 3 stored as 1 beats both. Returns null when none
     * qualify.
     */
    public synchronized CgwsCvNotification getNotificationIfAny() {
        Entry<CgwsCvNotification, Integer> maxEntry = null;

        for (Entry<CgwsCvNotification, Integer> entry : notifications.entrySet()) {
            if (entry.getKey().getUiType() == 1) {
                if (   maxEntry == null
                        || entry.getKey().getPriority() > maxEntry.getKey().getPriority()
                        || (
                        entry.getKey().getPriority() == maxEntry.getKey().getPriority()
                                && entry.getValue() > maxEntry.getValue())) {
                    maxEntry = entry;
                }
            }
        }

        return maxEntry != null ? maxEntry.getKey() : null;
    }

    public synchronized int getLastNotifType() {
        return lastNotifType;
    }

    public synchronized DateMidnight getMaxLicenseTo() {
        return maxLicenseTo;
    }

    /**
     * Acts only if at least one incoming license string is new; then every incoming entry is put,
     * replacing stored ones with the same key, one broadcast is sent and the loop stops. If all
     * keys already exist nothing changes, even when signatures differ.
     */
    public synchronized void addLicenses(Collection<? extends License> collection) {
        for (License l : collection) {
            if (!licenses.containsKey(l.getLicense())) {
                Map<String, License> map = new HashMap<String, License>();
                map.putAll(licenses);
                for (License n : collection) {
                    map.put(n.getLicense(), n);
                }
                licenses = ImmutableMap.copyOf(map);
                OnLicenseDbChangedReceiver.sendBroadcast(context, OnLicenseDbChangedReceiver.CAUSE_NEW_LICENSES_ADDED);
                flushAsync();
                break;
            }
        }
    }

    /**
     * The code is trimmed first, so codes differing only by surrounding spaces count as the same;
     * a null code fails on trim.
     */
    public synchronized void addPromoCode(String code) {
        code = code.trim();

        if (!promoCodes.contains(code)) {
            // The new code goes first, followed by at most nine existing ones, so with ten codes
            // stored the last one is dropped.
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            builder.add(code);
            for (int i = 0; i < Math.min(MAX_PROMO_CODES - 1, promoCodes.size()); i++) {
                builder.add(promoCodes.get(i));
            }

            promoCodes = builder.build();
            OnLicenseDbChangedReceiver.sendBroadcast(context, OnLicenseDbChangedReceiver.CAUSE_NEW_LICENSES_ADDED);
            flushAsync();
        }
    }

    /**
     * Merges new end dates, adds server notifications and reruns the expiry check, then sends one
     * broadcast and schedules one write if any of the three changed something.
     */
    public synchronized void setLicensesTo(Map<String, DateMidnight> licensesTo, boolean replaceWhole, List<? extends CgwsCvNotification> notifs) {
        // With replaceWhole, a different number of identifiers alone counts as a change.
        boolean anyChanges = replaceWhole && this.licensesTo.size() != licensesTo.size() ? true : false;
        // Midnight tomorrow; an old end date before this value is not shortened by an incoming
        // earlier date.
        DateMidnight limit = DateMidnight.now().plusDays(1);

        for (Entry<String, DateMidnight> entry : licensesTo.entrySet()) {
            DateMidnight old = this.licensesTo.get(entry.getKey());
            // An entry counts as a change when its value differs and either the new date is not
            // earlier than the old one or the old one is tomorrow or later. Example on 10 March:
            // old 10 March, new 5 March is ignored; old 20 March, new 5 March counts; no old value
            // counts.
            if (   !equalsCheckNull(old, entry.getValue())
                    && (!(old != null && old.isAfter(entry.getValue())) || !old.isBefore(limit))) {
                anyChanges = true;
            }
        }

        if (anyChanges) {
            Map<String, DateMidnight> map = new HashMap<String, DateMidnight>();
            // With replaceWhole the result starts from the incoming map, so identifiers missing
            // from it are dropped; otherwise stored identifiers are kept.
            map.putAll(replaceWhole ? licensesTo : this.licensesTo);
            for (Entry<String, DateMidnight> entry : licensesTo.entrySet()) {
                DateMidnight old = this.licensesTo.get(entry.getKey());
                if (!equalsCheckNull(old, entry.getValue())) {
                    // Mirrors the rule of the first loop, so an entry that did not count as a
                    // change keeps its old date in the merged map.
                    if (old != null && old.isAfter(entry.getValue()) && old.isBefore(limit))
                        map.put(entry.getKey(), old);
                    else
                        map.put(entry.getKey(), entry.getValue());
                }
            }

            this.licensesTo = ImmutableMap.copyOf(map);
            this.maxLicenseTo = findMaxDateMidnight(this.licensesTo.values());
        }


        boolean anyNewNotification = addNotificationsDontFlush(notifs);
        // The non-short-circuit | makes the expiry check run even when earlier steps already
        // reported a change.
        anyNewNotification = anyNewNotification | anyChanges | checkLicensesExpiredDontFlush();

        if (anyNewNotification) {
            OnLicenseDbChangedReceiver.sendBroadcast(context, OnLicenseDbChangedReceiver.CAUSE_LICENSES_TO_CHANGED);
            flushAsync();
        }
    }

    /**
     * Called when the expiry notification is dismissed; cancels it by the id used when posting and
     * clears the type, while the stored notified dates stay so the same dates do not alert again.
     */
    public synchronized void setLastNotifClicked() {
        if (lastNotifType != LAST_NOTIF_TYPE_NOTHING) {
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            notifManager.cancel(1002);
            flushAsync();
        }
    }

    /**
     * Removing a notification the map does not contain changes nothing and skips the write.
     */
    public synchronized void removeNotification(CgwsCvNotification notification) {
        if (notifications.containsKey(notification)) {
            HashMap<CgwsCvNotification, Integer> map = new HashMap<CgwsCvNotification, Integer>(notifications);
            map.remove(notification);
            notifications = ImmutableMap.copyOf(map);
            flushAsync();
        }
    }

    /**
     * Runs the expiry check at most once per day through this path, since the check moves
     * nextLicenseCheckDate to tomorrow; the current type is returned whether or not the check ran.
     */
    public synchronized int checkLicensesExpirationIfCanNow() {
        if (nextLicenseCheckDate.isBeforeNow() && checkLicensesExpiredDontFlush()) {
            flushAsync();
        }
        return lastNotifType;
    }

    /**
     * Returns false when every given notification is already stored. Otherwise every notification
     * in the list, including ones already stored, gets a new number above the current maximum in
     * list order; with stored numbers 1 and 4 and a list of a stored A and a new B, A becomes 5
     * and B 6.
     */
    private boolean addNotificationsDontFlush(List<? extends CgwsCvNotification> notifs) {
        for (CgwsCvNotification n : notifs) {
            if (!notifications.containsKey(n)) {

                int max = 0;
                for (int val : notifications.values()) {
                    max = Math.max(max, val);
                }

                max++;

                Map<CgwsCvNotification, Integer> map = new HashMap<CgwsCvNotification, Integer>();
                map.putAll(notifications);
                for (CgwsCvNotification nn : notifs) {
                    map.put(nn, max++);
                }

                notifications = ImmutableMap.copyOf(map);
                if (notifs.size() > 0) {
                    // The id of the last notification in the list is recorded as
                    // lastNotificationId.
                    lastNotificationId = notifs.get(notifs.size() - 1).getId();
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true when lastNotifType or the stored notified dates changed, which tells callers to
     * broadcast and write; the system notification itself may be skipped by permission or the
     * resource flag while the state still changes.
     */
    private boolean checkLicensesExpiredDontFlush() {
        DateMidnight now = DateMidnight.now();
        // Window for notices: end dates after now minus 14 days and up to now plus 5 days. On 10
        // March, 24 February is excluded, 1 March counts as expired, 10 and 15 March as about to
        // expire, 16 March is excluded.
        DateMidnight nearestExpiredCertLimit = now.plusDays(5);
        DateMidnight toExpiredCertLimit = now.minusDays(14);
        nextLicenseCheckDate = now.plusDays(1);

        DateMidnight aboutToExpire = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
        DateMidnight expired = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

        // Only identifiers that are currently downloaded are considered; end dates of other
        // identifiers never cause a notice.
        ImmutableList<String> identifiers = ImmutableList.copyOf(gct.getCommonDb().getDownloadedTtsSortedIdents());

        for (Entry<String, DateMidnight> l : licensesTo.entrySet()) {
            if (identifiers.contains(l.getKey())) {
                DateMidnight value = l.getValue();

                if (value.isAfter(toExpiredCertLimit) && !value.isAfter(nearestExpiredCertLimit)) {
                    // A date equal to today is not after now, so it counts as about to expire,
                    // matching isValidLicense.
                    if (now.isAfter(value)) {
                        if (value.isAfter(expired))
                            expired = value;
                    } else {
                        if (value.isAfter(aboutToExpire))
                            aboutToExpire = value;
                    }
                }
            }
        }

        // Below Android 13 posting needs no runtime permission; from there on POST_NOTIFICATIONS
        // must be granted.
        boolean showNotif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        // Expired dates take precedence over about-to-expire ones, and only a date later than the
        // last one notified triggers the notice.
        if (expired.isAfter(CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) && expired.isAfter(lastNotifExpired)) {
            lastNotifExpired = expired;
            lastNotifType = LAST_NOTIF_TYPE_EXPIRED;
            if (showNotif && context.getResources().getBoolean(R.bool.show_notification_when_license_expire)) {
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_warning_white_24dp)
                        .setTicker(context.getString(R.string.notif_license_expired_ticker))
                        .setContentTitle(context.getString(R.string.notif_license_expired_title))
                        .setContentText(context.getString(R.string.notif_license_expired_subtitle))
                        .setContentIntent(gct.createPendingIntentTtManagerActivity(1))
                        .setDeleteIntent(PendingIntent.getBroadcast(context, 0, OnLicenseNotifClearedReceiver.createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .setOnlyAlertOnce(true).setAutoCancel(true).build();

                notifManager.notify(1002, notification);
            }
            return true;
        } else if (aboutToExpire.isAfter(CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC)
                && aboutToExpire.isAfter(lastNotifAboutToExpire)) {
            lastNotifAboutToExpire = aboutToExpire;
            lastNotifType = LAST_NOTIF_TYPE_ABOUT_TO_EXPIRE;
            if (showNotif && context.getResources().getBoolean(R.bool.show_notification_when_license_expire)) {
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_warning_white_24dp)
                        .setTicker(context.getString(R.string.notif_license_about_to_expire_ticker))
                        .setContentTitle(context.getString(R.string.notif_license_about_to_expire_title))
                        .setContentText(context.getString(R.string.notif_license_about_to_expire_subtitle))
                        .setContentIntent(gct.createPendingIntentTtManagerActivity(1))
                        .setDeleteIntent(PendingIntent.getBroadcast(context, 0, OnLicenseNotifClearedReceiver.createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .setOnlyAlertOnce(true).setAutoCancel(true).build();

                notifManager.notify(1002, notification);
            }
            return true;
        } else if (
                CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC.equals(aboutToExpire)
                        && CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC.equals(expired)
                        && lastNotifType != LAST_NOTIF_TYPE_NOTHING) {
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            if (showNotif && context.getResources().getBoolean(R.bool.show_notification_when_license_expire)) {
                notifManager.cancel(1002);
            }
            return true;
        }

        return false;
    }

    /**
     * Target of the notification's delete intent; forwards the dismissal to the store obtained
     * from GlobalContext.
     */
    public static class OnLicenseNotifClearedReceiver extends BroadcastReceiver {

        public static Intent createIntent(Context context) {
            Intent intent = new Intent(context, OnLicenseNotifClearedReceiver.class);
            return intent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            GlobalContext gct = GlobalContext.get(context);
            gct.getLicenseDb().setLastNotifClicked();
        }
    }

    /**
     * Returns the minimum constant for an empty collection, which callers compare against as the
     * no-date value.
     */
    private static DateMidnight findMaxDateMidnight(Collection<DateMidnight> col) {
        DateMidnight maxDate = CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
        for (DateMidnight d : col) {
            if (d.isAfter(maxDate))
                maxDate = d;
        }

        return maxDate;
    }

    /**
     * The instance itself, so the synchronized methods and the file helper, which receives this
     * object as its lock, share one monitor.
     */
    public Object getLock() {
        return this;
    }
}
