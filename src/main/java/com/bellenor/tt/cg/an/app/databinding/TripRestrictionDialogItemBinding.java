/*
 * Binds a layout whose root is itself the TextView, so bind does no child lookup and no ID can be
 * missing.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

/**
 * A view binding for the layout <b>{@code trip_restriction_dialog_item}</b>.
 *
 * @see R.layout#trip_restriction_dialog_item
 */
public final class TripRestrictionDialogItemBinding implements ViewBinding {
  private final TextView rootView;

  /**
   * This is the same object as rootView, exposed under the name text.
   */
  public final TextView text;

  private TripRestrictionDialogItemBinding(TextView rootView, TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static TripRestrictionDialogItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TripRestrictionDialogItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.trip_restriction_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripRestrictionDialogItemBinding bind(View rootView) {
    // An explicit null check takes the place of the missing-ID path the other bindings use, since
    // there are no children to look up. The message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException if the root is not a TextView.
    TextView text = (TextView) rootView;

    return new TripRestrictionDialogItemBinding((TextView) rootView, text);
  }
}
