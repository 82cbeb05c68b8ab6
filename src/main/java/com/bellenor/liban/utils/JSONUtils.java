package com.bellenor.liban.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Optional JSON values that read as empty, never null, when the key is missing or holds null.
 */
public class JSONUtils {
	public static String optStringNotNull(JSONObject json, String name) {
		Object o = json.opt(name);
		return (o == null || o == JSONObject.NULL) ? "" : o.toString();
	}

	public static JSONArray optJSONArraytNotNull(JSONObject json, String name) {
		JSONArray ret = json.optJSONArray(name);
		return ret != null ? ret : new JSONArray();
	}

	public static JSONObject optJSONObjectNotNull(JSONObject json, String name) {
		JSONObject ret = json.optJSONObject(name);
		return ret != null ? ret : new JSONObject();
	}
}
