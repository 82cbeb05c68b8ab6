/*
 * Binds a layout made of a single ImageView, exposing it both as the root and as topImgBar.
 * Inflation goes through bind, which only checks for null and casts, so no child lookup can fail.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class NavDrawerContentTopBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  /**
   * Refers to the same ImageView as rootView.
   */
  @NonNull
  public final ImageView topImgBar;

  private NavDrawerContentTopBinding(@NonNull ImageView rootView, @NonNull ImageView topImgBar) {
    this.rootView = rootView;
    this.topImgBar = topImgBar;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerContentTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavDrawerContentTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater: parent only shapes layout parameters, and addView attaches
    // when asked, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.nav_drawer_content_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavDrawerContentTopBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an ImageView fails this cast with ClassCastException.
    ImageView topImgBar = (ImageView) rootView;

    return new NavDrawerContentTopBinding((ImageView) rootView, topImgBar);
  }
}
