/*
 * Binds an inflated note row: a LinearLayout root plus an icon ImageView and a text TextView,
 * looked up in that order. The delay row uses the same icon and text IDs, which causes no clash
 * because each lookup searches only beneath the given root.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

/**
 * A view binding for the layout <b>{@code trip_detail_item_note}</b>.
 *
 * @see R.layout#trip_detail_item_note
 */
public final class TripDetailItemNoteBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView icon;

  public final TextView text;

  private TripDetailItemNoteBinding(LinearLayout rootView, ImageView icon, TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.text = text;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TripDetailItemNoteBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TripDetailItemNoteBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is never passed to the inflater. Attaching happens through addView after
    // inflation, and bind runs in both cases.
    View root = inflater.inflate(R.layout.trip_detail_item_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TripDetailItemNoteBinding bind(View rootView) {
    // id carries the last attempted lookup out of the block. If icon is missing, the message names
    // icon and text is never looked up.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new TripDetailItemNoteBinding((LinearLayout) rootView, icon, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
