/*
 * Binds a TableRow layout with three text views. inflate builds the row and passes it to bind.
 * bind fetches stop_name, stop_time and trip_name by id in that order, throws naming the first one
 * missing, and otherwise wraps them with the row.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FdPreviewStopRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView stopName;

  @NonNull
  public final TextView stopTime;

  @NonNull
  public final TextView tripName;

  private FdPreviewStopRowBinding(@NonNull TableRow rootView, @NonNull TextView stopName,
      @NonNull TextView stopTime, @NonNull TextView tripName) {
    this.rootView = rootView;
    this.stopName = stopName;
    this.stopTime = stopTime;
    this.tripName = tripName;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static FdPreviewStopRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdPreviewStopRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the TableRow itself is returned. A non-null parent still
    // provides layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fd_preview_stop_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdPreviewStopRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.stop_time;
      // stop_time and trip_name are the same R.id values used in FdDetailItemTripBinding. The
      // search covers only views below this row, so the two layouts do not clash.
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.trip_name;
      TextView tripName = ViewBindings.findChildViewById(rootView, id);
      if (tripName == null) {
        break missingId;
      }

      // The cast comes only after all three lookups; a root that is not a TableRow throws
      // ClassCastException here.
      return new FdPreviewStopRowBinding((TableRow) rootView, stopName, stopTime, tripName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
