/*
 * Robolectric tests that drive the timetable manager screen against WsStandIn. The first test
 * follows the drawer button into TtManagerActivity and checks the first catalogue row against the
 * catalogue database. It then queues a download directly with the download manager and waits for
 * both the engine and the common database to list the timetable. The second test enters a promo
 * code through the manager's bottom-bar dialog and checks what the licence database keeps. Both
 * tests share the GlobalContext singleton's databases.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData;
import com.google.common.collect.ImmutableList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: the timetable manager, opened from the drawer, lists the server's catalogue; the server
 * grants no licence, so the row offers no download button, and a download queued with the manager
 * brings the timetable to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TtManagerTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		// Runs once for the class, so the server answers every catalogue request made by both
		// tests.
		WsStandIn.start();
	}

	@Test
	public void downloadFromTheCatalogueBringsTheTimetableToTheEngine() throws Exception {
		// Set before MainActivity is built, so its setup already sees the first run as finished.
		GlobalContext.get().getLocalDb().setFirstRunFinished(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tt_manager).performClick();
		// Robolectric records the started intent instead of launching it, so the test builds the
		// activity itself from that intent below.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TtManagerActivity.class.getName(), intent.getComponent().getClassName());

		TtManagerActivity manager = Robolectric.buildActivity(TtManagerActivity.class, intent).setup().get();
		// The list is filled asynchronously; waitFor polls until ttManagerList finds it.
		AppTestUtils.waitFor(() -> AppTestUtils.ttManagerList(manager) != null);
		View row = AppTestUtils.ttManagerList(manager).getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.button).getVisibility());
		// The expected name comes from the catalogue database for TT_IDENT, so the check follows
		// whatever name the server delivered.
		CgwsTtCatalogueData.CgwsTtNode node = (CgwsTtCatalogueData.CgwsTtNode) GlobalContext.get().loadTtCatalogueDb().getTtCatalogue().getNode(AppTestUtils.TT_IDENT);
		assertEquals(node.getName(), ((TextView) row.findViewById(R.id.text)).getText().toString());
		// Precondition: the engine lacks the timetable, so the later wait proves the download
		// added it.
		assertFalse(GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT));

		// Queued with the catalogue node's ident, name and file size, bypassing the row, which has
		// no button.
		GlobalContext.get().getDownloadCgManager().addDownloads(ImmutableList.of(new DownloadCgInfo(new DownloadCgKey(node.getIdent()), node.getName(), node.getFileSize())), false);
		// Also waits for no unfinished downloads, so the test does not end while a download is
		// still running.
		AppTestUtils.waitFor(() -> GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT)
				&& !GlobalContext.get().getDownloadCgManager().getDownloadCgState().hasAnyUnfinishedDownloads());
		// The common database's timetable list is updated separately from the engine, so it gets
		// its own wait.
		AppTestUtils.waitFor(() -> GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos().containsKey(AppTestUtils.TT_IDENT));
	}

	@Test
	public void promoCodeEnteredInTheManagerIsKept() throws Exception {
		TtManagerActivity manager = Robolectric.buildActivity(TtManagerActivity.class, GlobalContext.get().createIntentTtManagerActivity(0)).setup().get();
		Toolbar menuToolbar = manager.findViewById(R.id.bottom_bar);
		menuToolbar.getMenu().performIdentifierAction(R.id.enter_promo_code, 0);
		// Idling the main looper lets the dialog fragment's transaction commit before the fragment
		// list is searched.
		shadowOf(Looper.getMainLooper()).idle();

		// get() throws NoSuchElementException if no EnterTextDialog was added.
		EnterTextDialog dialog = (EnterTextDialog) manager.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof EnterTextDialog).findFirst().get();
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((EditText) alert.findViewById(android.R.id.edit)).setText(" SPRING26 ");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle again so the positive button's handler finishes before the licence database is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one code is kept, with its surrounding spaces removed: " SPRING26 " becomes
		// "SPRING26".
		assertEquals(ImmutableList.of("SPRING26"), GlobalContext.get().getLicenseDb().getPromoCodes());
	}
}
