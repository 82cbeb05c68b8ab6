package com.bellenor.tt.transit.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.MainFragment;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: a saved snapshot is listed in the drawer; tapping it opens the main screen on the saved
 * screen, and discarding it removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotsDrawerTest {
	/** A saved screen as the result screens save them: what to show in the list and what to reopen. */
	public static class Snapshot extends SnapshotsDb.SnapshotBase {
		public static final ApiBase.ApiCreator<Snapshot> CREATOR = new ApiBase.ApiCreator<Snapshot>() {
			public Snapshot create(ApiDataIO.ApiDataInput in) { return new Snapshot(in.readString()); }
			public Snapshot[] newArray(int size) { return new Snapshot[size]; }
		};
		private final String name;
		Snapshot(String name) { this.name = name; }
		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) { out.write(name); }
		@Override public DateTime getDateTime() { return new DateTime(2026, 1, 1, 8, 0); }
		@Override public MainFragment createMainFragment() { return FjParamFragment.newInstance(name, null); }
		@Override public View createSnapshotView(Context context, ViewGroup container) {
			TextView view = new TextView(context);
			view.setText(name);
			view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return view;
		}
		@Override public boolean equals(Object o) { return o instanceof Snapshot && ((Snapshot) o).name.equals(name); }
		@Override public int hashCode() { return name.hashCode(); }
	}

	@Test
	public void snapshotInTheDrawerReopensItsScreen() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		GlobalContext.get().getSnapshotsDb().addSnapshot(new Snapshot("Morning trip"));
		shadowOf(Looper.getMainLooper()).idle();

		View discard = main.findViewById(R.id.btn_discard);
		View row = (View) discard.getParent();
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity reopened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		MainFragment shown = (MainFragment) reopened.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		assertEquals("Morning trip", shown.getFragmentTag());

		discard.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GlobalContext.get().getSnapshotsDb().getSnapshots().isEmpty());
	}
}
