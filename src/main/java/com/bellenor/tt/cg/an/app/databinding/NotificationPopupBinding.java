/*
 * Binds a layout whose views are inflated directly into a caller-supplied parent, exposing an
 * action Button, a close ImageButton and a PaddedLinearLayout card. inflate requires a parent,
 * adds the layout's views into it and binds the parent itself as root. bind then looks up the
 * three children in order and throws a NullPointerException naming the first absent ID.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class NotificationPopupBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnAction;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final PaddedLinearLayout card;

  private NotificationPopupBinding(@NonNull View rootView, @NonNull Button btnAction,
      @NonNull ImageButton btnClose, @NonNull PaddedLinearLayout card) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnClose = btnClose;
    this.card = card;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPopupBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The inflater attaches the views to parent here, which is why bind receives parent rather
    // than a new root.
    inflater.inflate(R.layout.notification_popup, parent);
    return bind(parent);
  }

  @NonNull
  public static NotificationPopupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before each lookup, so if both btn_close and card were absent the error would
    // name btn_close and card would not be searched.
    missingId: {
      id = R.id.btn_action;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.card;
      PaddedLinearLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      // No cast is needed because the root is kept as a plain View.
      return new NotificationPopupBinding(rootView, btnAction, btnClose, card);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
