package com.bellenor.liban.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.tt.transit.android.ws.WsHosts;
import com.bellenor.tt.transit.android.ws.cg.CgwsBaseAuth;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A web-service param of the app (the timetable download links) run against a server on the
 * loopback, which WsHosts points the app at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WsParamTest {
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private volatile int status = 200;
	private volatile String answer = "";
	private TestContext context;

	private static class TestContext extends GlobalContextLib implements CgwsBaseAuth.ICgwsAuthContext {
		TestContext(Context context) { super(context); }
		@Override public Context createAttachBaseContext(Context context) { return context; }
		@Override public void requestGoogleBackupIfNeeded(String dbFileName) { }
		@Override public boolean isWearable() { return false; }
		@Override public String getInstallId() { return "install-1"; }
		@Override public ImmutableMap<String, ? extends CgwsBaseAuth.ICgwsLicense> getLicenses() { return ImmutableMap.of(); }
		@Override public ImmutableList<String> getPromoCodes() { return ImmutableList.of(); }
		@Override public int getFjUseCount() { return 0; }
		@Override public int getFjOnMapUseCount() { return 0; }
		@Override public int getFdUseCount() { return 0; }
		@Override public int getVaUseCount() { return 0; }
		@Override public boolean getWearableDidSyncTts() { return false; }
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
						+ exchange.getRequestHeaders().getFirst("Accept") + " " + body);
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		System.setProperty(WsHosts.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		context = new TestContext(RuntimeEnvironment.getApplication());
		GlobalContextLib.init(context);
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(WsHosts.PROPERTY);
		GlobalContextLib.init(null);
	}

	private CgwsDwnResult run(CgwsDwnParam param) {
		return param.createResult(context, new TaskSimple(param, null));
	}

	@Test
	public void postsTheParamAsJsonAndParsesTheAnswerIntoItsResult() throws Exception {
		answer = "{\"ErrorCode\":0,\"ErrorMsg\":\"\",\"DownloadLinks\":[\"http://h/a.cg\",\"http://h/b.cg\"],\"Flags\":1}";
		CgwsDwnResult res = run(new CgwsDwnParam("tt-1"));

		assertTrue(res.isValidResult());
		assertEquals(ImmutableList.of("http://h/a.cg", "http://h/b.cg"), res.getDownloadLinks());
		assertEquals(CgwsDwnResult.FLAG_DONT_GENERATE_MSTOP_TRIPS_NOW, res.getFlags());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("POST /ServiceContractV7.svc/download/ application/json "));
		JSONObject param = new JSONObject(request.substring(request.indexOf('{'))).getJSONObject("param");
		assertEquals("tt-1", param.getString("Ident"));
		assertEquals("install-1", param.getJSONArray("Uids").getJSONObject(1).getString("Value"));
	}

	@Test
	public void anErrorStatusIsNotRetriedAndBothItAndARefusedConnectionAreConnectionErrors() {
		status = 500;
		CgwsDwnResult answered = run(new CgwsDwnParam("tt-1"));
		assertFalse(answered.isValidResult());
		assertTrue(BaseError.isConnectionError(answered.getError()));
		assertEquals(1, requests.size());

		server.stop(0);
		CgwsDwnResult refused = run(new CgwsDwnParam("tt-1"));
		assertFalse(refused.isValidResult());
		assertTrue(BaseError.isConnectionError(refused.getError()));
	}
}
