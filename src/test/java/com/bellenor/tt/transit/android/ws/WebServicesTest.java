/*
 * Calls the app's web-service clients against the local server on the test thread: run() asks a
 * task parameter for its result directly, outside any task threads. The version check compares the
 * served timetable with an older copy installed locally. The Google autocomplete and place-detail
 * calls use the key from the timetable-info response. The real-time call asks for two sections and
 * checks each record.
 */
package com.bellenor.tt.transit.android.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.google.WsGoogleApis;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo.RtGetTripsRtInfoParam;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo.RtGetTripsRtInfoResult;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo.RtRealtimeTrip;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo.RtTripSection;
import com.google.common.collect.ImmutableList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's web-service clients against the stand-in server, which serves stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	/**
	 * Produces the result on the calling thread, so each test can read it right after the call.
	 */
	private static <T extends ITaskResult> T run(ITaskParam param) {
		return param.createResult(GlobalContext.get(), new TaskSimple(param, null));
	}

	/**
	 * Reads the first installed timetable's version through the engine's own info query and
	 * converts it with getCppDateTime into the int form compared with the server's version fields
	 * below.
	 */
	private static int localVersion() {
		GetTtInfosResult infos = run(GlobalContext.get().getFactory().createGetTtInfosParam(LocPoint.INVALID, false));
		return CppDateTimeUtils.getCppDateTime(infos.ttInfos.get(0).versionDateTime);
	}

	@Test
	public void checkVersionsReportsTheNewerServedVersionAndRefusesTheLicence() throws Exception {
		// The served file goes in first to learn its version; the older file then replaces it, so
		// the server is asked about a local copy older than its own.
		AppTestUtils.installTimetable();
		int servedVersion = localVersion();
		AppTestUtils.installTimetable(AppTestUtils.olderTimetable());
		int olderVersion = localVersion();

		ICgwsCvResult res = run(GlobalContext.get().createCvParam(ImmutableList.of(AppTestUtils.TT_IDENT), null));
		assertTrue(res.isValidResult());
		CgwsCvTtInfo info = res.getTvInfos().get(0);
		assertEquals(servedVersion, info.getVersion());
		// Uses versions read from the two files themselves, so the check holds whatever dates they
		// carry.
		assertTrue(olderVersion < info.getVersion() && olderVersion < info.getDwnIfOlderThan());
		// The reported size must equal the length of the served file in stubs/data.
		assertEquals(new File("stubs/data/" + AppTestUtils.TT_IDENT + ".cg").length(), info.getFileSize());
		// A licence end of 0 means the server grants no licence for this timetable.
		assertEquals(0, info.getLicenseTo());
	}

	@Test
	public void googleAutocompletePredictsStopNamesOnlyForTheCataloguesKey() {
		GlobalContext gct = GlobalContext.get();
		ICgwsTiResult ti = run(gct.createTiParam());
		// The key is read back from the common db after the timetable-info response is stored
		// there, so the autocomplete calls use the key the server hands out.
		gct.getCommonDb().setTiResult(ti);
		String key = gct.getCommonDb().getGoogleApiKey();

		WsGoogleApis.GooglePlaceAutocompleteResult res = run(new WsGoogleApis.GooglePlaceAutocompleteParam("mark", key, LocPoint.INVALID, -1, 0, null));
		assertTrue(res.isValidResult());
		WsGoogleApis.GooglePrediction prediction = res.getPredictions().get(0);
		// generateNameDesc splits the prediction's description; its first part is the place name.
		assertEquals("Market Square", WsGoogleApis.GoogleUtils.generateNameDesc(prediction.getDescription()).getFirst());
		WsGoogleApis.GooglePlaceDetailResult detail = run(new WsGoogleApis.GooglePlaceDetailParam(key, prediction.getPlaceId()));
		assertEquals(48210500, detail.getLocation().getLatitudeE6());

		// The same key with x appended must be refused with a GoogleError instead of a valid
		// result.
		WsGoogleApis.GooglePlaceAutocompleteResult denied = run(new WsGoogleApis.GooglePlaceAutocompleteParam("mark", key + "x", LocPoint.INVALID, -1, 0, null));
		assertFalse(denied.isValidResult());
		assertTrue(denied.getError() instanceof WsGoogleApis.GoogleError);
	}

	@Test
	public void realTimeRecordsAnswerEachSectionInRequestOrder() {
		// The unknown timetable comes first, so only the order of the records ties each one to its
		// section.
		RtGetTripsRtInfoResult rt = run(new RtGetTripsRtInfoParam(ImmutableList.of(
				new RtTripSection("unknown", 0, 1002, 1008, 0, 0), new RtTripSection(AppTestUtils.TT_IDENT, 0, 1002, 1008, 0, 0))));
		assertTrue(rt.isValidResult());
		// The unknown timetable's record has no cache info; the known one has it, and each of its
		// trips is named 10.
		assertFalse(rt.getRecords().get(0).cacheObjectInfo.hasValue());
		assertTrue(rt.getRecords().get(1).cacheObjectInfo.hasValue());
		for (RtRealtimeTrip trip : rt.getRecords().get(1).trips)
			assertEquals("10", trip.getName());
	}
}
