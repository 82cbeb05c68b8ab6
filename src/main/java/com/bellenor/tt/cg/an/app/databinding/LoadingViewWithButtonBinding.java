/*
 * Binds a layout whose button and loading view are inflated directly into a caller-supplied
 * container, with no root of their own. inflate adds the content to parent and then binds against
 * parent. bind finds button and loading_view within that container and throws on the first that is
 * missing. The root is kept as a plain View, so any ViewGroup can host the content.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.app.R;

public final class LoadingViewWithButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final LoadingView loadingView;

  private LoadingViewWithButtonBinding(@NonNull View rootView, @NonNull Button button,
      @NonNull LoadingView loadingView) {
    this.rootView = rootView;
    this.button = button;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * No parent-free overload exists, because the content needs an existing container to live in.
   */
  @NonNull
  public static LoadingViewWithButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is both where the views go and the binding's root, so null is rejected up front.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // parent is non-null, so the two-argument inflate attaches the content to it directly.
    inflater.inflate(R.layout.loading_view_with_button, parent);
    // Lookups cover all of parent, including any children it held before this call.
    return bind(parent);
  }

  @NonNull
  public static LoadingViewWithButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // button is searched before loading_view, so when both are absent the error names button.
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // No cast on rootView, so any container that holds both views can be the root.
      return new LoadingViewWithButtonBinding(rootView, button, loadingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
