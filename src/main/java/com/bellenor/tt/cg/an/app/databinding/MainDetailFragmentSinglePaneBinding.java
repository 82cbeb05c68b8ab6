/*
 * Binds the single-pane detail fragment layout, whose root is a CoordinatorLayout. bind requires
 * three children below it: a content CoordinatorLayout, a MapTouchDelegateView and a status bar
 * scrim view. inflate passes the root to bind, which looks the children up in that order and
 * throws on the first one missing, so a returned binding has every field set.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.fragment.MainDetailFragment.MapTouchDelegateView;

public final class MainDetailFragmentSinglePaneBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout contentFrame;

  /**
   * The view found under map_touch_delegate_view must be this type, or the assignment in bind
   * raises ClassCastException.
   */
  @NonNull
  public final MapTouchDelegateView mapTouchDelegateView;

  @NonNull
  public final View statusBarScrim;

  private MainDetailFragmentSinglePaneBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout contentFrame, @NonNull MapTouchDelegateView mapTouchDelegateView,
      @NonNull View statusBarScrim) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.mapTouchDelegateView = mapTouchDelegateView;
    this.statusBarScrim = statusBarScrim;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDetailFragmentSinglePaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDetailFragmentSinglePaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params, so the CoordinatorLayout root is what bind receives.
    View root = inflater.inflate(R.layout.main_detail_fragment_single_pane, parent, false);
    if (attachToParent) {
      // A caller passing true for attachToParent must also pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDetailFragmentSinglePaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    // Lookups go content_frame, map_touch_delegate_view, then status_bar_scrim. If content_frame
    // is found but the delegate view is missing, id is R.id.map_touch_delegate_view on leaving,
    // and the scrim is never looked up.
    missingId: {
      id = R.id.content_frame;
      CoordinatorLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.map_touch_delegate_view;
      MapTouchDelegateView mapTouchDelegateView = ViewBindings.findChildViewById(rootView, id);
      if (mapTouchDelegateView == null) {
        break missingId;
      }

      id = R.id.status_bar_scrim;
      View statusBarScrim = ViewBindings.findChildViewById(rootView, id);
      if (statusBarScrim == null) {
        break missingId;
      }

      // The root cast runs only after all three children are found; a root of another type raises
      // ClassCastException here.
      return new MainDetailFragmentSinglePaneBinding((CoordinatorLayout) rootView, contentFrame,
          mapTouchDelegateView, statusBarScrim);
    }
    // The exception message carries the resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
