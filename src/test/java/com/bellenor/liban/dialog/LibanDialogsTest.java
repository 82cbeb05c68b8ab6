/*
 * Checks the prompt dialog's answer routing and the error dialog's effect on its screen, driving
 * the dialogs as a user would. Each show is followed by an idle so the dialog fragment commits and
 * its dialog appears before a button is pressed. The answers collected by the host activity and
 * the target fragment show who was told and with what result.
 */
package com.bellenor.liban.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.viewmodel.BaseViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibanDialogsTest {
	/**
	 * Records each answer with the data's "n" value, so the test can see that the data bundle
	 * passed in comes back with the answer.
	 */
	public static class HostActivity extends AppCompatActivity implements PromptDialog.OnPromptDialogDone {
		final ArrayList<String> answers = new ArrayList<>();

		@Override
		public void onPromptDialogDone(String dialogId, boolean canceled, Bundle data) {
			answers.add(dialogId + (canceled ? ":canceled:" : ":ok:") + data.getInt("n"));
		}
	}

	/**
	 * Records answers without data, since its dialog is shown with a null bundle.
	 */
	public static class TargetFragment extends BaseFragment implements PromptDialog.OnPromptDialogDone {
		final ArrayList<String> answers = new ArrayList<>();

		@Override
		public void onPromptDialogDone(String dialogId, boolean canceled, Bundle data) {
			answers.add(dialogId + (canceled ? ":canceled" : ":ok"));
		}
	}

	/**
	 * Idles first so the pending dialog fragment is shown; the latest dialog is then the one just
	 * opened.
	 */
	private static AlertDialog shownDialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptAnswersTheTargetFragmentElseTheActivityAndCancelCountsAsCanceled() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Bundle data = new Bundle();
		data.putInt("n", 7);

		PromptDialog.show(activity.getSupportFragmentManager(), null, null, "DELETE", "", "Delete it?", true, true, true, data);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same bundle is passed again, so the canceled answer is expected to carry n = 7 as
		// well.
		PromptDialog.show(activity.getSupportFragmentManager(), null, null, "DELETE", "", "Delete it?", true, true, true, data);
		// cancel() stands for a back press or a tap outside; it is reported as canceled, not as a
		// negative answer.
		shownDialog().cancel();
		idle();
		assertEquals("[DELETE:ok:7, DELETE:canceled:7]", activity.answers.toString());

		TargetFragment target = new TargetFragment();
		activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
		// Setting the target fragment on the returned dialog sends its answer to that fragment
		// instead of the activity, which is why the activity still has only 2 answers at the end.
		PromptDialog.show(activity.getSupportFragmentManager(), null, null, "WARN", null, "Sure?", true, true, true, null).setTargetFragment(target, 0);
		// The negative button is reported as canceled, the same as a cancel.
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("[WARN:canceled]", target.answers.toString());
		assertEquals(2, activity.answers.size());
	}

	@Test
	public void errorOfAScreenWithNothingToShowEndsItWhenClosed() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BaseFragment fragment = new BaseFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		// The view model loaded for the fragment supplies the dialogs used to show errors for that
		// screen.
		SimpleDialogs simpleDialogs = BaseViewModel.loadFor(fragment).getSimpleDialogs();
		TaskErrors.TaskErrorDebugInfo debugInfo = TaskErrors.TaskErrorDebugInfo.createOk("", "");
		// The result has no param and an error whose message is the text the dialog is expected to
		// show.
		TaskCommon.TaskResult<?> result = new TaskCommon.TaskResult<>(null, new TaskErrors.ErrCodeMsgError(debugInfo, 1, "Server unavailable"));

		// With the last argument false, closing the dialog leaves the activity running.
		simpleDialogs.showErrorMsg(null, result, false);
		AlertDialog dialog = shownDialog();
		assertEquals("Server unavailable", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		// With the last argument true, even a cancel finishes the activity.
		simpleDialogs.showErrorMsg(null, result, true);
		shownDialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
	}
}
