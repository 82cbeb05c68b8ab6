/*
 * Gives typed access to the views of the result-fragment layout, whose root is a
 * CoordinatorLayout. Either inflate overload creates the layout and then calls bind. bind finds
 * each required child by id and stops at the first one that is absent. It then passes all the
 * views to the private constructor, so a finished binding never holds a missing view. getRoot and
 * rootFragment both return the root view that was bound.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.bellenor.tt.transit.android.view.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;

public final class FjResultFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final CoordinatorLayout bottomPanel;

  @NonNull
  public final LoadingViewWithButton loadingViewWithButton;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * The same object as rootView, because bind casts the one root view and passes it for both.
   */
  @NonNull
  public final CoordinatorLayout rootFragment;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FjResultFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull CoordinatorLayout bottomPanel,
      @NonNull LoadingViewWithButton loadingViewWithButton, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootFragment, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomPanel = bottomPanel;
    this.loadingViewWithButton = loadingViewWithButton;
    this.recyclerView = recyclerView;
    this.rootFragment = rootFragment;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container from which to build layout params for the
    // root, and the caller has to add the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false builds layout params suited to parent without adding
    // the view; the inflater then returns the layout's own root instead of parent, and that root
    // is what bind expects.
    View root = inflater.inflate(R.layout.fj_result_fragment, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must not be null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Lookups run in a fixed order: app_bar_layout, bottom_panel, loading_view_with_button,
    // recycler_view, swipe_refresh_layout. If recycler_view is absent, the block is left at once,
    // and the error names recycler_view without swipe_refresh_layout ever being searched.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottom_panel;
      CoordinatorLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.loading_view_with_button;
      LoadingViewWithButton loadingViewWithButton = ViewBindings.findChildViewById(rootView, id);
      if (loadingViewWithButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // This cast sits between lookups, so a root that is not a CoordinatorLayout throws
      // ClassCastException before swipe_refresh_layout is checked.
      CoordinatorLayout rootFragment = (CoordinatorLayout) rootView;

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      return new FjResultFragmentBinding((CoordinatorLayout) rootView, appBarLayout, bottomPanel,
          loadingViewWithButton, recyclerView, rootFragment, swipeRefreshLayout);
    }
    // Reached only through a break, so id is the resource id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
