/*
 * Acts as the application-wide context that owns the native transit engine, its databases and
 * caches. The constructor turns logging and task-error debug output on only outside production
 * mode, loads the "cg-transit" native library and registers three database file names with the
 * base class. The engine, the three databases, the online-info cache, the function-class factory
 * and the auto-timetable icon are created lazily under the object's lock and then reused. The
 * inner factory turns chains of native trip sections into either a real-time request or a CRWS
 * trip request, or returns null when neither applies. Subclasses fill in licensing, version-check,
 * location and intent details through the abstract methods.
 */
package com.bellenor.tt.transit.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cpp.CppCommon;
import com.bellenor.tt.cg.an.cpp.CppEngine;
import com.bellenor.tt.cg.an.cpp.CppFuncBase;
import com.bellenor.tt.cg.an.cpp.CppTrips;
import com.bellenor.tt.cg.an.cpp.CppTts;
import com.bellenor.tt.cg.an.google.WsGoogleApis;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.transit.android.db.CommonDbBase;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.DownloadCgManager;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasksBase;
import com.bellenor.tt.transit.android.ws.rt.RtBase;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo;
import com.getkeepsafe.relinker.ReLinker;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;

public abstract class GlobalContextBaseCommon extends GlobalContextLib implements CppCommon.ICppContext, CgwsBase.ICgwsContext, RtBase.IRtContext, CrwsTasksBase.ICrwsContext {
    private static final String TAG = GlobalContextBaseCommon.class.getSimpleName();

    public static final String FILE_NAME_PLACES_DB = "PlacesDb.obj";
    public static final String FILE_NAME_FJ_PARAMS_DB = "FjParamsDb.obj";
    public static final String FILE_NAME_UPDATE_DB = "UpdateDb.obj";

    public static final int TT_MANAGER_START_NORMAL = 0;
    public static final int TT_MANAGER_START_FROM_LICENSE_NOTIF = 1;
    public static final int TT_MANAGER_START_FROM_UPDATE_NOTIF = 2;

    public static final int NOTIF_DOWNLOAD_CG_PROGRESS = 1000;
    public static final int NOTIF_UPDATES_AVAIL = 1001;

    public static final long MAX_SESSION_TIME = 1800000L; // 30 min

    /**
     * init registers the instance with GlobalContextLib, and get() casts whatever
     * GlobalContextLib.get() returns, so only a subclass of this type should be registered.
     */
    static void init(GlobalContextBaseCommon elem) {
        GlobalContextLib.init(elem);
    }

    public static GlobalContextBaseCommon get() {
        return (GlobalContextBaseCommon) GlobalContextLib.get();
    }

    protected GlobalContextBaseCommon(Context aContext) {
        super(aContext);
        // Production mode is read once here, so logging and TaskErrorDebugInfo are either both on
        // or both off for the life of the object.
        boolean isProduction = getAppIsInProductionMode();
        LogUtils.setLoggingEnabled(!isProduction);
        TaskErrors.TaskErrorDebugInfo.setup(!isProduction, !isProduction);

        // Registers a class-name replacement with ApiBase.ApiInstanceCreator that pairs the liban
        // WsGoogleApis$GoogleError name with this module's WsGoogleApis.GoogleError class.
        ApiBase.ApiInstanceCreator.addClassNameReplacement("com.bellenor.liban.ws.WsGoogleApis$GoogleError", WsGoogleApis.GoogleError.class.getName());

        LogUtils.d(TAG, "Before calling ReLinker.loadLibrary(context, (\"cg-transit\")");
        // The native library is loaded before any getter can run, because the engine and the Wrp*
        // calls in the factory below go through native pointers.
        ReLinker.loadLibrary(aContext, "cg-transit");
        LogUtils.d(TAG, "Aafter calling ReLinker.loadLibrary(context, (\"cg-transit\")");


        // FILE_NAME_FJ_PARAMS_DB gets its own handling in writePortableDbFileIfNeeded; the other
        // two names are left to the base class.
        addDbFileNameToList(FILE_NAME_FJ_PARAMS_DB);
        addDbFileNameToList(FILE_NAME_PLACES_DB);
        addDbFileNameToList(FILE_NAME_UPDATE_DB);
    }

    private FuncClassesFactory factory;
    private CppEngine engine;
    private UpdateDb updateDb;
    private FjParamsDb fjParamsDb;
    private PlacesDb placesDb;
    private OnlineInfoClasses.OnlineInfoCache onlineInfoCache;
    /**
     * Built eagerly in a field initializer, which runs after the super constructor but before the
     * constructor body, so it receives this while the object is still being set up.
     */
    private final DownloadCgManager downloadCgManager = new DownloadCgManager(this);
    /**
     * volatile because it is written and read without the object's lock, possibly from different
     * threads.
     */
    private volatile long lastUserInteractionTime;
    private CmnClasses.StyledIcon styledIconAutoTts;

