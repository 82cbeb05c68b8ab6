/*
 * Starts the main screen and checks that one periodic update job is enqueued under the unique name
 * made from the worker class name plus ":Periodic", with no licence dates stored yet. A click on
 * the about screen's logo then runs a check, and the test waits until a date is stored for the
 * timetable ident. The answered date is the minimum value date, which leaves the licence invalid
 * and no update pending.
 */
package com.bellenor.tt.transit.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 12: the main screen schedules the periodic update check; a check run asks the server for the
 * versions of the downloaded timetables and keeps the licence dates it answers (none granted).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdatesTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		// The web service is started once for the class, before any test asks it for versions.
		WsStandIn.start();
	}

	@Test
	public void updateCheckIsScheduledAndKeepsTheServersLicenceDates() throws Exception {
		AppTestUtils.startMainActivity();
		GlobalContext gct = GlobalContext.get();
		// getWorkInfosForUniqueWork returns a future, and get() blocks until its list is ready.
		List<WorkInfo> periodic = WorkManager.getInstance(gct.getAndroidContext()).getWorkInfosForUniqueWork(CheckUpdatesWorker.class.getName() + ":Periodic").get();
		assertEquals(1, periodic.size());
		assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
		assertTrue(gct.getLicenseDb().getLicensesTo().isEmpty());

		Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_logo).performClick();
		// The check runs off the test thread, so the date is polled for rather than read at once.
		AppTestUtils.waitFor(() -> gct.getLicenseDb().getLicensesTo().containsKey(AppTestUtils.TT_IDENT));
		assertEquals(CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC, gct.getLicenseDb().getLicensesTo().get(AppTestUtils.TT_IDENT));
		assertTrue(gct.getUpdateDb().getPendingUpdateIdents().isEmpty());
		assertTrue(!gct.getLicenseDb().isValidLicense(AppTestUtils.TT_IDENT));
	}
}
