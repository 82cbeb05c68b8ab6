/*
 * Binds a dialog layout whose LinearLayout root holds two EditText views. inflate builds the tree
 * and hands the root to bind. bind finds edit_text_desc and then edit_text_name by id, and throws
 * naming the first one missing.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FdDetailPlaceNameDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextDesc;

  @NonNull
  public final EditText editTextName;

  private FdDetailPlaceNameDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextDesc, @NonNull EditText editTextName) {
    this.rootView = rootView;
    this.editTextDesc = editTextDesc;
    this.editTextName = editTextName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdDetailPlaceNameDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdDetailPlaceNameDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the dialog's root LinearLayout comes back. A null parent, as
    // the one-argument overload passes, leaves the root without parent-derived layout params.
    View root = inflater.inflate(R.layout.fd_detail_place_name_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdDetailPlaceNameDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.edit_text_desc;
      // Checked first, so when both EditTexts are absent the message names edit_text_desc.
      EditText editTextDesc = ViewBindings.findChildViewById(rootView, id);
      if (editTextDesc == null) {
        break missingId;
      }

      id = R.id.edit_text_name;
      EditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      // The root cast happens only after both lookups succeed; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new FdDetailPlaceNameDialogBinding((LinearLayout) rootView, editTextDesc, editTextName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
