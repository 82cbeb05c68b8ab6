package com.bellenor.tt.transit.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/**
 * Job 21: "report a problem" opens a mail to support and queues the upload of the app's data
 * (databases, settings, logs), which waits for a network and then reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {
	@Test
	public void reportProblemMailsSupportAndSendsTheReportDataOnceOnline() throws Exception {
		WsStandIn.start();
		AppTestUtils.startMainActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_report_problem).performClick();

		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(about.getString(R.string.email_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(about.getString(R.string.notif_send_mail_text), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(about.getString(R.string.app_name)));

		WorkManager wm = WorkManager.getInstance(GlobalContext.get().getAndroidContext());
		List<WorkInfo> works = wm.getWorkInfosByTag(ReportProblemWorker.class.getName()).get();
		assertEquals(1, works.size());
		assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

		// the network comes up, as told to WorkManager's own tracker (WorkManager outlives the
		// application of each test); the update check that waits for it too runs to its end
		ConstraintTracker<NetworkState> network = ((WorkManagerImpl) wm).getTrackers().getNetworkStateTracker();
		NetworkState offline = network.getState();
		UUID id = works.get(0).getId();
		String updateCheck = CheckUpdatesWorker.class.getName() + ":Periodic";
		try {
			AppTestUtils.waitFor(() -> {
				network.setState(new NetworkState(true, true, false, true));
				return Futures.getUnchecked(wm.getWorkInfoById(id)).getState().isFinished()
						&& Futures.getUnchecked(wm.getWorkInfosForUniqueWork(updateCheck)).stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING);
			});
			assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get().getState());
		} finally {
			network.setState(offline);
		}
	}
}
