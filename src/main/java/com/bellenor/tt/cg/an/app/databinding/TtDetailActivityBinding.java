/*
 * Binds the inflated detail screen: a LinearLayout root with twenty-one required children. These
 * are three buttons, an ImageView, a ScrollView, a LoadingView, a ProgressBar, five layout
 * containers, a TableLayout and eight TextViews. inflate builds the tree and calls bind, which
 * looks up every child by ID in alphabetical order and constructs the binding only if all are
 * present. A single absent view makes bind throw a NullPointerException naming that view, so no
 * instance ever has null fields.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.app.R;

/**
 * A view binding for the layout <b>{@code tt_detail_activity}</b>.
 *
 * @see R.layout#tt_detail_activity
 */
public final class TtDetailActivityBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot as a LinearLayout; the other twenty-one fields are all
   * found beneath it.
   */
  private final LinearLayout rootView;

  /**
   * This is an ImageButton, unlike btnDelete and btnDownload, which are plain Buttons. The
   * declared type fixes what bind casts the found view to.
   */
  public final ImageButton btnCancelDownload;

  public final Button btnDelete;

  public final Button btnDownload;

  public final ImageView icon;

  /**
   * loadedView and loadingView are separate required views, and bind fails if either is absent.
   */
  public final ScrollView loadedView;

  public final LoadingView loadingView;

  public final ProgressBar progressBarDownload;

  public final LinearLayout rootAvailableLicenses;

  /**
   * A RelativeLayout, the only container among the five root-prefixed fields that is not a
   * LinearLayout.
   */
  public final RelativeLayout rootDownloadProgress;

  public final LinearLayout rootProvider;

  public final LinearLayout rootValidity;

  public final LinearLayout rootVersion;

  /**
   * Looked up independently of btnDelete and btnDownload; bind does not check which container
   * holds those buttons.
   */
  public final TableLayout tableButtons;

  public final TextView title;

  public final TextView txtDesc;

  public final TextView txtLicense;

  public final TextView txtProgress;

  public final TextView txtProvider;

  public final TextView txtUpdateState;

  public final TextView txtValidity;

  public final TextView txtVersion;

  /**
   * Private, so instances come only from bind, which supplies views already checked for null. The
   * parameter order matches both the field declarations and the lookup order.
   */
  private TtDetailActivityBinding(LinearLayout rootView, ImageButton btnCancelDownload,
      Button btnDelete, Button btnDownload, ImageView icon, ScrollView loadedView,
      LoadingView loadingView, ProgressBar progressBarDownload, LinearLayout rootAvailableLicenses,
      RelativeLayout rootDownloadProgress, LinearLayout rootProvider, LinearLayout rootValidity,
      LinearLayout rootVersion, TableLayout tableButtons, TextView title, TextView txtDesc,
      TextView txtLicense, TextView txtProgress, TextView txtProvider, TextView txtUpdateState,
      TextView txtValidity, TextView txtVersion) {
    this.rootView = rootView;
    this.btnCancelDownload = btnCancelDownload;
    this.btnDelete = btnDelete;
    this.btnDownload = btnDownload;
    this.icon = icon;
    this.loadedView = loadedView;
    this.loadingView = loadingView;
    this.progressBarDownload = progressBarDownload;
    this.rootAvailableLicenses = rootAvailableLicenses;
    this.rootDownloadProgress = rootDownloadProgress;
    this.rootProvider = rootProvider;
    this.rootValidity = rootValidity;
    this.rootVersion = rootVersion;
    this.tableButtons = tableButtons;
    this.title = title;
    this.txtDesc = txtDesc;
    this.txtLicense = txtLicense;
    this.txtProgress = txtProgress;
    this.txtProvider = txtProvider;
    this.txtUpdateState = txtUpdateState;
    this.txtValidity = txtValidity;
    this.txtVersion = txtVersion;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TtDetailActivityBinding inflate(LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the caller must place the returned root itself.
    return inflate(inflater, null, false);
  }

  public static TtDetailActivityBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The third argument is always false so that the inflater returns the layout root instead of
    // the parent. Attaching happens below, and only when requested.
    View root = inflater.inflate(R.layout.tt_detail_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TtDetailActivityBinding bind(View rootView) {
    // Updated before each of the twenty-one lookups, so after a break it holds exactly the ID that
    // failed.
    int id;
    missingId: {
      id = R.id.btn_cancel_download;
      ImageButton btnCancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelDownload == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_download;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.loaded_view;
      ScrollView loadedView = ViewBindings.findChildViewById(rootView, id);
      if (loadedView == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // progressBarDownload and txtProgress are independent lookups; if either is missing, bind
      // aborts.
      id = R.id.progress_bar_download;
      ProgressBar progressBarDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDownload == null) {
        break missingId;
      }

      id = R.id.root_available_licenses;
      LinearLayout rootAvailableLicenses = ViewBindings.findChildViewById(rootView, id);
      if (rootAvailableLicenses == null) {
        break missingId;
      }

      id = R.id.root_download_progress;
      RelativeLayout rootDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (rootDownloadProgress == null) {
        break missingId;
      }

      id = R.id.root_provider;
      LinearLayout rootProvider = ViewBindings.findChildViewById(rootView, id);
      if (rootProvider == null) {
        break missingId;
      }

      id = R.id.root_validity;
      LinearLayout rootValidity = ViewBindings.findChildViewById(rootView, id);
      if (rootValidity == null) {
        break missingId;
      }

      id = R.id.root_version;
      LinearLayout rootVersion = ViewBindings.findChildViewById(rootView, id);
      if (rootVersion == null) {
        break missingId;
      }

      id = R.id.table_buttons;
      TableLayout tableButtons = ViewBindings.findChildViewById(rootView, id);
      if (tableButtons == null) {
        break missingId;
      }

      // title uses a bare ID, like icon. The search is confined to rootView's subtree, so the same
      // name in other layouts does not interfere.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_desc;
      TextView txtDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtDesc == null) {
        break missingId;
      }

      id = R.id.txt_license;
      TextView txtLicense = ViewBindings.findChildViewById(rootView, id);
      if (txtLicense == null) {
        break missingId;
      }

      id = R.id.txt_progress;
      TextView txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      id = R.id.txt_provider;
      TextView txtProvider = ViewBindings.findChildViewById(rootView, id);
      if (txtProvider == null) {
        break missingId;
      }

      id = R.id.txt_update_state;
      TextView txtUpdateState = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateState == null) {
        break missingId;
      }

      id = R.id.txt_validity;
      TextView txtValidity = ViewBindings.findChildViewById(rootView, id);
      if (txtValidity == null) {
        break missingId;
      }

      // Example: if only txt_version is absent, the first twenty lookups succeed and the message
      // names txt_version, the last ID tried.
      id = R.id.txt_version;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The root cast fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new TtDetailActivityBinding((LinearLayout) rootView, btnCancelDownload, btnDelete,
          btnDownload, icon, loadedView, loadingView, progressBarDownload, rootAvailableLicenses,
          rootDownloadProgress, rootProvider, rootValidity, rootVersion, tableButtons, title,
          txtDesc, txtLicense, txtProgress, txtProvider, txtUpdateState, txtValidity, txtVersion);
    }
    // All twenty-one checks share this failure path. getResourceName converts id to its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
