/*
 * Binds the nav drawer ad layout, which is inflated straight into a required parent. The resulting
 * binding holds only a root view, with no typed children.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class NavDrawerAdViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private NavDrawerAdViewBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerAdViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected because the layout can only be inflated into one.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This form of inflate attaches the layout to the parent. bind then receives the parent, so
    // getRoot returns the parent rather than the layout's own root.
    inflater.inflate(R.layout.nav_drawer_ad_view, parent);
    return bind(parent);
  }

  @NonNull
  public static NavDrawerAdViewBinding bind(@NonNull View rootView) {
    // Gives a NullPointerException naming the argument when a null view is passed despite the
    // annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NavDrawerAdViewBinding(rootView);
  }
}