    public abstract CommonDbBase getCommonDb();
    public abstract int getAutoUpdatesMode();

    public abstract boolean getCanUpdateTtsWithoutLicense();
    public abstract LocPoint getCurrLocPointOrDefault();
    public abstract TtClasses.EzmWearCombsList generateEzmWearCombsList();

    public abstract void setLangAndCountryAbbrevIfWearable(String lang, String countryAbbrev);

    public abstract void setCvResult(CgwsCheckVersionsBase.ICgwsCvResult cvResult);
    public abstract void setLicensesTo(Map<String, DateMidnight> aLicensedAge, boolean updateNotificationId, List<? extends CgwsCheckVersionsBase.CgwsCvNotification> notifications);

    public abstract boolean getFirstRunFinished();
    public abstract boolean canIgnoreLicenseNow();
    public abstract String getDownloadUrlForIdent(String ident);


    public abstract CgwsCheckVersionsBase.ICgwsCvParam createCvParam(ImmutableList<String> downloadedTts, String lang);
    public abstract String getEzmGroupTtCombName(String type);

    /**
     * Supplies the engine with online-info request objects built from native trip data; every
     * lookup goes through the CppContextWrp passed in.
     */
    private class FuncClassesFactory extends CppFuncBase.CppFuncClassesFactory {
        /**
         * Needs at least one section, since get(0) and get(size - 1) throw on an empty list. The
         * real-time and delay flags come only from the first section's trip. Without real-time
         * info, considerLicenses chooses the test: when true only the delay flag counts, when
         * false either online-detail bit in the timetable's info flags is enough. If the chosen
         * test fails, the result is null.
         */
        @Override
        public CmnTrips.ITripOnlineInfoSpec createTripOnlineInfoSpecIfAny(CppCommon.CppContextWrp wrp, CppTrips.CppTripSectionsBySameVeh sections, boolean considerLicenses) throws TaskErrors.TaskException {
            CppTrips.CppTripSection section0 = sections.getTripSections().get(0);
            CppTrips.CppTripSection sectionLast = sections.getTripSections().get(sections.getTripSections().size() - 1);

            CppTrips.CppTrip tripBegin = section0.getTrip();
            CppTrips.CppTrip tripEnd = sectionLast.getTrip();

            CppTts.CppTt tt = tripBegin.getTt();
            // The name-change loop below also reads through this pointer, using each later
            // section's trip index against the first trip's timetable.
            long ttPointer = tripBegin.getTt().getTtComp(wrp).getPointer();

            boolean tripHasRtInfo = WrpTtComp.WrpTrips.getHasRtInfo(ttPointer, tripBegin.getTripInd());
            boolean tripHasDelayInfo = WrpTtComp.WrpTrips.getHasDelayInfo(ttPointer, tripBegin.getTripInd());

            // The real-time request uses only the first section's departure and arrival stop ids
            // plus the timetable's lower and upper departure-time bounds in minutes.
            if (tripHasRtInfo)
            {
                CmnTrips.ITripSectionId tripId = section0.createId(wrp);
                return new RtTripsRtInfo.RtTripSection(
                        tt.getIdent(),
                        tt.getVersionInt(),
                        tripId.getStopIdDep(),
                        tripId.getStopIdArr(),
                        tripBegin.getTt().getRtInfoDepTimeLowerBoundMinutes(),
                        tripBegin.getTt().getRtInfoDepTimeUpperBoundMinutes());
            }
            else if ((considerLicenses ? tripHasDelayInfo : (tt.getInfoFlags() & (CppTts.CppTt.INFO_FLAGS_CAN_LOAD_FJ_DETAIL_INFO_ONLINE | CppTts.CppTt.INFO_FLAGS_CAN_LOAD_TRIP_DETAIL_INFO_ONLINE)) != 0))
            {
                // The route short name at the first section's boarding stop becomes the name on
                // all four endpoint descriptions of the trip.
                String name = tripBegin.getName(wrp, section0.getTripStopIndDep(), CppTrips.CppTripNameTag.ROUTE_SHORT_NAME);

                // stops where the vehicle continues as another trip or changes its name
                ImmutableList.Builder<CrwsCommon.CrwsTripStopDesc> crwsWayStopsBuilder = ImmutableList.builder();
                // Each section after the first adds its boarding stop, and each section adds its
                // name-change stops that lie strictly between its own departure and arrival. For
                // example, with departure 2, arrival 7 and changes at 2, 5 and 7, only stop 5 is
                // added.
                for (int i = 0; i < sections.getTripSections().size(); i++) {
                    CppTrips.CppTripSection section = sections.getTripSections().get(i);
                    if (i > 0) {
                        crwsWayStopsBuilder.add(createCrwsTripStopDesc(wrp, section.getTrip().getName(wrp, section.getTripStopIndDep(), CppTrips.CppTripNameTag.ROUTE_SHORT_NAME), section.getTrip(), section.getTripStopIndDep(), section.getBaseDate()));
                    }

                    int nameChangesLength = WrpTtComp.WrpTrips.WrpNameChanges.getLength(ttPointer, section.getTrip().getTripInd());

                    for (int j = 0; j < nameChangesLength; j++) {
                        int tripStopInd = WrpTtComp.WrpTrips.WrpNameChanges.getTripStopInd(ttPointer, section.getTrip().getTripInd(), j);
                        if (tripStopInd > section.getTripStopIndDep() && tripStopInd < section.getTripStopIndArr()) {
                            crwsWayStopsBuilder.add(createCrwsTripStopDesc(wrp, section.getTrip().getName(wrp, tripStopInd, CppTrips.CppTripNameTag.ROUTE_SHORT_NAME), section.getTrip(), tripStopInd, section.getBaseDate()));
                        }
                    }

                }

                // The four endpoints are the first stop of the first trip, the last stop of the
                // last trip (length - 1), the passenger's boarding stop and the passenger's
                // alighting stop; tripHasDelayInfo is passed along whichever test chose this
                // branch.
                return new CrwsCommon.CrwsTripSpec(
                        new CrwsCommon.CrwsTripDesc(
                                tt.getIdent(),
                                tt.getCrwsCombId(),
                                tt.getCrwsTrCat(),
                                tt.getCrwsTrSubCat(),
                                name,
                                createCrwsTripStopDesc(wrp, name, tripBegin, 0, section0.getBaseDate()),
                                createCrwsTripStopDesc(wrp, name, tripEnd, tripEnd.getTripLength(wrp) - 1, sectionLast.getBaseDate()),
                                createCrwsTripStopDesc(wrp, name, tripBegin, section0.getTripStopIndDep(), section0.getBaseDate()),
                                createCrwsTripStopDesc(wrp, name, tripEnd, sectionLast.getTripStopIndArr(), sectionLast.getBaseDate()),
                                crwsWayStopsBuilder.build()
                        ),
                        tripHasDelayInfo
                );
            }
            else
                return null;
        }

