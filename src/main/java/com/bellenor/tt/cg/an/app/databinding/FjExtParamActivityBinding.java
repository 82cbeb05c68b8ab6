/*
 * Binds the extended-parameters layout fj_ext_param_activity: a LinearLayout root holding one
 * PaddedLinearLayout referenced as cardsParent. bind performs that single lookup and either builds
 * the binding or throws a NullPointerException naming cards_parent. Both inflate overloads end in
 * bind.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class FjExtParamActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the only child reference kept, so any other view in the layout must be reached through
   * it or through the root.
   */
  @NonNull
  public final PaddedLinearLayout cardsParent;

  private FjExtParamActivityBinding(@NonNull LinearLayout rootView,
      @NonNull PaddedLinearLayout cardsParent) {
    this.rootView = rootView;
    this.cardsParent = cardsParent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FjExtParamActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjExtParamActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_ext_param_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjExtParamActivityBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup, the only ID the exception can name is cards_parent.
    missingId: {
      id = R.id.cards_parent;
      PaddedLinearLayout cardsParent = ViewBindings.findChildViewById(rootView, id);
      if (cardsParent == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FjExtParamActivityBinding((LinearLayout) rootView, cardsParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
