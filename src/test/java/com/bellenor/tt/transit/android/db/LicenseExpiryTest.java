/*
 * Sets the licence of the downloaded timetable to end ten days after today, then moves the Joda
 * clock eight days on and opens the main screen again. It expects the licence notification with
 * the about-to-expire title, and expects the licence store to record that type. The clock is fixed
 * through DateTimeUtils, so restoreClock must run after the test to give later tests the system
 * clock back.
 */
package com.bellenor.tt.transit.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 13: a screen opened while the licence of a downloaded timetable runs out within days posts
 * the licence notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryTest {
	@After
	public void restoreClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void screenOpenedDaysBeforeTheLicenceEndsPostsTheNotice() throws Exception {
		// The permission is granted first so that posting notifications is allowed on platform
		// levels that require it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		AppTestUtils.startMainActivity();
		GlobalContext gct = GlobalContext.get();
		// The licence date is keyed by this ident, so the test waits until the timetable shows
		// among the downloaded ones.
		AppTestUtils.waitFor(() -> gct.getCommonDb().getDownloadedTtsSortedIdents().contains(AppTestUtils.TT_IDENT));
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateMidnight().plusDays(10)), false, ImmutableList.of());
		NotificationManager nm = (NotificationManager) gct.getAndroidContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// With the end still ten days away, nothing has been posted yet.
		assertNull(shadowOf(nm).getNotification(GlobalContext.NOTIF_LICENSE));

		// Today's midnight plus eight days plus 3600000 ms (one hour) leaves the licence end under
		// two days away.
		DateTimeUtils.setCurrentMillisFixed(new DateMidnight().plusDays(8).getMillis() + 3600000);
		// Building and setting up a fresh MainActivity is what opens a screen under the moved
		// clock.
		Robolectric.buildActivity(MainActivity.class).setup();

		Notification notification = shadowOf(nm).getNotification(GlobalContext.NOTIF_LICENSE);
		assertEquals(gct.getAndroidContext().getString(R.string.notif_license_about_to_expire_title), shadowOf(notification).getContentTitle().toString());
		assertEquals(LicenseDb.LAST_NOTIF_TYPE_ABOUT_TO_EXPIRE, gct.getLicenseDb().getLastNotifType());
	}
}