        /**
         * Uses only the timetable info flags, with no license or delay check, and returns null
         * when neither online-detail bit is set.
         */
        @Override
        public CmnTrips.ITripStopOnlineInfoSpec createTripStopOnlineInfoSpecIfAny(CppCommon.CppContextWrp wrp, CppTrips.CppTrip trip, int tripStopInd, DateMidnight baseDate) throws TaskErrors.TaskException {
            return (trip.getTt().getInfoFlags() & (CppTts.CppTt.INFO_FLAGS_CAN_LOAD_FJ_DETAIL_INFO_ONLINE | CppTts.CppTt.INFO_FLAGS_CAN_LOAD_TRIP_DETAIL_INFO_ONLINE)) != 0
                    ? createCrwsTripStopDesc(wrp, trip.getName(wrp, tripStopInd, CppTrips.CppTripNameTag.ROUTE_SHORT_NAME), trip, tripStopInd, baseDate)
                    : null;
        }

        /**
         * Both stop ids are masked with 0xFFFFFFFFL to read the 32-bit value as unsigned, so -1
         * becomes 4294967295. The second id is always the trip's final stop, whatever tripStopInd
         * is. Arrival and departure times are computed against baseDate.
         */
        private CrwsCommon.CrwsTripStopDesc createCrwsTripStopDesc(CppCommon.CppContextWrp wrp, String name, CppTrips.CppTrip trip, int tripStopInd, DateMidnight baseDate) throws TaskErrors.TaskException {
            return new CrwsCommon.CrwsTripStopDesc(
                    name,
                    WrpTtBase.WrpStops.getAltId(trip.getTt().getTtBase(wrp).getPointer(), trip.getTripStopStopInd(wrp, tripStopInd)) & 0xFFFFFFFFL,
                    WrpTtBase.WrpStops.getAltId(trip.getTt().getTtBase(wrp).getPointer(), trip.getTripStopStopInd(wrp, trip.getTripLength(wrp) - 1)) & 0xFFFFFFFFL,
                    trip.getTripStopInTime(wrp, baseDate, tripStopInd),
                    trip.getTripStopOutTime(wrp, baseDate, tripStopInd)
            );
        }
    }

