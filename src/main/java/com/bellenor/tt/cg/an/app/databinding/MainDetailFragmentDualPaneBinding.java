/*
 * Binds the dual-pane detail fragment layout. Its LinearLayout root holds a CoordinatorLayout
 * found by the content_frame id. inflate feeds the inflated root to bind, and bind throws if
 * content_frame is missing, so contentFrame is never null in a returned binding.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class MainDetailFragmentDualPaneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CoordinatorLayout contentFrame;

  private MainDetailFragmentDualPaneBinding(@NonNull LinearLayout rootView,
      @NonNull CoordinatorLayout contentFrame) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDetailFragmentDualPaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDetailFragmentDualPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the attach flag false, bind gets the LinearLayout root even when a parent is given; the
    // parent then only contributes layout params.
    View root = inflater.inflate(R.layout.main_detail_fragment_dual_pane, parent, false);
    if (attachToParent) {
      // A caller asking to attach must supply a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDetailFragmentDualPaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    missingId: {
      // The looked-up view is assigned to a CoordinatorLayout variable, so a view with this id of
      // another type raises ClassCastException rather than the missing-view exception.
      id = R.id.content_frame;
      CoordinatorLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // The root is cast only after content_frame is found, so a wrong root type shows up as
      // ClassCastException here.
      return new MainDetailFragmentDualPaneBinding((LinearLayout) rootView, contentFrame);
    }
    // Builds the message from the resource name of the id that failed, which here can only be
    // content_frame.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
