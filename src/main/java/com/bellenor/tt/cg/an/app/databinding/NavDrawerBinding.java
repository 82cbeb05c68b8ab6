/*
 * Binds the nav drawer layout, whose root is a DrawerLayout, with no children looked up by id.
 * inflate loads the layout, and bind casts the root and stores that same object as both rootView
 * and drawerLayout.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class NavDrawerBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  private NavDrawerBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false so bind receives the DrawerLayout root; the parent, if any, only
    // provides layout params.
    View root = inflater.inflate(R.layout.nav_drawer, parent, false);
    if (attachToParent) {
      // A caller passing true for attachToParent must pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavDrawerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view that is not a DrawerLayout makes this cast throw ClassCastException.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    return new NavDrawerBinding((DrawerLayout) rootView, drawerLayout);
  }
}
