/*
 * Binds a layout whose root is a CoordinatorLayout, with no children looked up by id. inflate
 * loads the layout, and bind casts the root and stores it as both rootView and
 * rootLayoutWtStatusBar.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class MainFragmentBelowStatusBarBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout rootLayoutWtStatusBar;

  private MainFragmentBelowStatusBarBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout rootLayoutWtStatusBar) {
    this.rootView = rootView;
    this.rootLayoutWtStatusBar = rootLayoutWtStatusBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainFragmentBelowStatusBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFragmentBelowStatusBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the attach flag false, bind gets the CoordinatorLayout root rather than the parent.
    View root = inflater.inflate(R.layout.main_fragment_below_status_bar, parent, false);
    if (attachToParent) {
      // Passing true for attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFragmentBelowStatusBarBinding bind(@NonNull View rootView) {
    // Rejects a null view with an exception naming the argument, before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast is the only type check; any view that is not a CoordinatorLayout fails with
    // ClassCastException.
    CoordinatorLayout rootLayoutWtStatusBar = (CoordinatorLayout) rootView;

    return new MainFragmentBelowStatusBarBinding((CoordinatorLayout) rootView,
        rootLayoutWtStatusBar);
  }
}
