package com.bellenor.tt.transit.android.ws;

/**
 * The one setting for the servers the app talks to. The system property "cgt.ws.server" (for
 * example "http://127.0.0.1:8765") takes the place of scheme, host and port in every service URL;
 * without it the hosts named in the code are used.
 */
public class WsHosts {
	public static final String PROPERTY = "cgt.ws.server";

	public static String url(String url) {
		String server = System.getProperty(PROPERTY);
		int hostStart = url.indexOf("://");
		if (server == null || server.isEmpty() || hostStart < 0)
			return url;
		int pathStart = url.indexOf('/', hostStart + 3);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}
}
