/*
 * Wraps the root of the fj_detail_divider layout and exposes it through getRoot. The layout has no
 * child views looked up by id, so bind only checks the root for null and keeps it. Callers either
 * inflate through one of the two inflate overloads or pass an existing view to bind.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailDividerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private FjDetailDividerBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. A non-null parent still supplies layout params for the root.
    // The view is then added by hand only when attachToParent is true, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fj_detail_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailDividerBinding bind(@NonNull View rootView) {
    // This makes a null root fail at once with the message rootView, even if a caller ignores the
    // @NonNull annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FjDetailDividerBinding(rootView);
  }
}
