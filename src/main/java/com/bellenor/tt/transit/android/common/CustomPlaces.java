/*
 * Defines the kinds of custom place that can serve as a route endpoint: the current location, a
 * Google autocomplete prediction, a named place and a bare coordinate. CustomPlaceBase gets travel
 * duration, distance and polyline from this place to target points. It does this by starting a
 * Google Directions or Distance Matrix subtask through the context's task executor and polling
 * until a result arrives, the user skips, or the parent task is canceled. CustomCacheablePlace
 * wraps those lookups with reads and writes to the location-path cache in PlacesDb. The concrete
 * places serialize through ApiDataInput/ApiDataOutput with CREATOR objects, base equality on their
 * identifying fields, and lazily build one shared icon per class.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.CustomPlace;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleDirectionsParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleDirectionsResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleDistanceMatrixElement;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleDistanceMatrixParam;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleDistanceMatrixResult;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleLocationOrAddress;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GooglePrediction;
import com.bellenor.tt.cg.an.google.WsGoogleApis.GoogleUtils;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder for the custom place types; it has no state or behavior of its own.
 */
public class CustomPlaces {
    /**
     * Network-backed lookups shared by every custom place; both lookup methods block the calling
     * thread while polling for the subtask result.
     */
    public static abstract class CustomPlaceBase extends CmnPlaces.CustomPlace {
        @Override
        public ImmutableList<String> getTtIdents(CmnClasses.IContext ctx) {
            // Identifiers come from this place's history record, so a place that has no history
            // entry yields an empty list rather than null.
            PlacesDb placesDb = GlobalContextBaseCommon.get().getPlacesDb();
            PlacesDb.HistPlace histPlace = placesDb.getHistPlace(this);
            if (histPlace != null)
                return histPlace.getTtIdents();
            else
                return ImmutableList.of();
        }




        @Override
        public CmnClasses.DurDistPolyline tryGetDurDistPolyline(CmnClasses.IContext ctx, ITask task, LocPoint locPoint, LocPoint locPointPreferred) {
            // When the context disables polyline lookups, nothing is requested and the caller gets
            // null, the same value as a failed lookup.
            if (!ctx.isCustomPlaceGetDirDistPolylineEnabled())
                return null;

            // Origin is this place's own point resolved against the preferred point (for
            // CurrentLoc that is the preferred point itself); destination is the target point.
            GoogleDirectionsParam googleParam = new GoogleDirectionsParam(
                    new GoogleLocationOrAddress(getLocPoint(locPointPreferred), null),
                    new GoogleLocationOrAddress(locPoint, null),
                    1,
                    0
            );
            // The progress text is the prefix, a pipe, then the place name, so a listener can
            // split it to show which place is being queried.
            task.onTaskProgress(-1, TASK_PROGRESS_START_DIRECTIONS_PREFIX + "|" + getName(ctx));
            ResultWrp resultHolder = new ResultWrp();
            // The task name ends with this place's hash code, so places that are equal under
            // equals/hashCode produce the same subtask name.
            doExecuteSubtask(ctx, CustomPlace.class.getName() + "." + "TASK_PROGRESS_START_DIRECTIONS_PREFIX" + "." + EqualsUtils.hashCodeCheckNull(this),
                    googleParam, resultHolder, task,
                    R.string.custom_place_can_turn_off_getting_exact_directions,
                    R.string.custom_place_couldnt_get_exact_directions);
            // The end marker is reported whatever the outcome, so start and end progress messages
            // stay paired after success, skip, cancel or failure.
            task.onTaskProgress(-1, TASK_PROGRESS_END_DIRECTIONS);

            // Only a non-null, valid result is converted; skipped, canceled or failed subtasks
            // leave null or an invalid result and give null here. The cast relies on the executor
            // returning a directions result for a directions parameter.
            if (resultHolder.getResult() != null && resultHolder.getResult().isValidResult()) {
                GoogleDirectionsResult res = (GoogleDirectionsResult) resultHolder.getResult();
                return new CmnClasses.DurDistPolyline(new CmnClasses.DurDist(res.getDuration().getValue(),
                        res.getDistance().getValue()), res.getPolyline());
            }
            else
                return null;
        }

