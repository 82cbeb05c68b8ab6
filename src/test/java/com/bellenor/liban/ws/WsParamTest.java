/*
 * Runs a CgwsDwnParam against an HttpServer on a loopback port that WsHosts.PROPERTY points the
 * app at. It checks both what the app sent and how the answer, or a failure, ends up in the
 * CgwsDwnResult. The handler logs each request as method, path, Accept header and body, and
 * answers with the status and text the test set beforehand. tearDown stops the server and clears
 * the property.
 */
package com.bellenor.liban.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.WsHosts;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnResult;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
public class WsParamTest {
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence the synchronized
	 * block around add.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * volatile because the test sets status and answer on its own thread while the handler reads
	 * them on the server's thread.
	 */
	private volatile int status = 200;
	private volatile String answer = "";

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
			// For an empty answer, -1 tells HttpServer that there is no body; 0 would announce a
			// chunked body instead.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		// Sets the base address that the app reads through WsHosts to this server's free port.
		System.setProperty(WsHosts.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(WsHosts.PROPERTY);
	}

	private CgwsDwnResult run(CgwsDwnParam param) {
		// Passes a null listener; the result comes back from createResult on the calling thread.
		return param.createResult(GlobalContext.get(), new TaskSimple(param, null));
	}

	@Test
	public void postsTheParamAsJsonAndParsesTheAnswerIntoItsResult() throws Exception {
		answer = "{\"ErrorCode\":0,\"ErrorMsg\":\"\",\"DownloadLinks\":[\"http://h/a.cg\",\"http://h/b.cg\"],\"Flags\":1}";
		CgwsDwnResult res = run(new CgwsDwnParam("tt-1"));

		assertTrue(res.isValidResult());
		assertEquals(ImmutableList.of("http://h/a.cg", "http://h/b.cg"), res.getDownloadLinks());
		assertEquals(CgwsDwnResult.FLAG_DONT_GENERATE_MSTOP_TRIPS_NOW, res.getFlags());
		String request = requests.get(0);
		// The logged line starts with method, path and Accept header, so this one prefix checks
		// all three; the message prints the whole line when it fails.
		assertTrue(request, request.startsWith("POST /ServiceContractV7.svc/download/ application/json "));
		// The JSON body begins at the first '{', since none of the three fields before it holds
		// one; the request wraps its data in a param object.
		JSONObject param = new JSONObject(request.substring(request.indexOf('{'))).getJSONObject("param");
		assertEquals("tt-1", param.getString("Ident"));
		// Entry 1 of Uids is the one whose Value must carry the install id.
		assertEquals(GlobalContext.get().getInstallId(), param.getJSONArray("Uids").getJSONObject(1).getString("Value"));
	}

	@Test
	public void anErrorStatusIsNotRetriedAndBothItAndARefusedConnectionAreConnectionErrors() {
		status = 500;
		CgwsDwnResult answered = run(new CgwsDwnParam("tt-1"));
		assertFalse(answered.isValidResult());
		assertTrue(BaseError.isConnectionError(answered.getError()));
		// Exactly one request reached the server, so a 500 answer is not retried.
		assertEquals(1, requests.size());

		// With the server stopped, the port refuses connections; that must count as a connection
		// error just as the 500 did.
		server.stop(0);
		CgwsDwnResult refused = run(new CgwsDwnParam("tt-1"));
		assertFalse(refused.isValidResult());
		assertTrue(BaseError.isConnectionError(refused.getError()));
	}
}
