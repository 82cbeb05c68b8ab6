/*
 * Writes an older copy of TT_IDENT's file into the app's cg directory, binds RoutingService and
 * talks to the server through ApiFunc. The calls go in order: categories, the first category's
 * timetable infos, the versions of the local timetable, and the download. The file the server
 * sends from stubs/data is the reference, so after the download the local file's size and version
 * must match it.
 */
package com.bellenor.tt.transit.android.cg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.cg.RoutingService;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiTtInfoBase;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDownloadFileParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAvailTtsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtCatsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsResult;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The older generation's timetable server, reached by the bound RoutingService's ApiFunc: the
 * catalogue, the versions and licences of the timetables on the device, and the download of a
 * newer file in place of the older one.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableServiceTest {
	/**
	 * Version of the first timetable on the device; the test places only one there.
	 */
	private static DateTime localVersion(ApiFunc func) {
		return func.getAvailTts(new ApiGetAvailTtsParam("en", 1)).getTtInfos().get(0).getVersionDateTime();
	}

	@Test
	public void newerServedTimetableIsListedAndDownloadedInPlaceOfTheOlderOne() throws Exception {
		// Started inside the test rather than in a class setup method.
		WsStandIn.start();
		Context context = RuntimeEnvironment.getApplication();
		// The served file, read only for its length.
		File served = new File("stubs/data/" + AppTestUtils.TT_IDENT + ".cg");
		File local = new File(context.getDir("cg", Context.MODE_PRIVATE), AppTestUtils.TT_IDENT + ".cg");
		// Written before the service is bound, so the service sees the older version as the local
		// one.
		Files.write(local.toPath(), AppTestUtils.olderTimetable());
		ApiFunc func = ((RoutingService.RoutingServiceBinder) Robolectric.buildService(RoutingService.class).create().get()
				.onBind(new Intent(context, RoutingService.class))).getApiFunc();
		// App version and device id go into every request below.
		int appVersion = ServiceUtility.getAppVersion(context);
		String uid = ServiceUtility.getDeviceId(context);

		String catIdent = func.getTtCats(new ApiGetTtCatsParam(appVersion, "en", "us", 1, uid)).getTtCats().get(0).getIdent();
		ApiTtInfoBase info = func.getTtInfos(new ApiGetTtInfosParam(appVersion, "en", "us", 1, uid, ServiceUtility.getUserInfo(context), catIdent, null))
				.getTtInfoBases().get(0);
		assertEquals(AppTestUtils.TT_IDENT, info.getIdent());
		assertEquals(served.length(), info.getFileSize());
		// The licence end date lies before today, so the timetable has no valid licence.
		assertTrue(info.getLicenceTo().isBefore(new DateMidnight()));

		DateTime olderVersion = localVersion(func);
		ApiGetTtVersionsResult versions = func.getTtVersions(new ApiGetTtVersionsParam(appVersion, "en", "us", 1, uid, ServiceUtility.getUserInfo(context), ImmutableList.of(AppTestUtils.TT_IDENT)));
		// The server's version must be newer than the local one, or the download below would not
		// replace anything newer.
		assertTrue(olderVersion.isBefore(versions.getTtVersions().get(0)));
		assertTrue(versions.getLicencesTo().get(0).isBefore(new DateMidnight()));

		assertEquals(ApiFuncErrorCode.NO_ERROR_CODE, func.downloadFile(new ApiDownloadFileParam(appVersion, "en", "us", 1, uid, ServiceUtility.getUserInfo(context), AppTestUtils.TT_IDENT, true)).getErrorCode());
		// The same path now holds a file of the served length, so the download replaced the local
		// file in place.
		assertEquals(served.length(), local.length());
		// The version read back from the device equals the version the catalogue info reported.
		assertEquals(info.getVersion(), localVersion(func));
	}
}
