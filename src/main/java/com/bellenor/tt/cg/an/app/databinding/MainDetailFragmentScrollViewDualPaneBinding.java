/*
 * Binds the dual-pane scrolling detail layout, whose root is a NestedScrollView containing a
 * LinearLayout found by the bottom_sheet_content id. inflate passes the root to bind, which looks
 * up that one child and throws if it is absent. The root is stored as both rootView and
 * nestedScrollView.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class MainDetailFragmentScrollViewDualPaneBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout bottomSheetContent;

  @NonNull
  public final NestedScrollView nestedScrollView;

  private MainDetailFragmentScrollViewDualPaneBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout bottomSheetContent, @NonNull NestedScrollView nestedScrollView) {
    this.rootView = rootView;
    this.bottomSheetContent = bottomSheetContent;
    this.nestedScrollView = nestedScrollView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDetailFragmentScrollViewDualPaneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDetailFragmentScrollViewDualPaneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With the attach flag false, bind always receives the NestedScrollView root, whatever parent
    // is given.
    View root = inflater.inflate(R.layout.main_detail_fragment_scroll_view_dual_pane, parent,
        false);
    if (attachToParent) {
      // A caller passing true for attachToParent must pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDetailFragmentScrollViewDualPaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    missingId: {
      // This is the only required child. If the lookup fails, id still holds
      // R.id.bottom_sheet_content when the block is left, and that id is reported.
      id = R.id.bottom_sheet_content;
      LinearLayout bottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetContent == null) {
        break missingId;
      }

      // The root is not searched for; this cast raises ClassCastException if the root is not a
      // NestedScrollView.
      NestedScrollView nestedScrollView = (NestedScrollView) rootView;

      return new MainDetailFragmentScrollViewDualPaneBinding((NestedScrollView) rootView,
          bottomSheetContent, nestedScrollView);
    }
    // The resource name in the message identifies which id in the layout was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
