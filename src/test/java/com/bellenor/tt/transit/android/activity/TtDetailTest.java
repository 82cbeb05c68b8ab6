/*
 * Two flows on TtDetailActivity. In the first, the timetable is installed and the activity is
 * taken through its lifecycle in two steps to catch the loading view; the delete prompt is then
 * answered first with cancel, then with OK. In the second, the detail is reached from the main
 * screen through the timetable manager with no timetable installed. One download is held on the
 * CommonDb lock and cancelled, and a second one is left to finish.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.download.DownloadWorker;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Job 11, delete: the timetable detail shows its loading view until the infos and the catalogue
 * are in; Delete asks first in a prompt, and only OK removes the timetable from the engine.
 * Download and cancel: a cancelled download gives the Download button back, and the next one
 * brings the timetable.
 */
@RunWith(RobolectricTestRunner.class)
public class TtDetailTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void deleteAsksFirstAndOkRemovesTheTimetable() throws Exception {
		AppTestUtils.installTimetable();
		ActivityController<TtDetailActivity> controller = Robolectric.buildActivity(TtDetailActivity.class,
				TtDetailActivity.createIntent(ApplicationProvider.getApplicationContext(), AppTestUtils.TT_IDENT)).create().start();
		TtDetailActivity detail = controller.get();
		// task results wait until the screen is resumed
		LoadingView loadingView = detail.findViewById(R.id.loading_view);
		assertEquals(View.VISIBLE, loadingView.getVisibility());
		// Completes the lifecycle so that the held results are delivered and the loading view can
		// go.
		controller.postCreate(null).resume().visible();
		AppTestUtils.waitFor(() -> loadingView.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.loaded_view).getVisibility());
		View btnDelete = detail.findViewById(R.id.btn_delete);
		// The delete button shows up separately from the loaded view, so it needs its own wait.
		AppTestUtils.waitFor(() -> btnDelete.getVisibility() == View.VISIBLE);

		btnDelete.performClick();
		prompt(detail).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel on the prompt leaves the timetable in the engine.
		assertTrue(GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT));

		btnDelete.performClick();
		prompt(detail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestUtils.waitFor(() -> !GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT));
		// OK removes the timetable from the engine and also from the timetable infos in CommonDb.
		assertFalse(GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos().containsKey(AppTestUtils.TT_IDENT));
	}

	@Test
	public void cancelledDownloadOffersDownloadAgainAndTheNextOneCompletes() throws Exception {
		// First run is marked finished without installing a timetable, so the launcher opens the
		// main screen and the detail offers Download.
		GlobalContext.get().getLocalDb().setFirstRunFinished(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tt_manager).performClick();
		TtManagerActivity manager = Robolectric.buildActivity(TtManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppTestUtils.waitFor(() -> AppTestUtils.ttManagerList(manager) != null);
		ListView list = AppTestUtils.ttManagerList(manager);
		// Opens the first row; the manager's next started intent is used to build the detail.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		TtDetailActivity detail = Robolectric.buildActivity(TtDetailActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
		View btnDownload = detail.findViewById(R.id.btn_download);
		AppTestUtils.waitFor(() -> btnDownload.getVisibility() == View.VISIBLE);

		// while the test holds CommonDb, the download waits for its address, so it is cancelled
		// before any byte
		synchronized (GlobalContext.get().getCommonDb()) {
			btnDownload.performClick();
			// Returns once a DownloadWorker thread is blocked on the monitor this thread holds.
			AppTestUtils.waitFor(TtDetailTest::downloadWaitsForTheTest);
			assertEquals(View.VISIBLE, detail.findViewById(R.id.root_download_progress).getVisibility());
			detail.findViewById(R.id.btn_cancel_download).performClick();
			// The Download button is back while the worker is still blocked, so the cancel takes
			// effect before any data arrives.
			AppTestUtils.waitFor(() -> btnDownload.getVisibility() == View.VISIBLE);
		}

		btnDownload.performClick();
		// Waits for both conditions, so the test does not end while the second download is still
		// running.
		AppTestUtils.waitFor(() -> GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT)
				&& !GlobalContext.get().getDownloadCgManager().getDownloadCgState().hasAnyUnfinishedDownloads());
	}

	private static boolean downloadWaitsForTheTest() {
		// The id of the test thread, which holds the CommonDb monitor while this check runs.
		long testThread = Thread.currentThread().getId();
		// A thread's lock owner id is -1 unless it waits on a monitor owned by another thread, so
		// a match means it waits on one this thread holds; startsWith also counts nested and
		// anonymous classes of DownloadWorker.
		return Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)).anyMatch(t -> t.getLockOwnerId() == testThread
				&& Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(DownloadWorker.class.getName())));
	}

	private static AlertDialog prompt(TtDetailActivity detail) {
		// Idles the main looper so the dialog fragment's pending commit runs and the prompt can be
		// found.
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up by the tag the detail shows it under; a wrong tag gives null and a
		// NullPointerException on the next line.
		PromptDialog dialog = (PromptDialog) detail.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_TT");
		AlertDialog alertDialog = (AlertDialog) dialog.getDialog();
		assertTrue(alertDialog.isShowing());
		assertEquals(detail.getString(R.string.tt_detail_confirm_delete_tt), ((android.widget.TextView) alertDialog.findViewById(android.R.id.message)).getText().toString());
		return alertDialog;
	}
}
