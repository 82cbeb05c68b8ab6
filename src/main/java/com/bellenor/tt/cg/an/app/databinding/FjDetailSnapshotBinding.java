/*
 * Binds the fj_detail_snapshot layout, whose root is a RelativeLayout, to six text fields. Two of
 * these fields are ColoredTextView and four are TextView. inflate builds the tree, attaches it
 * only on request, and hands the root to bind. bind looks up each id in a fixed order and throws
 * naming the first one it cannot find; only when all six are present does it cast the root and
 * create the binding.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ColoredTextView;

public final class FjDetailSnapshotBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * txtArrStop and txtDepStop are the two ColoredTextView fields. Their ids must refer to views of
   * that class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ColoredTextView txtArrStop;

  @NonNull
  public final TextView txtArrTime;

  @NonNull
  public final TextView txtDate;

  @NonNull
  public final ColoredTextView txtDepStop;

  @NonNull
  public final TextView txtDepTime;

  @NonNull
  public final TextView txtTripNames;

  private FjDetailSnapshotBinding(@NonNull RelativeLayout rootView,
      @NonNull ColoredTextView txtArrStop, @NonNull TextView txtArrTime, @NonNull TextView txtDate,
      @NonNull ColoredTextView txtDepStop, @NonNull TextView txtDepTime,
      @NonNull TextView txtTripNames) {
    this.rootView = rootView;
    this.txtArrStop = txtArrStop;
    this.txtArrTime = txtArrTime;
    this.txtDate = txtDate;
    this.txtDepStop = txtDepStop;
    this.txtDepTime = txtDepTime;
    this.txtTripNames = txtTripNames;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params during inflation. Attaching is done below
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.fj_detail_snapshot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailSnapshotBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookups run alphabetically by id: txt_arr_stop, txt_arr_time, txt_date, txt_dep_stop,
    // txt_dep_time, txt_trip_names. If txt_date and txt_trip_names are both missing, txt_date is
    // reported.
    missingId: {
      id = R.id.txt_arr_stop;
      ColoredTextView txtArrStop = ViewBindings.findChildViewById(rootView, id);
      if (txtArrStop == null) {
        break missingId;
      }

      id = R.id.txt_arr_time;
      TextView txtArrTime = ViewBindings.findChildViewById(rootView, id);
      if (txtArrTime == null) {
        break missingId;
      }

      id = R.id.txt_date;
      TextView txtDate = ViewBindings.findChildViewById(rootView, id);
      if (txtDate == null) {
        break missingId;
      }

      id = R.id.txt_dep_stop;
      ColoredTextView txtDepStop = ViewBindings.findChildViewById(rootView, id);
      if (txtDepStop == null) {
        break missingId;
      }

      id = R.id.txt_dep_time;
      TextView txtDepTime = ViewBindings.findChildViewById(rootView, id);
      if (txtDepTime == null) {
        break missingId;
      }

      id = R.id.txt_trip_names;
      TextView txtTripNames = ViewBindings.findChildViewById(rootView, id);
      if (txtTripNames == null) {
        break missingId;
      }

      // This runs only after all six lookups returned non-null views. The root must be a
      // RelativeLayout for the cast to succeed.
      return new FjDetailSnapshotBinding((RelativeLayout) rootView, txtArrStop, txtArrTime, txtDate,
          txtDepStop, txtDepTime, txtTripNames);
    }
    // The exception names the id that ended the block, as a package:id/name resource string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
