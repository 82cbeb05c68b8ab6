/*
 * Binds the snapshot layout, whose root is a LinearLayout with no children addressed by id. The
 * binding therefore exposes only getRoot. inflate creates the layout, adds it to parent only when
 * attachToParent is true, and hands the root to bind.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjResultSnapshotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FjResultSnapshotBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_result_snapshot, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultSnapshotBinding bind(@NonNull View rootView) {
    // Stops a null root from being stored, since the cast below would accept null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root passed in is not a LinearLayout.
    return new FjResultSnapshotBinding((LinearLayout) rootView);
  }
}
