/*
 * Wraps the inflated trip info view, whose root is a BoundedLinearLayout, and exposes its two
 * required TextViews. Both inflate overloads build the tree and pass it to bind. bind looks up
 * each child by ID and throws before construction if one is absent, so every instance holds
 * non-null views.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

/**
 * A view binding for the layout <b>{@code trip_detail_info_window_trip}</b>.
 *
 * @see R.layout#trip_detail_info_window_trip
 */
public final class TripDetailInfoWindowTripBinding implements ViewBinding {
  private final BoundedLinearLayout rootView;

  public final TextView tripName;

  public final TextView tripPos;

  private TripDetailInfoWindowTripBinding(BoundedLinearLayout rootView, TextView tripName,
      TextView tripPos) {
    this.rootView = rootView;
    this.tripName = tripName;
    this.tripPos = tripPos;
  }

  @Override
  public BoundedLinearLayout getRoot() {
    return rootView;
  }

  public static TripDetailInfoWindowTripBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TripDetailInfoWindowTripBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached even when attachment is requested. The parent is passed only
    // so the inflater can build layout params for it, and the add below does the attaching. If
    // attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.trip_detail_info_window_trip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripDetailInfoWindowTripBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.trip_name;
      TextView tripName = ViewBindings.findChildViewById(rootView, id);
      if (tripName == null) {
        break missingId;
      }

      id = R.id.trip_pos;
      TextView tripPos = ViewBindings.findChildViewById(rootView, id);
      if (tripPos == null) {
        break missingId;
      }

      return new TripDetailInfoWindowTripBinding((BoundedLinearLayout) rootView, tripName, tripPos);
    }
    // Example: if trip_name is found but trip_pos is absent, id still holds R.id.trip_pos here, so
    // the message names trip_pos.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
