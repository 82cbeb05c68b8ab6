package com.bellenor.tt.transit.android.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the web-service stand-in (stubs/server/ws_standin.py) once for the test JVM, on a free
 * port of the loopback, and points the app's web services at it through WsHosts. The stand-in
 * ends when the test JVM does (its standard input closes).
 */
public class WsStandIn {
	private static Process process;
	private static String url;

	public static synchronized String start() throws IOException {
		if (url == null) {
			process = new ProcessBuilder("python3", "stubs/server/ws_standin.py", "--port", "0", "--exit-with-stdin")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			if (line == null || !line.contains("http://"))
				throw new IOException("ws_standin did not start: " + line);
			url = line.substring(line.indexOf("http://"));
		}
		System.setProperty(WsHosts.PROPERTY, url);
		return url;
	}
}
