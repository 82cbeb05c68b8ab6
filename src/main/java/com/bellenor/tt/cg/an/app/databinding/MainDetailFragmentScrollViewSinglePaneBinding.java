/*
 * Binds the single-pane scrolling detail layout. Its NestedScrollView root holds three required
 * children: the bottom sheet content, a shadow view and a header view. inflate passes the root to
 * bind, which checks the three children in field order and throws on the first one missing. The
 * root is stored as both rootView and nestedScrollView.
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

public final class MainDetailFragmentScrollViewSinglePaneBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout bottomSheetContent;

  /**
   * Typed as plain View, so only View methods are available without a further cast.
   */
  @NonNull
  public final View bottomSheetShadow;

  @NonNull
  public final View dummyHeader;

  @NonNull
  public final NestedScrollView nestedScrollView;

  private MainDetailFragmentScrollViewSinglePaneBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout bottomSheetContent, @NonNull View bottomSheetShadow,
      @NonNull View dummyHeader, @NonNull NestedScrollView nestedScrollView) {
    this.rootView = rootView;
    this.bottomSheetContent = bottomSheetContent;
    this.bottomSheetShadow = bottomSheetShadow;
    this.dummyHeader = dummyHeader;
    this.nestedScrollView = nestedScrollView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDetailFragmentScrollViewSinglePaneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDetailFragmentScrollViewSinglePaneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping the attach flag false means bind sees the NestedScrollView root, not the parent.
    View root = inflater.inflate(R.layout.main_detail_fragment_scroll_view_single_pane, parent,
        false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDetailFragmentScrollViewSinglePaneBinding bind(@NonNull View rootView) {
    // On leaving the block early, id holds the first required view that is missing.
    int id;
    // The checks stop at the first absent view. If bottom_sheet_content exists but
    // bottom_sheet_shadow does not, id is R.id.bottom_sheet_shadow when the block is left, and
    // dummy_header is never tried.
    missingId: {
      id = R.id.bottom_sheet_content;
      LinearLayout bottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetContent == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_shadow;
      View bottomSheetShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetShadow == null) {
        break missingId;
      }

      id = R.id.dummy_header;
      View dummyHeader = ViewBindings.findChildViewById(rootView, id);
      if (dummyHeader == null) {
        break missingId;
      }

      // The root cast is reached only after all three children are found, so a wrong root type
      // surfaces here as ClassCastException.
      NestedScrollView nestedScrollView = (NestedScrollView) rootView;

      return new MainDetailFragmentScrollViewSinglePaneBinding((NestedScrollView) rootView,
          bottomSheetContent, bottomSheetShadow, dummyHeader, nestedScrollView);
    }
    // Names the first missing id by its resource name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
