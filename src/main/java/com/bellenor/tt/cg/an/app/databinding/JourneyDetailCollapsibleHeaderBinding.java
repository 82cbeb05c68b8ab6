/*
 * Gives typed access to the views of the collapsible journey-detail header layout, whose root is a
 * ConstraintLayout. inflate creates the layout, attaches it to parent only on request, and passes
 * the layout's root to bind. bind looks up the two header texts and the expanded trip name and
 * time texts. It builds the binding only when all are present, otherwise it throws and names the
 * first missing id. rootJourneyDetailHeader and getRoot return the same root object.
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

public final class JourneyDetailCollapsibleHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TimeToDepartureView headerTextLeft;

  @NonNull
  public final TextView headerTextRight;

  /**
   * Holds the same object as rootView, because bind passes the one cast root for both.
   */
  @NonNull
  public final ConstraintLayout rootJourneyDetailHeader;

  @NonNull
  public final TextView tripNamesExpanded;

  @NonNull
  public final TextView tripTimesExpanded;

  private JourneyDetailCollapsibleHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TimeToDepartureView headerTextLeft, @NonNull TextView headerTextRight,
      @NonNull ConstraintLayout rootJourneyDetailHeader, @NonNull TextView tripNamesExpanded,
      @NonNull TextView tripTimesExpanded) {
    this.rootView = rootView;
    this.headerTextLeft = headerTextLeft;
    this.headerTextRight = headerTextRight;
    this.rootJourneyDetailHeader = rootJourneyDetailHeader;
    this.tripNamesExpanded = tripNamesExpanded;
    this.tripTimesExpanded = tripTimesExpanded;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JourneyDetailCollapsibleHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params cannot be built from a container, and the view is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JourneyDetailCollapsibleHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching builds layout params suited to parent. The call
    // returns the layout's root rather than parent, which bind needs.
    View root = inflater.inflate(R.layout.journey_detail_collapsible_header, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JourneyDetailCollapsibleHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The order is header_text_left, header_text_right, trip_names_expanded, trip_times_expanded.
    // When trip_names_expanded is absent, trip_times_expanded is never searched.
    missingId: {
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

      // The cast sits between lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException before the expanded trip views are checked.
      ConstraintLayout rootJourneyDetailHeader = (ConstraintLayout) rootView;

      id = R.id.trip_names_expanded;
      TextView tripNamesExpanded = ViewBindings.findChildViewById(rootView, id);
      if (tripNamesExpanded == null) {
        break missingId;
      }

      id = R.id.trip_times_expanded;
      TextView tripTimesExpanded = ViewBindings.findChildViewById(rootView, id);
      if (tripTimesExpanded == null) {
        break missingId;
      }

      return new JourneyDetailCollapsibleHeaderBinding((ConstraintLayout) rootView, headerTextLeft,
          headerTextRight, rootJourneyDetailHeader, tripNamesExpanded, tripTimesExpanded);
    }
    // id names whichever lookup returned null, and the message reports it by resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
