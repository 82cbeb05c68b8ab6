/*
 * Binds the fj_detail_fragment layout, whose root is a LinearLayout, to typed fields for its
 * image, text and container views. inflate builds the view tree without attaching it, optionally
 * adds it to the parent, and hands the root to bind. bind looks up seven children by id in a fixed
 * order and stops at the first one that is missing, throwing an exception that names that id. So a
 * binding object exists only when every looked-up view was found.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailFragmentBinding implements ViewBinding {
  /**
   * This is the same object as rootFjDetailFragment. Both are set from the cast root in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgPrice;

  @NonNull
  public final ImageView imgRestrictions;

  /**
   * This field is taken from the root view itself rather than found among its children, so it can
   * never be the cause of a missing-id exception.
   */
  @NonNull
  public final LinearLayout rootFjDetailFragment;

  @NonNull
  public final ConstraintLayout rootPrice;

  @NonNull
  public final TableLayout rootPriceRows;

  @NonNull
  public final ConstraintLayout rootRestrictions;

  @NonNull
  public final LinearLayout rootTrips;

  @NonNull
  public final TextView txtRestrictions;

  private FjDetailFragmentBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgPrice,
      @NonNull ImageView imgRestrictions, @NonNull LinearLayout rootFjDetailFragment,
      @NonNull ConstraintLayout rootPrice, @NonNull TableLayout rootPriceRows,
      @NonNull ConstraintLayout rootRestrictions, @NonNull LinearLayout rootTrips,
      @NonNull TextView txtRestrictions) {
    this.rootView = rootView;
    this.imgPrice = imgPrice;
    this.imgRestrictions = imgRestrictions;
    this.rootFjDetailFragment = rootFjDetailFragment;
    this.rootPrice = rootPrice;
    this.rootPriceRows = rootPriceRows;
    this.rootRestrictions = rootRestrictions;
    this.rootTrips = rootTrips;
    this.txtRestrictions = txtRestrictions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes from XML are not turned into layout params
    // until the view is added to some parent later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that it creates the root's layout params. Attaching happens
    // separately below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.fj_detail_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookups run in alphabetical order of field name. For example, if both root_price and
    // txt_restrictions are absent, the exception names root_price because that lookup comes first.
    missingId: {
      id = R.id.img_price;
      ImageView imgPrice = ViewBindings.findChildViewById(rootView, id);
      if (imgPrice == null) {
        break missingId;
      }

      id = R.id.img_restrictions;
      ImageView imgRestrictions = ViewBindings.findChildViewById(rootView, id);
      if (imgRestrictions == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException here, after the first two lookups have already succeeded.
      LinearLayout rootFjDetailFragment = (LinearLayout) rootView;

      id = R.id.root_price;
      ConstraintLayout rootPrice = ViewBindings.findChildViewById(rootView, id);
      if (rootPrice == null) {
        break missingId;
      }

      id = R.id.root_price_rows;
      TableLayout rootPriceRows = ViewBindings.findChildViewById(rootView, id);
      if (rootPriceRows == null) {
        break missingId;
      }

      id = R.id.root_restrictions;
      ConstraintLayout rootRestrictions = ViewBindings.findChildViewById(rootView, id);
      if (rootRestrictions == null) {
        break missingId;
      }

      id = R.id.root_trips;
      LinearLayout rootTrips = ViewBindings.findChildViewById(rootView, id);
      if (rootTrips == null) {
        break missingId;
      }

      id = R.id.txt_restrictions;
      TextView txtRestrictions = ViewBindings.findChildViewById(rootView, id);
      if (txtRestrictions == null) {
        break missingId;
      }

      return new FjDetailFragmentBinding((LinearLayout) rootView, imgPrice, imgRestrictions,
          rootFjDetailFragment, rootPrice, rootPriceRows, rootRestrictions, rootTrips,
          txtRestrictions);
    }
    // id still holds the last id tried, which is the missing one. getResourceName turns it into a
    // name of the form package:id/root_trips for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
