/*
 * Shows the detail screen for one catalogue node (a timetable, a combination of timetables or a
 * package), picked by the "nodeIdent" intent extra, and lets the user download, update, cancel,
 * delete or buy a license for it. Nothing is drawn until two inputs are both present: the local
 * timetable infos from the common db and the catalogue from TtCatalogueDb. refreshCompleteState
 * fetches whichever is missing through named background tasks; once both are present it builds a
 * CommonParams snapshot for the node. The change receivers registered in onStart all lead into
 * refreshCompleteState. Download state events go to a separate observer that redraws only the
 * progress bar when it can, and the whole button row when the snapshot or download set changed.
 */
package com.bellenor.tt.transit.android.activity;

import static com.bellenor.liban.task.TaskErrors.BaseError.isBaseError;
import static com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils.getDateToStringWithYear;
import static com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils.getMegabytesProgress;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bellenor.liban.base.EventObservable.EventObserver;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cpp.CppUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.BillingFragment.OnBillingFragmentChangedReceiver;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb.OnAvailTtInfosChangedReceiver;
import com.bellenor.tt.transit.android.db.LicenseDb.OnLicenseDbChangedReceiver;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.bellenor.tt.transit.android.db.TtCatalogueDb.OnTtCatalogueChangedReceiver;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.bellenor.tt.transit.android.download.DownloadCgManager;
import com.bellenor.tt.transit.android.download.DownloadCgProgressHelper;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsCombNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsNodeWithProduct;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsPackgNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTiResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtCatalogue;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;

public class TtDetailActivity extends BaseActivity implements ITaskResultListener, OnPromptDialogDone {

	/**
	 * onCreate reads the node ident back from the same "nodeIdent" extra, so both keys must stay
	 * equal.
	 */
	public static Intent createIntent(Context context, String nodeIdent) {
		return new Intent(context, TtDetailActivity.class)
				.putExtra("nodeIdent", nodeIdent);
	}


	/**
	 * Task names are the keys for the task handler: onTaskCompleted routes results by them, and
	 * cancelTask and containsTask take the same names, so a renamed constant must match in every
	 * call.
	 */
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	private static final String TASK_GET_TT_CATALOGUE = "TASK_GET_TT_CATALOGUE";
	/**
	 * Tag passed to PromptDialog.show and compared in onPromptDialogDone to recognise the delete
	 * confirmation.
	 */
	private static final String DIALOG_DELETE_TT = "DIALOG_DELETE_TT";

	/**
	 * Snapshot of everything the screen shows for the current node, rebuilt by one of the three
	 * createCommonParams overloads on each loaded refreshCompleteState. cgIdsDwn holds only the
	 * items that are missing or out of date, and cgIdsAll holds every item of the node. ttInfo is
	 * set only for a single timetable. The download observer compares progressHelper by identity
	 * to notice that a new snapshot has replaced the old one.
	 */
	private static class CommonParams {
		final String descHtml;
		final CgwsTtCatalogueData.CgwsBaseNode node;
		final TtInfo ttInfo;
		final boolean anyTtDownloaded;
		final boolean anyTtLeftToDownload;
		final boolean anyTtOutOfDate;
		final int serverVersion;
		final ImmutableList<DownloadCgInfo> cgIdsDwn;
		final ImmutableList<DownloadCgInfo> cgIdsAll;
		final DownloadCgProgressHelper progressHelper;

		public CommonParams(String descHtml, CgwsTtCatalogueData.CgwsBaseNode node, TtInfo ttInfo, boolean anyTtDownloaded, boolean anyTtLeftToDownload, boolean anyTtOutOfDate, int serverVersion, ImmutableList<DownloadCgInfo> cgIdsDwn, ImmutableList<DownloadCgInfo> cgIdsAll, DownloadCgProgressHelper progressHelper) {
			this.descHtml = descHtml;
			this.node = node;
			this.ttInfo = ttInfo;
			this.anyTtDownloaded = anyTtDownloaded;
			this.anyTtLeftToDownload = anyTtLeftToDownload;
			this.anyTtOutOfDate = anyTtOutOfDate;
			this.serverVersion = serverVersion;
			this.cgIdsDwn = cgIdsDwn;
			this.cgIdsAll = cgIdsAll;
			this.progressHelper = progressHelper;
		}
	}

