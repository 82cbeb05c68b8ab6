package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.WsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 11, delete: the timetable detail shows its loading view until the infos and the catalogue
 * are in; Delete asks first in a prompt, and only OK removes the timetable from the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TtDetailTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void deleteAsksFirstAndOkRemovesTheTimetable() throws Exception {
		AppTestUtils.installTimetable();
		ActivityController<TtDetailActivity> controller = Robolectric.buildActivity(TtDetailActivity.class,
				TtDetailActivity.createIntent(ApplicationProvider.getApplicationContext(), AppTestUtils.TT_IDENT)).create().start();
		TtDetailActivity detail = controller.get();
		// task results wait until the screen is resumed
		LoadingView loadingView = detail.findViewById(R.id.loading_view);
		assertEquals(View.VISIBLE, loadingView.getVisibility());
		controller.postCreate(null).resume().visible();
		AppTestUtils.waitFor(() -> loadingView.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.loaded_view).getVisibility());
		View btnDelete = detail.findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, btnDelete.getVisibility());

		btnDelete.performClick();
		prompt(detail).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT));

		btnDelete.performClick();
		prompt(detail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestUtils.waitFor(() -> !GlobalContext.get().getEngine().getAvailSortedTtIdents().contains(AppTestUtils.TT_IDENT));
		assertFalse(GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos().containsKey(AppTestUtils.TT_IDENT));
	}

	private static AlertDialog prompt(TtDetailActivity detail) {
		shadowOf(Looper.getMainLooper()).idle();
		PromptDialog dialog = (PromptDialog) detail.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_TT");
		AlertDialog alertDialog = (AlertDialog) dialog.getDialog();
		assertTrue(alertDialog.isShowing());
		assertEquals(detail.getString(R.string.tt_detail_confirm_delete_tt), ((android.widget.TextView) alertDialog.findViewById(android.R.id.message)).getText().toString());
		return alertDialog;
	}
}
