/*
 * Binds fj_detail_trip_train_exit_coach, whose root is one ImageView, and exposes it only through
 * getRoot. inflate builds the view, and bind null-checks and casts it without looking up any child
 * IDs.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjDetailTripTrainExitCoachBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  /**
   * Holds only the root, since bind looks up no children.
   */
  private FjDetailTripTrainExitCoachBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailTripTrainExitCoachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailTripTrainExitCoachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_detail_trip_train_exit_coach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailTripTrainExitCoachBinding bind(@NonNull View rootView) {
    // Casting null would pass unnoticed and store null, so this check throws first with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated or supplied root is not an ImageView.
    return new FjDetailTripTrainExitCoachBinding((ImageView) rootView);
  }
}