        /**
         * Starts the subtask, then polls every 100 ms on the calling thread until the listener
         * stores a result, the parent's skip count rises, or the parent is canceled. The outcome
         * goes back through resultHolder, and a toast is posted for a skip or a failure.
         */
        private void doExecuteSubtask(CmnClasses.IContext ctx, String taskName, ITaskParam taskParam, ResultWrp resultHolder, ITask task, int ridSkippedText, int ridFailedText) {
            // Snapshot taken before launching; any later increase over this value is treated as
            // the user skipping this subtask.
            int skipCount = task.getSkipCount();
            GlobalContextBaseCommon globalCtx = ctx instanceof GlobalContextBaseCommon ? (GlobalContextBaseCommon) ctx : GlobalContextBaseCommon.get();
            ITaskResultListener listener = new ITaskResultListener() {
                @Override
                public void onTaskCompleted(String taskId, ITaskResult taskResult, Bundle params) {
                    // The listener may run on another thread; the synchronized holder makes the
                    // stored result visible to the polling loop on its next pass.
                    resultHolder.setResult(taskResult);
                    Thread.currentThread();
                }
            };
            ctx.getTaskExecutor().executeTask(taskName, taskParam, null, true,
                    listener, null);
            // Wait for the subtask until it finishes, the user skips it or the parent task is canceled
            while (resultHolder.getResult() == null && task.getSkipCount() <= skipCount && !task.isCanceled()) {
                try {
                    // A result is noticed at most about 100 ms after it is stored.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored so callers can still see it; the loop then
                    // ends, usually with no result, which leads to the failure toast below unless
                    // a skip was recorded.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // A skip is checked before the result, so a skip shows the skip toast and cancels the
            // subtask even if a result happened to arrive; the holder is not cleared, so the
            // caller may still use that result.
            if (skipCount < task.getSkipCount()) {
                ctx.getTaskExecutor().cancelTask(taskName, listener);
                // Toasts must be shown on the main thread, so they are posted to the main looper
                // instead of being created on this worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx.getAndroidContext(), ridSkippedText, Toast.LENGTH_LONG).show();
                    }
                });
            }
            else if (resultHolder.getResult() == null || !resultHolder.getResult().isValidResult()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx.getAndroidContext(), ridFailedText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        protected List<? extends CmnClasses.DurDist> tryGetDurDists(CmnClasses.IContext ctx, ITask task, List<? extends LocPoint> locPoints, LocPoint locPointPreferred) {
            // Same gating as for polylines: distances are not fetched when the context disables
            // them.
            if (!ctx.isCustomPlaceGetDirDistEnabled())
                return null;

            // One destination per input point, in input order; the response elements are read back
            // by that same index.
            ImmutableList.Builder<GoogleLocationOrAddress> destinationsBuilder = ImmutableList.builder();
            for (LocPoint locPoint : locPoints)
                destinationsBuilder.add(new GoogleLocationOrAddress(locPoint, null));

            // A single origin means the response has exactly one row, which is why only row 0 is
            // read below.
            GoogleDistanceMatrixParam googleParam = new GoogleDistanceMatrixParam(
                    ImmutableList.of(new GoogleLocationOrAddress(getLocPoint(locPointPreferred), null)),
                    destinationsBuilder.build(),
                    1,
                    0
            );

            // Refuses to start a subtask whose serial execution key equals the parent task's key,
            // throwing instead of launching it.
            if (EqualsUtils.equalsCheckNull(task.getParam().getExecutionSettings(ctx).serialExecutionKey, googleParam.getExecutionSettings(ctx).serialExecutionKey))
                throw new RuntimeException("Serial execution keys must not be the same!");

            task.onTaskProgress(-1, TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX + "|" + getName(ctx));
            ResultWrp resultHolder = new ResultWrp();
            doExecuteSubtask(ctx, CustomPlace.class.getName() + "." + "TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX" + "." + EqualsUtils.hashCodeCheckNull(this),
                    googleParam, resultHolder, task,
                    R.string.custom_place_can_turn_off_getting_exact_distances,
                    R.string.custom_place_couldnt_get_exact_distances);
            task.onTaskProgress(-1, TASK_PROGRESS_END_DISTANCE_MATRIX);

            if (resultHolder.getResult() != null && resultHolder.getResult().isValidResult()) {
                GoogleDistanceMatrixResult res = (GoogleDistanceMatrixResult) resultHolder.getResult();
                List<CmnClasses.DurDist> resList = new ArrayList<>();
                // Each element of row 0 maps to one destination. Status 0 gives a real
                // duration/distance and anything else gives INVALID, so the list stays aligned.
                // Example: for three destinations where the second fails, the result is [dd1,
                // INVALID, dd3].
                for (GoogleDistanceMatrixElement elm : res.getRows().get(0).getElements()) {
                    if (elm.getStatus() == 0) {
                        resList.add(new CmnClasses.DurDist(elm.getDuration().getValue(),
                                elm.getDistance().getValue()));
                    }
                    else {
                        resList.add(CmnClasses.DurDist.INVALID);
                    }
                }
                return resList;
            }
            else {
                return null;
            }
        }

        @Override
        public ImmutableList<String> getTtIdents(ImmutableList<String> ifNotYetInitializedProvider) {
            return ifNotYetInitializedProvider;
        }

        /**
         * Shared slot between the executor's listener and the polling thread; null means no result
         * yet. Synchronized accessors give cross-thread visibility.
         */
        private static class ResultWrp {
            private TaskInterfaces.ITaskResult result = null;

            public synchronized TaskInterfaces.ITaskResult getResult() {
                return result;
            }

            public synchronized void setResult(TaskInterfaces.ITaskResult result) {
                this.result = result;
            }
        }

    }

