/*
 * Binds the place layout, whose root is a ParamPlace with no separately exposed children. inflate
 * builds it from R.layout.fj_param_place, optionally attaches it, and bind checks and casts the
 * root.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ParamPlace;

public final class FjParamPlaceBinding implements ViewBinding {
  @NonNull
  private final ParamPlace rootView;

  private FjParamPlaceBinding(@NonNull ParamPlace rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ParamPlace getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_param_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null view throws NullPointerException labelled "rootView"; a view of another type throws
   * ClassCastException on the cast.
   */
  @NonNull
  public static FjParamPlaceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FjParamPlaceBinding((ParamPlace) rootView);
  }
}
