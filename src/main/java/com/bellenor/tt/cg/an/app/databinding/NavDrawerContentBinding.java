/*
 * Binds a layout whose root is a ScrimStatusBarNestedScrollView and hands out typed references to
 * its buttons, radio buttons, radio group and inner LinearLayout. Both inflate overloads build the
 * view tree and pass its root to bind. bind looks up each child by resource ID in a fixed order
 * and stops at the first one it cannot find. Only a complete set of views produces a binding; any
 * gap ends in a NullPointerException that names the missing ID.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.ScrimStatusBarNestedScrollView;

public final class NavDrawerContentBinding implements ViewBinding {
  @NonNull
  private final ScrimStatusBarNestedScrollView rootView;

  @NonNull
  public final Button about;

  /**
   * Same object as rootView: bind fills it by casting the root rather than by a lookup, so
   * drawerContent and getRoot() are one view.
   */
  @NonNull
  public final ScrimStatusBarNestedScrollView drawerContent;

  @NonNull
  public final RadioButton journeys;

  @NonNull
  public final RadioButton map;

  @NonNull
  public final RadioButton onlineInfo;

  @NonNull
  public final RadioGroup rgDrawerFuncs;

  @NonNull
  public final LinearLayout rootDrawer;

  @NonNull
  public final RadioButton routes;

  @NonNull
  public final Button settings;

  @NonNull
  public final RadioButton stations;

  @NonNull
  public final Button ttManager;

  private NavDrawerContentBinding(@NonNull ScrimStatusBarNestedScrollView rootView,
      @NonNull Button about, @NonNull ScrimStatusBarNestedScrollView drawerContent,
      @NonNull RadioButton journeys, @NonNull RadioButton map, @NonNull RadioButton onlineInfo,
      @NonNull RadioGroup rgDrawerFuncs, @NonNull LinearLayout rootDrawer,
      @NonNull RadioButton routes, @NonNull Button settings, @NonNull RadioButton stations,
      @NonNull Button ttManager) {
    this.rootView = rootView;
    this.about = about;
    this.drawerContent = drawerContent;
    this.journeys = journeys;
    this.map = map;
    this.onlineInfo = onlineInfo;
    this.rgDrawerFuncs = rgDrawerFuncs;
    this.rootDrawer = rootDrawer;
    this.routes = routes;
    this.settings = settings;
    this.stations = stations;
    this.ttManager = ttManager;
  }

  @Override
  @NonNull
  public ScrimStatusBarNestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the returned tree has no parent and is not added
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavDrawerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so parent only supplies layout parameters. addView does
    // the attaching, which means parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.nav_drawer_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavDrawerContentBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first absent view. If
    // journeys and map were both missing, the block would stop at journeys, map would never be
    // searched, and the message would name journeys.
    missingId: {
      id = R.id.about;
      Button about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      // Cast instead of lookup because the drawer content is the root itself; a root of another
      // type throws ClassCastException here.
      ScrimStatusBarNestedScrollView drawerContent = (ScrimStatusBarNestedScrollView) rootView;

      id = R.id.journeys;
      RadioButton journeys = ViewBindings.findChildViewById(rootView, id);
      if (journeys == null) {
        break missingId;
      }

      id = R.id.map;
      RadioButton map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.online_info;
      RadioButton onlineInfo = ViewBindings.findChildViewById(rootView, id);
      if (onlineInfo == null) {
        break missingId;
      }

      id = R.id.rg_drawer_funcs;
      RadioGroup rgDrawerFuncs = ViewBindings.findChildViewById(rootView, id);
      if (rgDrawerFuncs == null) {
        break missingId;
      }

      id = R.id.root_drawer;
      LinearLayout rootDrawer = ViewBindings.findChildViewById(rootView, id);
      if (rootDrawer == null) {
        break missingId;
      }

      id = R.id.routes;
      RadioButton routes = ViewBindings.findChildViewById(rootView, id);
      if (routes == null) {
        break missingId;
      }

      id = R.id.settings;
      Button settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.stations;
      RadioButton stations = ViewBindings.findChildViewById(rootView, id);
      if (stations == null) {
        break missingId;
      }

      id = R.id.tt_manager;
      Button ttManager = ViewBindings.findChildViewById(rootView, id);
      if (ttManager == null) {
        break missingId;
      }

      // Reached only after all ten lookups return a view.
      return new NavDrawerContentBinding((ScrimStatusBarNestedScrollView) rootView, about,
          drawerContent, journeys, map, onlineInfo, rgDrawerFuncs, rootDrawer, routes, settings,
          stations, ttManager);
    }
    // getResourceName turns the numeric ID into its readable package:type/name form for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
