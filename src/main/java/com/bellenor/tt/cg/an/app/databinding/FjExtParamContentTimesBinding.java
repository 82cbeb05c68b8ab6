/*
 * Binds the times content layout fj_ext_param_content_times. It holds an expand row with its icon,
 * three spinners for transfer and interchange times, a subtitle and a TableLayout called
 * subcontent. inflate creates the tree and hands it to bind, which looks up seven IDs in a fixed
 * order. A null result breaks out of the labelled block and becomes a NullPointerException naming
 * that resource. On success, the root is cast to LinearLayout and all references go to the private
 * constructor, after which they never change.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class FjExtParamContentTimesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnExpand;

  /**
   * The ID icon_expand is also used by the trip-detail binding, where it is typed ImageButton;
   * each binding casts the view to its own type.
   */
  @NonNull
  public final ImageView iconExpand;

  @NonNull
  public final Spinner spinnerMaxTransferTime;

  @NonNull
  public final Spinner spinnerMaxTransferTimeBeginEnd;

  @NonNull
  public final Spinner spinnerMinInterchangeTime;

  @NonNull
  public final TableLayout subcontent;

  @NonNull
  public final TextView subtitle;

  /**
   * Stores the references only; bind has already checked each for null.
   */
  private FjExtParamContentTimesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnExpand, @NonNull ImageView iconExpand,
      @NonNull Spinner spinnerMaxTransferTime, @NonNull Spinner spinnerMaxTransferTimeBeginEnd,
      @NonNull Spinner spinnerMinInterchangeTime, @NonNull TableLayout subcontent,
      @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.btnExpand = btnExpand;
    this.iconExpand = iconExpand;
    this.spinnerMaxTransferTime = spinnerMaxTransferTime;
    this.spinnerMaxTransferTimeBeginEnd = spinnerMaxTransferTimeBeginEnd;
    this.spinnerMinInterchangeTime = spinnerMinInterchangeTime;
    this.subcontent = subcontent;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjExtParamContentTimesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjExtParamContentTimesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters for that container, while
    // attachment is left to addView so bind gets the layout root. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fj_ext_param_content_times, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjExtParamContentTimesBinding bind(@NonNull View rootView) {
    int id;
    // Every break here leaves id at the lookup that failed, which the code after the block
    // reports.
    missingId: {
      // With several views missing, the earliest in this sequence is reported; btn_expand, for
      // example, is named before subtitle.
      id = R.id.btn_expand;
      LinearLayout btnExpand = ViewBindings.findChildViewById(rootView, id);
      if (btnExpand == null) {
        break missingId;
      }

      id = R.id.icon_expand;
      ImageView iconExpand = ViewBindings.findChildViewById(rootView, id);
      if (iconExpand == null) {
        break missingId;
      }

      id = R.id.spinner_max_transfer_time;
      Spinner spinnerMaxTransferTime = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMaxTransferTime == null) {
        break missingId;
      }

      id = R.id.spinner_max_transfer_time_begin_end;
      Spinner spinnerMaxTransferTimeBeginEnd = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMaxTransferTimeBeginEnd == null) {
        break missingId;
      }

      id = R.id.spinner_min_interchange_time;
      Spinner spinnerMinInterchangeTime = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMinInterchangeTime == null) {
        break missingId;
      }

      // The lookup's result is cast to TableLayout on assignment, so a view of another type under
      // this ID throws ClassCastException rather than returning null.
      id = R.id.subcontent;
      TableLayout subcontent = ViewBindings.findChildViewById(rootView, id);
      if (subcontent == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      return new FjExtParamContentTimesBinding((LinearLayout) rootView, btnExpand, iconExpand,
          spinnerMaxTransferTime, spinnerMaxTransferTimeBeginEnd, spinnerMinInterchangeTime,
          subcontent, subtitle);
    }
    // getResourceName gives the full resource name, for example one ending in id/subtitle when the
    // last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
