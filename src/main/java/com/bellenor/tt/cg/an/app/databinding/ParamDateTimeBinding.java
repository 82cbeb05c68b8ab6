/*
 * Binds a layout inflated straight into a caller-supplied parent, exposing a LinearLayout, an
 * ImageButton, an ImageView and a TextView. inflate rejects a null parent, lets the inflater add
 * the layout's views to it and binds the parent as root. bind then looks up the four children in a
 * fixed order. It either returns a complete binding or throws a NullPointerException naming the
 * first ID it could not find.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class ParamDateTimeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout btnDateTime;

  @NonNull
  public final ImageButton btnResetTime;

  @NonNull
  public final ImageView imgDeparture;

  @NonNull
  public final TextView txtDateTime;

  private ParamDateTimeBinding(@NonNull View rootView, @NonNull LinearLayout btnDateTime,
      @NonNull ImageButton btnResetTime, @NonNull ImageView imgDeparture,
      @NonNull TextView txtDateTime) {
    this.rootView = rootView;
    this.btnDateTime = btnDateTime;
    this.btnResetTime = btnResetTime;
    this.imgDeparture = imgDeparture;
    this.txtDateTime = txtDateTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ParamDateTimeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is refused up front, since the layout's views are added into it and parent
    // becomes the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.param_date_time, parent);
    return bind(parent);
  }

  @NonNull
  public static ParamDateTimeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order is btn_date_time, btn_reset_time, img_departure, txt_date_time. With only
    // txt_date_time absent, three lookups succeed and the fourth sets the id reported in the
    // message.
    missingId: {
      id = R.id.btn_date_time;
      LinearLayout btnDateTime = ViewBindings.findChildViewById(rootView, id);
      if (btnDateTime == null) {
        break missingId;
      }

      id = R.id.btn_reset_time;
      ImageButton btnResetTime = ViewBindings.findChildViewById(rootView, id);
      if (btnResetTime == null) {
        break missingId;
      }

      id = R.id.img_departure;
      ImageView imgDeparture = ViewBindings.findChildViewById(rootView, id);
      if (imgDeparture == null) {
        break missingId;
      }

      id = R.id.txt_date_time;
      TextView txtDateTime = ViewBindings.findChildViewById(rootView, id);
      if (txtDateTime == null) {
        break missingId;
      }

      // The root is kept as the plain View passed in, so no cast can fail.
      return new ParamDateTimeBinding(rootView, btnDateTime, btnResetTime, imgDeparture,
          txtDateTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