    /**
     * Adds a PlacesDb cache of paths keyed by (this place's point, target point) in front of the
     * network lookups of CustomPlaceBase.
     */
    public static abstract class CustomCacheablePlace extends CustomPlaceBase {
        @Override
        public CmnClasses.DurDistPolyline tryGetDurDistPolyline(CmnClasses.IContext ctx, ITask task, LocPoint locPoint, LocPoint locPointPreferred) {
            // With polylines disabled, the cache is bypassed and the superclass returns null.
            if (!ctx.isCustomPlaceGetDirDistPolylineEnabled()) {
                return super.tryGetDurDistPolyline(ctx, task, locPoint, locPointPreferred);
            }

            PlacesDb placesDb = GlobalContextBaseCommon.get().getPlacesDb();
            LocPoint anchorLocPoint = this.getLocPoint(locPointPreferred);
            // The cache key is the pair of resolved anchor point and target point.
            PlacesDb.LocPath cachedPath = placesDb.getLocPath(new PlacesDb.LocPointCouple(anchorLocPoint, locPoint));
            // A cache hit also needs a polyline for this origin; a path without one
            // (tryGetDurDists stores paths with a null polyline) falls through to a network fetch.
            CmnClasses.DurDistPolyline result = cachedPath != null && cachedPath.getPolylineByOrigin(anchorLocPoint) != null
                    ? new CmnClasses.DurDistPolyline(cachedPath.getDurDist(), cachedPath.getPolylineByOrigin(anchorLocPoint))
                    : null;
            if (result == null) {
                result = super.tryGetDurDistPolyline(ctx, task, locPoint, locPointPreferred);
                // Only successful lookups are stored, so a failed or skipped fetch is attempted
                // again on the next call.
                if (result != null)
                    placesDb.addLocPaths(ImmutableList.of(new PlacesDb.LocPath(anchorLocPoint, locPoint, result.durDist, result.polyLine)));
            }
            return result;
        }

