/*
 * Binds a parameter row layout whose views are inflated straight into a caller-supplied parent.
 * inflate attaches them and binds the parent, so getRoot returns that parent. bind then requires
 * the fill and star buttons, the handle and the places container among its children.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.CheckableImageButton;
import com.bellenor.tt.cg.an.app.R;

public final class FjParamRowBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton btnFill;

  @NonNull
  public final CheckableImageButton btnStar;

  @NonNull
  public final ImageView handle;

  @NonNull
  public final LinearLayout placesParent;

  private FjParamRowBinding(@NonNull View rootView, @NonNull ImageButton btnFill,
      @NonNull CheckableImageButton btnStar, @NonNull ImageView handle,
      @NonNull LinearLayout placesParent) {
    this.rootView = rootView;
    this.btnFill = btnFill;
    this.btnStar = btnStar;
    this.handle = handle;
    this.placesParent = placesParent;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only a parent-taking form exists, since the layout's views must be added into an existing
   * parent.
   */
  @NonNull
  public static FjParamRowBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Enforces the non-null parent at runtime with a NullPointerException labelled "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent at once, using the two-argument inflate.
    inflater.inflate(R.layout.fj_param_row, parent);
    // The parent is bound because it now holds the row's views; a second inflate into the same
    // parent would bind the first copy, since lookups take the first matching child.
    return bind(parent);
  }

  @NonNull
  public static FjParamRowBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // Checks btn_fill, btn_star, handle and then places_parent, so the message names the first
    // missing one in that order.
    missingId: {
      id = R.id.btn_fill;
      ImageButton btnFill = ViewBindings.findChildViewById(rootView, id);
      if (btnFill == null) {
        break missingId;
      }

      id = R.id.btn_star;
      CheckableImageButton btnStar = ViewBindings.findChildViewById(rootView, id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.handle;
      ImageView handle = ViewBindings.findChildViewById(rootView, id);
      if (handle == null) {
        break missingId;
      }

      id = R.id.places_parent;
      LinearLayout placesParent = ViewBindings.findChildViewById(rootView, id);
      if (placesParent == null) {
        break missingId;
      }

      // The parent is stored as rootView, so the row's views share a root with whatever else that
      // parent holds.
      return new FjParamRowBinding(rootView, btnFill, btnStar, handle, placesParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
