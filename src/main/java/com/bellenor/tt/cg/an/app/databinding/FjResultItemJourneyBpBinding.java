/*
 * Gives typed access to the views of the alternative journey-item layout, whose root is a
 * ConstraintLayout. inflate creates the layout, adds it to parent only when attachToParent is set,
 * and passes the layout's own root to bind. bind looks up the divider, the two header views and
 * the two trip text views by id. It either builds a binding that holds every one of them or throws
 * on the first that is missing. rootJourney and getRoot refer to the same root view.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;

public final class FjResultItemJourneyBpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TimeToDepartureView headerTextLeft;

  @NonNull
  public final TextView headerTextRight;

  /**
   * Set from the same cast root as rootView, so both fields always hold one object.
   */
  @NonNull
  public final ConstraintLayout rootJourney;

  @NonNull
  public final TextView tripNames;

  @NonNull
  public final TextView tripTimes;

  private FjResultItemJourneyBpBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull TimeToDepartureView headerTextLeft, @NonNull TextView headerTextRight,
      @NonNull ConstraintLayout rootJourney, @NonNull TextView tripNames,
      @NonNull TextView tripTimes) {
    this.rootView = rootView;
    this.divider = divider;
    this.headerTextLeft = headerTextLeft;
    this.headerTextRight = headerTextRight;
    this.rootJourney = rootJourney;
    this.tripNames = tripNames;
    this.tripTimes = tripTimes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultItemJourneyBpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultItemJourneyBpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params suited to parent. It
    // also means bind receives the layout's root rather than parent.
    View root = inflater.inflate(R.layout.fj_result_item_journey_bp, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultItemJourneyBpBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The search order is divider, header_text_left, header_text_right, trip_names, trip_times.
    // When several views are missing, the error names only the first of them in that order.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.header_text_left;
      TimeToDepartureView headerTextLeft = ViewBindings.findChildViewById(rootView, id);
      if (headerTextLeft == null) {
        break missingId;
      }

      id = R.id.header_text_right;
      TextView headerTextRight = ViewBindings.findChildViewById(rootView, id);
      if (headerTextRight == null) {
        break missingId;
      }

      // The cast comes after three lookups and before two, so a root that is not a
      // ConstraintLayout but lacks trip_names throws ClassCastException, not the missing-view
      // error.
      ConstraintLayout rootJourney = (ConstraintLayout) rootView;

      id = R.id.trip_names;
      TextView tripNames = ViewBindings.findChildViewById(rootView, id);
      if (tripNames == null) {
        break missingId;
      }

      id = R.id.trip_times;
      TextView tripTimes = ViewBindings.findChildViewById(rootView, id);
      if (tripTimes == null) {
        break missingId;
      }

      return new FjResultItemJourneyBpBinding((ConstraintLayout) rootView, divider, headerTextLeft,
          headerTextRight, rootJourney, tripNames, tripTimes);
    }
    // id still holds the lookup that failed, and its resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
