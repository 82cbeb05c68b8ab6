/*
 * Binds the loading-item layout, whose root view is itself a LoadingView, so the binding only
 * casts and stores that root. inflate creates the layout, attaches it to parent only on request,
 * and calls bind. loadingView and getRoot return the same object.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.app.R;

public final class FjResultItemLoadingViewBinding implements ViewBinding {
  @NonNull
  private final LoadingView rootView;

  @NonNull
  public final LoadingView loadingView;

  private FjResultItemLoadingViewBinding(@NonNull LoadingView rootView,
      @NonNull LoadingView loadingView) {
    this.rootView = rootView;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public LoadingView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultItemLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultItemLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_result_item_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultItemLoadingViewBinding bind(@NonNull View rootView) {
    // Guards the fields from null, which the cast below would let through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    LoadingView loadingView = (LoadingView) rootView;

    return new FjResultItemLoadingViewBinding((LoadingView) rootView, loadingView);
  }
}
