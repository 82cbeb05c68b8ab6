/*
 * Binds the fj_detail_transfer layout, whose root is a LinearLayout, to an ImageView field icon
 * and a TextView field text. inflate creates and optionally attaches the tree, then calls bind.
 * bind finds icon and then text and throws naming the first missing id.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailTransferBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field is found by the id named icon. It must be an ImageView, or the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private FjDetailTransferBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. The view is added to the parent below only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fj_detail_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailTransferBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // With the two lookups in this order, a layout lacking both ids reports only icon.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and is reached only after both children were found.
      return new FjDetailTransferBinding((LinearLayout) rootView, icon, text);
    }
    // Converts the failing id to its resource name, for example one ending in id/text, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
