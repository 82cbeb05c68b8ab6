/*
 * Base types for JSON web-service calls. CgwsParam builds an HTTPS POST whose body wraps the
 * subclass fields plus common app and device fields under "param", sends it with one shared OkHttp
 * client, and turns the JSON reply into a result through the subclass's createResult. CgwsResult
 * derives its error state from the reply's ErrorCode and ErrorMsg, and it can be saved to and
 * restored from ApiDataIO streams and Parcels. The task context passed to a CgwsParam must
 * implement ICgwsContext, because createRequest and createResult cast it.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.liban.ws.WsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.transit.android.ws.WsHosts;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsBase
{
    public interface ICgwsContext extends TaskInterfaces.ITaskContext
    {
        boolean isWearable();
    }

    // ===============================================================================================
    // ===============================================================================================
    // ===============================================================================================

    public interface ICgwsResult extends CmnFuncBase.IResult, WsBase.IWsResult
    {
        /**
         * Narrows the param type so callers get an ICgwsParam without casting.
         */
        ICgwsParam getParam();
    }

    public static abstract class CgwsResult<TCgwsParam extends ICgwsParam> extends WsBase.WsResult<TCgwsParam> implements ICgwsResult
    {
        public CgwsResult(TCgwsParam param, TaskErrors.ITaskError error)
        {
            super(param, error);
        }


        /**
         * Builds a result from a server reply; whether it counts as valid depends only on the
         * error that getErrorFromJSON derives from the JSON.
         */
        public CgwsResult(TCgwsParam param, TaskInterfaces.ITask task, ICgwsContext context, JSONObject json)
        {
            super(param, getErrorFromJSON(context, param, task, json));
        }


        /**
         * Reads the param object first and the named error second, the same order that save writes
         * them; changing either side alone would break restoring.
         */
        public CgwsResult(ApiDataIO.ApiDataInput input, ApiBase.ApiCreator<TCgwsParam> paramCreator)
        {
            super(
                input.readObject(paramCreator),
                input.<TaskErrors.ITaskError>readParcelableWithName());
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput output, int wrtFlags)
        {
            output.write((ApiBase.IApiParcelable)getParam(), wrtFlags);
            output.writeWithName(getError(), wrtFlags);
        }

        @Override
        public int describeContents()
        {
            return ApiBase.ApiParcelable.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            ApiBase.ApiParcelable.baseWriteToParcel(this, out, flags);
        }

        /**
         * Success requires ErrorCode 0 and an empty ErrorMsg. For example, {"ErrorCode":0} is ok,
         * {"ErrorCode":0,"ErrorMsg":"x"} becomes an error with code 0, and a missing ErrorCode
         * becomes -1 and so an error. The message is the localized server-error text, plus a new
         * line and the raw server text when that text is not empty.
         */
        private static TaskErrors.ITaskError getErrorFromJSON(ICgwsContext context, ICgwsParam param, TaskInterfaces.ITask task, JSONObject json)
        {
            int errorCode = json.optInt("ErrorCode", -1);
            String errorMsg = JSONUtils.optStringNotNull(json, "ErrorMsg");

            if (errorCode == 0 && errorMsg.length() <= 0)
                return TaskErrors.BaseError.createOk(param, task);
            else
            {
                String rawErrorMsg = json.optString("ErrorMsg");

                return new TaskErrors.ErrCodeMsgError(TaskErrors.TaskErrorDebugInfo.createErr(param, task), errorCode,
                    context.getAndroidContext().getString(R.string.err_server_error) + (TextUtils.isEmpty(rawErrorMsg) ? "" : "\n" + rawErrorMsg));
            }
        }


        /**
         * Results are never cached, so each call goes to the server.
         */
        @Override public boolean isCacheableResult()
        {
            return false;
        }
    }


    // ===============================================================================================
    // ===============================================================================================
    // ===============================================================================================

    public interface ICgwsParam extends CmnFuncBase.IParam, WsBase.IWsParam
    {
    }
    public static abstract class CgwsParam extends WsBase.WsParam implements ICgwsParam
    {
        @Override
        public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext context)
        {
            return CmnFuncBase.Param.EXECUTION_SETTINGS_CG_CPP;
        }

        /**
         * One client is shared by all CgwsParam subclasses. It is created lazily under the class
         * lock so concurrent first calls build only one, with 30 s connect, read and write
         * timeouts, and the retry argument does not change it.
         */
        private static OkHttpClient sClient = null;
        @Override
        protected OkHttpClient getClient(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, int retry)
        {
            synchronized (CgwsParam.class)
            {
                if (sClient == null)
                {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .writeTimeout(30000, TimeUnit.MILLISECONDS);
                    sClient = builder.build();
                }

                return sClient;
            }
        }


        @Override
        public int getRetries(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task)
        {
            // The same count is returned for every call, context and task.
            return 3;
        }


        @Override protected Request.Builder createRequest(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task)
        {
            // The path is "ServiceContractV7.svc/" + getSubPath() + "/"; for example, a sub path
            // "SendReport" gives "ServiceContractV7.svc/SendReport/".
            String uri = new Uri.Builder()
                .scheme("https")
                .authority("api.timetable.example")
                .path("ServiceContractV7.svc/" + getSubPath() + "/")
                .toString();

            try
            {
                String appId = context.getAndroidContext().getPackageName();
                // The suffixes are removed in this order, each only when it is at the end.
                // "x.app.v4.debug" becomes "x.app.v4" and then "x.app", but "x.app.debug.v4" only
                // loses ".v4".
                appId = trimEnd(appId, ".debug");
                appId = trimEnd(appId, ".cgtest");
                appId = trimEnd(appId, ".v4");

                // The subclass fields come first, so the common keys put below overwrite any
                // subclass field with the same name.
                JSONObject post = getPostContent((ICgwsContext)context);

                post.put("ServiceVersion", "1");
                post.put("AppVersion", Integer.toString(AppUtils.getAppVersionCodeRaw()));
                post.put("AppId", appId);
                post.put("Lang", context.getAppCurrentLangAbbrev());
                post.put("Country", context.getPrimaryCountryAbbrev());
                post.put("DensityDpi", ViewUtils.getScaledDensityDpi(context.getAndroidContext()));

                JSONObject requestBody = new JSONObject();
                // The body sent is {"param": {...}} with all the fields nested inside.
                requestBody.put("param", post);

                return WsUtils.createRequestAcceptingJsonResponse(WsHosts.url(uri), requestBody);
            }
            catch (JSONException e) {
                LogUtils.e(getLogTag(), "", e);
                // A JSON failure while building the body is rethrown unchecked, so no request is
                // built.
                throw new RuntimeException(e);
            }
        }
        /**
         * Removes check only when s ends with it: trimEnd("a.debug", ".debug") gives "a", while
         * "a.debugx" is returned unchanged.
         */
        private static String trimEnd(String s, String check)
        {
            if (s.endsWith(check))
                return s.substring(0, s.length() - check.length());
            return s;
        }


        @Override protected WsBase.IWsResult createResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, Response response) throws TaskErrors.TaskException, IOException
        {
            try
            {
                // A reply that is not valid JSON becomes an error result of the
                // unexpected-response kind instead of an exception, while IOException from reading
                // still propagates.
                JSONObject json = WsUtils.readResponseJson(response);
                return createResult((ICgwsContext)context, task, json);
            }
            catch (JSONException e) {
                return createErrorResult(context, task, TaskErrors.BaseError.createConnectionUnexpectedRes(TaskErrors.TaskErrorDebugInfo.createErr(this, task, e,
                    "Exception while parsing result json from the server")));
            }
        }

        @Override
        public final ICgwsResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) throws TaskErrors.TaskException
        {
            // Final and narrowed, so every caller gets an ICgwsResult from the base execution
            // path.
            return (ICgwsResult)super.createResultUncached(context, task);
        }


        @Override
        public int describeContents()
        {
            return ApiBase.ApiParcelable.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            ApiBase.ApiParcelable.baseWriteToParcel(this, out, flags);
        }

        /**
         * These calls talk only to the server and need no local timetable files.
         */
        @Override public boolean dependsOnLocalCgFiles() { return false; }


        /**
         * Sub path placed between "ServiceContractV7.svc/" and the trailing slash of the request
         * URL.
         */
        public abstract String getSubPath();
        /**
         * Returns a fresh object that createRequest extends with the common fields and then wraps.
         */
        public abstract JSONObject getPostContent(ICgwsContext context) throws JSONException;
        /**
         * Called with the parsed reply; a JSONException from it propagates out of the HTTP-level
         * createResult, which only catches parse errors from its own read.
         */
        public abstract ICgwsResult createResult(ICgwsContext context, TaskInterfaces.ITask task, JSONObject json) throws JSONException;
    }
}
