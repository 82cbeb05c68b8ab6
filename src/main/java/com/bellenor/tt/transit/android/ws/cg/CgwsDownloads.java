/*
 * Models the authenticated "download" request. CgwsDwnParam sends one identifier as JSON, and
 * CgwsDwnResult holds the returned list of link strings plus an integer flags value. DownloadLinks
 * is required in a valid reply, while Flags is optional and defaults to zero. Both types persist
 * through ApiDataIO, and the result writes and reads its payload only when it is valid.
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

public class CgwsDownloads {
    static public class CgwsDwnParam extends CgwsBaseAuth.CgwsAuthParam {
        public static final ApiBase.ApiCreator<CgwsDwnParam> CREATOR = new ApiBase.ApiCreator<CgwsDwnParam>() {
            public CgwsDwnParam create(ApiDataIO.ApiDataInput in) { return new CgwsDwnParam(in); }
            public CgwsDwnParam[] newArray(int size) { return new CgwsDwnParam[size]; }
        };

        private final String ident;

        public CgwsDwnParam(String ident) {
            this.ident = ident;
        }
        public CgwsDwnParam(ApiDataIO.ApiDataInput in) {
            ident = in.readString();
        }
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(ident);
        }
        public String getIdent() { return ident; }
        /**
         * Computed on every call rather than cached; it uses the same ident as equals, so equal
         * params hash equally.
         */
        public int hashCode() { return 29 * 17 + EqualsUtils.hashCodeCheckNull(ident); }
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CgwsDwnParam)) return false;
            CgwsDwnParam other = (CgwsDwnParam)o;
            return other != null && EqualsUtils.equalsCheckNull(ident, other.ident);
        }
        public String getSubPath() { return "download"; }
        /**
         * The request body has a single Ident key.
         */
        public JSONObject getPostContentAuth(CgwsBase.ICgwsContext ctx) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("Ident", ident);
            return o;
        }
        public CgwsDwnResult createResult(CgwsBase.ICgwsContext ctx, TaskInterfaces.ITask task, JSONObject json) throws JSONException {
            return new CgwsDwnResult(this, task, ctx, json);
        }
        /**
         * The error result has no links and zero flags, the same state the other constructors give
         * an invalid result.
         */
        public CgwsDwnResult createErrorResult(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
            return new CgwsDwnResult(this, err, null, 0);
        }
        // web service variant, same as createErrorResult
        public WsBase.IWsResult createErrorResult_2(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
            return createErrorResult(ctx, task, err);
        }
    }

    static public class CgwsDwnResult extends CgwsBase.CgwsResult<CgwsDwnParam> {
        /**
         * A bit value within the result's flags; no code in this class tests it.
         */
        public static final int FLAG_DONT_GENERATE_MSTOP_TRIPS_NOW = 1;

        public static final ApiBase.ApiCreator<CgwsDwnResult> CREATOR = new ApiBase.ApiCreator<CgwsDwnResult>() {
            public CgwsDwnResult create(ApiDataIO.ApiDataInput in) { return new CgwsDwnResult(in); }
            public CgwsDwnResult[] newArray(int size) { return new CgwsDwnResult[size]; }
        };

        private final ImmutableList<String> downloadLinks;
        private final int flags;

        public CgwsDwnResult(CgwsDwnParam param, TaskErrors.ITaskError error, ImmutableList<String> downloadLinks, int flags) {
            super(param, error);
            this.downloadLinks = downloadLinks;
            this.flags = flags;
        }
        /**
         * Reads each DownloadLinks element with getString in array order. A missing array throws
         * JSONException, but optInt returns 0 when Flags is absent or not numeric.
         */
        public CgwsDwnResult(CgwsDwnParam param, TaskInterfaces.ITask task, CgwsBase.ICgwsContext ctx, JSONObject json) throws JSONException {
            super(param, task, ctx, json);
            if (isValidResult()) {
                ImmutableList.Builder<String> b = new ImmutableList.Builder<String>();
                JSONArray arr = json.getJSONArray("DownloadLinks");
                for (int i = 0; i < arr.length(); i++) b.add(arr.getString(i));
                downloadLinks = b.build();
                flags = json.optInt("Flags");
            }
            else {
                downloadLinks = null;
                flags = 0;
            }
        }
        /**
         * Reads the links and then the flags, matching the order in save.
         */
        public CgwsDwnResult(ApiDataIO.ApiDataInput in) {
            super(in, CgwsDwnParam.CREATOR);
            if (isValidResult()) {
                downloadLinks = in.readStrings();
                flags = in.readInt();
            }
            else {
                downloadLinks = null;
                flags = 0;
            }
        }
        /**
         * The flags parameter shadows the field, so this.flags writes the result's own flags
         * value.
         */
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.writeStrings(downloadLinks);
                out.write(this.flags);
            }
        }
        public ImmutableList<String> getDownloadLinks() { return downloadLinks; }
        public int getFlags() { return flags; }
    }
}