    /**
     * This and the following synchronized getters create their object on the first call and hand
     * back the same instance afterwards; locking on this keeps two threads from each building one.
     */
    public synchronized CppFuncBase.ICppFuncClassesFactory getFactory() {
        if (factory == null) {
            LogUtils.d(TAG, "Before creating ICppFuncClassesFactory");
            factory = new FuncClassesFactory();
            LogUtils.d(TAG, "After creating ICppFuncClassesFactory");
        }
        return factory;
    }

    /**
     * The engine receives this context, which it can use as the ICppContext for native calls.
     */
    public synchronized CppEngine getEngine() {
        if (engine == null) {
            LogUtils.d(TAG, "Before creating CppEngine");
            engine = new CppEngine(this);
            LogUtils.d(TAG, "After creating CppEngine");
        }
        return engine;
    }

    public synchronized FjParamsDb getFjParamsDb() {
        if (fjParamsDb == null) {
            LogUtils.d(TAG, "Before creating FjParamsDb");
            fjParamsDb = new FjParamsDb(this);
            LogUtils.d(TAG, "After creating FjParamsDb");
        }
        return fjParamsDb;
    }

    public synchronized PlacesDb getPlacesDb() {
        if (placesDb == null) {
            LogUtils.d(TAG, "Before creating PlacesDb");
            placesDb = new PlacesDb(this);
            LogUtils.d(TAG, "After creating PlacesDb");
        }
        return placesDb;
    }

    public synchronized UpdateDb getUpdateDb() {
        if (updateDb == null) {
            LogUtils.d(TAG, "Before creating UpdateDb");
            updateDb = new UpdateDb(this);
            LogUtils.d(TAG, "After creating UpdateDb");
        }
        return updateDb;
    }

    /**
     * Needs no lock because the field is final and set at construction.
     */
    public DownloadCgManager getDownloadCgManager() { return downloadCgManager; }

    public synchronized OnlineInfoClasses.OnlineInfoCache getOnlineInfoCache() {
        if (onlineInfoCache == null) {
            LogUtils.d(TAG, "Before creating OnlineInfoCache");
            onlineInfoCache = new OnlineInfoClasses.OnlineInfoCache();
            LogUtils.d(TAG, "After creating OnlineInfoCache");
        }
        return onlineInfoCache;
    }

    public long getLastUserInteractionTime() { return lastUserInteractionTime; }
    /**
     * elapsedRealtime counts milliseconds since boot and does not follow wall-clock changes, so
     * the stored value can only be compared with other elapsedRealtime readings, for example
     * against MAX_SESSION_TIME.
     */
    public void updateLastUserInteractionTime() { this.lastUserInteractionTime = SystemClock.elapsedRealtime(); }

    /**
     * Only the FjParamsDb file is flushed synchronously through its own database object, and its
     * result string is returned. Every other name goes to the base class.
     */
    public synchronized String writePortableDbFileIfNeeded(String aDbFileName) {
        if (EqualsUtils.equalsCheckNull(aDbFileName, FILE_NAME_FJ_PARAMS_DB))
            return getFjParamsDb().flushPortableSynchronously();
        else
            return super.writePortableDbFileIfNeeded(aDbFileName);
    }

    /**
     * Sends the exception to Crashlytics as a non-fatal report; nothing is rethrown.
     */
    public final void logExceptionToCrashlytics(Exception exc) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(exc);
    }

    public CmnPlaces.ICustomPlace createUnnamedPlace(LocPoint aLocPoint) {
        return new CustomPlaces.UnnamedPlace(aLocPoint);
    }

    /**
     * Type codes 1 to 5 each map to one color resource; any other code throws
     * NotImplementedException rather than returning a default.
     */
    public int getColor(int type) {
        switch (type) {
            case 1:
                return ContextCompat.getColor(getAndroidContext(), R.color.blue_light);
            case 2:
                return ContextCompat.getColor(getAndroidContext(), R.color.blue);
            case 3:
                return ContextCompat.getColor(getAndroidContext(), R.color.green);
            case 4:
                return ContextCompat.getColor(getAndroidContext(), R.color.blue_gray);
            case 5:
                return ContextCompat.getColor(getAndroidContext(), R.color.text_platform);
            default:
                throw new Exceptions.NotImplementedException();
        }
    }

    /**
     * Built once under the lock with -1 and the red color, then reused.
     */
    public synchronized CmnClasses.StyledIcon getStyledIcon_AutoTts() {
        if (styledIconAutoTts == null) {
            styledIconAutoTts = new CmnClasses.StyledIcon(-1, ContextCompat.getColor(getAndroidContext(), R.color.red));
        }
        return styledIconAutoTts;
    }

    public abstract String getCgwsLastNotificationId();
    public abstract boolean isEzride();
    public abstract boolean isWearable();
    public abstract CgwsTtBase.ICgwsTiParam createTiParam();

    public abstract PendingIntent createPendingIntentTtManagerActivity(int openMode);

}
