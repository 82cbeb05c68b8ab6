/*
 * Base types for real-time web service calls. A parameter object builds an HTTPS POST whose JSON
 * body wraps subclass content plus common app and device fields under "param", and hands back one
 * shared OkHttp client. The parsed JSON reply goes to a subclass hook that builds the result.
 * Results take their error from ErrorCode and ErrorMsg in the reply, and keep the server UTC time
 * only when valid. save writes param, error, then time, and the ApiDataInput constructor reads
 * them back in that same order.
 */
package com.bellenor.tt.transit.android.ws.rt;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.liban.ws.WsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.transit.android.ws.WsHosts;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RtBase
{
	public interface IRtContext extends TaskInterfaces.ITaskContext {
	}
	
	public static interface IRtParam extends WsBase.IWsParam, ApiBase.IApiParcelable
	{
		public static final TaskCommon.TaskExecutionSettings EXECUTION_SETTINGS_CG_RT = new TaskCommon.TaskExecutionSettings("CG_RT", true);
	}
	
	public static abstract class RtParam extends WsBase.WsParam implements IRtParam
	{
	    @Override public int describeContents() { return ApiBase.ApiParcelable.baseDescribeContents(); }
	    @Override public void writeToParcel(Parcel dest, int flags) { ApiBase.ApiParcelable.baseWriteToParcel(this, dest, flags); }
		
		@Override public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext context) { return IRtParam.EXECUTION_SETTINGS_CG_RT; }
	

	    
		/**
		 * Appended after "RtService.svc/" in the request path, so a sub path "X" gives
		 * "RtService.svc/X".
		 */
		protected abstract String getSubPath();
		/**
		 * The returned object is changed in place: createRequest adds a "CommonParam" key to it,
		 * replacing any value the subclass put there.
		 */
		protected abstract JSONObject getPostContentParam(IRtContext context, TaskInterfaces.ITask task) throws JSONException;
		/**
		 * Receives the whole parsed reply; an RtResult subclass can pass it to the JSON
		 * constructor, which reads the error fields and ServerTimeUtc.
		 */
		protected abstract WsBase.IWsResult createResult(IRtContext context, TaskInterfaces.ITask task, JSONObject postContentRes) throws JSONException;

		
		
	    /**
	     * Created lazily once and shared by every RtParam subclass, so all calls use the same 30
	     * second connect, read and write timeouts.
	     */
	    private static OkHttpClient client;
	    @Override protected OkHttpClient getClient(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, int retryNum)
	    {
	    	// The class lock keeps concurrent tasks from each building their own client.
	    	synchronized(RtParam.class) {
	    		if(client == null) {
	    			client = new OkHttpClient.Builder()
	                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
	                        .readTimeout(30000, TimeUnit.MILLISECONDS)
	                        .writeTimeout(30000, TimeUnit.MILLISECONDS)
	                        .build();
	    		}
	    		
	    		return client;
	    	}
	    }
	    
		@Override protected int getRetries(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) { return 1; }
		
	    
		@Override
		public Request.Builder createRequest(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task)
		{
			// The URL is then passed through WsHosts.url before the request is built.
			String url = new Uri.Builder()
				.scheme("https")
				.authority("cgt-rt.bellenor.com")
				.path("RtService.svc/" + getSubPath())
				.toString();
			
			try {
				// Assumes the task context also implements IRtContext; any other context fails
				// here with a ClassCastException.
				JSONObject postContentParam = getPostContentParam((IRtContext)context, task);
			
				String appId = context.getAndroidContext().getPackageName();
				// Drops a trailing ".debug", so "a.b.debug" is sent as AppId "a.b".
				if(appId.endsWith(".debug")) {
					appId = appId.substring(0, appId.length() - ".debug".length());
				}

				// commonParam
				JSONObject commonParam = new JSONObject();
				commonParam.put("AppVersion", String.valueOf(AppUtils.getAppVersionCodeRaw()));
				commonParam.put("AppId", appId);
				commonParam.put("Lang", context.getAppCurrentLangAbbrev());
				commonParam.put("Country", context.getPrimaryCountryAbbrev());
				commonParam.put("DensityDpi", ViewUtils.getScaledDensityDpi(context.getAndroidContext()));

				postContentParam.put("CommonParam", commonParam);
				
				JSONObject json = new JSONObject();
				// The final body has the shape {"param": {subclass fields..., "CommonParam":
				// {...}}}.
				json.put("param", postContentParam);
				
				
				return WsUtils.createRequestAcceptingJsonResponse(WsHosts.url(url), json);
			} catch(JSONException e) {
				// createRequest declares no checked exception, so a JSON build failure is logged
				// and rethrown unchecked.
				LogUtils.e(getLogTag(), "", e);
				throw new RuntimeException(e);
			}
		}
		
		@Override
		protected WsBase.IWsResult createResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, Response response) throws TaskErrors.TaskException, IOException
		{
			try {
				// A reply that is not valid JSON becomes an unexpected-response error result
				// instead of an exception; an IOException still propagates.
				JSONObject res = WsUtils.readResponseJson(response);
				return createResult((IRtContext)context, task, res);
			} catch(JSONException e) {
				return createErrorResult(context, task, TaskErrors.BaseError.createConnectionUnexpectedRes(
						TaskErrors.TaskErrorDebugInfo.createErr(this, task, e, "JSONException thrown while parsing result from the server")));
			}
		}
	}
	
	
	

	
	

	public static interface IRtResult extends WsBase.IWsResult, ApiBase.IApiParcelable
	{
		IRtParam getParam();
		
		long getServerTimeUtc();
	}
	
	public static abstract class RtResult<TRtParam extends IRtParam> extends WsBase.WsResult<TRtParam> implements IRtResult
	{
		private final long serverTimeUtc;
		
		public RtResult(TRtParam param, TaskErrors.ITaskError error) {
			super(param, error);
			// Error results carry no server time, so 0 is used.
			this.serverTimeUtc = 0;
		}
		
		public RtResult(TRtParam param, TaskInterfaces.ITask task, IRtContext context, JSONObject postContentRes) throws JSONException {
			// The error is derived from the reply before the base constructor runs, so
			// isValidResult below already reflects it.
			super(param, getErrorFromJSON(context, param, task, postContentRes));
			if (isValidResult()) {
				// On a valid reply ServerTimeUtc is required; if it is missing, getLong throws
				// JSONException out of this constructor.
				serverTimeUtc = postContentRes.getLong("ServerTimeUtc");
			} else {
				serverTimeUtc = 0;
			}		
		}
		
		public RtResult(ApiDataIO.ApiDataInput in, ApiBase.ApiCreator<TRtParam> paramCreator) {
	        super(in.readObject(paramCreator), in.<TaskErrors.ITaskError>readParcelableWithName());
	        // The time is read only for valid results, mirroring save, which writes it only then.
	        if(isValidResult()) {
	        	serverTimeUtc = in.readLong();
	        } else {
	        	serverTimeUtc = 0;
	        }
	    }
		
		@Override
		public boolean isCacheableResult() { return false; }
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			// same order as read by the ApiDataInput constructor
			output.write(getParam(), flags);
			output.writeWithName(getError(), flags);
			
			// Readers depend on isValidResult giving the same answer after reading, or the stream
			// goes out of step.
			if(isValidResult()) {
				output.write(serverTimeUtc);
			}
		}
		
		@Override
		public long getServerTimeUtc() { return serverTimeUtc; }
		
	    @Override public int describeContents() { return ApiBase.ApiParcelable.baseDescribeContents(); }
	    @Override public void writeToParcel(Parcel dest, int flags) { ApiBase.ApiParcelable.baseWriteToParcel(this, dest, flags); }
		

	    private static TaskErrors.ITaskError getErrorFromJSON(IRtContext context, IRtParam param, TaskInterfaces.ITask task, JSONObject postContentRes) {
			// A missing ErrorCode reads as 0 and a missing ErrorMsg as "". {"ErrorCode":5} gives
			// code 5 with only the localized server-error text. {"ErrorMsg":"x"} gives code 0 with
			// that text, a newline and "x". Only when both are absent or empty is the result OK.
			int errorCode = postContentRes.optInt("ErrorCode");
			String errorMsg = postContentRes.optString("ErrorMsg");
			if(errorCode != 0 || errorMsg.length() > 0) {
				String errMsg = postContentRes.optString("ErrorMsg");
				return new TaskErrors.ErrCodeMsgError(TaskErrors.TaskErrorDebugInfo.createErr(param, task), errorCode, context.getAndroidContext().getString(R.string.err_server_error) + (TextUtils.isEmpty(errMsg) ? "" : "\n" + errMsg));
			} else {
				return TaskErrors.BaseError.createOk(param, task);
			}
		}
	}
}
