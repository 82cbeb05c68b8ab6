/*
 * Binds the fj_detail_interchange_info_window layout, whose root is a BoundedLinearLayout, to five
 * TextView fields: one stop name and two parallel name and time pairs numbered 1 and 2. inflate
 * creates the tree, attaches it only when asked, and passes the root to bind. bind looks up all
 * five ids in order and throws naming the first missing one.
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

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class FjDetailInterchangeInfoWindowBinding implements ViewBinding {
  /**
   * Stored with its own class so getRoot returns a BoundedLinearLayout and callers need no cast to
   * use that type's methods.
   */
  @NonNull
  private final BoundedLinearLayout rootView;

  @NonNull
  public final TextView stopName;

  /**
   * trip1Name and trip1Time form one pair, and trip2Name and trip2Time form a second pair of the
   * same shape.
   */
  @NonNull
  public final TextView trip1Name;

  @NonNull
  public final TextView trip1Time;

  @NonNull
  public final TextView trip2Name;

  @NonNull
  public final TextView trip2Time;

  private FjDetailInterchangeInfoWindowBinding(@NonNull BoundedLinearLayout rootView,
      @NonNull TextView stopName, @NonNull TextView trip1Name, @NonNull TextView trip1Time,
      @NonNull TextView trip2Name, @NonNull TextView trip2Time) {
    this.rootView = rootView;
    this.stopName = stopName;
    this.trip1Name = trip1Name;
    this.trip1Time = trip1Time;
    this.trip2Name = trip2Name;
    this.trip2Time = trip2Time;
  }

  @Override
  @NonNull
  public BoundedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailInterchangeInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailInterchangeInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent here leaves the root without layout params until it is placed somewhere.
    View root = inflater.inflate(R.layout.fj_detail_interchange_info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailInterchangeInfoWindowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookup order is stop_name, trip1_name, trip1_time, trip2_name, trip2_time. If trip1_time and
    // trip2_time are both missing, only trip1_time is reported.
    missingId: {
      id = R.id.stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.trip1_name;
      TextView trip1Name = ViewBindings.findChildViewById(rootView, id);
      if (trip1Name == null) {
        break missingId;
      }

      id = R.id.trip1_time;
      TextView trip1Time = ViewBindings.findChildViewById(rootView, id);
      if (trip1Time == null) {
        break missingId;
      }

      id = R.id.trip2_name;
      TextView trip2Name = ViewBindings.findChildViewById(rootView, id);
      if (trip2Name == null) {
        break missingId;
      }

      id = R.id.trip2_time;
      TextView trip2Time = ViewBindings.findChildViewById(rootView, id);
      if (trip2Time == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a BoundedLinearLayout. Otherwise it
      // throws ClassCastException after all lookups succeed.
      return new FjDetailInterchangeInfoWindowBinding((BoundedLinearLayout) rootView, stopName,
          trip1Name, trip1Time, trip2Name, trip2Time);
    }
    // Builds a message from the resource name of the id that was being looked up when the block
    // was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
