/*
 * Binds a header layout rooted in a ConstraintLayout and holds typed references to its divider,
 * icon and two text views. inflate builds the tree and passes its root to bind. bind fetches each
 * child by id in a fixed order and gives up at the first one absent, so a binding exists only when
 * all four were found.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FdDetailItemPlaceHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  private FdDetailItemPlaceHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull View divider, @NonNull ImageView imgIcon, @NonNull TextView text1,
      @NonNull TextView text2) {
    this.rootView = rootView;
    this.divider = divider;
    this.imgIcon = imgIcon;
    this.text1 = text1;
    this.text2 = text2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdDetailItemPlaceHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdDetailItemPlaceHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout's own root comes back for bind; a non-null parent still
    // provides layout params.
    View root = inflater.inflate(R.layout.fd_detail_item_place_header, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdDetailItemPlaceHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.divider;
      // findChildViewById searches the views below rootView and yields null, not an exception,
      // when none has the id. A match of the wrong class fails with ClassCastException on
      // assignment.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.img_icon;
      ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      return new FdDetailItemPlaceHeaderBinding((ConstraintLayout) rootView, divider, imgIcon,
          text1, text2);
    }
    // Example: with divider present but img_icon absent, id still holds R.id.img_icon, and the
    // message ends in its resource name of the form package:id/img_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