        @Override
        protected List<? extends CmnClasses.DurDist> tryGetDurDists(CmnClasses.IContext ctx, ITask task, List<? extends LocPoint> targetsLocPoints, LocPoint locPointPreferred) {
            // With distances disabled, the cache is bypassed and the superclass returns null.
            if (!ctx.isCustomPlaceGetDirDistEnabled()) {
                return super.tryGetDurDists(ctx, task, targetsLocPoints, locPointPreferred);
            }


            PlacesDb placesDb = GlobalContextBaseCommon.get().getPlacesDb();
            LocPoint anchorLocPoint = this.getLocPoint(locPointPreferred);

            // Splits the targets into cached hits, recorded in resultMap, and misses that still
            // need a network lookup.
            List<LocPoint> targetToGetLocs = new ArrayList<>();
            Map<LocPoint, CmnClasses.DurDist> resultMap = new HashMap<>();
            for (LocPoint targetLoc : targetsLocPoints) {
                PlacesDb.LocPath cachedPath = placesDb.getLocPath(new PlacesDb.LocPointCouple(anchorLocPoint, targetLoc));
                if (cachedPath != null) {
                    resultMap.put(targetLoc, cachedPath.getDurDist());
                }
                else {
                    targetToGetLocs.add(targetLoc);
                }
            }
            // When every target is cached, no subtask is started at all.
            if (targetToGetLocs.size() > 0) {
                // The returned list is index-aligned with targetToGetLocs. INVALID entries for
                // failed elements are stored in the cache like the others, so later calls return
                // them from the cache.
                List<? extends CmnClasses.DurDist> locsGetDurDists = super.tryGetDurDists(ctx, task, targetToGetLocs, locPointPreferred);
                if (locsGetDurDists != null) {
                    List<PlacesDb.LocPath> toAdd = new ArrayList<>();
                    for (int i = 0; i < targetToGetLocs.size(); i++) {
                        toAdd.add(new PlacesDb.LocPath(anchorLocPoint, targetToGetLocs.get(i), locsGetDurDists.get(i), null));
                        resultMap.put(targetToGetLocs.get(i), locsGetDurDists.get(i));
                    }
                    placesDb.addLocPaths(toAdd);
                }
            }

            // Rebuilds the list in the caller's order. If the network lookup returned null, the
            // missed targets become null entries. Example: targets A (cached) and B (missed) with
            // a failed lookup give [ddA, null]. Duplicate targets share one map entry.
            List<CmnClasses.DurDist> result = new ArrayList<>();
            for (LocPoint targetLoc : targetsLocPoints) {
                result.add(resultMap.get(targetLoc));
            }
            return result;
        }
    }

    /**
     * Context-free accessors for a user place, plus the candidate place it refers to.
     */
    public interface IUserPlace extends CmnPlaces.ICustomPlace {
        String getName();
        String getDesc();
        LocPoint getLocPoint();
        IUserPlaceCandidate getOrigPlace();
    }

    /**
     * A place that can be offered as a candidate and exposes its point without needing a preferred
     * point.
     */
    public interface IUserPlaceCandidate extends CmnPlaces.ICustomPlace {
        LocPoint getLocPoint();
    }






    /**
     * A place built from a Google autocomplete prediction. Its point may be LocPoint.INVALID until
     * clone supplies a real one. Equality and hashing ignore the point, so the unresolved and
     * resolved copies compare equal.
     */
    public static class GoogleAcPlace extends CustomCacheablePlace implements IUserPlaceCandidate {
        public static final ApiCreator<GoogleAcPlace> CREATOR = new ApiCreator<GoogleAcPlace>() {
            @Override
            public GoogleAcPlace create(ApiDataInput in) {
                return new GoogleAcPlace(in);
            }

            @Override
            public GoogleAcPlace[] newArray(int size) {
                return new GoogleAcPlace[size];
            }
        };
        /**
         * One icon shared by all instances, created on first request using the color from the
         * first context that asks.
         */
        private static StyledIcon styledIcon = null;




