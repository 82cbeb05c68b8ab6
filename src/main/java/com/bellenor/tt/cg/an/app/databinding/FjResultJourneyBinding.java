/*
 * Binds a layout whose views are inflated straight into a caller-supplied container instead of
 * under a root of their own. inflate adds the layout's content to parent, then binds against
 * parent. bind finds header, header_text_left and header_text_right inside the view it is given,
 * and fails on the first that is absent. The container is kept as a plain View, so any ViewGroup
 * type can host the content.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;

public final class FjResultJourneyBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TimeToDepartureView headerTextLeft;

  @NonNull
  public final TextView headerTextRight;

  private FjResultJourneyBinding(@NonNull View rootView, @NonNull LinearLayout header,
      @NonNull TimeToDepartureView headerTextLeft, @NonNull TextView headerTextRight) {
    this.rootView = rootView;
    this.header = header;
    this.headerTextLeft = headerTextLeft;
    this.headerTextRight = headerTextRight;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no parent-free overload, because the content has no root of its own and needs an
   * existing container.
   */
  @NonNull
  public static FjResultJourneyBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects null before inflating, since the container is required both to receive the views and
    // as the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent because parent is non-null, so the views become
    // its children right away.
    inflater.inflate(R.layout.fj_result_journey, parent);
    // Lookups search all of parent, not only the views just added.
    return bind(parent);
  }

  @NonNull
  public static FjResultJourneyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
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

      // rootView is stored without a cast, which is why any container type is accepted.
      return new FjResultJourneyBinding(rootView, header, headerTextLeft, headerTextRight);
    }
    // Uses the id of the lookup that returned null to name the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
