/*
 * Binds an inflated ordering item whose FrameLayout root holds a ConstraintLayout, an ImageView
 * and a TextView. inflate creates the tree and calls bind, which finds the three children in a
 * fixed order and constructs the binding only when all of them exist. A missing child aborts with
 * a NullPointerException naming its resource, so callers never see partly filled fields.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

/**
 * A view binding for the layout <b>{@code trip_detail_item_ordering}</b>.
 *
 * @see R.layout#trip_detail_item_ordering
 */
public final class TripDetailItemOrderingBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageView imgOrdering;

  /**
   * Unlike rootView, this is a descendant found by R.id.root_ordering, not the FrameLayout that
   * getRoot returns.
   */
  public final ConstraintLayout rootOrdering;

  public final TextView txtOrdering;

  private TripDetailItemOrderingBinding(FrameLayout rootView, ImageView imgOrdering,
      ConstraintLayout rootOrdering, TextView txtOrdering) {
    this.rootView = rootView;
    this.imgOrdering = imgOrdering;
    this.rootOrdering = rootOrdering;
    this.txtOrdering = txtOrdering;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static TripDetailItemOrderingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TripDetailItemOrderingBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is supplied only for layout params; attachment is deferred to the check below.
    View root = inflater.inflate(R.layout.trip_detail_item_ordering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripDetailItemOrderingBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.img_ordering;
      ImageView imgOrdering = ViewBindings.findChildViewById(rootView, id);
      if (imgOrdering == null) {
        break missingId;
      }

      id = R.id.root_ordering;
      ConstraintLayout rootOrdering = ViewBindings.findChildViewById(rootView, id);
      if (rootOrdering == null) {
        break missingId;
      }

      id = R.id.txt_ordering;
      TextView txtOrdering = ViewBindings.findChildViewById(rootView, id);
      if (txtOrdering == null) {
        break missingId;
      }

      // The cast to FrameLayout matches getRoot's return type; a layout with a different root
      // element fails here.
      return new TripDetailItemOrderingBinding((FrameLayout) rootView, imgOrdering, rootOrdering,
          txtOrdering);
    }
    // getResourceName turns the integer ID into its package:type/name string. For example, if the
    // TextView is absent, the message ends in id/txt_ordering.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
