/*
 * Binds a snapshot layout rooted in a LinearLayout, with two ColoredTextView and two TextView
 * children. inflate builds the tree and passes its root to bind. bind fetches txt_dir, txt_line,
 * txt_stop and txt_time in that order, throws naming the first id that is missing, and otherwise
 * wraps all four with the root.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ColoredTextView;

public final class FdDetailStopSnapshotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColoredTextView txtDir;

  @NonNull
  public final TextView txtLine;

  @NonNull
  public final ColoredTextView txtStop;

  @NonNull
  public final TextView txtTime;

  private FdDetailStopSnapshotBinding(@NonNull LinearLayout rootView,
      @NonNull ColoredTextView txtDir, @NonNull TextView txtLine, @NonNull ColoredTextView txtStop,
      @NonNull TextView txtTime) {
    this.rootView = rootView;
    this.txtDir = txtDir;
    this.txtLine = txtLine;
    this.txtStop = txtStop;
    this.txtTime = txtTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdDetailStopSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdDetailStopSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the snapshot's own root is returned. Attaching, when requested,
    // happens by hand and requires a non-null parent.
    View root = inflater.inflate(R.layout.fd_detail_stop_snapshot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdDetailStopSnapshotBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.txt_dir;
      // The lookup's result is cast to the declared type on assignment. A view with this id that
      // is not a ColoredTextView therefore throws ClassCastException instead of being reported as
      // missing.
      ColoredTextView txtDir = ViewBindings.findChildViewById(rootView, id);
      if (txtDir == null) {
        break missingId;
      }

      id = R.id.txt_line;
      TextView txtLine = ViewBindings.findChildViewById(rootView, id);
      if (txtLine == null) {
        break missingId;
      }

      id = R.id.txt_stop;
      ColoredTextView txtStop = ViewBindings.findChildViewById(rootView, id);
      if (txtStop == null) {
        break missingId;
      }

      id = R.id.txt_time;
      TextView txtTime = ViewBindings.findChildViewById(rootView, id);
      if (txtTime == null) {
        break missingId;
      }

      // Reached only when all four children exist; the root must also be a LinearLayout or the
      // cast throws.
      return new FdDetailStopSnapshotBinding((LinearLayout) rootView, txtDir, txtLine, txtStop,
          txtTime);
    }
    // getResourceName turns the int id back into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
