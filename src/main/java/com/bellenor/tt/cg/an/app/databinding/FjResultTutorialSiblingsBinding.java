/*
 * Gives typed access to the views of the siblings tutorial layout, whose root is a ScrollView.
 * inflate creates the layout and adds it to parent only when asked. bind then looks up
 * btn_understand, content_root, text and title by id and stops at the first one missing. The
 * ScrollView root is cast only after all four lookups succeed, and the binding holds every view or
 * is never built.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.app.R;

public final class FjResultTutorialSiblingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnUnderstand;

  @NonNull
  public final BoundedLinearLayout contentRoot;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  private FjResultTutorialSiblingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnUnderstand, @NonNull BoundedLinearLayout contentRoot,
      @NonNull TextView text, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnUnderstand = btnUnderstand;
    this.contentRoot = contentRoot;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FjResultTutorialSiblingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout params are not built from a container, and the caller
    // must attach the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjResultTutorialSiblingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives layout params suited to parent, and the
    // layout's own ScrollView root is what reaches bind.
    View root = inflater.inflate(R.layout.fj_result_tutorial_siblings, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FjResultTutorialSiblingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Lookups run as btn_understand, content_root, text, title. If both text and title are
    // missing, the error names text.
    missingId: {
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

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast comes last, so a root that is not a ScrollView throws ClassCastException only
      // when every child has been found.
      return new FjResultTutorialSiblingsBinding((ScrollView) rootView, btnUnderstand, contentRoot,
          text, title);
    }
    // Only a break reaches this point, and id is the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
