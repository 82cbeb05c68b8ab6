package com.bellenor.tt.transit.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSectionWrp;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionDrawDataCache;
import com.bellenor.tt.transit.android.common.FjClasses.FjTripSectionDrawDataCrws;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsDelayAndPlatformParam;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Live delays in a result list: the trips of found journeys carry their delay-info specs, the
 * delays asked of the connections service for them come back into the trips' draw data, as the
 * result list's online-info task joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultDelaysTest {
	@After
	public void restoreClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@SuppressWarnings("unchecked")
	private static <T extends ITaskResult> T run(ITaskParam param) {
		return (T) param.createResult(GlobalContext.get(), new TaskSimple(param, null));
	}

	/**
	 * At 08:50 the 08:40 run of line 1 from Central Station is under way: boarded at Market Square
	 * (its stop 1) and left at North Park (its stop 4), the stand-in has it 1 and 4 minutes late; at
	 * Market Square line 1 has the first of the two platforms.
	 */
	@Test
	public void delaysAskedForTheFoundTripsComeBackIntoTheirDrawData() throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 3, 10, 8, 50).getMillis());
		WsStandIn.start();
		GlobalContext gct = GlobalContext.get();
		AppTestUtils.installTimetable();
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateMidnight().plusDays(30)), false, ImmutableList.of());
		ImmutableList<FjPlaceList> path = ImmutableList.of(
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(1002, 3)), false),
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(1005, 3)), false));
		FjFindJourneysResult result = run(gct.getFactory().createFjFindJourneysParam(
				gct.getFactory().createFjAlgId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT))),
				new FjCommonParams(path, new DateTime(2025, 3, 10, 8, 30), 0, false, ImmutableList.of(), FjAlgParams.DEFAULT, ImmutableList.of(), LocPoint.INVALID, false, false)));
		FjTripSection trip = ((FjTripSectionWrp) result.journeys.get(0).sections.get(0)).getCurrTripSection();
		assertEquals(new DateTime(2025, 3, 10, 8, 44), trip.getInDateTime());

		FjTripSectionDrawDataCache drawDataCache = new FjTripSectionDrawDataCache(gct, gct.getAndroidContext(), 1080, gct.getOnlineInfoCache());
		assertTrue(drawDataCache.get(trip).shouldDownloadNewInfo());
		run(new CrwsDelayAndPlatformParam(ImmutableList.of(((CrwsTripSpec) trip.getOnlineInfoSpec()).tripDesc)));
		FjTripSectionDrawDataCrws drawData = (FjTripSectionDrawDataCrws) drawDataCache.get(trip);

		assertEquals(60, drawData.getDelaySeconds());
		assertEquals(4, drawData.getStopArr().delay.delay);
		assertEquals("1", drawData.getStopDep().platform.platform);
		assertTrue(drawData.getDelayLayoutIfAny(false).getText().length() > 0);
	}
}
