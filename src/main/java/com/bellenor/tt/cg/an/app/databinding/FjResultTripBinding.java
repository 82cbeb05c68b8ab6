/*
 * Binds the trip layout, whose root view is itself a FjResultTrip with no children addressed by
 * id. getRoot is the only accessor. inflate creates the layout, attaches it to parent only on
 * request, and calls bind, which checks for null and casts.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjResultTrip;

public final class FjResultTripBinding implements ViewBinding {
  @NonNull
  private final FjResultTrip rootView;

  private FjResultTripBinding(@NonNull FjResultTrip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FjResultTrip getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_result_trip, parent, false);
    // If attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultTripBinding bind(@NonNull View rootView) {
    // Catches a null root, which the cast on the return line would otherwise let through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException for a root of any other type.
    return new FjResultTripBinding((FjResultTrip) rootView);
  }
}
