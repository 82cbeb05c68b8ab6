/*
 * Shows a Material alert dialog where the user names and describes a place candidate passed in as
 * a fragment argument, then reports the result to a callback owner. onCreateDialog builds the two
 * text fields and fills them from the place on first show, or from SavedState after recreation.
 * onStart then finds the OK button so the text watcher can keep it enabled only while the name is
 * non-empty. OK, Cancel and back all go through onNameUserPlaceCandidateDialogDone, and each also
 * sends an analytics event.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class NameUserPlaceCandidateDialog extends BaseDialogFragmentExt implements TextWatcher {
	/**
	 * Also used as the Bundle key under which SavedState is stored and read back.
	 */
	public static final String FRAGMENT_TAG = NameUserPlaceCandidateDialog.class.getName();
	public static final String GA_CATEGORY = "NameUserPlace";

	public interface OnNameUserPlaceCandidateDialogDone {
		void onNameUserPlaceCandidateDialogDone(boolean cancelled, CustomPlaces.IUserPlaceCandidate place, String name, String desc);
	}

	private GlobalContext gct;
	private CustomPlaces.IUserPlaceCandidate place;

	private Button btnOk;
	private EditText editTextName;
	private EditText editTextDesc;

	public static NameUserPlaceCandidateDialog newInstance(CustomPlaces.IUserPlaceCandidate place) {
		return FragmentUtils.setArgumentParcelable(new NameUserPlaceCandidateDialog(), place);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(getContext());
		gct = GlobalContext.get();
		// The place is read from the arguments each time the dialog is created, so it is still
		// there after recreation.
		place = FragmentUtils.getArgumentParcelable(this);

		ab.setTitle(R.string.fd_detail_user_place_title);

		ab.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", 0L);
			onNameUserPlaceCandidateDialogDone(false, place, editTextName.getText().toString(), editTextDesc.getText().toString());
			dismiss();
		});

		ab.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", 0L);
			// Cancelled results always carry null name and description.
			onNameUserPlaceCandidateDialogDone(true, place, null, null);
			dismiss();
		});

		View inflatedView = getActivity().getLayoutInflater().inflate(R.layout.fd_detail_place_name_dialog, null);
		editTextName = inflatedView.findViewById(R.id.edit_text_name);
		editTextDesc = inflatedView.findViewById(R.id.edit_text_desc);

		editTextName.setHint(R.string.fd_detail_user_place_name);
		editTextDesc.setHint(R.string.fd_detail_user_place_desc);

		ab.setView(inflatedView);

		// After recreation, the user's edited text is restored in place of the place's own values,
		// and the OnShow event is not sent again.
		if (savedInstanceState != null) {
			final SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			editTextName.setText(state.getName());
			editTextDesc.setText(state.getDesc());
		} else {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0L);
			editTextName.setText(place.getName(gct));
			editTextDesc.setText(place.getDesc(gct));
			// Selects the whole prefilled name so that typing replaces it.
			editTextName.setSelection(0, editTextName.getText().length());
		}

		// The listeners are added after the first text is set. Before onStart, btnOk is still
		// null, so afterTextChanged does nothing at that point.
		editTextName.addTextChangedListener(this);
		editTextDesc.addTextChangedListener(this);

		Dialog dialog = ab.create();
		// Asks for the soft keyboard to be visible when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

	@Override
	public void onStart() {
		super.onStart();

		// button1 is the positive (OK) button of the alert dialog. It is looked up here, not in
		// onCreateDialog, because the dialog's buttons exist only once it is shown.
		btnOk = getDialog().findViewById(android.R.id.button1);
		afterTextChanged(editTextName.getText()); // Call for set init state of button
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(editTextName.getText().toString(), editTextDesc.getText().toString()));
	}

	/**
	 * save writes name then desc, and the input constructor reads them in that same order. The two
	 * must stay in step or the fields swap.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		private final String name, desc;

		public SavedState(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		public SavedState(ApiDataIO.ApiDataInput in) {
			this.name = in.readString();
			this.desc = in.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(name);
			out.write(desc);
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return desc;
		}

		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
			public SavedState create(ApiDataIO.ApiDataInput in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (btnOk != null) {
			// Only the name field decides the state. An empty name disables OK even if the
			// description has text.
			btnOk.setEnabled(editTextName.getText().length() > 0);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Covers dismissal without a button, such as the back key. This path reports cancelled,
		// like the Cancel button.
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0L);
		onNameUserPlaceCandidateDialogDone(true, place, null, null); // Cancel
	}

	protected void onNameUserPlaceCandidateDialogDone(boolean canceled, CustomPlaces.IUserPlaceCandidate place, String name, String desc) {
        // The receiver is the target fragment if set, else the parent fragment, else the activity.
        // The cast throws ClassCastException if the chosen one does not implement the callback
        // interface.
        OnNameUserPlaceCandidateDialogDone target =
				(OnNameUserPlaceCandidateDialogDone)(getTargetFragment() != null ? getTargetFragment() :
						getParentFragment() != null ? getParentFragment() : getActivity());
		target.onNameUserPlaceCandidateDialogDone(canceled, place, name, desc);
	}
}
