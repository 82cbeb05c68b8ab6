/*
 * Binds a layout whose root is a LinearLayout with two buttons and a message TextView. Both
 * inflate overloads build the tree and pass its root to bind. bind looks up the three children by
 * ID in order and returns a binding only if all are present. The first missing one ends in a
 * NullPointerException carrying its resource name.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;

public final class RateMailDialogActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRateApp;

  @NonNull
  public final Button btnReportProblem;

  @NonNull
  public final TextView sdlMessage;

  private RateMailDialogActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnRateApp, @NonNull Button btnReportProblem,
      @NonNull TextView sdlMessage) {
    this.rootView = rootView;
    this.btnRateApp = btnRateApp;
    this.btnReportProblem = btnReportProblem;
    this.sdlMessage = sdlMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RateMailDialogActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the returned tree stands alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RateMailDialogActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; addView does when asked, so parent must be non-null in that
    // case.
    View root = inflater.inflate(R.layout.rate_mail_dialog_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RateMailDialogActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btn_rate_app;
      Button btnRateApp = ViewBindings.findChildViewById(rootView, id);
      if (btnRateApp == null) {
        break missingId;
      }

      id = R.id.btn_report_problem;
      Button btnReportProblem = ViewBindings.findChildViewById(rootView, id);
      if (btnReportProblem == null) {
        break missingId;
      }

      // If only this view is absent, both buttons are found first and the error names
      // sdl__message.
      id = R.id.sdl__message;
      TextView sdlMessage = ViewBindings.findChildViewById(rootView, id);
      if (sdlMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new RateMailDialogActivityBinding((LinearLayout) rootView, btnRateApp,
          btnReportProblem, sdlMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
