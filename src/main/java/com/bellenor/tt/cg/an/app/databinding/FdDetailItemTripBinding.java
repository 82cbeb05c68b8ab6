/*
 * Binds a row layout rooted in a LinearLayout with four text views. inflate builds the tree and
 * hands its root to bind. bind fetches the text views by id in a fixed order, stops at the first
 * absent one, and otherwise builds the binding. rootTrip is the root itself, so getRoot() and
 * rootTrip return the same object.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FdDetailItemTripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView delay;

  @NonNull
  public final TextView dirName;

  @NonNull
  public final LinearLayout rootTrip;

  @NonNull
  public final TextView stopTime;

  @NonNull
  public final TextView tripName;

  private FdDetailItemTripBinding(@NonNull LinearLayout rootView, @NonNull TextView delay,
      @NonNull TextView dirName, @NonNull LinearLayout rootTrip, @NonNull TextView stopTime,
      @NonNull TextView tripName) {
    this.rootView = rootView;
    this.delay = delay;
    this.dirName = dirName;
    this.rootTrip = rootTrip;
    this.stopTime = stopTime;
    this.tripName = tripName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdDetailItemTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdDetailItemTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the row's root, not the parent, is returned to bind; a non-null
    // parent still gives it layout params.
    View root = inflater.inflate(R.layout.fd_detail_item_trip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdDetailItemTripBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.delay;
      // Returns null when no view below rootView has this id, which leads to the error at the end
      // of the method.
      TextView delay = ViewBindings.findChildViewById(rootView, id);
      if (delay == null) {
        break missingId;
      }

      id = R.id.dir_name;
      TextView dirName = ViewBindings.findChildViewById(rootView, id);
      if (dirName == null) {
        break missingId;
      }

      // findChildViewById looks only below rootView, so the root's own entry is taken by a cast.
      // The cast runs between the lookups, so a root that is not a LinearLayout throws
      // ClassCastException before stop_time is checked.
      LinearLayout rootTrip = (LinearLayout) rootView;

      id = R.id.stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.trip_name;
      TextView tripName = ViewBindings.findChildViewById(rootView, id);
      if (tripName == null) {
        break missingId;
      }

      return new FdDetailItemTripBinding((LinearLayout) rootView, delay, dirName, rootTrip, stopTime,
          tripName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
