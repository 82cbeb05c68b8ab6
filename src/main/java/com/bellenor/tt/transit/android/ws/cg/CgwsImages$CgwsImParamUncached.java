/*
 * Describes the web-service request that downloads image data for ids not found locally. It posts
 * {"ImageIds": [...]} to the "imagedata" sub path and wraps the JSON reply in a
 * CgwsImResultUncached, or builds an error result without icons. Serialization, equality and hash
 * caching follow the same pattern as CgwsImParam: ids written by save are read back by the
 * ApiDataInput constructor, and the hash is computed once.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsImages$CgwsImParamUncached extends CgwsBase$CgwsParam {
	
	@SuppressWarnings({"MismatchedReadAndWriteOfArray", "ConstantConditions"})
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	@SuppressWarnings("NullableProblems")
	private final ImmutableList<String> imageIds;

	public CgwsImages$CgwsImParamUncached(ImmutableList<String> imageIds) {
		super();
		this.imageIds = imageIds;
	}
	
	// ApiCreator
	public static final ApiBase$ApiCreator<CgwsImages$CgwsImParamUncached> CREATOR = new ApiBase$ApiCreator<CgwsImages$CgwsImParamUncached>() {
		public CgwsImages$CgwsImParamUncached create(ApiDataIO$ApiDataInput in) { return new CgwsImages$CgwsImParamUncached(in); }
		public CgwsImages$CgwsImParamUncached[] newArray(int size) { return new CgwsImages$CgwsImParamUncached[size]; }
	};
	public CgwsImages$CgwsImParamUncached(ApiDataIO$ApiDataInput in) {
		super();
		
        // Reads the ids in the same form that save writes them.
        imageIds = in.readStrings();
	}


	// ApiBase.ISerializable

	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
        out.writeStrings(imageIds);
	}

		

	// Equals&hash
	
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int newHash = 17;
			newHash = 29*newHash + EqualsUtils.itemsHashCode(imageIds);
			// A computed hash equal to the "not computed" sentinel is replaced, so the cache is
			// kept.
			_hash = newHash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : newHash;
		}
		return _hash;
	}
	
	@Override public boolean equals (Object other) {
		if (this == other) return true;
		if(!(other instanceof CgwsImages$CgwsImParamUncached)) return false;
		CgwsImages$CgwsImParamUncached obj = (CgwsImages$CgwsImParamUncached)other;
		if (obj == null) return false;
		else if(!EqualsUtils.itemsEqual(imageIds, obj.imageIds)) return false;
		return true;
	}
	
	// Ws func
	
	@Override
	public String getSubPath() {
		// Appended to the web-service base path to form the request address.
		return "imagedata";
	}
	@Override
	public JSONObject getPostContent(CgwsBase$ICgwsContext wsContext) throws JSONException {
		JSONObject obj = new JSONObject();
		
        // The order of the ids is preserved, and the reply's ImageData array is expected in the
        // same order; ids ["a","b"] give {"ImageIds":["a","b"]}.
        JSONArray j = new JSONArray();
        for (String imageId : imageIds) {
            j.put(imageId);
        }
        obj.put("ImageIds", j);

		return obj;
	}
	@Override
	public CgwsImages$CgwsImResultUncached createResult(CgwsBase$ICgwsContext wsContext, TaskInterfaces$ITask task, JSONObject json) throws JSONException {
		// The JSON constructor of the result decodes the images when the base result is valid.
		return new CgwsImages$CgwsImResultUncached(this, task, wsContext, json);
	}
	@Override
	public CgwsImages$CgwsImResultUncached createErrorResult(TaskInterfaces$ITaskContext taskContext,	TaskInterfaces$ITask task, TaskErrors$ITaskError error) {
		// The error result has a null icon list.
		return new CgwsImages$CgwsImResultUncached(this, error, null);
	}
}
