/*
 * Binds a layout inflated straight into a caller-supplied parent and exposes two TextViews from
 * it. inflate refuses a null parent, lets the inflater add the views to it and binds the parent as
 * root. bind looks up text1 then text2 and throws a NullPointerException naming the first one
 * absent.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class PmInfoWindowCoreBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  private PmInfoWindowCoreBinding(@NonNull View rootView, @NonNull TextView text1,
      @NonNull TextView text2) {
    this.rootView = rootView;
    this.text1 = text1;
    this.text2 = text2;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PmInfoWindowCoreBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching here means parent, not a fresh view, is what bind receives as the root.
    inflater.inflate(R.layout.pm_info_window_core, parent);
    return bind(parent);
  }

  @NonNull
  public static PmInfoWindowCoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If text1 is missing, the error names it and text2 is never searched.
    missingId: {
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

      // The root stays a plain View, so there is no cast to fail.
      return new PmInfoWindowCoreBinding(rootView, text1, text2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
