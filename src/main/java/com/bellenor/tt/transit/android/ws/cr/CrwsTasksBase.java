/*
 * Shared plumbing for CRWS calls: CrwsParam turns a subclass's sub-path and POST content into an
 * HTTPS request, and turns the reply or a failure into a result through the subclass's
 * createResult. Request bodies are the subclass content plus app, language, country and
 * display-density fields, wrapped under a param key. CrwsResult takes its task error from a
 * supplied error or from the reply's ErrorCode and ErrorMsg, and reports itself as not cacheable.
 * The task context must implement ICrwsContext, since it is cast to that type.
 */
package com.bellenor.tt.transit.android.ws.cr;

import android.net.Uri;
import android.text.TextUtils;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ErrCodeMsgError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.ws.WsBase.IWsParam;
import com.bellenor.liban.ws.WsBase.IWsResult;
import com.bellenor.liban.ws.WsBase.WsParam;
import com.bellenor.liban.ws.WsBase.WsResult;
import com.bellenor.liban.ws.WsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.OnlineInfoCache;
import com.bellenor.tt.transit.android.ws.WsHosts;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CrwsTasksBase {
	public interface ICrwsParam extends IWsParam {
	}
	
	public interface ICrwsResult extends IWsResult {
		@Override public ICrwsParam getParam();
	}
	
	public interface ICrwsContext extends ITaskContext {
		public OnlineInfoCache getOnlineInfoCache();
	}
	
	public static abstract class CrwsParam extends WsParam implements ICrwsParam {
        @Override
        public TaskExecutionSettings getExecutionSettings(ITaskContext priority) {
            return CmnFuncBase.Param.EXECUTION_SETTINGS_CG_CPP;
        }

		@Override
		protected int getRetries(ITaskContext taskCtx, ITask task) {
			return 1;
		}

		public abstract JSONObject getPostContent(ICrwsContext ctx) throws JSONException;
		public abstract ICrwsResult createResult(ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException;
		public abstract String getSubPath();		

		@Override
		public final ICrwsResult createResultUncached(ITaskContext taskCtx, ITask task) throws TaskException {
			return (ICrwsResult)super.createResultUncached(taskCtx, task);
		}

		@Override
		protected Request.Builder createRequest(ITaskContext taskCtx, ITask task) {
			String url = new Uri.Builder()
				.scheme("https")
				.authority("crws.bellenor.com")
				.path("ServiceContract.svc/" + getSubPath() + "/")
				.toString();
			try {
				String packageName = taskCtx.getAndroidContext().getPackageName();
				// The suffix is stripped so debug builds report the same AppId as release builds;
				// for example, a.b.debug becomes a.b.
				if (packageName.endsWith(".debug"))
					packageName = packageName.substring(0, packageName.length() - ".debug".length());
				// Subclass fields are written first and the common keys are added to the same
				// object afterwards, so a subclass key with one of those names would be replaced.
				JSONObject jo = getPostContent((ICrwsContext)taskCtx);
				jo.put("ServiceVersion", "1");
				jo.put("AppVersion", Integer.toString(AppUtils.getAppVersionCodeRaw()));
				jo.put("AppId", packageName);
				jo.put("Lang", taskCtx.getAppCurrentLangAbbrev());
				jo.put("Country", taskCtx.getPrimaryCountryAbbrev());
				jo.put("DensityOrScale", ViewUtils.getScaledDensityDpi(taskCtx.getAndroidContext()));
				
				JSONObject o = new JSONObject();
				o.put("param", jo);
				
				return WsUtils.createRequestAcceptingJsonResponse(WsHosts.url(url), o);
			} catch (JSONException e) {
				LogUtils.e(getLogTag(), "", e);
				throw new RuntimeException(e);
			}
		}

		@Override
		protected IWsResult createResult(ITaskContext taskCtx, ITask task, Response response) throws TaskException, IOException {
			try {
				JSONObject json = WsUtils.readResponseJson(response);
				return this.createResult((ICrwsContext)taskCtx, task, null, json);
			} catch (JSONException e) {
				// A reply that cannot be parsed as JSON becomes an error result rather than a
				// propagated exception.
				return this.createErrorResult(taskCtx, task, BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, task, e, "Exception while parsing result json from the server")));
			}
		}

		@Override
		public ICrwsResult createErrorResult(ITaskContext ctx, ITask task, ITaskError error) {
			try {
				// Passing a null json relies on the result constructors never reading json when an
				// error is supplied, which the result classes here respect; a JSONException is
				// therefore treated as a programming error.
				return this.createResult((ICrwsContext)ctx, task, error, null);
			} catch (JSONException e) {
				throw new Error("CrwsResult should not throw JSONException when creating an error result!", e);
			}
		}

		@Override
		public IWsResult createErrorResult_2(ITaskContext ctx, ITask task, ITaskError error) {
			return this.createErrorResult(ctx, task, error);
		}
	}
	
	public static abstract class CrwsResult<TParam extends CrwsParam> extends WsResult<TParam> implements ICrwsResult {
		public CrwsResult(TParam param, ICrwsContext taskCtx, ITask task, ITaskError optError, JSONObject json) {
			// A supplied error takes precedence, so the reply JSON is inspected only when optError
			// is null.
			super(param, optError != null ? optError : getErrorFromJSON(taskCtx, param, task, json));
		}
		
		private static ITaskError getErrorFromJSON(ICrwsContext taskCtx, ICrwsParam param, ITask task, JSONObject json) {
			// A missing ErrorCode defaults to -1, so only code 0 with an empty ErrorMsg counts as
			// OK; for example, code 0 with the message "busy" yields an error whose text is the
			// localized server-error string, a newline, then "busy".
			int errCode = json.optInt("ErrorCode", -1);
			String errMsg = JSONUtils.optStringNotNull(json, "ErrorMsg");

			if (errCode == 0 && errMsg.length() <= 0)
				return BaseError.createOk(param, task);
			else
				return new ErrCodeMsgError(TaskErrorDebugInfo.createErr(param, task), errCode, taskCtx.getAndroidContext().getString(R.string.err_server_error) + (TextUtils.isEmpty(errMsg) ? "" : "\n" + errMsg));
		}

		@Override
		public boolean isCacheableResult() {
			return false;
		}
	}
}
