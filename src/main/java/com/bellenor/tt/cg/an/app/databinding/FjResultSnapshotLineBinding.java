/*
 * Binds the snapshot-line layout, whose whole content is a single TextView. That TextView is both
 * the root and the text field, so bind only checks for null and casts. inflate creates the layout,
 * attaches it to parent only on request, and then binds the result.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bellenor.tt.cg.an.app.R;

public final class FjResultSnapshotLineBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  private FjResultSnapshotLineBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultSnapshotLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultSnapshotLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fj_result_snapshot_line, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultSnapshotLineBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast and fill both fields with null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text and rootView are one object, so changes made through text act on the root.
    TextView text = (TextView) rootView;

    return new FjResultSnapshotLineBinding((TextView) rootView, text);
  }
}
