/*
 * Registers three fake apps with the shadow package manager, finds a journey from Central to
 * Harbour on the main screen and opens its detail. The detail's menu is then used twice: add to
 * calendar starts an insert intent, and share starts ShareDialogActivity. The dialog is rebuilt
 * from a parcelled copy of that intent, and tapping each grid cell returns the intent it starts,
 * which is checked for its target app and its times or text. The After method destroys the dialog
 * and the main screen.
 */
package com.bellenor.tt.transit.android.activity;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.findJourneys;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.firstJourneyDetail;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.widget.GridView;


import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.SearchTestUtils;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job 16: a journey detail's menu shares the journey through the share dialog, which offers the
 * calendar, the SMS apps and the other share targets, and adds the journey to the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Kept in a field so the After method can destroy it even when an assertion fails.
	 */
	private ActivityController<ShareDialogActivity> shareDialog;

	@After
	public void destroyMainActivity() {
		if (shareDialog != null) shareDialog.destroy();
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void journeyDetailSharesAndAddsToCalendar() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		// The calendar app answers ACTION_INSERT on content URIs; the SMS app answers sms VIEW
		// links and text SEND; the notes app answers text SEND only.
		ComponentName calendar = app(pm, "org.calendar", filter(Intent.ACTION_INSERT, null, "content"));
		ComponentName sms = app(pm, "org.sms", filter(Intent.ACTION_VIEW, null, "sms"), filter(Intent.ACTION_SEND, "text/plain", null));
		ComponentName notes = app(pm, "org.notes", filter(Intent.ACTION_SEND, "text/plain", null));

		firstJourneyDetail(main, findJourneys(main, "Central", "Harbour", "1030"));

		// line 1 at 10:40 to Old Town, then line 2 to Harbour at 11:07
		shadowOf(main).clickMenuItem(R.id.add_to_calendar);
		Intent added = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, added.getAction());
		// The begin and end extras, formatted as HH:mm, are the first journey's departure and
		// arrival.
		assertEquals("10:40 11:07", times(added));

		shadowOf(main).clickMenuItem(R.id.share);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), share.getComponent().getClassName());
		// Writing the intent to a Parcel and reading it back puts its extras through the same
		// serialization as a real start, so an extra that cannot be parcelled fails here.
		Parcel parcel = Parcel.obtain();
		share.writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads from the start.
		parcel.setDataPosition(0);
		shareDialog = Robolectric.buildActivity(ShareDialogActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
		GridView grid = shareDialog.get().findViewById(R.id.grid_view);
		// The grid is filled asynchronously, so its count is read only once it is above zero.
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// the calendar first, then the SMS app, then the other share targets
		assertEquals(3, grid.getAdapter().getCount());

		Intent toCalendar = tap(grid, 0);
		assertEquals(calendar, toCalendar.getComponent());
		assertEquals("10:40 11:07", times(toCalendar));
		Intent toSms = tap(grid, 1);
		assertEquals(sms, toSms.getComponent());
		String smsText = toSms.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(smsText, smsText.contains("10:40 AM Central Station") && smsText.contains("11:07 AM Harbour"));
		// The SMS text leaves out the Found with footer; the notes text below is the SMS text plus
		// that footer.
		assertFalse(smsText, smsText.contains("Found with"));
		Intent toNotes = tap(grid, 2);
		assertEquals(notes, toNotes.getComponent());
		String text = toNotes.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(smsText) && text.contains("Found with"));
	}

	private static ComponentName app(ShadowPackageManager pm, String packageName, IntentFilter... filters) {
		ComponentName app = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(app);
		for (IntentFilter filter : filters) {
			pm.addIntentFilterForActivity(app, filter);
		}
		return app;
	}

	private static IntentFilter filter(String action, String type, String scheme) throws Exception {
		// new IntentFilter(action, type) throws a checked exception for a malformed MIME type,
		// hence the throws clause.
		IntentFilter filter = type != null ? new IntentFilter(action, type) : new IntentFilter(action);
		if (scheme != null) filter.addDataScheme(scheme);
		return filter;
	}

	private static String times(Intent calendar) {
		// A missing extra reads as 0, the epoch, which shows up as a wrong time rather than an
		// error.
		return new DateTime(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)).toString("HH:mm") + " "
				+ new DateTime(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)).toString("HH:mm");
	}

	private Intent tap(GridView grid, int position) {
		// Builds the cell's view from the adapter and clicks it at that position; the intent the
		// dialog starts in response is returned.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		return shadowOf(shareDialog.get()).getNextStartedActivity();
	}
}
