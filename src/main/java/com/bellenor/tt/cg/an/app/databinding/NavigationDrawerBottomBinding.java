/*
 * Binds a layout that exposes no child views: inflate adds the layout's views straight into the
 * given parent and then binds that parent as the root. bind accepts any non-null view and keeps
 * only that view.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class NavigationDrawerBottomBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private NavigationDrawerBottomBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerBottomBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, the inflater adds the new views to parent, so
    // parent, not a new view, becomes the root.
    inflater.inflate(R.layout.navigation_drawer_bottom, parent);
    return bind(parent);
  }

  @NonNull
  public static NavigationDrawerBottomBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NavigationDrawerBottomBinding(rootView);
  }
}
