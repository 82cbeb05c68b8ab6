/*
 * Binds the interchanges card layout fj_ext_param_card_interchanges. It exposes the LinearLayout
 * root twice, as getRoot and as contentFrame, plus a parent layout and the spinner for maximum
 * interchanges. bind takes contentFrame straight from the root, then looks up the other two IDs in
 * order. It throws a NullPointerException naming the first one not found.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjExtParamCardInterchangesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, so changes made through either reference apply to one view.
   */
  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final LinearLayout maxInterchangesParent;

  @NonNull
  public final Spinner spinnerMaxInterchanges;

  private FjExtParamCardInterchangesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentFrame, @NonNull LinearLayout maxInterchangesParent,
      @NonNull Spinner spinnerMaxInterchanges) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.maxInterchangesParent = maxInterchangesParent;
    this.spinnerMaxInterchanges = spinnerMaxInterchanges;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjExtParamCardInterchangesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjExtParamCardInterchangesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_ext_param_card_interchanges, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjExtParamCardInterchangesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root by cast rather than by lookup, so it needs no null check and cannot
      // trigger the missing-view error. This cast runs before any lookup, so a root that is not a
      // LinearLayout fails with ClassCastException before any missing child is reported.
      LinearLayout contentFrame = (LinearLayout) rootView;

      id = R.id.max_interchanges_parent;
      LinearLayout maxInterchangesParent = ViewBindings.findChildViewById(rootView, id);
      if (maxInterchangesParent == null) {
        break missingId;
      }

      id = R.id.spinner_max_interchanges;
      Spinner spinnerMaxInterchanges = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMaxInterchanges == null) {
        break missingId;
      }

      return new FjExtParamCardInterchangesBinding((LinearLayout) rootView, contentFrame,
          maxInterchangesParent, spinnerMaxInterchanges);
    }
    // Reached only when max_interchanges_parent or spinner_max_interchanges is missing; id tells
    // which one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
