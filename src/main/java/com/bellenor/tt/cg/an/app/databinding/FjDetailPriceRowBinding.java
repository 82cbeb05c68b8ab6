/*
 * Binds the fj_detail_price_row layout, whose root is a TableRow, to a caption TextView and a
 * value TextView. inflate builds the row, optionally adds it to the given parent, and passes it to
 * bind. bind finds txt_caption and then txt_value and throws naming the first one missing.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailPriceRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView txtCaption;

  @NonNull
  public final TextView txtValue;

  private FjDetailPriceRowBinding(@NonNull TableRow rootView, @NonNull TextView txtCaption,
      @NonNull TextView txtValue) {
    this.rootView = rootView;
    this.txtCaption = txtCaption;
    this.txtValue = txtValue;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailPriceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailPriceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, that parent creates the row's layout params even though it is not
    // attached yet. Attaching is left to the addView call below.
    View root = inflater.inflate(R.layout.fj_detail_price_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailPriceRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // With two lookups the possible failures are txt_caption, or txt_value after txt_caption was
    // found.
    missingId: {
      id = R.id.txt_caption;
      TextView txtCaption = ViewBindings.findChildViewById(rootView, id);
      if (txtCaption == null) {
        break missingId;
      }

      id = R.id.txt_value;
      TextView txtValue = ViewBindings.findChildViewById(rootView, id);
      if (txtValue == null) {
        break missingId;
      }

      // The root must be a TableRow, or this cast throws ClassCastException.
      return new FjDetailPriceRowBinding((TableRow) rootView, txtCaption, txtValue);
    }
    // The resource name comes from the last id assigned before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
