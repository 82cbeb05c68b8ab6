/*
 * Binds a layout whose root is a BoundedFrameLayout holding a single TextView found by ID. Each
 * inflate overload builds the tree and defers to bind. bind returns a binding only when the
 * TextView exists; otherwise it throws a NullPointerException naming its ID.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.BoundedFrameLayout;
import com.bellenor.tt.cg.an.app.R;

public final class PmInfoWindowLoadingBinding implements ViewBinding {
  @NonNull
  private final BoundedFrameLayout rootView;

  @NonNull
  public final TextView text;

  private PmInfoWindowLoadingBinding(@NonNull BoundedFrameLayout rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public BoundedFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PmInfoWindowLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // The tree comes back with no parent, attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PmInfoWindowLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView attaches on request, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.pm_info_window_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PmInfoWindowLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id holds R.id.text when the block is left early, which the message after it reports.
    missingId: {
      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a BoundedFrameLayout.
      return new PmInfoWindowLoadingBinding((BoundedFrameLayout) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
