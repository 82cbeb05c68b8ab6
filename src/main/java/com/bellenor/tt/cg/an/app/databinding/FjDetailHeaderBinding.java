/*
 * Binds the fj_detail_header layout, whose root is a TableLayout, to four TextView fields. inflate
 * creates the tree, attaches it only on request, and passes the root to bind. bind finds
 * durationDistance, placeFrom, placeTo and timeTo in that order. It throws for the first missing
 * id; otherwise it casts the root and builds the binding.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailHeaderBinding implements ViewBinding {
  /**
   * Typed as TableLayout, so getRoot gives callers table methods without a cast. bind casts the
   * root to this type, and any other root class throws ClassCastException.
   */
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView durationDistance;

  @NonNull
  public final TextView placeFrom;

  @NonNull
  public final TextView placeTo;

  @NonNull
  public final TextView timeTo;

  private FjDetailHeaderBinding(@NonNull TableLayout rootView, @NonNull TextView durationDistance,
      @NonNull TextView placeFrom, @NonNull TextView placeTo, @NonNull TextView timeTo) {
    this.rootView = rootView;
    this.durationDistance = durationDistance;
    this.placeFrom = placeFrom;
    this.placeTo = placeTo;
    this.timeTo = timeTo;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always deferred to the addView call below. A null parent with attachToParent
    // true would throw on that call.
    View root = inflater.inflate(R.layout.fj_detail_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // The order matters only for the message. If both place_from and time_to are missing,
    // place_from is the one reported.
    missingId: {
      id = R.id.duration_distance;
      TextView durationDistance = ViewBindings.findChildViewById(rootView, id);
      if (durationDistance == null) {
        break missingId;
      }

      id = R.id.place_from;
      TextView placeFrom = ViewBindings.findChildViewById(rootView, id);
      if (placeFrom == null) {
        break missingId;
      }

      id = R.id.place_to;
      TextView placeTo = ViewBindings.findChildViewById(rootView, id);
      if (placeTo == null) {
        break missingId;
      }

      id = R.id.time_to;
      TextView timeTo = ViewBindings.findChildViewById(rootView, id);
      if (timeTo == null) {
        break missingId;
      }

      // The cast happens only after all four children were found, so a wrong root type surfaces
      // after a successful lookup pass.
      return new FjDetailHeaderBinding((TableLayout) rootView, durationDistance, placeFrom, placeTo,
          timeTo);
    }
    // Turns the numeric id into its resource name, for example ending in id/time_to, so the
    // message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
