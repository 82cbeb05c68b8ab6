/*
 * Models the authenticated "checkversions" request and its reply. CgwsCvParam holds the timetable
 * identifiers and the last notification id, turns them into the JSON request body, and builds a
 * CgwsCvResult from either the JSON reply or an error. CgwsCvResult reads timetable infos, two
 * version numbers, a key string and notifications only when the base result reports itself valid;
 * otherwise those fields stay null or zero. Both types can be written with save and rebuilt
 * through their CREATOR, so the read order in each stream constructor must match its save field
 * for field.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.ws.WsBase;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsCheckVersions {
    static public class CgwsCvResult extends CgwsBase.CgwsResult<CgwsCvParam> implements CgwsCheckVersionsBase.ICgwsCvResult {
        /**
         * Lets generic stream readers rebuild a result by delegating to the ApiDataInput
         * constructor, which restores the parameter first through CgwsCvParam.CREATOR.
         */
        public static final ApiBase.ApiCreator<CgwsCvResult> CREATOR = new ApiBase.ApiCreator<CgwsCvResult>() {
            public CgwsCvResult create(ApiDataIO.ApiDataInput in) { return new CgwsCvResult(in); }
            public CgwsCvResult[] newArray(int size) { return new CgwsCvResult[size]; }
        };

        private final ImmutableList<CgwsCheckVersionsBase.CgwsCvTtInfo> tvInfos;
        private final int ttToLoadVersion;
        private final int combinationsVersion;
        private final String googleAPIKey;
        private final ImmutableList<CgwsCheckVersionsBase.CgwsCvNotification> notifications;

        /**
         * Stores the given references as they are; createErrorResult_2 uses it with null lists,
         * zero versions and a null key.
         */
        public CgwsCvResult(CgwsCvParam param, TaskErrors.ITaskError error,
                ImmutableList<CgwsCheckVersionsBase.CgwsCvTtInfo> tvInfos, int ttToLoadVersion, int combinationsVersion,
                String googleAPIKey, ImmutableList<CgwsCheckVersionsBase.CgwsCvNotification> notifications) {
            super(param, error);
            this.tvInfos = tvInfos;
            this.ttToLoadVersion = ttToLoadVersion;
            this.combinationsVersion = combinationsVersion;
            this.googleAPIKey = googleAPIKey;
            this.notifications = notifications;
        }
        /**
         * The superclass parses the common part of the reply first, so isValidResult can decide
         * whether the payload keys must exist; any missing key or wrong type then throws
         * JSONException from getJSONArray, getInt or getString.
         */
        public CgwsCvResult(CgwsCvParam param, TaskInterfaces.ITask task, CgwsBase.ICgwsContext ctx, JSONObject json) throws JSONException {
            super(param, task, ctx, json);
            if (isValidResult()) {
                ImmutableList.Builder<CgwsCheckVersionsBase.CgwsCvTtInfo> b = new ImmutableList.Builder<CgwsCheckVersionsBase.CgwsCvTtInfo>();
                JSONArray arr = json.getJSONArray("TvInfos");
                // Keeps the server's element order; an empty TvInfos array gives an empty list
                // rather than null.
                for (int i = 0; i < arr.length(); i++) b.add(new CgwsCheckVersionsBase.CgwsCvTtInfo(arr.getJSONObject(i)));
                tvInfos = b.build();
                combinationsVersion = json.getInt("CombinationsVersion");
                ttToLoadVersion = json.getInt("TtToLoadVersion");
                googleAPIKey = json.getString("GoogleAPIKey");
                ImmutableList.Builder<CgwsCheckVersionsBase.CgwsCvNotification> bNotifications = new ImmutableList.Builder<CgwsCheckVersionsBase.CgwsCvNotification>();
                JSONArray arrNotifications = json.getJSONArray("Notifications");
                for (int i = 0; i < arrNotifications.length(); i++) bNotifications.add(new CgwsCheckVersionsBase.CgwsCvNotification(arrNotifications.getJSONObject(i)));
                notifications = bNotifications.build();
            }
            else {
                tvInfos = null;
                // An invalid result carries no payload, so callers must check validity before
                // relying on these getters returning non-null lists.
                ttToLoadVersion = combinationsVersion = 0;
                googleAPIKey = null;
                notifications = null;
            }
        }
        /**
         * Reads tv infos, ttToLoadVersion, combinationsVersion, key and notifications in exactly
         * the order save writes them; the JSON constructor's different order does not matter
         * because JSON values are looked up by key.
         */
        public CgwsCvResult(ApiDataIO.ApiDataInput in) {
            super(in, CgwsCvParam.CREATOR);
            if (isValidResult()) {
                tvInfos = in.readImmutableList(CgwsCheckVersionsBase.CgwsCvTtInfo.CREATOR);
                ttToLoadVersion = in.readInt();
                combinationsVersion = in.readInt();
                googleAPIKey = in.readString();
                notifications = in.readImmutableList(CgwsCheckVersionsBase.CgwsCvNotification.CREATOR);
            }
            else {
                tvInfos = null;
                ttToLoadVersion = combinationsVersion = 0;
                googleAPIKey = null;
                notifications = null;
            }
        }
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            // The payload is written only for a valid result, mirroring the stream constructor,
            // which makes the same decision from the state restored by the superclass.
            if (isValidResult()) {
                out.write(tvInfos, flags);
                out.write(ttToLoadVersion);
                out.write(combinationsVersion);
                out.write(googleAPIKey);
                out.write(notifications, flags);
            }
        }
        public ImmutableList<CgwsCheckVersionsBase.CgwsCvTtInfo> getTvInfos() { return tvInfos; }
        public int getTtToLoadVersion() { return ttToLoadVersion; }

        public int getCombinationsVersion() { return combinationsVersion; }

        public String getGoogleAPIKey() { return googleAPIKey; }

        public ImmutableList<CgwsCheckVersionsBase.CgwsCvNotification> getNotifications() { return notifications; }
    }

    static public class CgwsCvParam extends CgwsBaseAuth.CgwsAuthParam implements CgwsCheckVersionsBase.ICgwsCvParam{
        public static final ApiBase.ApiCreator<CgwsCvParam> CREATOR = new ApiBase.ApiCreator<CgwsCvParam>() {
            public CgwsCvParam create(ApiDataIO.ApiDataInput in) { return new CgwsCvParam(in); }
            public CgwsCvParam[] newArray(int size) { return new CgwsCvParam[size]; }
        };

        private final ImmutableList<String> ttIdents;
        private final String lastNotificationId;

        public CgwsCvParam(ImmutableList<String> ttIdents, String lastNotificationId) {
            this.ttIdents = ttIdents;
            this.lastNotificationId = lastNotificationId;
        }
        public CgwsCvParam(ApiDataIO.ApiDataInput in) {
            // Same order as save: the identifier list first, then the last notification id.
            ttIdents = in.readStrings();
            lastNotificationId = in.readString();
        }
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeStrings(ttIdents);
            out.write(lastNotificationId);
        }
        public ImmutableList<String> getTtIdents() { return ttIdents; }
        public String getLastNotificationId() { return lastNotificationId; }
        // cached hash code, computed lazily
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        /**
         * Since both fields are final, the value computed on the first call stays correct for the
         * object's lifetime.
         */
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                _hash = 29 * 17 + EqualsUtils.itemsHashCode(ttIdents);
                _hash = 29 * _hash + EqualsUtils.hashCodeCheckNull(lastNotificationId);
                // If the computed hash happens to equal the sentinel, it is swapped for a
                // replacement so later calls do not recompute it every time.
                if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }
            return _hash;
        }
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CgwsCvParam)) return false;
            CgwsCvParam other = (CgwsCvParam)o;
            // Compares the identifier lists item by item and the ids with null handling, the same
            // inputs hashCode uses, so equal params hash equally.
            return other != null && EqualsUtils.itemsEqual(ttIdents, other.ttIdents)
                    && EqualsUtils.equalsCheckNull(lastNotificationId, other.lastNotificationId);
        }
        public String getSubPath() { return "checkversions"; }
        /**
         * A null ttIdents throws NullPointerException in the loop; the identifiers keep their list
         * order in the TtIdents array.
         */
        public JSONObject getPostContentAuth(CgwsBase.ICgwsContext ctx) throws JSONException {
            JSONObject o = new JSONObject();
            JSONArray oTtIdents = new JSONArray(); for (String ttIdent : ttIdents) oTtIdents.put(ttIdent);
            o.put("TtIdents", oTtIdents);
            o.put("LastNotificationId", lastNotificationId);
            return o;
        }
        /**
         * Passes this param to the result, so the result's getParam returns this same object.
         */
        public CgwsCvResult createResult(CgwsBase.ICgwsContext ctx, TaskInterfaces.ITask task, JSONObject json) throws JSONException {
            return new CgwsCvResult(this, task, ctx, json);
        }
        // delegates to the web service variant
        public WsBase.IWsResult createErrorResult(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
            return createErrorResult_2(ctx, task, err);
        }
        public WsBase.IWsResult createErrorResult_2(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
            // Null lists, zero versions and a null key match what the other constructors set for
            // an invalid result.
            return new CgwsCvResult(this, err, null, 0, 0, null, null);
        }
    }
}
