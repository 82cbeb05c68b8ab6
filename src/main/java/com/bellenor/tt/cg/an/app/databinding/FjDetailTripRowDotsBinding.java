/*
 * Binds fj_detail_trip_row_dots, a layout whose root is itself a TextView, so no child lookups are
 * needed. bind only checks for null and casts, which makes the root and the text field the same
 * object.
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

public final class FjDetailTripRowDotsBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  private FjDetailTripRowDotsBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailTripRowDotsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailTripRowDotsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_detail_trip_row_dots, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailTripRowDotsBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently and store null, so this check is what keeps a null root
    // out of the binding; it throws with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text is the root cast to TextView, so writes through text and through getRoot affect one
    // view. A root of another type throws ClassCastException here.
    TextView text = (TextView) rootView;
    return new FjDetailTripRowDotsBinding((TextView) rootView, text);
  }
}
