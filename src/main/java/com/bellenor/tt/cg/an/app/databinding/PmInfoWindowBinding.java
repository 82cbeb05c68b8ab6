/*
 * Binds a layout whose root is a BoundedLinearLayout and exposes nothing but that root. The
 * inflate overloads build the tree and pass it to bind, which only checks for null and casts, so
 * no child lookup can fail.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class PmInfoWindowBinding implements ViewBinding {
  @NonNull
  private final BoundedLinearLayout rootView;

  private PmInfoWindowBinding(@NonNull BoundedLinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public BoundedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PmInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PmInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pm_info_window, parent, false);
    // addView attaches only on request, so parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PmInfoWindowBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException.
    return new PmInfoWindowBinding((BoundedLinearLayout) rootView);
  }
}
