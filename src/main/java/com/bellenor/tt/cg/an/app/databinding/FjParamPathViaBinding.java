/*
 * Binds the via-place layout, whose root is itself a FjParamPlaceGroup and which exposes no child
 * views. inflate creates the tree from R.layout.fj_param_path_via, optionally attaches it, and
 * bind only checks and casts the root.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjParamPlaceGroup;

public final class FjParamPathViaBinding implements ViewBinding {
  @NonNull
  private final FjParamPlaceGroup rootView;

  private FjParamPathViaBinding(@NonNull FjParamPlaceGroup rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FjParamPlaceGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamPathViaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamPathViaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_param_path_via, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException labelled "rootView" for null, and ClassCastException if the view
   * is not a FjParamPlaceGroup.
   */
  @NonNull
  public static FjParamPathViaBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookups are needed because the root is the only view exposed.
    return new FjParamPathViaBinding((FjParamPlaceGroup) rootView);
  }
}
