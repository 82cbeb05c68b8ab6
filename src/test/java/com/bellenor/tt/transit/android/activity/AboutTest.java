/*
 * Opens the main screen with a timetable installed, taps About in the drawer and builds
 * AboutActivity from the intent that the tap started. It then checks that the description text
 * holds the app's version name and the support string resource.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bellenor.liban.utils.AppUtils;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: About, opened from the drawer, shows the app's version and the support address.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutFromTheDrawerShowsVersionAndSupportAddress() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		main.findViewById(R.id.about).performClick();
		// Under Robolectric the click only records the started intent; the activity is built from
		// that intent by hand below.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		String desc = ((TextView) about.findViewById(R.id.about_desc)).getText().toString();
		assertTrue(desc, desc.contains(AppUtils.getAppVersionName()));
		assertTrue(desc, desc.contains(about.getString(R.string.email_support)));
	}
}