	private static final String GA_CATEGORY = "TtDetail";
	private static final String GA_SCREEN_NAME = GA_CATEGORY;


	
	private Toolbar actionBar;
	private LoadingView loadingView;
	private View loadedView;
	private ImageView icon;
	private TextView title;
	private TextView txtDesc;
	private View rootProvider;
	private TextView txtProvider;
	private View rootVersion;
	private TextView txtVersion;
	private View rootValidity;
	private TextView txtValidity;
	private TextView txtUpdateState;
	private TableLayout tableButtons;
	private View btnDelete;
	private Button btnDownload;
	private View rootDownloadProgress;
	private View btnCancelDownload;
	private ProgressBar progressBarDownload;
	private TextView txtProgress;
	private TextView txtLicense;
	private ViewGroup rootAvailableLicenses;

	private String nodeIdent;
	private CgtContext gct;
	private TtCatalogueDb ttCatalogueDb;
	private DownloadCgManager downloadCgManager;
	/**
	 * Null until the catalogue and timetable infos have both been loaded once; every click handler
	 * and the download observer check it before use.
	 */
	private CommonParams commonParams;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWrappedWithNavDrawer(R.layout.tt_detail_activity, false, false, true);

		actionBar = findViewById(R.id.action_bar);
		loadingView = findViewById(R.id.loading_view);
		loadedView = findViewById(R.id.loaded_view);
		icon = findViewById(R.id.icon);
		title = findViewById(R.id.title);
		txtDesc = findViewById(R.id.txt_desc);
		rootProvider = findViewById(R.id.root_provider);
		txtProvider = findViewById(R.id.txt_provider);
		rootVersion = findViewById(R.id.root_version);
		txtVersion = findViewById(R.id.txt_version);
		rootValidity = findViewById(R.id.root_validity);
		txtValidity = findViewById(R.id.txt_validity);
		txtUpdateState = findViewById(R.id.txt_update_state);
		tableButtons = findViewById(R.id.table_buttons);
		btnDelete = findViewById(R.id.btn_delete);
		btnDownload = findViewById(R.id.btn_download);
		rootDownloadProgress = findViewById(R.id.root_download_progress);
		btnCancelDownload = findViewById(R.id.btn_cancel_download);
		progressBarDownload = findViewById(R.id.progress_bar_download);
		txtProgress = findViewById(R.id.txt_progress);
		txtLicense = findViewById(R.id.txt_license);
		rootAvailableLicenses = findViewById(R.id.root_available_licenses);

		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nodeIdent = getIntent().getStringExtra("nodeIdent");
		gct = CgtContext.get();
		ttCatalogueDb = gct.loadTtCatalogueDb();
		downloadCgManager = gct.getDownloadCgManager();

		getBillingFragment();

		// Registered here once, not in onStart, so it is not among the receivers removed in
		// onStop. Events that arrive before data is loaded go through the observer's fallback
		// branch.
		downloadCgManager.observeDownloadCgState(this, downloadCgStateObserver);

