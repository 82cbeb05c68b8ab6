/*
 * Binds the journey-item layout, whose root view is itself a FjResultJourney, so binding needs no
 * child lookups. inflate creates the layout, adds it to parent only when asked, and hands the root
 * to bind, which wraps it. getRoot and fjResultJourney return the same view.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjResultJourney;

public final class FjResultItemJourneyBinding implements ViewBinding {
  @NonNull
  private final FjResultJourney rootView;

  @NonNull
  public final FjResultJourney fjResultJourney;

  private FjResultItemJourneyBinding(@NonNull FjResultJourney rootView,
      @NonNull FjResultJourney fjResultJourney) {
    this.rootView = rootView;
    this.fjResultJourney = fjResultJourney;
  }

  @Override
  @NonNull
  public FjResultJourney getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultItemJourneyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultItemJourneyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_result_item_journey, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultItemJourneyBinding bind(@NonNull View rootView) {
    // A Java cast lets null through, so without this check a null root would end up in both
    // fields; instead it fails here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the view passed in is not a FjResultJourney.
    FjResultJourney fjResultJourney = (FjResultJourney) rootView;

    return new FjResultItemJourneyBinding((FjResultJourney) rootView, fjResultJourney);
  }
}
