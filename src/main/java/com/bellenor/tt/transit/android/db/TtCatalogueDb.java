/*
 * Persists a timetable catalogue and the time it was stored in a private object file, loading it
 * in the constructor and writing it asynchronously after each set. Callers read the catalogue
 * through synchronized getters, map tab ids to tab positions, and listen for a local broadcast
 * that is sent only when a set actually changed the catalogue. A portable copy of the same data
 * can also be written synchronously.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;

import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData;

import org.joda.time.DateTime;

public class TtCatalogueDb {

    public static final String MY_TTS_TAB_ID = "MY_TTS_TAB_ID";

    private final Context context;

    private CgwsTtCatalogueData.CgwsTtCatalogue ttCatalogue;
    private DateTime ttCatalogueTimeStamp;

    private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "TtCatalogueDb.obj", 29) {
        @Override
        public void setDefaults() {
            ttCatalogue = null;
            ttCatalogueTimeStamp = null;
        }

        @Override
        public void readObjects(ApiDataIO.ApiDataInput input) {
            // Both fields are optional and may be read back as null.
            ttCatalogue = input.readOptObject(CgwsTtCatalogueData.CgwsTtCatalogue.CREATOR);
            ttCatalogueTimeStamp = input.readOptDateTime();

            // skip obsolete entries stored by older data versions
            if (input.getDataAppVersionCode() <= 111) {
                // In older data these trailing entries are a count followed by that many string
                // and icon pairs; all of them are read and discarded.
                final int map2Size = input.readInt();
                for (int i = 0; i < map2Size; i++) {
                    input.readString();
                    input.readObject(CmnClasses.CmnIcon.CREATOR);
                }
            }
        }

        @Override
        public void writeObjects(ApiDataIO.ApiDataOutput output) {
            output.writeOpt(ttCatalogue, 0);
            output.writeOpt(ttCatalogueTimeStamp);
        }

        @Override
        public int resolveAppVersionCodeLegacy(int dataAppVersionCode) {
            // A legacy data version code below 2 resolves to 24, and anything else to 29.
            if (dataAppVersionCode < 2)
                return 24;
            else
                return 29;
        }
    };

    public TtCatalogueDb(Context context) {
        this.context = context;
        FileUtils.readObjsFromFile(context, info);
    }

    private void flushAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }

    public synchronized CgwsTtCatalogueData.CgwsTtCatalogue getTtCatalogue() {
        return ttCatalogue;
    }

    public synchronized DateTime getTtCatalogueTimeStamp() {
        return ttCatalogueTimeStamp;
    }

    /**
     * Position 0 is the fixed my-timetables tab and node tabs follow from 1, so the node tab at
     * list index 2 gives 3; an unknown id also gives 0, and -1 means there is no catalogue yet.
     */
    public synchronized int getTabInd(String tabId) {
        if (ttCatalogue == null)
            return -1;
        if (MY_TTS_TAB_ID.equals(tabId))
            return 0;

        for (int tabInd = 0; tabInd < ttCatalogue.getNodeTabs().size(); tabInd++) {
            final CgwsTtCatalogueData.CgwsNodeTab tab = ttCatalogue.getNodeTabs().get(tabInd);
            if (tab.getId().equals(tabId))
                return tabInd + 1;
        }
        return 0;
    }

    /**
     * Writes a portable variant of the file on the calling thread and returns its file name, so
     * the file is complete once this returns.
     */
    public synchronized String flushPortableSynchronously() {
        final FileUtils.FileObjsStaticInfo info = this.info.createPortableInfoForWriting();
        FileUtils.writeObjsToFile(context, info);
        return info.getFileName();
    }

    public synchronized boolean setTtCatalogue(CgwsTtCatalogueData.CgwsTtCatalogue ttCatalogue) {
        // The timestamp is renewed and the file rewritten even when the new catalogue equals the
        // old one; only the broadcast and the return value depend on a change.
        final boolean result = !EqualsUtils.equalsCheckNull(this.ttCatalogue, ttCatalogue);
        this.ttCatalogue = ttCatalogue;
        this.ttCatalogueTimeStamp = new DateTime();
        flushAsync();

        if (result)
            OnTtCatalogueChangedReceiver.sendBroadcast(context);

        return result;
    }

    public Object getLock() {
        return this;
    }

    public static abstract class OnTtCatalogueChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
        private static final String ACTION = OnTtCatalogueChangedReceiver.class.getName() + ".ACTION";

        public OnTtCatalogueChangedReceiver() {
            super(ACTION);
        }

        public static void sendBroadcast(Context context) {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            onTtCatalogueChanged();
        }

        public abstract void onTtCatalogueChanged();
    }
}