		btnDelete.setOnClickListener(v -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Delete", nodeIdent, 0);
			// The answer comes back through onPromptDialogDone under the DIALOG_DELETE_TT tag;
			// nothing is deleted here.
			PromptDialog.show(getSupportFragmentManager(), null, DIALOG_DELETE_TT, DIALOG_DELETE_TT, "", getString(R.string.tt_detail_confirm_delete_tt), true, true, true, null);
		});
		btnDownload.setOnClickListener(v -> {
			if (commonParams != null) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Download", nodeIdent, 0);
				// Only the items that are missing or out of date are queued. For a package
				// cgIdsDwn is empty, so this queues nothing.
				downloadCgManager.addDownloads(commonParams.cgIdsDwn, false);
			}
		});
		btnCancelDownload.setOnClickListener(v -> {
			if (commonParams != null) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:CancelDownload", nodeIdent, 0);
				// Cancelling works by key: the keys of the same cgIdsDwn list are gathered into a
				// set and removed in one call.
				HashSet<DownloadCgKey> s = new HashSet<>();
				for (DownloadCgInfo cgInfo : commonParams.cgIdsDwn)
					s.add(cgInfo.key);
				downloadCgManager.removeDownloadsByKeys(s);
			}
		});

		// refreshDownGuiProgressOnly passes the helper's progress value straight to this bar, so a
		// value of 2500 draws a quarter-full bar.
		progressBarDownload.setMax(10000);

		// Until the first run has finished, the navigation drawer stays locked closed.
		if (!gct.getLocalDb().getFirstRunFinished())
			getNavDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A fresh infos request starts on every start, before the redraw. refreshCompleteState
		// checks containsTask first, so it does not start a second one while this one is still
		// pending.
		executeGetTtInfos();

		refreshCompleteState();

		// These receivers are active only between onStart and onStop, so data changes redraw the
		// screen only while it is visible.
		onAvailTtInfosChangedReceiver.register(this, false);
		onTtCatalogueChangedReceiver.register(this);
		onBillingFragmentChangedReceiver.register(this);
		onLicenseDbChangedReceiver.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		onAvailTtInfosChangedReceiver.unregister(this);
		onTtCatalogueChangedReceiver.unregister(this);
		onBillingFragmentChangedReceiver.unregister(this);
		onLicenseDbChangedReceiver.unregister(this);
	}


	@Override
	public String getOptTrackScreenName() {
		return GA_SCREEN_NAME;
	}

	@Override
	public void onTaskCompleted(String taskName, ITaskResult res, Bundle b) {
		// Results are only written into the common, license and catalogue dbs; this method updates
		// no views itself. A failed result of either task shows an error dialog, and any other
		// task name throws.
		if (taskName.equals(TASK_GET_TT_INFOS)) {
			if (res.isValidResult()) {
				GetTtInfosResult result = (GetTtInfosResult) res;
				gct.getCommonDb().setTtInfos(result.ttInfos, result.currLocWithinTts, true);
			}
			else {
				getSimpleDialogs().showErrorMsg(gct, res, true);
			}
		}
		else if (taskName.equals(TASK_GET_TT_CATALOGUE)) {
			if (res.isValidResult()) {
				CgwsTiResult result = (CgwsTiResult) res;
				gct.getCommonDb().setTiResult(result);
				// License dates from the catalogue response are written before the catalogue
				// itself, with an empty list as the third argument.
				gct.getLicenseDb().setLicensesTo(result.getLicensesTo(), true, ImmutableList.of());
				ttCatalogueDb.setTtCatalogue(result.getTtCatalogue());
			}
			else {
				getSimpleDialogs().showErrorMsg(gct, res, true);
			}
		}
		else {
			throw new NotImplementedException();
		}
	}

	@Override
	public void onPromptDialogDone(String tag, boolean canceled, Bundle b) {
		if (tag.equals(DIALOG_DELETE_TT)) {
			// Acts only on a confirmed dialog while a single timetable with local data is shown;
			// combination and package snapshots never carry a ttInfo.
			if (!canceled && commonParams != null && commonParams.ttInfo != null) {
				// A false return from deleteCg shows a failure toast. The infos are reloaded in
				// both cases, so the screen reflects what is actually stored.
				if (!gct.getEngine().deleteCg("", "TtDetailActivity:onPromptDialogDone", commonParams.ttInfo.ident))
					Toast.makeText(this, R.string.tt_detail_deleting_tt_failed, Toast.LENGTH_LONG).show();
				executeGetTtInfos();
			}
		}
		else {
			throw new NotImplementedException();
		}
	}


	private final OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new OnAvailTtInfosChangedReceiver() {
		@Override
		public void onAvailTtInfosChanged() {
			refreshCompleteState();
		}
	};
	private final OnTtCatalogueChangedReceiver onTtCatalogueChangedReceiver = new OnTtCatalogueChangedReceiver() {
		@Override
		public void onTtCatalogueChanged() {
			refreshCompleteState();
		}
	};
	private final OnBillingFragmentChangedReceiver onBillingFragmentChangedReceiver = new OnBillingFragmentChangedReceiver() {
		@Override
		public void onBillingFragmentChanged() {
			refreshCompleteState();
		}
	};
	private final OnLicenseDbChangedReceiver onLicenseDbChangedReceiver = new OnLicenseDbChangedReceiver() {
		@Override
		public void onLicenseDbChanged(int which) {
			// Only change kind 1 drops the cached catalogue. The running catalogue task is
			// cancelled first, so a late result cannot store an older catalogue again. The cleared
			// catalogue then makes refreshCompleteState show the loading view and fetch it anew.
			if (which == 1) {
				getTaskHandler().cancelTask(TASK_GET_TT_CATALOGUE);
				ttCatalogueDb.setTtCatalogue(null);
				refreshCompleteState();
			}
		}
	};
	/**
	 * Keeps state between events: the last drawn state, the helper currently driving the progress
	 * views, and whether the fallback redraw has run.
	 */
	private final EventObserver<DownloadCgState> downloadCgStateObserver = new EventObserver<DownloadCgState>() {
		final TtDetailActivity activity = TtDetailActivity.this;
		DownloadCgState lastState = DownloadCgState.DEFAULT;
		// Starts as an empty helper; it is replaced whenever a full redraw sets up the snapshot's
		// helper or the view is not ready.
		DownloadCgProgressHelper setUpProgressHelper = DownloadCgProgressHelper.of();
		boolean wasSetUp = false;

		@Override
		public void onEventObserved(DownloadCgState s) {
			if (s.reloadTts)
				executeGetTtInfos();

			// All errors go into one toast, one per line; two errors give "first message\nsecond
			// message".
			if (s.errors.size() > 0) {
				boolean isNoStoragePerm = false;
				CharSequence str = "";
				for (ITaskError error : s.errors) {
					if (str.length() > 0) str = TextUtils.concat(str, "\n");
					str = TextUtils.concat(str, error.getDecoratedMsg(gct));
					// On SDK 32 or lower, a base error with id -7 while write permission is not
					// granted marks the batch. The permission is then requested once, after the
					// toast, however many errors matched.
					if (Build.VERSION.SDK_INT <= 32 && isBaseError(error) && ((BaseError) error).getId() == -7) {
						if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							isNoStoragePerm = true;
						}
					}
				}
				Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
				if (isNoStoragePerm)
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, OnRequestPermissionsResultReceiver.RQC_WRITE_EXTERNAL_STORAGE);
			}
			// Download views are drawn only when the loaded view shows and no infos reload is
			// pending, because commonParams may describe outdated local data until that reload
			// ends.
			if (loadedView.getVisibility()==View.VISIBLE && !getTaskHandler().containsTask(TASK_GET_TT_INFOS)) {
				// Fast path: the same snapshot is still current (identity match), its helper is
				// set up and the parent state is unchanged. Then only the progress numbers are
				// refreshed, and only when refreshDownloadProgress returns true.
				if (commonParams != null && setUpProgressHelper == commonParams.progressHelper && setUpProgressHelper.isSetUp() && lastState.parentState == s.parentState) {
					if (setUpProgressHelper.refreshDownloadProgress(s))
						refreshDownGuiProgressOnly();
				}
				else {
					// Otherwise the snapshot's helper is set up against the new state. If that
					// fails or there is no snapshot, an empty helper takes its place, and the
					// whole button row is redrawn.
					setUpProgressHelper = (commonParams != null && commonParams.progressHelper.setupDownloadState(s)) ? commonParams.progressHelper : DownloadCgProgressHelper.of();
					refreshDownGuiComplete();
				}
				// lastState changes only on this branch, so parentState is compared against the
				// last state that was actually drawn.
				lastState = s;
			}
			else {
				// While loading, the helper is reset, so the next drawable event cannot take the
				// fast path. The full redraw runs only on the first such event, from whatever
				// commonParams holds then (all buttons hidden when it is null); wasSetUp is never
				// reset.
				setUpProgressHelper = DownloadCgProgressHelper.of();
				if (!wasSetUp) {
					wasSetUp = true;
					refreshDownGuiComplete();
				}
			}
		}



		// Chooses between the progress block and the button row. While this node's download is
		// running, both buttons hide and the progress block shows. Otherwise delete shows only
		// with a local ttInfo, and download shows when any item is missing or out of date.
		private void refreshDownGuiComplete() {
			if (commonParams == null) {
				btnDelete.setVisibility(View.GONE);
				btnDownload.setVisibility(View.GONE);
				rootDownloadProgress.setVisibility(View.GONE);
			}
			else {
				if (refreshDownGuiProgressOnly()) {
					btnDelete.setVisibility(View.GONE);
					btnDownload.setVisibility(View.GONE);
					rootDownloadProgress.setVisibility(View.VISIBLE);
				}
				else {
					btnDelete.setVisibility(commonParams != null && commonParams.ttInfo != null ? View.VISIBLE : View.GONE);
					// The label sums the file sizes of cgIdsDwn; sizes 3000000 and 2000000 are
					// formatted together as 5000000. The update text wins whenever any item is out
					// of date, even if others are only missing.
					if (commonParams.anyTtLeftToDownload || commonParams.anyTtOutOfDate) {
						int fileSize = 0;
						for (DownloadCgInfo ci : commonParams.cgIdsDwn)
							fileSize += ci.fileSize;
						btnDownload.setVisibility(View.VISIBLE);
						btnDownload.setText(getString(commonParams.anyTtOutOfDate ? R.string.tt_detail_update : R.string.tt_detail_download) + " (" + TimeAndDistanceUtils.getMegabytesString(activity, fileSize, false, true) + ")");
					}
					else {
						btnDownload.setVisibility(View.GONE);
					}

					// With both buttons visible, each gets an 80dp minimum width, delete gets a
					// right margin and the table stretches columns to share the row. A button
					// shown alone gets 180dp and no margin. requestLayout is needed because the
					// margin is changed directly on the layout params.
					boolean btnDeleteVisible = btnDelete.getVisibility() == View.VISIBLE;
					boolean btnDownloadVisible = btnDownload.getVisibility() == View.VISIBLE;

					if (btnDeleteVisible) {
						if (btnDownloadVisible) {
							btnDelete.setMinimumWidth(ViewUtils.getPixelsFromDp(activity,80));
							((MarginLayoutParams)btnDelete.getLayoutParams()).rightMargin = getResources().getDimensionPixelOffset(R.dimen.card_out_hor_padding);
						}
						else {
							btnDelete.setMinimumWidth(ViewUtils.getPixelsFromDp(activity,180));
							((MarginLayoutParams)btnDelete.getLayoutParams()).rightMargin = 0;
						}
						btnDelete.requestLayout();
					}

					if (btnDownloadVisible)
						btnDownload.setMinimumWidth(ViewUtils.getPixelsFromDp(activity,btnDelete.getVisibility() == View.VISIBLE ? 80 : 180));

					tableButtons.setStretchAllColumns(btnDeleteVisible && btnDownloadVisible);
					rootDownloadProgress.setVisibility(View.GONE);
				}
			}
		}

		// Draws progress and returns true only when the helper has bytes to download and a
		// progress value other than -1. A value of 0 or less gives an indeterminate bar, clamped
		// to 0. While the download is finishing, the text shows the generating-data message
		// instead of byte counts.
		private boolean refreshDownGuiProgressOnly() {
			if (setUpProgressHelper.getTotalSizeDownloading() > 0 && setUpProgressHelper.getDownloadProgress() != -1) {
				progressBarDownload.setIndeterminate(setUpProgressHelper.getDownloadProgress() <= 0);
				progressBarDownload.setProgress(Math.max(0, setUpProgressHelper.getDownloadProgress()));
				if (setUpProgressHelper.isFinishingDownload())
					txtProgress.setText(R.string.download_cg_generating_data);
				else
					txtProgress.setText(getMegabytesProgress(activity, Math.max(0, setUpProgressHelper.getBytesDownloadedSoFar()), setUpProgressHelper.getTotalSizeDownloading()));
				return true;
			}
			else
				return false;
		}
	};



	/**
	 * Infos are loaded before the catalogue: while infos are missing only their task starts, and
	 * the catalogue is fetched on a later call once infos exist. A node absent from the catalogue
	 * is treated as a timetable; that overload handles a null node and falls back on the local ti.
	 */
	private void refreshCompleteState() {
		AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
		CgwsTtCatalogue ttCatalogue = ttCatalogueDb.getTtCatalogue();
		if (availTtInfos == null || ttCatalogue == null) {
			loadingView.setVisibility(View.VISIBLE);
			loadedView.setVisibility(View.GONE);

			if (availTtInfos == null) {
				if (!getTaskHandler().containsTask(TASK_GET_TT_INFOS))
					executeGetTtInfos();
			}
			else {
				if (!getTaskHandler().containsTask(TASK_GET_TT_CATALOGUE))
					executeGetTtCatalogue();
			}
		}
		else {
			loadingView.setVisibility(View.GONE);
			loadedView.setVisibility(View.VISIBLE);

			CgwsTtCatalogueData.CgwsBaseNode node = ttCatalogue.getNode(nodeIdent);
			TtInfo ti = availTtInfos.getTtInfos().get(nodeIdent);

			// node types: 0 = timetable, 1 = combination, 2 = package
			switch (node == null ? 0 : node.getNodeType()) {
				case 0:
					getSupportActionBar().setTitle(R.string.tt_detail_activity_label_tt);
					commonParams = createCommonParams(availTtInfos, (CgwsTtCatalogueData.CgwsTtNode) node);
					break;
				case 1:
					getSupportActionBar().setTitle(R.string.tt_detail_activity_label_comb);
					commonParams = createCommonParams(availTtInfos, ttCatalogue, (CgwsTtCatalogueData.CgwsCombNode) node);
					break;
				case 2:
					getSupportActionBar().setTitle(R.string.tt_detail_activity_label_package);
					commonParams = createCommonParams((CgwsTtCatalogueData.CgwsPackgNode) node);
					break;
				default:
					throw new RuntimeException("Not implemented");
			}

			// commonParams is assigned before the observer call below, so the observer sees the
			// new snapshot. Its fresh progressHelper differs by identity from the one set up,
			// which forces a full redraw of the button row.
			refreshCommonInfo(node, ti, commonParams);
			refreshLicenseInfo(node);
			refreshAvailableLicenses(ttCatalogue);
			downloadCgStateObserver.onEventObserved(downloadCgManager.getDownloadCgState());
		}
	}
	/**
	 * The title falls back from the catalogue name to the local name to an empty string. The icon
	 * is replaced only when the node has a styled icon; otherwise the previous image stays.
	 */
	private void refreshCommonInfo(CgwsTtCatalogueData.CgwsBaseNode node, TtInfo ti, CommonParams commonParams) {
		title.setText(CustomHtml.fromHtml(this, node != null ? node.getName() : ti != null ? ti.name : ""));
		StyledIcon icn = node != null ? node.getStyledIcon(this) : null;
		if (icn != null) {
			ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(icn.getDefaultColor(this)));
			icon.setImageDrawable(BitmapUtils.getColoredStyledIcon(this, icn.iconType, -1, false));
		}

		if (!TextUtils.isEmpty(commonParams.descHtml)) {
			txtDesc.setVisibility(View.VISIBLE);
			txtDesc.setText(CustomHtml.fromHtml(this, commonParams.descHtml));
		}
		else {
			txtDesc.setVisibility(View.GONE);
		}

		// With local data: provider (only if not empty), local version as a date at midnight,
		// validity from first to last date, and the update state, drawn in the problem colour when
		// out of date.
		if (commonParams.ttInfo != null) {
			if (!TextUtils.isEmpty(commonParams.ttInfo.dataProvider)) {
				rootProvider.setVisibility(View.VISIBLE);
				txtProvider.setText(commonParams.ttInfo.dataProvider);
			}
			else {
				rootProvider.setVisibility(View.GONE);
			}
			rootVersion.setVisibility(View.VISIBLE);
			txtVersion.setText(getDateToStringWithYear(this, commonParams.ttInfo.versionDateTime.toDateMidnight()));
			rootValidity.setVisibility(View.VISIBLE);
			txtValidity.setText(getDateToStringWithYear(this, commonParams.ttInfo.firstDate) + " - " + getDateToStringWithYear(this, commonParams.ttInfo.lastDate));
			txtUpdateState.setVisibility(View.VISIBLE);
			txtUpdateState.setText(commonParams.anyTtOutOfDate ? CustomHtml.fromHtml(this, CustomHtml.getFontColorTag(getString(R.string.tt_detail_out_of_date), getResources().getColor(R.color.text_problem))) : getString(R.string.tt_detail_up_to_date));
		}
		else {
			rootProvider.setVisibility(View.GONE);
			// Without local data, the server version shows only when greater than 0. Combination
			// and package snapshots pass -1, so their version row is always hidden.
			if (commonParams.serverVersion > 0) {
				rootVersion.setVisibility(View.VISIBLE);
				txtVersion.setText(getDateToStringWithYear(this, CppDateTimeUtils.getDateTimeFromCpp(commonParams.serverVersion).toDateMidnight()));
			}
			else {
				rootVersion.setVisibility(View.GONE);
			}
			rootValidity.setVisibility(View.GONE);
			txtUpdateState.setVisibility(View.GONE);
		}
	}
	/**
	 * A missing node gives -1 and a licenseTo of 0 or less gives the "no license" text. Timetable
	 * strings are used when the node is null or of type 0; combinations and packages get the
	 * package strings. Both dates are bold, and an expired one is also in the problem colour.
	 */
	private void refreshLicenseInfo(CgwsTtCatalogueData.CgwsBaseNode node) {
		int licenseTo = node != null ? node.getLicenseTo() : -1;
		// Because of the <= comparison, a licenseTo equal to today's date still counts as valid,
		// so a license holds through its last day.
		boolean licenseValid = CppDateTimeUtils.getCppDate(new DateTime()) <= licenseTo;
		String licenseToStr = licenseTo > 0 ? getDateToStringWithYear(this, CppUtils.CppDateTimeUtils.getDateFromCpp(licenseTo)) : "";
		// "^d^" in the message is replaced by the license date
		if (licenseTo > 0) {
			if (node == null || node.getNodeType() == 0) {
				txtLicense.setText(CustomHtml.fromHtml(this, getString(licenseValid ? R.string.tt_detail_tt_license_valid_until : R.string.tt_detail_tt_license_expired_on).replace("^d^", CustomHtml.getBoldTag(licenseValid ? licenseToStr : CustomHtml.getFontColorTag(licenseToStr, getResources().getColor(R.color.text_problem))))));
			}
			else {
				txtLicense.setText(CustomHtml.fromHtml(this, getString(licenseValid ? R.string.tt_detail_package_license_valid_until : R.string.tt_detail_package_license_expired_on).replace("^d^", CustomHtml.getBoldTag(licenseValid ? licenseToStr : CustomHtml.getFontColorTag(licenseToStr, getResources().getColor(R.color.text_problem))))));
			}
		}
		else {
			txtLicense.setText(node == null || node.getNodeType() == 0 ? R.string.tt_detail_tt_license_no_license : R.string.tt_detail_package_license_no_license);
		}
	}
	/**
	 * A null catalogue or a null product list gives an empty list, which hides the section.
	 */
	private void refreshAvailableLicenses(CgwsTtCatalogue ttCatalogue) {
		ImmutableList<CgwsNodeWithProduct> arr = ttCatalogue != null ? (ttCatalogue.getProducts(nodeIdent) != null ? ttCatalogue.getProducts(nodeIdent) : ImmutableList.<CgwsNodeWithProduct>of()) : ImmutableList.<CgwsNodeWithProduct>of();
		if (arr.size() > 0) {
			rootAvailableLicenses.setVisibility(View.VISIBLE);
			// The first child is kept and all later ones removed before rebuilding, so repeated
			// refreshes don't stack rows. Each product then adds a divider and a row, so two
			// products leave 1 + 4 children.
			while (rootAvailableLicenses.getChildCount() > 1)
				rootAvailableLicenses.removeViewAt(rootAvailableLicenses.getChildCount() - 1);
			for(int i = 0; i < arr.size(); i++) {
				View v = new View(this);
				v.setBackgroundColor(getResources().getColor(R.color.divider));
				rootAvailableLicenses.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_width));
				final CgwsNodeWithProduct p = arr.get(i);
				v = getLayoutInflater().inflate(R.layout.tt_detail_product_row, rootAvailableLicenses, false);
				((TextView)v.findViewById(R.id.text)).setText(CustomHtml.fromHtml(this, p.getNode().getName()));
				((TextView)v.findViewById(R.id.text2)).setText(CustomHtml.fromHtml(this, p.getProductCat().getName()));
				((Button)v.findViewById(R.id.button)).setText(CustomHtml.fromHtml(this, p.getProductCat().getBtnText()));
				// The whole row reacts to a tap: it logs "nodeIdent|productId" and starts the
				// purchase flow with the product's id and payload.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:BuyLicense", nodeIdent + "|" + p.getProduct().getId(), 0);
						getBillingFragment().launchPurchaseFlowOrShowError(p.getProduct().getId(), p.getProduct().getPayload());
					}
				});
				rootAvailableLicenses.addView(v);
			}
		}
		else {
			rootAvailableLicenses.setVisibility(View.GONE);
		}
	}
	/**
	 * The request uses the current location, or an invalid point when it is unknown. Any running
	 * infos task is cancelled before the new one starts, so a restart replaces the request rather
	 * than adding a second.
	 */
	private void executeGetTtInfos() {
		GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this), true);
		getTaskHandler().cancelTask(TASK_GET_TT_INFOS);
		getTaskHandler().executeTask(TASK_GET_TT_INFOS, param, null, false);
	}
	/**
	 * Same cancel-then-execute pattern as the infos request, with a default parameter.
	 */
	private void executeGetTtCatalogue() {
		CgwsTiParam param = new CgwsTiParam();
		getTaskHandler().cancelTask(TASK_GET_TT_CATALOGUE);
		getTaskHandler().executeTask(TASK_GET_TT_CATALOGUE, param, null, false);
	}

	/**
	 * For one timetable: the local info is found by nodeIdent, and out of date means the local
	 * date-time is below the node version. With local 100 and server 120, cgIdsDwn is [cgInfo]. A
	 * missing ti also gives [cgInfo], and an up-to-date one gives an empty list. With no node
	 * there is no cgInfo, so both lists are empty and the helper is built from null.
	 */
	private CommonParams createCommonParams(AvailTtInfos availTtInfos, CgwsTtNode node) {
		TtInfo ti = availTtInfos != null ? availTtInfos.getTtInfos().get(nodeIdent) : null;
		boolean anyTtDownloaded = ti != null;
		boolean anyTtLeftToDownload = ti == null;
		boolean anyTtOutOfDate = ti != null && node != null && CppDateTimeUtils.getCppDateTime(ti.versionDateTime) < node.getVersion();
		DownloadCgInfo cgInfo = node != null ? new DownloadCgInfo(new DownloadCgKey(nodeIdent), node.getName(), node.getFileSize()) : null;

		return new CommonParams(
				/*descHtml*/ node != null ? node.getDescDetail() : null,
				/*node*/ node,
				/*ttInfo*/ ti,
				/*anyTtDownloaded*/ anyTtDownloaded,
				/*anyTtLeftToDownload*/ anyTtLeftToDownload,
				/*anyTtOutOfDate*/ anyTtOutOfDate,
				/*serverVersion*/ node != null ? node.getVersion() : -1,
				/*cgIdsDwn*/ node != null && (anyTtOutOfDate || ti == null) ? ImmutableList.of(cgInfo) : ImmutableList.<DownloadCgInfo>of(),
				/*cgIdsAll*/ cgInfo != null ? ImmutableList.of(cgInfo) : ImmutableList.<DownloadCgInfo>of(),
				DownloadCgProgressHelper.of(cgInfo)
		);
	}
	/**
	 * For a combination, generateTtNodes fills the list with the timetable nodes under its ident.
	 * Say A is missing, B older and C current: all three flags become true, cgIdsDwn is [A, B] and
	 * cgIdsAll is [A, B, C]. The progress helper is built from all items, not only the ones to
	 * download.
	 */
	private CommonParams createCommonParams(AvailTtInfos availTtInfos, CgwsTtCatalogue ttCatalogue, CgwsCombNode node) {
		ArrayList<CgwsTtNode> ttNodes = new ArrayList<CgwsTtNode>();
		ttCatalogue.generateTtNodes(node.getIdent(), ttNodes);
		ImmutableMap<String, TtInfo> ttInfos = availTtInfos != null ? availTtInfos.getTtInfos() : ImmutableMap.<String, TtInfo>of();
		boolean anyTtDownloaded = false;
		boolean anyTtLeftToDownload = false;
		boolean anyTtOutOfDate = false;
		ImmutableList.Builder<DownloadCgInfo> allInfos = ImmutableList.builder();
		ImmutableList.Builder<DownloadCgInfo> dwnInfos = ImmutableList.builder();
		for (CgwsTtNode ttNode : ttNodes) {
			TtInfo ti = ttInfos.get(ttNode.getIdent());
			DownloadCgInfo dwnInf = new DownloadCgInfo(new DownloadCgKey(ttNode.getIdent()), ttNode.getName(), ttNode.getFileSize());
			allInfos.add(dwnInf);
			if (ti != null) {
				// The local version is compared as a full date-time, as in the single timetable
				// overload.
				if (CppDateTimeUtils.getCppDateTime(ti.versionDateTime) < ttNode.getVersion()) {
					anyTtOutOfDate = true;
					anyTtDownloaded = true;
					dwnInfos.add(dwnInf);
				}
				else {
					anyTtDownloaded = true;
				}
			}
			else {
				anyTtLeftToDownload = true;
				dwnInfos.add(dwnInf);
			}
		}
		ImmutableList<DownloadCgInfo> cgIdsAll = allInfos.build();

		return new CommonParams(
				/*descHtml*/ node.getDescDetail(),
				/*node*/ node,
				/*ttInfo*/ null,
				/*anyTtDownloaded*/ anyTtDownloaded,
				/*anyTtLeftToDownload*/ anyTtLeftToDownload,
				/*anyTtOutOfDate*/ anyTtOutOfDate,
				/*serverVersion*/ -1,
				/*cgIdsDwn*/ dwnInfos.build(),
				/*cgIdsAll*/ allInfos.build(),
				DownloadCgProgressHelper.of(cgIdsAll)
		);
	}
	/**
	 * For a package, the description gets a bold download hint and an optional second line, with a
	 * blank line before them only when the detail text is not empty. All flags are false and both
	 * lists empty, so neither the download nor the delete button appears.
	 */
	private CommonParams createCommonParams(CgwsPackgNode node) {
		StringBuilder descHtml = new StringBuilder(node.getDescDetail());
		if (descHtml.length() > 0)
			descHtml.append("\n\n");
		descHtml.append(CustomHtml.getBoldTag(getString(R.string.tt_detail_package_dwn_1)));
		String sub = getString(R.string.tt_detail_package_dwn_2);
		if (!TextUtils.isEmpty(sub))
			descHtml.append("\n").append(sub);
		return new CommonParams(
				/*descHtml*/ descHtml.toString(),
				/*node*/ node,
				/*ttInfo*/ null,
				/*anyTtDownloaded*/ false,
				/*anyTtLeftToDownload*/ false,
				/*anyTtOutOfDate*/ false,
				/*serverVersion*/ -1,
				/*cgIdsDwn*/ ImmutableList.<DownloadCgInfo>of(),
				/*cgIdsAll*/ ImmutableList.<DownloadCgInfo>of(),
				DownloadCgProgressHelper.of()
		);
	}
}
