/*
 * Binds the journey-parameter fragment layout to typed fields. inflate builds the view tree from
 * R.layout.fj_param_fragment, optionally adds it to a parent, and passes the root to bind. bind
 * looks up each required descendant by id and stops at the first one that is absent. The
 * constructor is private, so a binding exists only when bind found every view. Callers reach the
 * views through the public final fields and the root through getRoot.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.view.PaddedFrameLayout;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjParamExpanded;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Each instance refers to the views of the single tree passed to bind; working on another tree
 * needs a fresh call to bind.
 */
public final class FjParamFragmentBinding implements ViewBinding {
  /**
   * The tree's root, which is the same object as rootFragment, because bind passes the cast root
   * for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final ImageButton bpBtnMore;

  @NonNull
  public final TableRow bpDateTimeParent;

  @NonNull
  public final TextView bpDateTimeText;

  @NonNull
  public final TableLayout bpPathParent;

  @NonNull
  public final FloatingActionButton btnFindJourneys;

  @NonNull
  public final ImageButton btnMoreOptions;

  @NonNull
  public final FABProgressCircle fabProgressCircle;

  @NonNull
  public final View fjParamBgCenter;

  @NonNull
  public final TabLayout indicator;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final PaddedLinearLayout paramBase;

  @NonNull
  public final ParamDateTime paramDateTime;

  @NonNull
  public final FjParamExpanded paramExpanded;

  @NonNull
  public final FjParamPath paramPath;

  @NonNull
  public final RelativeLayout paramRoot;

  /**
   * Not found by lookup but taken from the root itself, so it is always the object getRoot
   * returns.
   */
  @NonNull
  public final CoordinatorLayout rootFragment;

  @NonNull
  public final PaddedFrameLayout rootIndicator;

  @NonNull
  public final LinearLayout rootPager;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout scrollViewChild;

