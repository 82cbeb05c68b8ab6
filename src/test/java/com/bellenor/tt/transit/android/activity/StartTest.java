/*
 * Follows a first run step by step. The launcher's MainActivity finishes itself and starts
 * WelcomeActivity, whose continue button starts TtManagerActivityWizzard for a result. Each next
 * activity is built from the intent the previous one recorded, and the timetable is installed
 * before the wizard is built. The wizard's result is fed back into the welcome screen, which then
 * starts the main screen showing the journey form and the drawer.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CgtApplication;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the launcher on a first run leads through the welcome screen and the timetable
 * wizard to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void firstRunGoesFromWelcomeThroughTheWizardToTheJourneyForm() throws Exception {
		Application app = ApplicationProvider.getApplicationContext();
		assertTrue(app instanceof CgtApplication);

		// Only create is called: on a first run MainActivity is already finishing after onCreate,
		// so no later lifecycle step is needed.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(first.isFinishing());
		Intent welcomeIntent = shadowOf(first).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

		// Granted before the welcome screen is built, so that screen is set up with location
		// already allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.btn_continue).performClick();
		ShadowActivity.IntentForResult wizardIntent = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(TtManagerActivityWizzard.class.getName(), wizardIntent.intent.getComponent().getClassName());

		AppTestUtils.installTimetable();
		TtManagerActivityWizzard wizard = Robolectric.buildActivity(TtManagerActivityWizzard.class, wizardIntent.intent).setup().get();
		// The wizard loads the timetable infos off the main thread; its finish button is used only
		// once they exist.
		AppTestUtils.waitFor(() -> GlobalContext.get().getCommonDb().getAvailTtInfos() != null);
		ViewGroup root = wizard.findViewById(R.id.root_layout);
		// The finish button is found as the last child of root_layout, so adding a view after it
		// changes what gets clicked.
		View btnFinish = root.getChildAt(root.getChildCount() - 1);
		btnFinish.performClick();
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		assertTrue(GlobalContext.get().getLocalDb().getFirstRunFinished());

		// Hands the wizard's OK result to the welcome screen's result handling, which is what
		// starts the main screen.
		shadowOf(welcome).receiveResult(wizardIntent.intent, Activity.RESULT_OK, null);
		Intent mainIntent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
		AppTestUtils.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) != null);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof FjParamFragment);
		assertNotNull(main.getNavDrawer());
	}
}
