/*
 * Tests the card on MainActivity, read through its action button and through
 * NotificationCardManager.createNotificationIfAny. Usage counters, pending updates and server
 * cards are set in the databases before the main screen starts, and they decide which card shows.
 * Tapping or closing the card must start the named activity and stop the card from being offered
 * again. checkUpdates starts an update check from the About screen and waits for the
 * CheckUpdatesWorker runs to succeed. MainActivity is destroyed after each test.
 */
package com.bellenor.tt.transit.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.RateMailDialogActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivity;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22: the card above the main screen: after enough searches it offers to rate the app
 * (RateMailDialogActivity); updates waiting for more than a day and cards sent by the server go
 * first and do what they name; the update check brings the server's cards, and a closed one stays
 * closed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCardTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		// Serves the update checks of the last test.
		WsStandIn.start();
	}

	@After
	public void tearDown() {
		// Destroys the main activity after each test so the next one starts a fresh one.
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void rateCardOpensTheRateOrMailDialog() throws Exception {
		// Twenty journey searches are counted, enough for the rate card to show.
		for (int i = 0; i < 20; i++)
			GlobalContext.get().getUsageDb().incFjUseCount();
		MainActivity main = AppTestUtils.startMainActivity();
		Button action = main.findViewById(R.id.btn_action);
		assertEquals(main.getString(R.string.notif_card_rate_app), action.getText().toString());

		action.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RateMailDialogActivity.class.getName(), intent.getComponent().getClassName());
		RateMailDialogActivity rate = Robolectric.buildActivity(RateMailDialogActivity.class, intent).setup().get();
		rate.findViewById(R.id.btn_rate_app).performClick();
		Intent store = shadowOf(rate).getNextStartedActivity();
		// The rate button opens the store page for the app's own package.
		assertEquals(Uri.parse("market://details?id=" + rate.getPackageName()), store.getData());
		// After the user rates, no card is offered.
		assertNull(GlobalContext.get().getNotificationCardManager().createNotificationIfAny());
	}

	@Test
	public void updatesCardGoesBeforeTheRateCardUntilTheManagerIsOpened() throws Exception {
		// Twenty uses of the other counter.
		for (int i = 0; i < 20; i++)
			GlobalContext.get().getUsageDb().incFdUseCount();
		// A pending update dated two days back, more than the one day that makes the updates card
		// go first.
		GlobalContext.get().getUpdateDb().setPendingUpdateIdents(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateTime().minusDays(2)));
		MainActivity main = AppTestUtils.startMainActivity();
		Button action = main.findViewById(R.id.btn_action);
		assertEquals(main.getString(R.string.notif_update_avail_title), action.getText().toString());

		action.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TtManagerActivity.class.getName(), intent.getComponent().getClassName());
		// Opening the manager clears the updates card, so the rate card comes back.
		Robolectric.buildActivity(TtManagerActivity.class, intent).setup();
		assertEquals(main.getString(R.string.notif_card_rate_app), GlobalContext.get().getNotificationCardManager().createNotificationIfAny().getText().toString());
	}

	@Test
	public void serverCardOpensTheTimetableManagerOnce() throws Exception {
		// A server card with ident "n1" and text "New timetables", whose action opens the
		// timetable manager.
		CgwsCvNotification card = new CgwsCvNotification("n1", CgwsCvNotification.UI_TYPE_NOTIF_CARD, 0, "", "New timetables", "newtts",
				0, 1, 0xff0000ff, 0xffffffff, CgwsCvNotification.ACTION_TT_MANAGER);
		// Server cards arrive with the licences, so the card is stored through setLicensesTo with
		// an empty licence map.
		GlobalContext.get().getLicenseDb().setLicensesTo(ImmutableMap.of(), false, ImmutableList.of(card));
		MainActivity main = AppTestUtils.startMainActivity();
		Button action = main.findViewById(R.id.btn_action);
		assertEquals("New timetables", action.getText().toString());

		action.performClick();
		assertEquals(TtManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Once its action has run, the server card is not offered again.
		assertNull(GlobalContext.get().getNotificationCardManager().createNotificationIfAny());
	}

	@Test
	public void serverCardOfTheUpdateCheckStaysClosedOnceClosed() throws Exception {
		AppTestUtils.installTimetable();
		// The first check brings the server's card.
		checkUpdates(1);
		MainActivity main = AppTestUtils.startMainActivity();
		Button action = main.findViewById(R.id.btn_action);
		assertEquals("Licences for Brookfield City Transport are on sale in the timetable's detail", action.getText().toString());

		main.findViewById(R.id.btn_close).performClick();
		// Closing removes the card's view, so its action button is gone.
		assertNull(main.findViewById(R.id.btn_action));
		// A second check fetches the same card again, and it must stay closed.
		checkUpdates(2);
		assertNull(GlobalContext.get().getNotificationCardManager().createNotificationIfAny());
	}

	/**
	 * count is the number of SUCCEEDED runs to wait for; each call adds one run, so the second
	 * call waits for 2.
	 */
	private static void checkUpdates(int count) throws Exception {
		// Clicking the About screen's logo starts an update check.
		Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_logo).performClick();
		WorkManager workManager = WorkManager.getInstance(GlobalContext.get().getAndroidContext());
		AppTestUtils.waitFor(() -> {
			try {
				// get() blocks on the future and throws checked exceptions, which the lambda wraps
				// because it cannot throw them.
				return workManager.getWorkInfosByTag(CheckUpdatesWorker.class.getName()).get().stream()
						.filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count() == count;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
