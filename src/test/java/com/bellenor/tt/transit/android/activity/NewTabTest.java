/*
 * Starts the main screen, clicks its open-new-tab menu item and checks that the started intent
 * targets MainActivity with both document flags set.
 */
package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the main screen's menu opens the app once more in a new tab (document task).
 */
@RunWith(RobolectricTestRunner.class)
public class NewTabTest {
	@Test
	public void openNewTabStartsTheMainScreenInANewDocument() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.open_new_tab));

		// clickMenuItem reports whether the activity handled the item, so false here means the
		// item was not acted on.
		assertTrue(shadowOf(main).clickMenuItem(R.id.open_new_tab));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Masking to the two flags lets the app set other flags too; MULTIPLE_TASK with
		// NEW_DOCUMENT opens a fresh task each time rather than reusing an existing one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
				intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
	}
}
