/*
 * Binds a layout with a LinearLayout root containing an ImageView and a TextView, both found by
 * ID. The inflate overloads build the tree and pass its root to bind. bind returns a binding only
 * when both children are present; otherwise it throws a NullPointerException naming the missing
 * ID.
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

public final class ParamPlaceViewsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnPlaceIcon;

  @NonNull
  public final TextView btnPlaceText;

  private ParamPlaceViewsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnPlaceIcon, @NonNull TextView btnPlaceText) {
    this.rootView = rootView;
    this.btnPlaceIcon = btnPlaceIcon;
    this.btnPlaceText = btnPlaceText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParamPlaceViewsBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a tree with no parent, attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParamPlaceViewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView, not the inflater, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.param_place_views, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParamPlaceViewsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // btn_place_icon is checked before btn_place_text; if both are absent, only the first is
    // reported.
    missingId: {
      id = R.id.btn_place_icon;
      ImageView btnPlaceIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaceIcon == null) {
        break missingId;
      }

      id = R.id.btn_place_text;
      TextView btnPlaceText = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaceText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ParamPlaceViewsBinding((LinearLayout) rootView, btnPlaceIcon, btnPlaceText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
