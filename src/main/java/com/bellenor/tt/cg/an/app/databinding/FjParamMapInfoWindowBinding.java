/*
 * Binds the map info-window layout, which offers from, to and via buttons inside a
 * BoundedLinearLayout root. inflate creates the tree from R.layout.fj_param_map_info_window,
 * attaches it only on request, and hands the root to bind. bind looks up the three buttons in
 * order and constructs the binding only if all are present.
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

public final class FjParamMapInfoWindowBinding implements ViewBinding {
  @NonNull
  private final BoundedLinearLayout rootView;

  @NonNull
  public final Button btnFrom;

  @NonNull
  public final Button btnTo;

  @NonNull
  public final Button btnVia;

  private FjParamMapInfoWindowBinding(@NonNull BoundedLinearLayout rootView, @NonNull Button btnFrom,
      @NonNull Button btnTo, @NonNull Button btnVia) {
    this.rootView = rootView;
    this.btnFrom = btnFrom;
    this.btnTo = btnTo;
    this.btnVia = btnVia;
  }

  @Override
  @NonNull
  public BoundedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjParamMapInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamMapInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes the root's LayoutParams here; attachToParent true without a
    // parent fails at addView.
    View root = inflater.inflate(R.layout.fj_param_map_info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with NullPointerException naming the first absent button, checking btn_from, then
   * btn_to, then btn_via.
   */
  @NonNull
  public static FjParamMapInfoWindowBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_from;
      Button btnFrom = ViewBindings.findChildViewById(rootView, id);
      if (btnFrom == null) {
        break missingId;
      }

      id = R.id.btn_to;
      Button btnTo = ViewBindings.findChildViewById(rootView, id);
      if (btnTo == null) {
        break missingId;
      }

      // btn_via is looked up last, so a layout lacking it and btn_to reports btn_to.
      id = R.id.btn_via;
      Button btnVia = ViewBindings.findChildViewById(rootView, id);
      if (btnVia == null) {
        break missingId;
      }

      // The root must be a BoundedLinearLayout; any other root type throws ClassCastException
      // here, after the buttons were found.
      return new FjParamMapInfoWindowBinding((BoundedLinearLayout) rootView, btnFrom, btnTo,
          btnVia);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
