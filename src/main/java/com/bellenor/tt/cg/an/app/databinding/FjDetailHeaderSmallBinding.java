/*
 * Binds the fj_detail_header_small layout, whose root is a RelativeLayout, to a Button, two
 * ColoredTextView fields and two TextView fields. It uses the same ids as the fj_detail_header
 * binding, plus btn_show_map, but different view classes for the root and the place fields.
 * inflate builds and optionally attaches the tree, then bind looks up five children in a fixed
 * order. bind throws for the first missing id before any binding is created.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ColoredTextView;

public final class FjDetailHeaderSmallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnShowMap;

  @NonNull
  public final TextView durationDistance;

  /**
   * The field type fixes which view class the place_from id must have in this layout. A plain
   * TextView under that id would throw ClassCastException on assignment in bind.
   */
  @NonNull
  public final ColoredTextView placeFrom;

  @NonNull
  public final ColoredTextView placeTo;

  @NonNull
  public final TextView timeTo;

  private FjDetailHeaderSmallBinding(@NonNull RelativeLayout rootView, @NonNull Button btnShowMap,
      @NonNull TextView durationDistance, @NonNull ColoredTextView placeFrom,
      @NonNull ColoredTextView placeTo, @NonNull TextView timeTo) {
    this.rootView = rootView;
    this.btnShowMap = btnShowMap;
    this.durationDistance = durationDistance;
    this.placeFrom = placeFrom;
    this.placeTo = placeTo;
    this.timeTo = timeTo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailHeaderSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailHeaderSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params. addView below adds the
    // view when requested.
    View root = inflater.inflate(R.layout.fj_detail_header_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailHeaderSmallBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookup order is btn_show_map, duration_distance, place_from, place_to, time_to. The first
    // missing id in that order ends the block and is reported.
    missingId: {
      id = R.id.btn_show_map;
      Button btnShowMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowMap == null) {
        break missingId;
      }

      id = R.id.duration_distance;
      TextView durationDistance = ViewBindings.findChildViewById(rootView, id);
      if (durationDistance == null) {
        break missingId;
      }

      id = R.id.place_from;
      // findChildViewById returns whatever type the variable declares. The class check therefore
      // happens at this assignment, not inside the lookup.
      ColoredTextView placeFrom = ViewBindings.findChildViewById(rootView, id);
      if (placeFrom == null) {
        break missingId;
      }

      id = R.id.place_to;
      ColoredTextView placeTo = ViewBindings.findChildViewById(rootView, id);
      if (placeTo == null) {
        break missingId;
      }

      id = R.id.time_to;
      TextView timeTo = ViewBindings.findChildViewById(rootView, id);
      if (timeTo == null) {
        break missingId;
      }

      // The root must be a RelativeLayout. The cast is the only check of the root's class.
      return new FjDetailHeaderSmallBinding((RelativeLayout) rootView, btnShowMap,
          durationDistance, placeFrom, placeTo, timeTo);
    }
    // Uses the id left from the failed lookup to name the missing view in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
