/*
 * Binds a layout whose root is a FrameLayout holding one NotificationPopup, found by its ID. The
 * inflate overloads build the tree and defer to bind, which either returns a complete binding or
 * throws a NullPointerException naming the missing ID.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.NotificationPopup;

public final class NavDrawerNotificaitonPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NotificationPopup notificationPopup;

  private NavDrawerNotificaitonPopupBinding(@NonNull FrameLayout rootView,
      @NonNull NotificationPopup notificationPopup) {
    this.rootView = rootView;
    this.notificationPopup = notificationPopup;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerNotificaitonPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the tree comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavDrawerNotificaitonPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView, so a null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.nav_drawer_notificaiton_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavDrawerNotificaitonPopupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Setting id before the lookup lets the code after the block report which view was absent;
    // here only notification_popup can be.
    missingId: {
      id = R.id.notification_popup;
      NotificationPopup notificationPopup = ViewBindings.findChildViewById(rootView, id);
      if (notificationPopup == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException.
      return new NavDrawerNotificaitonPopupBinding((FrameLayout) rootView, notificationPopup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
