package com.bellenor.tt.transit.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 21: "report a problem" opens a mail to support and queues the upload of the app's data
 * (databases, settings, logs), which waits for a network.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {
	@Test
	public void reportProblemMailsSupportAndQueuesTheReportData() throws Exception {
		AppTestUtils.startMainActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_report_problem).performClick();

		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(about.getString(R.string.email_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(about.getString(R.string.notif_send_mail_text), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(about.getString(R.string.app_name)));

		List<WorkInfo> works = WorkManager.getInstance(GlobalContext.get().getAndroidContext()).getWorkInfosByTag(ReportProblemWorker.class.getName()).get();
		assertEquals(1, works.size());
		assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
	}
}
