/*
 * Opens TtDetailActivity from the manager's list for an installed timetable that has no licence,
 * and tries to buy one. Under Robolectric the billing fragment reports billing as unavailable.
 * Tapping a licence row therefore shows a dialog with the unavailable message, and the licence
 * database still holds no valid licence for TT_IDENT.
 */
package com.bellenor.tt.transit.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.TtDetailActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 24: the timetable's detail, opened from the manager's list, has no licence and lists the
 * licences for sale; tapping one goes to the Play Billing client, which answers that billing is
 * unavailable here, and the timetable stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyLicenseTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void buyingALicenceEndsUnpaid() throws Exception {
		// The timetable must be on the device so the manager lists it and the detail screen can
		// open it.
		AppTestUtils.installTimetable();
		GlobalContext.get().getLocalDb().setFirstRunFinished(true);
		TtManagerActivity manager = Robolectric.buildActivity(TtManagerActivity.class, GlobalContext.get().createIntentTtManagerActivity(0)).setup().get();
		AppTestUtils.waitFor(() -> AppTestUtils.ttManagerList(manager) != null);
		ListView list = AppTestUtils.ttManagerList(manager);
		// Position 0 and id 0 click the first row, which starts the detail activity through a
		// recorded intent.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(manager).getNextStartedActivity();
		assertEquals(TtDetailActivity.class.getName(), intent.getComponent().getClassName());

		TtDetailActivity detail = Robolectric.buildActivity(TtDetailActivity.class, intent).setup().get();
		// Runs work the detail screen posted during setup before its licence text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detail.getString(R.string.tt_detail_tt_license_no_license), ((TextView) detail.findViewById(R.id.txt_license)).getText().toString());
		assertEquals(BillingFragment.STATE_BILLING_UNAVAILABLE, detail.getBillingFragment().getState());

		ViewGroup licences = detail.findViewById(R.id.root_available_licenses);
		// The licence rows are shown once loaded, so this waits until their container turns
		// VISIBLE.
		AppTestUtils.waitFor(() -> licences.getVisibility() == View.VISIBLE);
		// The child at index 2 is the one-year licence, as the assertion on its text2 confirms.
		View row = licences.getChildAt(2);
		assertEquals("Licence for one year", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The expected text goes through CustomHtml like the dialog's, so markup in the string
		// resource compares equal.
		assertEquals(CustomHtml.fromHtml(detail, detail.getString(R.string.billing_fragment_billing_service_unavailable)).toString(), message.getText().toString());
		assertFalse(GlobalContext.get().getLicenseDb().isValidLicense(AppTestUtils.TT_IDENT));
	}
}
