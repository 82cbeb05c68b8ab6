/*
 * Binds the single-pane main activity layout. inflate loads it and bind builds the holder. The
 * root FrameLayout doubles as the fragment frame, and only the map wrapper has to be found below
 * it. A missing map wrapper makes bind throw, so the returned binding has both public fields set.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.map.MapWrapperLayout;

public final class MainActivitySinglePaneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentFrame;

  @NonNull
  public final MapWrapperLayout mapWrapperLayout;

  private MainActivitySinglePaneBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentFrame, @NonNull MapWrapperLayout mapWrapperLayout) {
    this.rootView = rootView;
    this.fragmentFrame = fragmentFrame;
    this.mapWrapperLayout = mapWrapperLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivitySinglePaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivitySinglePaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, so bind always
    // receives the layout root.
    View root = inflater.inflate(R.layout.main_activity_single_pane, parent, false);
    if (attachToParent) {
      // A caller passing true for attachToParent must also pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivitySinglePaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    missingId: {
      // In this layout the root is the fragment frame itself, so fragmentFrame and rootView are
      // the same object. The dual-pane binding instead finds fragment_frame as a child.
      FrameLayout fragmentFrame = (FrameLayout) rootView;

      // This is the only child lookup; if it fails, id names map_wrapper_layout for the message
      // below.
      id = R.id.map_wrapper_layout;
      MapWrapperLayout mapWrapperLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapWrapperLayout == null) {
        break missingId;
      }

      return new MainActivitySinglePaneBinding((FrameLayout) rootView, fragmentFrame,
          mapWrapperLayout);
    }
    // Reports the missing view by resource name rather than by raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