        /**
         * The prediction's description is split into name and description; the point starts as
         * INVALID because a prediction carries only a place id.
         */
        public static GoogleAcPlace create(GooglePrediction pred) {
            Couple<String, String> nameDesc = GoogleUtils.generateNameDesc(pred.getDescription());
            return new GoogleAcPlace(nameDesc.getFirst(), nameDesc.getSecond(), pred.getPlaceId(), LocPoint.INVALID);
        }

        private final String name;
        private final String desc;
        private final String googlePlaceId;
        private final LocPoint locPoint;

        public GoogleAcPlace(String name, String desc, String googlePlaceId, LocPoint locPoint) {
            this.name = name;
            this.desc = desc;
            this.googlePlaceId = googlePlaceId;
            this.locPoint = locPoint;
        }

        /**
         * Fields must be read in the same order save writes them: name, description, place id,
         * then the point, with one extra string skipped for older data.
         */
        public GoogleAcPlace(ApiDataInput in) {
            this.name = in.readString();
            this.desc = in.readString();
            this.googlePlaceId = in.readString();
            // Older data versions stored an extra string that is no longer used
            if (in.getDataAppVersionCode() <= 85)
                in.readString();
            this.locPoint = in.readObject(LocPoint.CREATOR);
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(name);
            out.write(desc);
            out.write(googlePlaceId);
            out.write(locPoint, flags);
        }


        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getGooglePlaceId() {
            return googlePlaceId;
        }

