/*
 * Binds a screen layout rooted in a CoordinatorLayout: an app bar, an image button, a
 * CheckableLinearLayout, several ParamPlace, ParamDateTime and PaddedLinearLayout views, and a
 * RecyclerView. inflate builds the tree and passes its root to bind. bind looks up twelve children
 * by id in a fixed order and throws naming the first one missing. The thirteenth field,
 * rootCoordinator, is the root itself, so getRoot() and rootCoordinator return the same object,
 * and every public field is non-null once a binding exists.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlace;
import com.google.android.material.appbar.AppBarLayout;

public final class FdPreviewFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageButton btnMoreOptions;

  @NonNull
  public final CheckableLinearLayout chbGroupByStops;

  @NonNull
  public final PaddedLinearLayout paramBase;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View paramBaseShadow;

  @NonNull
  public final View paramBgCenter;

  @NonNull
  public final ParamDateTime paramDateTime;

  /**
   * paramDir and paramPlace share the ParamPlace type and differ only by the id each is found
   * under.
   */
  @NonNull
  public final ParamPlace paramDir;

  @NonNull
  public final PaddedLinearLayout paramExpanded;

  @NonNull
  public final ParamPlace paramPlace;

  @NonNull
  public final RelativeLayout paramRoot;

  @NonNull
  public final RecyclerView recyclerView1;

  /**
   * Same object as rootView; it is not looked up by id.
   */
  @NonNull
  public final CoordinatorLayout rootCoordinator;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every argument.
   */
  private FdPreviewFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull ImageButton btnMoreOptions,
      @NonNull CheckableLinearLayout chbGroupByStops, @NonNull PaddedLinearLayout paramBase,
      @NonNull View paramBaseShadow, @NonNull View paramBgCenter,
      @NonNull ParamDateTime paramDateTime, @NonNull ParamPlace paramDir,
      @NonNull PaddedLinearLayout paramExpanded, @NonNull ParamPlace paramPlace,
      @NonNull RelativeLayout paramRoot, @NonNull RecyclerView recyclerView1,
      @NonNull CoordinatorLayout rootCoordinator) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnMoreOptions = btnMoreOptions;
    this.chbGroupByStops = chbGroupByStops;
    this.paramBase = paramBase;
    this.paramBaseShadow = paramBaseShadow;
    this.paramBgCenter = paramBgCenter;
    this.paramDateTime = paramDateTime;
    this.paramDir = paramDir;
    this.paramExpanded = paramExpanded;
    this.paramPlace = paramPlace;
    this.paramRoot = paramRoot;
    this.recyclerView1 = recyclerView1;
    this.rootCoordinator = rootCoordinator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdPreviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FdPreviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so this returns the CoordinatorLayout root instead of the parent; a
    // non-null parent still gives it layout params.
    View root = inflater.inflate(R.layout.fd_preview_fragment, parent, false);
    if (attachToParent) {
      // parent must be non-null here, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdPreviewFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.app_bar_layout;
      // findChildViewById searches below rootView and returns null when nothing has the id. A view
      // that has the id but another class throws ClassCastException on assignment rather than
      // being reported.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btn_more_options;
      ImageButton btnMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreOptions == null) {
        break missingId;
      }

      id = R.id.chb_group_by_stops;
      CheckableLinearLayout chbGroupByStops = ViewBindings.findChildViewById(rootView, id);
      if (chbGroupByStops == null) {
        break missingId;
      }

      id = R.id.param_base;
      PaddedLinearLayout paramBase = ViewBindings.findChildViewById(rootView, id);
      if (paramBase == null) {
        break missingId;
      }

      id = R.id.param_base_shadow;
      View paramBaseShadow = ViewBindings.findChildViewById(rootView, id);
      if (paramBaseShadow == null) {
        break missingId;
      }

      id = R.id.param_bg_center;
      View paramBgCenter = ViewBindings.findChildViewById(rootView, id);
      if (paramBgCenter == null) {
        break missingId;
      }

      id = R.id.param_date_time;
      ParamDateTime paramDateTime = ViewBindings.findChildViewById(rootView, id);
      if (paramDateTime == null) {
        break missingId;
      }

      id = R.id.param_dir;
      ParamPlace paramDir = ViewBindings.findChildViewById(rootView, id);
      if (paramDir == null) {
        break missingId;
      }

      id = R.id.param_expanded;
      PaddedLinearLayout paramExpanded = ViewBindings.findChildViewById(rootView, id);
      if (paramExpanded == null) {
        break missingId;
      }

      id = R.id.param_place;
      ParamPlace paramPlace = ViewBindings.findChildViewById(rootView, id);
      if (paramPlace == null) {
        break missingId;
      }

      id = R.id.param_root;
      RelativeLayout paramRoot = ViewBindings.findChildViewById(rootView, id);
      if (paramRoot == null) {
        break missingId;
      }

      id = R.id.recycler_view1;
      // recycler_view1 is checked last, so its absence is reported only when every other id was
      // found.
      RecyclerView recyclerView1 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView1 == null) {
        break missingId;
      }

      // The root's own entry is a cast, not a lookup, since findChildViewById starts below
      // rootView. A root of another type throws ClassCastException here, after all twelve lookups.
      CoordinatorLayout rootCoordinator = (CoordinatorLayout) rootView;

      return new FdPreviewFragmentBinding((CoordinatorLayout) rootView, appBarLayout, btnMoreOptions,
          chbGroupByStops, paramBase, paramBaseShadow, paramBgCenter, paramDateTime, paramDir,
          paramExpanded, paramPlace, paramRoot, recyclerView1, rootCoordinator);
    }
    // Example: if both param_dir and recycler_view1 are missing, id still holds R.id.param_dir
    // when the block is left, so only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
