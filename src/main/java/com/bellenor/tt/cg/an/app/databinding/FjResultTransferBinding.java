/*
 * Binds the transfer layout: a FrameLayout root that holds one ColoredTextView with id text.
 * inflate creates the layout, adds it to parent only on request, and passes the layout's root to
 * bind. bind either returns a binding holding both views or throws, naming the missing view.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ColoredTextView;

public final class FjResultTransferBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ColoredTextView text;

  private FjResultTransferBinding(@NonNull FrameLayout rootView, @NonNull ColoredTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives layout params suited to parent, while bind
    // still receives the layout's root.
    View root = inflater.inflate(R.layout.fj_result_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultTransferBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // There is a single lookup, so when the child is absent the error always names text.
    missingId: {
      id = R.id.text;
      ColoredTextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds, so a missing child is reported before any
      // ClassCastException for a root that is not a FrameLayout.
      return new FjResultTransferBinding((FrameLayout) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
