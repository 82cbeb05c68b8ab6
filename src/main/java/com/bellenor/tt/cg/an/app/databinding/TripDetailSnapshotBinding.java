/*
 * Binds an inflated trip snapshot: a RelativeLayout root with arrival and departure stop labels,
 * their times, and a trip name. The stop labels are ColoredTextView, while the times and the name
 * are plain TextViews. inflate builds the tree and calls bind, which resolves all five children in
 * alphabetical ID order and constructs the binding only if none is missing.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ColoredTextView;

/**
 * A view binding for the layout <b>{@code trip_detail_snapshot}</b>.
 *
 * @see R.layout#trip_detail_snapshot
 */
public final class TripDetailSnapshotBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ColoredTextView txtArrStop;

  public final TextView txtArrTime;

  public final ColoredTextView txtDepStop;

  public final TextView txtDepTime;

  public final TextView txtTripName;

  private TripDetailSnapshotBinding(RelativeLayout rootView, ColoredTextView txtArrStop,
      TextView txtArrTime, ColoredTextView txtDepStop, TextView txtDepTime, TextView txtTripName) {
    this.rootView = rootView;
    this.txtArrStop = txtArrStop;
    this.txtArrTime = txtArrTime;
    this.txtDepStop = txtDepStop;
    this.txtDepTime = txtDepTime;
    this.txtTripName = txtTripName;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static TripDetailSnapshotBinding inflate(LayoutInflater inflater) {
    // Convenience overload with a null parent and no attachment; the returned root is not part of
    // any hierarchy.
    return inflate(inflater, null, false);
  }

  public static TripDetailSnapshotBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.trip_detail_snapshot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripDetailSnapshotBinding bind(View rootView) {
    // On failure, id identifies the first absent view. For example, if only txt_dep_time is
    // missing, the two arrival lookups and txt_dep_stop succeed, and id is R.id.txt_dep_time at
    // the break.
    int id;
    missingId: {
      id = R.id.txt_arr_stop;
      ColoredTextView txtArrStop = ViewBindings.findChildViewById(rootView, id);
      if (txtArrStop == null) {
        break missingId;
      }

      id = R.id.txt_arr_time;
      TextView txtArrTime = ViewBindings.findChildViewById(rootView, id);
      if (txtArrTime == null) {
        break missingId;
      }

      id = R.id.txt_dep_stop;
      ColoredTextView txtDepStop = ViewBindings.findChildViewById(rootView, id);
      if (txtDepStop == null) {
        break missingId;
      }

      id = R.id.txt_dep_time;
      TextView txtDepTime = ViewBindings.findChildViewById(rootView, id);
      if (txtDepTime == null) {
        break missingId;
      }

      id = R.id.txt_trip_name;
      TextView txtTripName = ViewBindings.findChildViewById(rootView, id);
      if (txtTripName == null) {
        break missingId;
      }

      // Reached only after all five checks pass, so every public field is non-null.
      return new TripDetailSnapshotBinding((RelativeLayout) rootView, txtArrStop, txtArrTime,
          txtDepStop, txtDepTime, txtTripName);
    }
    // The message uses the resource name rather than the raw integer, so it reads as an ID such as
    // txt_trip_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
