/*
 * Binds the single-pane detail layout whose root is a RecyclerView, in the same way as its
 * dual-pane counterpart. Nothing is looked up by id: inflate loads the layout, and bind casts the
 * root and stores that same object as both rootView and recyclerView.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class MainDetailFragmentRecyclerViewSinglePaneBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private MainDetailFragmentRecyclerViewSinglePaneBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDetailFragmentRecyclerViewSinglePaneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDetailFragmentRecyclerViewSinglePaneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false so that the RecyclerView root, not the parent, is passed to bind.
    View root = inflater.inflate(R.layout.main_detail_fragment_recycler_view_single_pane, parent,
        false);
    if (attachToParent) {
      // Attaching by hand means a caller passing true must pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDetailFragmentRecyclerViewSinglePaneBinding bind(@NonNull View rootView) {
    // Rejects a null view with an exception naming the argument, ahead of the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the list itself, so the cast fails with ClassCastException for any view that is
    // not a RecyclerView.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new MainDetailFragmentRecyclerViewSinglePaneBinding((RecyclerView) rootView,
        recyclerView);
  }
}
