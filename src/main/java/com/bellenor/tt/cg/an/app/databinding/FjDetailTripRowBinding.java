/*
 * Binds the stop-row layout fj_detail_trip_row, giving typed access to its stop name, time and
 * time-notes text views under a LinearLayout root. The inflate overloads pass the inflated root to
 * bind. bind looks up the three children in order and throws a NullPointerException naming the
 * first one missing; otherwise it builds the binding through the private constructor.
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

public final class FjDetailTripRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stopName;

  @NonNull
  public final TextView stopTime;

  @NonNull
  public final TextView stopTimeNotes;

  private FjDetailTripRowBinding(@NonNull LinearLayout rootView, @NonNull TextView stopName,
      @NonNull TextView stopTime, @NonNull TextView stopTimeNotes) {
    this.rootView = rootView;
    this.stopName = stopName;
    this.stopTime = stopTime;
    this.stopTimeNotes = stopTimeNotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailTripRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailTripRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the row itself and not the parent. An
    // attachToParent of true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fj_detail_trip_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailTripRowBinding bind(@NonNull View rootView) {
    int id;
    // A break here skips construction and leaves id set to the view that was not found, for the
    // message below.
    missingId: {
      id = R.id.stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.stop_time_notes;
      TextView stopTimeNotes = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeNotes == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new FjDetailTripRowBinding((LinearLayout) rootView, stopName, stopTime,
          stopTimeNotes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
