/*
 * Tests the older RoutingService stack. The first test follows the daily chain: OnBootReceiver
 * schedules a repeating alarm, and the alarm's saved intent goes to OnAlarmReceiver. That receiver
 * takes RoutingService's lock and starts the service, which posts the licences-about-to-expire
 * notification, stops itself and releases the lock. The second test binds the service and runs a
 * journey search through ApiFunc, first without a licence and then with one. A timetable is
 * installed before each test.
 */
package com.bellenor.tt.transit.android.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireFjHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireGroupHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindJourneysParam;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjGroupPoiIn;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjParams;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjPlaceIn;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult.ApiFjResultErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjTripSection;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.ui.activity.OldScreensTestUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The machinery under the older screens: RoutingService and its receivers (job 37), and the bound
 * service's ApiFunc reaching the engine through the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingServiceTest {
	/**
	 * Application context that both tests use for receivers, system services and string lookups.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void installTimetable() throws Exception {
		// Runs before every test, so each test starts with the timetable installed.
		OldScreensTestUtils.installTimetable();
	}

	@Test
	public void dailyAlarmAfterBootWarnsOfTheLicenceAboutToExpire() throws Exception {
		// Records a licence that ends three days from today, which the daily run is then expected
		// to report as about to expire.
		OldScreensTestUtils.recordLicence(new DateMidnight().plusDays(3));
		// offline, so the run checks the licences and not the timetable versions
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network but background data allowed, the run goes to the licence check,
		// as the comment above says.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);

		// Delivers boot completion by calling the receiver directly.
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The alarm the boot receiver registered; it must repeat once per day.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The alarm's PendingIntent holds the intent, which is handed to OnAlarmReceiver as if the
		// alarm had fired.
		Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
		new OnAlarmReceiver().onReceive(context, alarmIntent);

		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(RoutingService.class.getName(), started.getComponent().getClassName());
		// The lock is taken before the service runs, so it covers the gap between receiver and
		// service.
		assertTrue(RoutingService.getLock(context).isHeld());
		// Robolectric does not run started services by itself; the service is built from the
		// recorded intent with flags 0 and start id 1.
		ServiceController<RoutingService> service = Robolectric.buildService(RoutingService.class, started).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service works in the background; stopSelf marks the end of the run.
		AppTestUtils.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(context.getString(R.string.stat_licenses_about_to_expire_mess_title),
				shadowOf(shadowOf(nm).getNotification(R.id.stat_licenses_about_to_expire)).getContentTitle().toString());
		// The lock has to be released by the time the service stops.
		assertFalse(RoutingService.getLock(context).isHeld());
		// The run recorded its check, so another expiry check within
		// WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS is refused.
		assertFalse(ServiceUtility.canCheckLicensesAboutToExpireNow(context, RoutingService.WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS));
	}

	@Test
	public void journeySearchOfTheBoundServiceMeetsTheLicenceCheck() {
		ServiceController<RoutingService> service = Robolectric.buildService(RoutingService.class).create();
		// The binder returned by onBind exposes the ApiFunc used for all calls below.
		ApiFunc func = ((RoutingService.RoutingServiceBinder) service.get().onBind(new Intent(context, RoutingService.class))).getApiFunc();
		// Handles chain: a group handle over TT_IDENT, then a journey-search handle made from that
		// group handle.
		int group = func.acquireGroupHandle(new ApiAcquireGroupHandleParam("en", 1, ImmutableList.of(AppTestUtils.TT_IDENT))).getHandle();
		int fj = func.acquireFjHandle(new ApiAcquireFjHandleParam("en", 1, group)).getHandle();
		// Central Station to Airport on a Monday morning
		ApiFindJourneysParam param = new ApiFindJourneysParam("en", 1, fj, new ApiFjParams(
				ImmutableList.of(ImmutableList.<ApiFjPlaceIn>of(new ApiFjGroupPoiIn(1001)), ImmutableList.<ApiFjPlaceIn>of(new ApiFjGroupPoiIn(1010))),
				new DateTime(2025, 3, 3, 7, 30), false, 1, 2, ImmutableList.of(ImmutableList.<Integer>of())));

		// Without a licence the search returns LICENSE_NOT_VALID and an empty journey list.
		ApiFjResult result = func.findJourneys(param).getFjResult();
		assertEquals(ApiFjResultErrorCode.LICENSE_NOT_VALID, result.getErrorCode());
		assertTrue(result.getJourneys().isEmpty());

		// Records a licence valid for a year and reuses the same param, so only the licence
		// changes between the two searches.
		OldScreensTestUtils.recordLicence(new DateMidnight().plusYears(1));
		result = func.findJourneys(param).getFjResult();
		assertEquals(ApiFjResultErrorCode.NO_ERROR_CODE, result.getErrorCode());
		// The first journey has two trip sections: boarding at Central Station, then Market Square
		// to Airport.
		ApiFjTripSection first = (ApiFjTripSection) result.getJourneys().get(0).getSections().get(0);
		ApiFjTripSection last = (ApiFjTripSection) result.getJourneys().get(0).getSections().get(1);
		assertEquals("Central Station 07:40", first.getInTripStop().getStop().getName() + " " + first.getInDateTime().toString("HH:mm"));
		assertEquals("Market Square 08:05", last.getInTripStop().getStop().getName() + " " + last.getInDateTime().toString("HH:mm"));
		assertEquals("Airport 08:25", last.getOutTripStop().getStop().getName() + " " + last.getOutDateTime().toString("HH:mm"));
		// Destroys the service built at the start of this test.
		service.destroy();
	}
}
