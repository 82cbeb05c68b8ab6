/*
 * Binds an inflated trip stop row: a LinearLayout root holding a PathSegment and three TextViews
 * for name, notes and time. bind looks up the PathSegment and the three text views by ID.
 * rootTripStop is taken directly from the root itself, so it and getRoot refer to the same object.
 * All four lookups must succeed, or bind throws naming the first ID not found.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.PathSegment;

/**
 * A view binding for the layout <b>{@code trip_detail_item_trip_stop}</b>.
 *
 * @see R.layout#trip_detail_item_trip_stop
 */
public final class TripDetailItemTripStopBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final PathSegment pathSegment;

  /**
   * This is the same object as rootView, not a separate child.
   */
  public final LinearLayout rootTripStop;

  public final TextView stopName;

  public final TextView stopNotes;

  public final TextView stopTime;

  private TripDetailItemTripStopBinding(LinearLayout rootView, PathSegment pathSegment,
      LinearLayout rootTripStop, TextView stopName, TextView stopNotes, TextView stopTime) {
    this.rootView = rootView;
    this.pathSegment = pathSegment;
    this.rootTripStop = rootTripStop;
    this.stopName = stopName;
    this.stopNotes = stopNotes;
    this.stopTime = stopTime;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TripDetailItemTripStopBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TripDetailItemTripStopBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.trip_detail_item_trip_stop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripDetailItemTripStopBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.path_segment;
      PathSegment pathSegment = ViewBindings.findChildViewById(rootView, id);
      if (pathSegment == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than a lookup, so no missing-ID check applies to it
      // and it can never be the view the error names.
      LinearLayout rootTripStop = (LinearLayout) rootView;

      // The remaining lookups still search under rootView. If stop_name is missing, bind stops
      // here and never tries notes or time.
      id = R.id.stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.stop_notes;
      TextView stopNotes = ViewBindings.findChildViewById(rootView, id);
      if (stopNotes == null) {
        break missingId;
      }

      id = R.id.stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      // rootView effectively goes in twice: once as the root and once as rootTripStop.
      return new TripDetailItemTripStopBinding((LinearLayout) rootView, pathSegment, rootTripStop,
          stopName, stopNotes, stopTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
