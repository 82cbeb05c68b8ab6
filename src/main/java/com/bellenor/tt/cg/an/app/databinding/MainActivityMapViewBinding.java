/*
 * Binds the map-view layout, whose root is itself a MapView, so no child lookup happens. inflate
 * loads the layout and bind casts the root, which leaves rootView and mapView pointing at the same
 * object.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;
import com.google.android.gms.maps.MapView;

public final class MainActivityMapViewBinding implements ViewBinding {
  @NonNull
  private final MapView rootView;

  @NonNull
  public final MapView mapView;

  private MainActivityMapViewBinding(@NonNull MapView rootView, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public MapView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityMapViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityMapViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the attach flag false, the inflated MapView, not the parent, reaches bind, so the cast
    // below sees the layout root.
    View root = inflater.inflate(R.layout.main_activity_map_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityMapViewBinding bind(@NonNull View rootView) {
    // This check raises a NullPointerException named after the argument, for callers that ignore
    // the annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the given view is not a MapView, this cast fails with ClassCastException.
    MapView mapView = (MapView) rootView;

    return new MainActivityMapViewBinding((MapView) rootView, mapView);
  }
}
