/*
 * Checks that picking the last timetable row in the journey form's selector dialog stores a
 * GroupIdNormal holding only AppTestUtils.TT_IDENT as the selected group in CommonDb. It also
 * checks that the selector's label shows that group's title. The dialog is opened from the
 * selector fragment's button, and the selector fragment is found through the form's child fragment
 * manager.
 */
package com.bellenor.tt.transit.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: the timetable group is chosen in the selector of the journey form and kept in CommonDb.
 */
@RunWith(RobolectricTestRunner.class)
public class TtSelectorTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@Test
	public void choosingATimetableInTheSelectorSelectsItsGroup() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		Fragment form = SearchTestUtils.current(main);
		TtSelectorFragment selector = (TtSelectorFragment) form.getChildFragmentManager().findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);
		// The dialog lists the entries of getAvailTtInfos, so opening it before that is non-null
		// would find rows missing.
		AppTestUtils.waitFor(() -> GlobalContext.get().getCommonDb().getAvailTtInfos() != null);

		selector.getView().findViewById(R.id.btn_tt_selector).performClick();
		AppTestUtils.waitFor(() -> form.getChildFragmentManager().findFragmentByTag(TtSelectorDialog.FRAGMENT_TAG) != null);
		TtSelectorDialog dialog = (TtSelectorDialog) form.getChildFragmentManager().findFragmentByTag(TtSelectorDialog.FRAGMENT_TAG);
		ListView list = ((AlertDialog) dialog.getDialog()).getListView();
		// Takes the last adapter row; with one count-1 index used for both position and id, a list
		// of five rows would click row 4 with id 4.
		int ttRow = list.getAdapter().getCount() - 1;
		// performItemClick needs a row view, so one is obtained from the adapter instead of
		// relying on laid-out children.
		list.performItemClick(list.getAdapter().getView(ttRow, null, list), ttRow, ttRow);
		// Runs the work that the click posted to the main looper, so CommonDb and the label are
		// updated before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		CmnClasses.IGroupId selected = GlobalContext.get().getCommonDb().getSelectedGroupId();
		assertEquals(new CmnClasses.GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)), selected);
		TextView label = selector.getView().findViewById(R.id.text2);
		assertNotNull(label.getText());
		// Builds the expected label from the selected group's getTitle, with the same context,
		// timetable infos and false flag, so the check follows that method's formatting.
		assertEquals(selected.getTitle(GlobalContext.get(), GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos(), false).toString(), label.getText().toString());
	}
}
