package com.bellenor.liban.ws;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WsUtils {
	private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * A POST of the JSON body to url that asks for a JSON answer.
	 */
	public static Request.Builder createRequestAcceptingJsonResponse(String url, JSONObject body) {
		return new Request.Builder()
				.url(url)
				.header("Accept", "application/json")
				.post(RequestBody.create(body.toString(), MEDIA_TYPE_JSON));
	}

	/**
	 * Reads the whole body, so it can be called only once per response.
	 */
	public static JSONObject readResponseJson(Response response) throws IOException, JSONException {
		return new JSONObject(response.body().string());
	}
}
