/*
 * Binds the info-window layout that holds a single remove-via button under a BoundedLinearLayout
 * root. inflate creates the tree from R.layout.fj_param_map_info_window_remove_via, optionally
 * attaches it, and passes the root to bind. bind fails if the button is absent.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class FjParamMapInfoWindowRemoveViaBinding implements ViewBinding {
  @NonNull
  private final BoundedLinearLayout rootView;

  @NonNull
  public final Button btnRemoveVia;

  private FjParamMapInfoWindowRemoveViaBinding(@NonNull BoundedLinearLayout rootView,
      @NonNull Button btnRemoveVia) {
    this.rootView = rootView;
    this.btnRemoveVia = btnRemoveVia;
  }

  @Override
  @NonNull
  public BoundedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamMapInfoWindowRemoveViaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamMapInfoWindowRemoveViaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies LayoutParams; a true attachToParent
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fj_param_map_info_window_remove_via, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming btn_remove_via if it is missing, which is the only failure
   * point before the root cast.
   */
  @NonNull
  public static FjParamMapInfoWindowRemoveViaBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_remove_via;
      Button btnRemoveVia = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveVia == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a BoundedLinearLayout.
      return new FjParamMapInfoWindowRemoveViaBinding((BoundedLinearLayout) rootView, btnRemoveVia);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
