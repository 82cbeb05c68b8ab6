/*
 * Gives typed access to the dual-pane main activity layout. inflate loads the layout and passes
 * its root to bind. bind looks up the toggle button, the fragment frame and the map wrapper by id,
 * then builds an immutable holder. If any required child is missing, bind throws instead of
 * returning a half-filled object, so callers can use every public field without null checks. The
 * root FrameLayout is stored twice, as the private rootView returned by getRoot and as the public
 * rootLayout.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.map.MapWrapperLayout;

public final class MainActivityDualPaneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnLeftColumnToggle;

  @NonNull
  public final FrameLayout fragmentFrame;

  @NonNull
  public final MapWrapperLayout mapWrapperLayout;

  @NonNull
  public final FrameLayout rootLayout;

  private MainActivityDualPaneBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnLeftColumnToggle, @NonNull FrameLayout fragmentFrame,
      @NonNull MapWrapperLayout mapWrapperLayout, @NonNull FrameLayout rootLayout) {
    this.rootView = rootView;
    this.btnLeftColumnToggle = btnLeftColumnToggle;
    this.fragmentFrame = fragmentFrame;
    this.mapWrapperLayout = mapWrapperLayout;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityDualPaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityDualPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is passed as false so that a non-null parent only supplies layout params.
    // The returned view is then the layout's own root, never the parent, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.main_activity_dual_pane, parent, false);
    if (attachToParent) {
      // Attaching by hand here means a caller passing true must also pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityDualPaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    // The lookups run in field order and the first null breaks out with id still set. For example,
    // if fragment_frame is absent, the toggle lookup succeeds, id becomes R.id.fragment_frame, and
    // the block is left before map_wrapper_layout is tried.
    missingId: {
      id = R.id.btn_left_column_toggle;
      ImageButton btnLeftColumnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnLeftColumnToggle == null) {
        break missingId;
      }

      id = R.id.fragment_frame;
      FrameLayout fragmentFrame = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFrame == null) {
        break missingId;
      }

      id = R.id.map_wrapper_layout;
      MapWrapperLayout mapWrapperLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapWrapperLayout == null) {
        break missingId;
      }

      // The root is not looked up by id; this cast raises ClassCastException if the layout root is
      // not a FrameLayout.
      FrameLayout rootLayout = (FrameLayout) rootView;

      return new MainActivityDualPaneBinding((FrameLayout) rootView, btnLeftColumnToggle,
          fragmentFrame, mapWrapperLayout, rootLayout);
    }
    // The numeric id is turned into its resource name so the exception message points at the
    // missing view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
