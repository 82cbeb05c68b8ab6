/*
 * Binds the row-place layout, whose root is a single TextView. bind casts the root and exposes it
 * twice: as the root and as the text field. inflate builds it from R.layout.fj_param_row_place and
 * attaches it only on request.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjParamRowPlaceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  /**
   * rootView and text receive the same object from bind, so changes through either field affect
   * one view.
   */
  private FjParamRowPlaceBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamRowPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamRowPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_param_row_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjParamRowPlaceBinding bind(@NonNull View rootView) {
    // A null view throws NullPointerException labelled "rootView"; a non-TextView root throws
    // ClassCastException on the next line.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView text = (TextView) rootView;
    // The root is the text view itself, so no lookup is needed and both arguments are the same
    // instance.
    return new FjParamRowPlaceBinding(text, text);
  }
}
