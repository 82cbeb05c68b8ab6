/*
 * Binds the from/to path layout, whose views are inflated directly into a caller-supplied parent
 * instead of under a root of their own. inflate adds them to the parent and binds the parent. So
 * getRoot returns that parent, and lookups search all of its children.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjParamPlaceGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FjParamPathBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FloatingActionButton btnSwitchDir;

  @NonNull
  public final FjParamPlaceGroup placeFrom;

  @NonNull
  public final FjParamPlaceGroup placeTo;

  private FjParamPathBinding(@NonNull View rootView,
      @NonNull FloatingActionButton btnSwitchDir, @NonNull FjParamPlaceGroup placeFrom,
      @NonNull FjParamPlaceGroup placeTo) {
    this.rootView = rootView;
    this.btnSwitchDir = btnSwitchDir;
    this.placeFrom = placeFrom;
    this.placeTo = placeTo;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Has no parentless or optional-attach form, because the layout's views can only live inside an
   * existing parent.
   */
  @NonNull
  public static FjParamPathBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent at runtime with a NullPointerException labelled "parent", despite the
    // annotation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to parent immediately.
    inflater.inflate(R.layout.fj_param_path, parent);
    // Binds the parent itself, because the inflated views become its children. Lookups scan
    // children in order, so inflating twice into one parent binds the first copy found.
    return bind(parent);
  }

  @NonNull
  public static FjParamPathBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_switch_dir;
      FloatingActionButton btnSwitchDir = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchDir == null) {
        break missingId;
      }

      id = R.id.place_from;
      FjParamPlaceGroup placeFrom = ViewBindings.findChildViewById(rootView, id);
      if (placeFrom == null) {
        break missingId;
      }

      id = R.id.place_to;
      FjParamPlaceGroup placeTo = ViewBindings.findChildViewById(rootView, id);
      if (placeTo == null) {
        break missingId;
      }

      // rootView here is the parent passed to inflate, so the binding does not own the whole tree
      // it refers to.
      return new FjParamPathBinding(rootView, btnSwitchDir, placeFrom, placeTo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
