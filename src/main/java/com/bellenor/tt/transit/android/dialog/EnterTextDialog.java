/*
 * Builds a one-line text prompt whose settings all travel in the fragment arguments, so the dialog
 * can be rebuilt from them when the fragment is recreated. OK, Cancel, Back and, when enabled, a
 * touch outside each end in one callback on the result target carrying the dialog id, a canceled
 * flag, the typed text and the caller's data bundle.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.dialog.BaseDialogFragmentExt;

/**
 * Asks for one line of text (OK and Cancel). The answer goes to onEnterTextDialogDone of the
 * target fragment, else of the parent fragment, else of the activity.
 */
public class EnterTextDialog extends BaseDialogFragmentExt {
    /**
     * The class name, used when show receives a null fragmentTag.
     */
    private static final String DEFAULT_FRAGMENT_TAG = EnterTextDialog.class.getName();

    private static final String BUNDLE_DIALOG_ID = "dialogId";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_MESSAGE = "message";
    private static final String BUNDLE_TEXT = "text";
    private static final String BUNDLE_HINT = "hint";
    private static final String BUNDLE_CANCELED_ON_TOUCH_OUTSIDE = "canceledOnTouchOutside";
    private static final String BUNDLE_INPUT_TYPE = "inputType";
    private static final String BUNDLE_DATA = "data";

    /**
     * The result target must implement this, since it is cast to it without a check when the
     * dialog finishes.
     */
    public interface OnEnterTextDialogDone {
        void onEnterTextDialogDone(String dialogId, boolean canceled, String text, Bundle data);
    }

    /**
     * Created anew in each onCreateDialog and read when the dialog finishes.
     */
    private EditText editText;

    /**
     * oldDialog, when still shown, is kept instead of stacking another one. A null fragmentTag
     * stands for a default tag; an empty title or message shows none.
     */
    public static EnterTextDialog show(FragmentManager fm, EnterTextDialog oldDialog, String fragmentTag, String dialogId, CharSequence title,
            CharSequence message, String text, String hint, boolean canceledOnTouchOutside, int inputType, Bundle data) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_DIALOG_ID, dialogId);
        args.putCharSequence(BUNDLE_TITLE, title);
        args.putCharSequence(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_TEXT, text);
        args.putString(BUNDLE_HINT, hint);
        args.putBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
        args.putInt(BUNDLE_INPUT_TYPE, inputType);
        args.putBundle(BUNDLE_DATA, data);

        // The base class's showOrKeep receives the new instance with its arguments and the chosen
        // tag.
        return showOrKeep(fm, oldDialog, new EnterTextDialog(), args, fragmentTag != null ? fragmentTag : DEFAULT_FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();

        editText = new EditText(requireContext());
        // A fixed id lets the framework save and restore the typed text with the view state.
        editText.setId(android.R.id.edit);
        editText.setInputType(args.getInt(BUNDLE_INPUT_TYPE));
        editText.setHint(args.getString(BUNDLE_HINT));
        // After recreation the restored text must not be overwritten by the text first passed in.
        if (savedInstanceState == null) {
            editText.setText(args.getString(BUNDLE_TEXT));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A null or empty title leaves the dialog without one; the message is treated the same way
        // below.
        if (!TextUtils.isEmpty(args.getCharSequence(BUNDLE_TITLE))) {
            builder.setTitle(args.getCharSequence(BUNDLE_TITLE));
        }
        if (!TextUtils.isEmpty(args.getCharSequence(BUNDLE_MESSAGE))) {
            builder.setMessage(args.getCharSequence(BUNDLE_MESSAGE));
        }
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onEnterTextDialogDone(false));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onEnterTextDialogDone(true));
        AlertDialog ret = builder.create();
        // When true, a touch outside cancels the dialog, which reaches onCancel and reports
        // canceled.
        ret.setCanceledOnTouchOutside(args.getBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE));
        return ret;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch ends the dialog without a button listener running, so the
        // result is reported here as canceled.
        onEnterTextDialogDone(true);
    }

    /**
     * The typed text is sent even when canceled, so the receiver must check canceled before using
     * it.
     */
    private void onEnterTextDialogDone(boolean canceled) {
        Bundle args = requireArguments();
        ((OnEnterTextDialogDone) getResultTarget()).onEnterTextDialogDone(args.getString(BUNDLE_DIALOG_ID), canceled, editText.getText().toString(), args.getBundle(BUNDLE_DATA));
    }
}
