/*
 * Binds fj_ext_param_checkbox, whose root is one CheckBox returned by getRoot. inflate builds it,
 * and bind only null-checks and casts, so there are no child IDs and no missing-view error.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjExtParamCheckboxBinding implements ViewBinding {
  @NonNull
  private final CheckBox rootView;

  private FjExtParamCheckboxBinding(@NonNull CheckBox rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static FjExtParamCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjExtParamCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_ext_param_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjExtParamCheckboxBinding bind(@NonNull View rootView) {
    // Without this check a null would cast cleanly and be stored; here it throws with the message
    // "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type fails this cast with ClassCastException.
    return new FjExtParamCheckboxBinding((CheckBox) rootView);
  }
}
