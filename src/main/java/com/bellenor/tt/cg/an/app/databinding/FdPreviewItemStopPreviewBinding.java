/*
 * Binds a layout whose root is an FdStopPreviewView. inflate creates the view and forwards it to
 * bind. bind only null-checks and casts the root, so getRoot() and fdStopPreview return the same
 * object and no child lookup happens.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FdStopPreviewView;

public final class FdPreviewItemStopPreviewBinding implements ViewBinding {
  @NonNull
  private final FdStopPreviewView rootView;

  @NonNull
  public final FdStopPreviewView fdStopPreview;

  private FdPreviewItemStopPreviewBinding(@NonNull FdStopPreviewView rootView,
      @NonNull FdStopPreviewView fdStopPreview) {
    this.rootView = rootView;
    this.fdStopPreview = fdStopPreview;
  }

  @Override
  @NonNull
  public FdStopPreviewView getRoot() {
    return rootView;
  }

  @NonNull
  public static FdPreviewItemStopPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdPreviewItemStopPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the FdStopPreviewView is returned rather than the parent;
    // attaching with attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fd_preview_item_stop_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdPreviewItemStopPreviewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException here.
    FdStopPreviewView fdStopPreview = (FdStopPreviewView) rootView;

    return new FdPreviewItemStopPreviewBinding((FdStopPreviewView) rootView, fdStopPreview);
  }
}
