/*
 * Starts an HttpServer on a free loopback port before each test that answers every path with one
 * fixed 100000-byte body. Each test then runs a WsFileParam through its createResult, with a
 * TaskSimple whose listener records each progress value. One test checks the saved file and the
 * last progress value; the other points the file into a folder that does not exist.
 */
package com.bellenor.liban.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.ws.WsBase.WsFileParam;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The timetable download of DownloadWorker: a WsFileParam run against a server on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WsFileParamTest {
	/**
	 * Filled in setUp with (byte) (i * 7), so the body is not all one value and a short or
	 * zero-filled file fails the byte comparison.
	 */
	private final byte[] content = new byte[100000];
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port; the url built below reads that port back, so
		// runs do not collide on a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Sends a fixed Content-Length of content.length, the total that the reported progress
			// reaches at 10000.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(content);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tt.cg";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Returns only when the download has ended; each value the progress listener gets is appended
	 * to progress, so the caller can read the last one.
	 */
	private ITaskResult download(File file, List<Integer> progress) {
		WsFileParam param = new WsFileParam(url, file.getPath(), new TaskExecutionSettings("test", false), false, true);
		return param.createResult(GlobalContext.get(), new TaskSimple(param, (taskName, p, data, value, state) -> progress.add(value)));
	}

	@Test
	public void downloadsTheBodyIntoTheFileReportingProgressInHundredthsOfPercent() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tt.tmp");
		List<Integer> progress = new ArrayList<>();
		ITaskResult res = download(file, progress);

		assertTrue(res.isValidResult());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		// Progress is in hundredths of a percent, so 10000 is 100.00 %, reached once all 100000
		// bytes are written.
		assertEquals(10000, (int) progress.get(progress.size() - 1));
	}

	@Test
	public void anUnwritableFileGivesAFileWriteError() {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// The parent folder no-such-dir is never created, so the file cannot be opened for
		// writing; the test expects error id -7 for that case.
		ITaskResult unwritable = download(new File(dir, "no-such-dir/tt.tmp"), new ArrayList<>());
		assertFalse(unwritable.isValidResult());
		assertEquals(-7, ((BaseError) unwritable.getError()).getId());
	}
}
