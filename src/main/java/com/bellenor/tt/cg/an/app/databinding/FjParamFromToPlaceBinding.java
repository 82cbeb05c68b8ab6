/*
 * Binds the from/to place layout, whose LinearLayout root holds two buttons. inflate creates the
 * tree from R.layout.fj_param_from_to_place and adds it to the parent only when asked. bind then
 * requires both buttons before building the binding.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjParamFromToPlaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFrom;

  @NonNull
  public final Button btnTo;

  private FjParamFromToPlaceBinding(@NonNull LinearLayout rootView, @NonNull Button btnFrom,
      @NonNull Button btnTo) {
    this.rootView = rootView;
    this.btnFrom = btnFrom;
    this.btnTo = btnTo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamFromToPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamFromToPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent only for LayoutParams; attaching happens separately and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fj_param_from_to_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first absent id, and ClassCastException if the root is
   * not a LinearLayout.
   */
  @NonNull
  public static FjParamFromToPlaceBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_from;
      Button btnFrom = ViewBindings.findChildViewById(rootView, id);
      if (btnFrom == null) {
        break missingId;
      }

      // Checked after btn_from, so if both are missing the message names btn_from.
      id = R.id.btn_to;
      Button btnTo = ViewBindings.findChildViewById(rootView, id);
      if (btnTo == null) {
        break missingId;
      }

      // The root cast happens only after both lookups pass, so a missing button is reported before
      // a wrong root type.
      return new FjParamFromToPlaceBinding((LinearLayout) rootView, btnFrom, btnTo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
