/*
 * Binds a layout whose root is a LoadingView and exposes that view through typed fields. inflate
 * creates the view and forwards it to bind, which only casts, so getRoot() and loadingView are one
 * object.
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

public final class FdPreviewItemLoadingViewBinding implements ViewBinding {
  @NonNull
  private final LoadingView rootView;

  @NonNull
  public final LoadingView loadingView;

  private FdPreviewItemLoadingViewBinding(@NonNull LoadingView rootView,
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
  public static FdPreviewItemLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdPreviewItemLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation returns the LoadingView itself. The parent, when given, only provides
    // layout params unless attachToParent adds the view by hand.
    View root = inflater.inflate(R.layout.fd_preview_item_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdPreviewItemLoadingViewBinding bind(@NonNull View rootView) {
    // bind skips any child lookup, so its only failures are this null check and the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LoadingView loadingView = (LoadingView) rootView;

    return new FdPreviewItemLoadingViewBinding((LoadingView) rootView, loadingView);
  }
}
