/*
 * Drives the older timetables screen against the local web-service server started once per class.
 * The first test waits for the billing dialog, deletes the installed timetable through its row's
 * quick action and finds the same name in the second tab with its button gone. The second declares
 * the market billing action unbindable before building the screen, then taps the timetable's row.
 * Both host RoutingService and copy the timetable file in before the screen is built, and both end
 * by checking that no valid licence exists for it.
 */
package com.bellenor.tt.transit.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.TtLicenses;
import com.bellenor.tt.transit.android.billing.Consts;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.TabbedWorkspace;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Job 35: the older timetables screen lists the timetables on the device and deletes one; the
 * server's catalogue offers it again, but the server grants no licence, so no download is offered,
 * and the billing service answers that nothing can be bought. Where the market's billing service
 * cannot be bound, tapping a timetable on sale asks to buy it and is told that billing is not
 * supported.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {
	/**
	 * start() launches the server process only on its first call in the JVM, but re-sets the
	 * WsHosts system property on each call.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void timetablesAreListedAndDeletedAndNothingIsBought() throws Exception {
		OldScreensTestUtils.setUpHost();
		// Copies the timetable into the app's cg directory before the screen is built; the list
		// row, the deletion check and the name lookup in the second tab all depend on this file.
		OldScreensTestUtils.installTimetable();
		TimetablesActivity timetables = Robolectric.buildActivity(TimetablesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimetablesActivity.class)).setup().get();
		TabbedWorkspace tabs = timetables.findViewById(R.id.tabbed_workspace);

		// Waiting for the dialog first means the screen's asynchronous start has got as far as
		// billing before the list is read.
		AppTestUtils.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(timetables.getString(R.string.billing_not_supported_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new TtLicenses(timetables).getIsValidLicense(AppTestUtils.TT_IDENT));

		ListView myTimetables = timetables.findViewById(android.R.id.list);
		// Both conditions are needed: a row must be laid out to be read, and a second tab must
		// exist before index 1 is selected below.
		AppTestUtils.waitFor(() -> myTimetables.getChildCount() > 0 && tabs.getTabCount() > 1);
		View row = myTimetables.getChildAt(0);
		String name = ((TextView)row.findViewById(R.id.text1)).getText().toString();

		// The name was read before deleting, because the same timetable is later looked up by that
		// name in the second tab.
		OldScreensTestUtils.clickQuickAction((QuickActionSelector)row.findViewById(R.id.quick_action_selector), R.string.quick_action_delete);
		AppTestUtils.waitFor(() -> myTimetables.getAdapter().getCount() == 0);
		// Deleting the row also removes the file that installTimetable wrote into the cg
		// directory.
		assertFalse(new File(timetables.getDir("cg", 0), AppTestUtils.TT_IDENT + ".cg").exists());

		tabs.setSelectedTabIndex(1);
		AppTestUtils.waitFor(() -> findRow(tabs, name) != null);
		// The second tab lists the timetable again, but its button is GONE, since without a
		// licence from the server nothing can be downloaded.
		assertEquals(View.GONE, findRow(tabs, name).findViewById(R.id.button).getVisibility());
	}

	@Test
	public void tappingATimetableOnSaleAsksToBuyIt() throws Exception {
		// Declared before the screen is built, so the billing binding fails when the screen
		// attempts it and the first dialog reads cannot_connect_message.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		OldScreensTestUtils.setUpHost();
		OldScreensTestUtils.installTimetable();
		TimetablesActivity timetables = Robolectric.buildActivity(TimetablesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimetablesActivity.class)).setup().get();
		ListView myTimetables = timetables.findViewById(android.R.id.list);
		// Waits for text3 to turn visible as well as for a row, so the row is tapped only after
		// that view has been shown.
		AppTestUtils.waitFor(() -> myTimetables.getChildCount() > 0
				&& myTimetables.getChildAt(0).findViewById(R.id.text3).getVisibility() == View.VISIBLE);
		assertEquals(timetables.getString(R.string.cannot_connect_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// performItemClick on the ListView, with the row view, its position and its id, reaches
		// the screen's item click listener as a tap would.
		myTimetables.performItemClick(myTimetables.getChildAt(0), 0, myTimetables.getItemIdAtPosition(0));
		assertEquals(timetables.getString(R.string.billing_not_supported_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new TtLicenses(timetables).getIsValidLicense(AppTestUtils.TT_IDENT));
	}

	private static View findRow(TabbedWorkspace tabs, String name) {
		// Child 1 of the workspace is the second tab's page. Only laid-out rows are searched by
		// their text1, so a row outside the view is not found, and the null result keeps the
		// caller's wait going.
		ListView list = ((ViewGroup)tabs.findViewById(R.id.workspace)).getChildAt(1).findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView)list.getChildAt(i).findViewById(R.id.text1)).getText().toString().equals(name))
				return list.getChildAt(i);
		return null;
	}
}
