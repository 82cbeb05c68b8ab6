/*
 * Binds the snapshots tutorial layout fj_detail_tutorial_snapshots: a ScrollView root with a
 * background view, a button, a BoundedLinearLayout content container and an image. inflate creates
 * the tree and passes it to bind, which resolves the four IDs in order. A null lookup jumps out of
 * the labelled block and ends in a NullPointerException naming that ID. On success, bind casts the
 * root to ScrollView and constructs the binding.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class FjDetailTutorialSnapshotsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as plain View, so only View methods are available through this field without a cast.
   */
  @NonNull
  public final View bgView;

  @NonNull
  public final Button btnUnderstand;

  @NonNull
  public final BoundedLinearLayout contentRoot;

  @NonNull
  public final ImageView tutorialCircle;

  private FjDetailTutorialSnapshotsBinding(@NonNull ScrollView rootView, @NonNull View bgView,
      @NonNull Button btnUnderstand, @NonNull BoundedLinearLayout contentRoot,
      @NonNull ImageView tutorialCircle) {
    this.rootView = rootView;
    this.bgView = bgView;
    this.btnUnderstand = btnUnderstand;
    this.contentRoot = contentRoot;
    this.tutorialCircle = tutorialCircle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjDetailTutorialSnapshotsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjDetailTutorialSnapshotsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView afterwards, so bind receives the layout root; a null parent
    // with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fj_detail_tutorial_snapshots, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjDetailTutorialSnapshotsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters only for the error: if bg_view and btn_understand are both absent, the
      // message names bg_view.
      id = R.id.bg_view;
      View bgView = ViewBindings.findChildViewById(rootView, id);
      if (bgView == null) {
        break missingId;
      }

      id = R.id.btn_understand;
      Button btnUnderstand = ViewBindings.findChildViewById(rootView, id);
      if (btnUnderstand == null) {
        break missingId;
      }

      id = R.id.content_root;
      BoundedLinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.tutorial_circle;
      ImageView tutorialCircle = ViewBindings.findChildViewById(rootView, id);
      if (tutorialCircle == null) {
        break missingId;
      }

      return new FjDetailTutorialSnapshotsBinding((ScrollView) rootView, bgView, btnUnderstand,
          contentRoot, tutorialCircle);
    }
    // id still holds the failed lookup, so getResourceName turns it into the readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