        @Override
        public LocPoint getLocPoint() {
            return locPoint;
        }
        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, leaving out the point so equal
            // objects always hash alike.
            return ((17 * 29 + EqualsUtils.hashCodeCheckNull(name)) * 29 + EqualsUtils.hashCodeCheckNull(desc)) * 29 +
                    EqualsUtils.hashCodeCheckNull(googlePlaceId);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof GoogleAcPlace))
                return false;
            GoogleAcPlace objCasted = (GoogleAcPlace) obj;
            return objCasted != null && EqualsUtils.equalsCheckNull(name, objCasted.name) &&
                    EqualsUtils.equalsCheckNull(desc, objCasted.desc) && EqualsUtils.equalsCheckNull(googlePlaceId, objCasted.googlePlaceId);
        }



        @Override
        public String getName(CmnClasses.IContext ctx) {
            return name;
        }

        @Override
        public String getDesc(CmnClasses.IContext ctx) {
            // The visible description is the stored description, a space, then a localized suffix
            // marking the item as a Google autocomplete result.
            return desc + " " + ctx.getAndroidContext().getString(R.string.ac_google_ac_item_suffix);
        }

        @Override
        public StyledIcon getStyledIcon(CmnClasses.IContext ctx) {
            if (styledIcon == null)
                styledIcon = new StyledIcon(StyledIcon.TYPE_Poi, ctx.getAndroidContext().getResources().getColor(R.color.primary_normal));
            return styledIcon;
        }

        @Override
        public LocPoint getLocPoint(LocPoint locPointPreferred) {
            // The preferred point is ignored; the stored point, possibly INVALID, is always
            // returned.
            return locPoint;
        }
        @Override
        public String getGoogleAnalyticsId() {
            return "GoogleAcPlace";
        }
        @Override
        public String getStringId() {
            // Unlike equals, the string id includes the point, so an unresolved copy and its
            // resolved clone share equality but not the string id.
            return "GoogleAcPlace:" + name + "|" + desc + "|" + googlePlaceId + "|" + locPoint.toString();
        }

        /**
         * Copy with the same identifying fields and a new point, so it stays equal to this place.
         */
        public GoogleAcPlace clone(LocPoint locPoint) {
            return new GoogleAcPlace(name, desc, googlePlaceId, locPoint);
        }
    }








    /**
     * The user's current location, represented by one shared instance. It extends CustomPlaceBase
     * directly, so its lookups never use the path cache.
     */
    public static class CurrentLoc extends CustomPlaceBase {
        public static final ApiCreator<CurrentLoc> CREATOR = new ApiCreator<CurrentLoc>() {
            @Override
            public CurrentLoc create(ApiDataInput in) {
                // Reads nothing and returns the shared instance, matching save, which writes
                // nothing.
                return singleton;
            }

            @Override
            public CurrentLoc[] newArray(int size) {
                return new CurrentLoc[size];
            }
        };
        private static final CurrentLoc singleton = new CurrentLoc();
        private static StyledIcon styledIcon = null;

        public static CurrentLoc singleton() {
            return singleton;
        }
        @Override
        public void save(ApiDataOutput out, int flags) { }

        @Override
        public String getName(CmnClasses.IContext ctx) {
            return ctx.getAndroidContext().getString(R.string.my_location);
        }

        @Override
        public String getDesc(CmnClasses.IContext ctx) {
            return "";
        }

        @Override
        public StyledIcon getStyledIcon(CmnClasses.IContext ctx) {
            if (styledIcon == null)
                styledIcon = new StyledIcon(StyledIcon.TYPE_Poi, getPrimaryColor(ctx.getAndroidContext()));
            return styledIcon;
        }
        @Override
        public LocPoint getLocPoint(LocPoint locPointPreferred) {
            // The location is whatever point the caller prefers, so a null argument yields null.
            return locPointPreferred;
        }
        @Override
        public String getGoogleAnalyticsId() {
            return "CurrentLoc";
        }
        @Override
        public String getStringId() {
            return "CurrentLoc";
        }
        /**
         * Color used for the current-location icon, read from the app resources.
         */
        public static int getPrimaryColor(Context context) {
            return context.getResources().getColor(R.color.my_loc_color);
        }
    }














    /**
     * A place with a fixed point, name and description; all three take part in equality, hashing
     * and the string id.
     */
    public static class NamedPlace extends NamedPlaceBase implements IUserPlaceCandidate {
        private static StyledIcon styledIcon = null;

        public static final ApiCreator<NamedPlace> CREATOR = new ApiCreator<NamedPlace>() {
            @Override
            public NamedPlace create(ApiDataInput in) {
                return new NamedPlace(in);
            }

            @Override
            public NamedPlace[] newArray(int size) {
                return new NamedPlace[size];
            }
        };

        private final LocPoint locPoint;
        private final String name;
        private final String desc;

        public NamedPlace(LocPoint locPoint, String name, String desc) {
            this.locPoint = locPoint;
            this.name = name;
            this.desc = desc;
        }

        /**
         * Reads point, name and description in the order save writes them.
         */
        public NamedPlace(ApiDataInput in) {
            this.locPoint = in.readObject(LocPoint.CREATOR);
            this.name = in.readString();
            this.desc = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(locPoint, flags);
            out.write(name);
            out.write(desc);
        }

        @Override
        public LocPoint getLocPoint() {
            return locPoint;
        }
        @Override
        public String getName() {
            return name;
        }
        @Override
        public String getDesc() {
            return desc;
        }
        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, with null fields handled by the
            // helper.
            return ((17 * 29 + EqualsUtils.hashCodeCheckNull(locPoint)) * 29 + EqualsUtils.hashCodeCheckNull(name)) * 29
                    + EqualsUtils.hashCodeCheckNull(desc);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof NamedPlace))
                return false;
            NamedPlace objCasted = (NamedPlace) obj;
            return objCasted != null && EqualsUtils.equalsCheckNull(locPoint, objCasted.locPoint) &&
                    EqualsUtils.equalsCheckNull(name, objCasted.name) && EqualsUtils.equalsCheckNull(desc, objCasted.desc);
        }

        @Override
        public StyledIcon getStyledIcon(CmnClasses.IContext ctx) {
            if (styledIcon == null)
                styledIcon = new StyledIcon(StyledIcon.TYPE_Poi, ctx.getAndroidContext().getResources().getColor(R.color.primary_normal));
            return styledIcon;
        }
        @Override
        public String getGoogleAnalyticsId() {
            return "NamedPlace";
        }
        @Override
        public String getStringId() {
            return "NamedPlace:" + name + "|" + desc + "|" + locPoint.toString();
        }
    }


    /**
     * Maps the context-taking getters onto plain abstract getters, so subclasses need no context;
     * the preferred point is ignored.
     */
    public static abstract class NamedPlaceBase extends CustomCacheablePlace {



        @Override
        public String getName(CmnClasses.IContext ctx) {
            return getName();
        }

        @Override
        public String getDesc(CmnClasses.IContext ctx) {
            return getDesc();
        }

        @Override
        public LocPoint getLocPoint(LocPoint locPointPreferred) {
            return getLocPoint();
        }

        public abstract String getName();
        public abstract String getDesc();
        public abstract LocPoint getLocPoint();
    }




    /**
     * A bare coordinate with no name. Its point is its only identity for equality, hashing and the
     * string id, and its name is built from the coordinate text.
     */
    public static class UnnamedPlace extends CustomCacheablePlace implements IUserPlaceCandidate {
        private static StyledIcon styledIcon = null;

        public static final ApiCreator<UnnamedPlace> CREATOR = new ApiCreator<UnnamedPlace>() {
            @Override
            public UnnamedPlace create(ApiDataInput in) {
                return new UnnamedPlace(in);
            }

            @Override
            public UnnamedPlace[] newArray(int size) {
                return new UnnamedPlace[size];
            }
        };



        private final LocPoint locPoint;

        public UnnamedPlace(LocPoint locPoint) {
            this.locPoint = locPoint;
        }

        /**
         * Reads only the point, matching save.
         */
        public UnnamedPlace(ApiDataInput in) {
            this.locPoint = in.readObject(LocPoint.CREATOR);
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(locPoint, flags);
        }

        @Override
        public LocPoint getLocPoint() {
            return locPoint;
        }

        @Override
        public int hashCode() {
            return 17 * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof UnnamedPlace))
                return false;
            UnnamedPlace objCasted = (UnnamedPlace) obj;
            return objCasted != null && EqualsUtils.equalsCheckNull(locPoint, objCasted.locPoint);
        }

        @Override
        public String getName(CmnClasses.IContext ctx) {
            // The display name is the fixed prefix followed by the point's text form; the
            // description is the point's text alone.
            return "GPS: " + locPoint.toString();
        }

        @Override
        public String getDesc(CmnClasses.IContext ctx) {
            return locPoint.toString();
        }

        @Override
        public StyledIcon getStyledIcon(CmnClasses.IContext ctx) {
            if (styledIcon == null)
                styledIcon = new StyledIcon(StyledIcon.TYPE_Poi, getPrimaryColor(ctx.getAndroidContext()));
            return styledIcon;
        }

        /**
         * The preferred point is ignored; the stored point is always used as the anchor for
         * lookups and cache keys.
         */
        @Override
        public LocPoint getLocPoint(LocPoint locPointPreferred) {
            return locPoint;
        }
        @Override
        public String getGoogleAnalyticsId() {
            return "UnnamedPlace";
        }

        @Override
        public String getStringId() {
            return "UnnamedPlace:" + locPoint.toString();
        }
        /**
         * Color for this place's icon, read from the app resources.
         */
        public static int getPrimaryColor(Context context) {
            return context.getResources().getColor(R.color.primary_normal);
        }
    }
}