  /**
   * Private, so instances come only from bind, which supplies views it has already checked for
   * null.
   */
  private FjParamFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull LinearLayout bottomPanel,
      @NonNull ImageButton bpBtnMore, @NonNull TableRow bpDateTimeParent,
      @NonNull TextView bpDateTimeText, @NonNull TableLayout bpPathParent,
      @NonNull FloatingActionButton btnFindJourneys, @NonNull ImageButton btnMoreOptions,
      @NonNull FABProgressCircle fabProgressCircle, @NonNull View fjParamBgCenter,
      @NonNull TabLayout indicator, @NonNull ViewPager pager,
      @NonNull PaddedLinearLayout paramBase, @NonNull ParamDateTime paramDateTime,
      @NonNull FjParamExpanded paramExpanded, @NonNull FjParamPath paramPath,
      @NonNull RelativeLayout paramRoot, @NonNull CoordinatorLayout rootFragment,
      @NonNull PaddedFrameLayout rootIndicator, @NonNull LinearLayout rootPager,
      @NonNull NestedScrollView scrollView, @NonNull LinearLayout scrollViewChild) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomPanel = bottomPanel;
    this.bpBtnMore = bpBtnMore;
    this.bpDateTimeParent = bpDateTimeParent;
    this.bpDateTimeText = bpDateTimeText;
    this.bpPathParent = bpPathParent;
    this.btnFindJourneys = btnFindJourneys;
    this.btnMoreOptions = btnMoreOptions;
    this.fabProgressCircle = fabProgressCircle;
    this.fjParamBgCenter = fjParamBgCenter;
    this.indicator = indicator;
    this.pager = pager;
    this.paramBase = paramBase;
    this.paramDateTime = paramDateTime;
    this.paramExpanded = paramExpanded;
    this.paramPath = paramPath;
    this.paramRoot = paramRoot;
    this.rootFragment = rootFragment;
    this.rootIndicator = rootIndicator;
    this.rootPager = rootPager;
    this.scrollView = scrollView;
    this.scrollViewChild = scrollViewChild;
  }

  /**
   * Returns the CoordinatorLayout given to bind; when inflate did not attach, the caller places
   * this view in the hierarchy.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes have nothing to resolve against and
   * the caller must add the root itself.
   */
  @NonNull
  public static FjParamFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FjParamFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that a given parent still supplies LayoutParams for the
    // root, while adding it stays a separate step below.
    View root = inflater.inflate(R.layout.fj_param_fragment, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the add, so if a view is missing the exception comes when the root is
    // already inside the parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the expected ids. It throws NullPointerException naming the
   * first missing id, and ClassCastException if the root is not a CoordinatorLayout or a found
   * view has a different type.
   */
  @NonNull
  public static FjParamFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // Lookups run in a fixed order, so when several views are absent the message names the
    // earliest one. For example, with both bottom_panel and pager missing, it reports
    // bottom_panel.
    missingId: {
      id = R.id.app_bar_layout;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself, and returns null instead of throwing when nothing matches.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottom_panel;
      LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.bp_btn_more;
      ImageButton bpBtnMore = ViewBindings.findChildViewById(rootView, id);
      if (bpBtnMore == null) {
        break missingId;
      }

      id = R.id.bp_date_time_parent;
      TableRow bpDateTimeParent = ViewBindings.findChildViewById(rootView, id);
      if (bpDateTimeParent == null) {
        break missingId;
      }

      id = R.id.bp_date_time_text;
      TextView bpDateTimeText = ViewBindings.findChildViewById(rootView, id);
      if (bpDateTimeText == null) {
        break missingId;
      }

      id = R.id.bp_path_parent;
      TableLayout bpPathParent = ViewBindings.findChildViewById(rootView, id);
      if (bpPathParent == null) {
        break missingId;
      }

      id = R.id.btn_find_journeys;
      FloatingActionButton btnFindJourneys = ViewBindings.findChildViewById(rootView, id);
      if (btnFindJourneys == null) {
        break missingId;
      }

      id = R.id.btn_more_options;
      ImageButton btnMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreOptions == null) {
        break missingId;
      }

      id = R.id.fab_progress_circle;
      FABProgressCircle fabProgressCircle = ViewBindings.findChildViewById(rootView, id);
      if (fabProgressCircle == null) {
        break missingId;
      }

      id = R.id.fj_param_bg_center;
      // Typed as plain View, so any widget carrying this id is accepted here.
      View fjParamBgCenter = ViewBindings.findChildViewById(rootView, id);
      if (fjParamBgCenter == null) {
        break missingId;
      }

      id = R.id.indicator;
      TabLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.param_base;
      PaddedLinearLayout paramBase = ViewBindings.findChildViewById(rootView, id);
      if (paramBase == null) {
        break missingId;
      }

      id = R.id.param_date_time;
      ParamDateTime paramDateTime = ViewBindings.findChildViewById(rootView, id);
      if (paramDateTime == null) {
        break missingId;
      }

      id = R.id.param_expanded;
      FjParamExpanded paramExpanded = ViewBindings.findChildViewById(rootView, id);
      if (paramExpanded == null) {
        break missingId;
      }

      id = R.id.param_path;
      FjParamPath paramPath = ViewBindings.findChildViewById(rootView, id);
      if (paramPath == null) {
        break missingId;
      }

      id = R.id.param_root;
      RelativeLayout paramRoot = ViewBindings.findChildViewById(rootView, id);
      if (paramRoot == null) {
        break missingId;
      }

      // The root itself carries this view, and a child search cannot find it, so it is cast
      // directly instead of being looked up.
      CoordinatorLayout rootFragment = (CoordinatorLayout) rootView;

      id = R.id.root_indicator;
      PaddedFrameLayout rootIndicator = ViewBindings.findChildViewById(rootView, id);
      if (rootIndicator == null) {
        break missingId;
      }

      id = R.id.root_pager;
      LinearLayout rootPager = ViewBindings.findChildViewById(rootView, id);
      if (rootPager == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.scroll_view_child;
      LinearLayout scrollViewChild = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewChild == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root goes in twice, as rootView and as
      // rootFragment.
      return new FjParamFragmentBinding((CoordinatorLayout) rootView, appBarLayout, bottomPanel,
          bpBtnMore, bpDateTimeParent, bpDateTimeText, bpPathParent, btnFindJourneys,
          btnMoreOptions, fabProgressCircle, fjParamBgCenter, indicator, pager, paramBase,
          paramDateTime, paramExpanded, paramPath, paramRoot, rootFragment, rootIndicator,
          rootPager, scrollView, scrollViewChild);
    }
    // id still holds the value from the failed step; getResourceName turns it into a
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing a required id therefore fails here at bind time instead of at a later field
    // access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
