/*
 * Describes one upload request that sends a data string and a reference id to the
 * "uploadsupportrequestdata" sub-path, along with its result. CgwsSrParam supplies the JSON body
 * and builds a CgwsSrResult either from the response JSON or from a task error. Both types can be
 * written to an ApiDataIO stream and rebuilt from one through their CREATOR objects.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.ws.WsBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsSendReport {
	
	public static class CgwsSrParam extends CgwsBaseAuth.CgwsAuthParam {
		
		public static final ApiBase.ApiCreator<CgwsSrParam> CREATOR = new ApiBase.ApiCreator<CgwsSrParam>() {
			public CgwsSrParam create(ApiDataIO.ApiDataInput in) { return new CgwsSrParam(in); }
			public CgwsSrParam[] newArray(int size) { return new CgwsSrParam[size]; }
		};
		
		private final String data;
		private final String refId;
		
		/**
		 * Routes the base-class error hook to createErrorResult, so both error paths yield the
		 * same CgwsSrResult built from this param and the error.
		 */
		@Override
		public WsBase.IWsResult createErrorResult_2(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
			return createErrorResult(ctx, task, err);
		}
		
		public CgwsSrParam(String data, String refId) {
			this.data = data;
			this.refId = refId;
		}
		
		public CgwsSrParam(ApiDataIO.ApiDataInput in) {
			// Java evaluates arguments left to right, so the first string read becomes data and
			// the second becomes refId, which matches the order save writes them.
			this(in.readString(), in.readString());
		}
		
		/**
		 * Write order must stay in step with the stream constructor above; swapping these writes
		 * would swap data and refId on reload.
		 */
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(data);
			out.write(refId);
		}
		
		public String getData() { return data; }
		public String getRefId() { return refId; }
		
		public JSONObject getPostContentAuth(CgwsBase.ICgwsContext ctx) throws JSONException {
			JSONObject res = new JSONObject();
			// The body holds exactly these two fields, under the keys "Data" and "RefId".
			res.put("Data", data);
			res.put("RefId", refId);
			return res;
		}

		public String getSubPath() {
			return "uploadsupportrequestdata";
		}

		public CgwsSrResult createResult(CgwsBase.ICgwsContext ctx, TaskInterfaces.ITask task, JSONObject resp) throws JSONException {
			return new CgwsSrResult(this, task, ctx, resp);
		}

		public CgwsSrResult createErrorResult(TaskInterfaces.ITaskContext ctx, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
			return new CgwsSrResult(this, err);
		}
		
	}
	
	public static class CgwsSrResult extends CgwsBase.CgwsResult<CgwsSrParam> {
		
		public static final ApiBase.ApiCreator<CgwsSrResult> CREATOR = new ApiBase.ApiCreator<CgwsSrResult>() {
			public CgwsSrResult create(ApiDataIO.ApiDataInput in) { return new CgwsSrResult(in); }
			public CgwsSrResult[] newArray(int size) { return new CgwsSrResult[size]; }
		};
		
		public CgwsSrResult(CgwsSrParam param, TaskInterfaces.ITask task, CgwsBase.ICgwsContext ctx, final JSONObject json) {
			super(param, task, ctx, json);
		}
		public CgwsSrResult(CgwsSrParam param, TaskErrors.ITaskError err) {
			super(param, err);
		}
		
		public CgwsSrResult(ApiDataIO.ApiDataInput in) {
			super(in, CgwsSrParam.CREATOR);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
		}
	}
	
}
