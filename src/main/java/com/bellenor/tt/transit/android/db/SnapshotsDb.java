/*
 * Keeps a list of snapshots sorted by date and time, oldest first, persists it to a private object
 * file and announces every change through a local broadcast. Each change replaces the field with a
 * new immutable list, so a list already handed out by the getter is never altered afterwards.
 * Mutators update the list, broadcast, then schedule an asynchronous write through the serializer,
 * which reads and writes that same field.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.MainFragment;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class SnapshotsDb {
    private final Context context;

    private ImmutableList<SnapshotBase> snapshots = ImmutableList.of();

    /**
     * The serializer is given this object as its lock, the same monitor the synchronized methods
     * use.
     */
    private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "SnapshotsDb.obj") {
        @Override
        public void setDefaults() {
            snapshots = ImmutableList.of();
        }

        @Override
        public void readObjects(ApiDataIO.ApiDataInput input) {
            // Data written with a version code of 111 or lower is dropped and the list starts
            // empty.
            if (input.getDataAppVersionCode() <= 111) {
                setDefaults();
            }
            else {
                snapshots = input.readImmutableListWithNames();
                // older data versions may hold snapshots unsorted
                if (input.getDataAppVersionCode() <= 117) {
                    List<SnapshotBase> snapshotsList = new ArrayList<>(snapshots);
                    // Compares the snapshots' date-times directly, giving the same oldest-first
                    // order that addSnapshot keeps.
                    Collections.sort(snapshotsList, (o1, o2) -> o1.getDateTime().compareTo(o2.getDateTime()));
                    snapshots = ImmutableList.copyOf(snapshotsList);
                }
            }
        }

        @Override
        public void writeObjects(ApiDataIO.ApiDataOutput output) {
            output.writeWithNames(snapshots, 0);
        }

        @Override
        public int resolveAppVersionCodeLegacy(int dataAppVersionCode) {
            // Maps a legacy data version code to an app version code; for example a code of 3
            // yields 34, and anything from 5 up yields 53.
            if (dataAppVersionCode < 3)
                return 5;
            else if (dataAppVersionCode < 4)
                return 34;
            else if (dataAppVersionCode < 5)
                return 44;
            else
                return 53;
        }
    };

    public SnapshotsDb(GlobalContext gct) {
        this.context = gct.getAndroidContext();
        FileUtils.readObjsFromFile(context, info);
    }

    private void flushAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }

    public synchronized ImmutableList<SnapshotBase> getSnapshots() {
        return snapshots;
    }

    /**
     * Copies, appends and re-sorts, so a snapshot dated between two existing ones lands between
     * them; duplicates are kept.
     */
    public synchronized void addSnapshot(SnapshotBase snapshot) {
        final List<SnapshotBase> snapshotsList = new ArrayList<>(snapshots);
        snapshotsList.add(snapshot);
        Collections.sort(snapshotsList, (o1, o2) -> o1.getDateTime().compareTo(o2.getDateTime()));
        snapshots = ImmutableList.copyOf(snapshotsList);
        OnSnapshotsDbChangedReceiver.sendBroadcast(context);
        flushAsync();
    }

    /**
     * Drops every element equal to the argument, not just the first, and keeps the order of the
     * rest; an absent snapshot still triggers a broadcast and a write.
     */
    public synchronized void removeSnapshot(SnapshotBase snapshot) {
        final ImmutableList.Builder<SnapshotBase> b = ImmutableList.builder();
        for (SnapshotBase s : snapshots) {
            if (!s.equals(snapshot))
                b.add(s);
        }
        snapshots = b.build();
        OnSnapshotsDbChangedReceiver.sendBroadcast(context);
        flushAsync();
    }

    public Object getLock() {
        return this;
    }

    public static abstract class SnapshotBase extends ApiBase.ApiParcelable {
        public abstract DateTime getDateTime();
        public abstract MainFragment createMainFragment();
        public abstract View createSnapshotView(Context context, ViewGroup container);
    }

    public static abstract class OnSnapshotsDbChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt {
        private static final String ACTION = OnSnapshotsDbChangedReceiver.class.getName() + ".ACTION";

        public OnSnapshotsDbChangedReceiver() {
            super(ACTION);
        }

        /**
         * When registration succeeded and callIfExists is set, calls the handler at once so the
         * receiver starts from the current state without waiting for a change.
         */
        public boolean register(Context context, boolean callIfExists) {
            final boolean result = super.register(context);
            if (result && callIfExists)
                onSnapshotsDbChanged();
            return result;
        }

        public static void sendBroadcast(Context context) {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            onSnapshotsDbChanged();
        }

        public abstract void onSnapshotsDbChanged();
    }
}
