/*
 * Shows a tabbed manager of timetables, built from two task results: the timetable catalogue
 * (TASK_GET_TT_CATALOGUE) and the list of locally available timetable infos (TASK_GET_TT_INFOS).
 * tryShowContent is the hub of the screen. It shows the loading view until both results are
 * cached, starts whichever task is missing, and is called again from onTaskCompleted once results
 * are stored. Billing, license and download observers drop or refetch data and then feed back into
 * tryShowContent or the menu. The bottom toolbar's actions are rebuilt through one posted
 * runnable. A refresh icon keeps spinning while a catalogue fetch runs.
 */
package com.bellenor.tt.transit.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.EventObservable.EventObserver;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cpp.CppUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog.OnEnterTextDialogDone;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgProgress;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.bellenor.tt.transit.android.download.DownloadCgManager;
import com.bellenor.tt.transit.android.fragment.TtManagerFragment;
import com.bellenor.tt.transit.android.fragment.TtManagerFragment.ITtManagerFragmentActivity;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTiResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtCatalogue;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtNode;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class TtManagerActivity extends BaseActivity implements ITtManagerFragmentActivity, ITaskResultListener, OnEnterTextDialogDone {
	/**
	 * The keys are prefixed with the class name so they cannot clash with other keys put into the
	 * same Intent or Bundle.
	 */
	private static final String BUNDLE_SAVED_STATE = TtManagerActivity.class.getName() + ".BUNDLE_SAVED_STATE";
	private static final String BUNDLE_REFRESH_TT_CATALOGUE = TtManagerActivity.class.getName() + ".BUNDLE_REFRESH_TT_CATALOGUE";
	private static final String BUNDLE_START = TtManagerActivity.class.getName() + ".BUNDLE_START";
	
	private static final String DIALOG_ID_ENTER_PROMO_CODE = "DIALOG_ID_ENTER_PROMO_CODE";
	
	/**
	 * The task handler identifies tasks by these names, and containsTask, cancelTask and
	 * onTaskCompleted all match on them.
	 */
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	private static final String TASK_GET_TT_CATALOGUE = "TASK_GET_TT_CATALOGUE";
	
	public static final String GA_CATEGORY = "TtManager";
	public static final String GA_SCREEN_NAME = GA_CATEGORY; // same
	
	/**
	 * Carries the selected tab id across activity recreation and through task Bundles. The id may
	 * be null, so it is written and read with the optional variants, which keeps null intact on
	 * the way back.
	 */
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			public SavedState create(ApiDataInput input) { 
				return new SavedState(input); 
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		private final String selectedTabId;
		
		public SavedState(String selectedTabId) {
			this.selectedTabId = selectedTabId;
		}
		
		public SavedState(ApiDataInput input) {
			this.selectedTabId = input.readOptString();
		}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeOpt(selectedTabId);
		}

		public String getSelectedTabId() {
			return selectedTabId;
		}
	}

	/**
	 * A single shared instance lets supportInvalidateOptionsMenu remove a pending post before
	 * posting again. Several invalidations before the next loop pass therefore cause only one
	 * rebuild.
	 */
	private final Runnable setupMenuToolbarActionButtonsRunnable = new Runnable() {
		public void run() {
			setupMenuToolbarActionButtons();
		}
	};
	/**
	 * Warns with the response code only when there is still no catalogue, billing has moved past
	 * adding licenses, and the purchases query did not return OK. tryShowContent then starts the
	 * catalogue fetch if the catalogue is still missing.
	 */
	private final BillingFragment.OnBillingFragmentChangedReceiver onBillingFragmentChangedReceiver = new BillingFragment.OnBillingFragmentChangedReceiver() {
		public void onBillingFragmentChanged() {
			if (ttCatalogueDb.getTtCatalogue() == null && !getBillingFragment().isBeforeAddingLicenses() && getBillingFragment().getGetPurchasesResponseCode() != BillingClient.BillingResponseCode.OK) {				
				Toast.makeText(TtManagerActivity.this, getString(R.string.billing_fragment_recover_purchases_failed) + " (" + getBillingFragment().getGetPurchasesResponseCode() + ")", Toast.LENGTH_LONG).show();				
			}
			tryShowContent(null, false); // if there is not TtCatalogue, it will be automatically downloaded 
		}
	};
	private final EventObserver<DownloadCgState> downloadCgStateObserver = new EventObserver<DownloadCgState>() {
		// Starts as DEFAULT, so the first observed state is compared against the default parent
		// state.
		DownloadCgState lastState = DownloadCgState.DEFAULT;
		public void onEventObserved(DownloadCgState newState) {
			// Restarts the infos task instead of letting a running one finish, so the stored infos
			// match the new download state.
			if (newState.reloadTts) {
				getTaskHandler().cancelTask(TASK_GET_TT_INFOS);
				executeGetTtInfosIfCan(null, false);
			}
			
			if (newState.errors.size() > 0) {
				CharSequence msg = "";
				boolean reqWritePermission = false;
				for (ITaskError e : newState.errors) {
					if (msg.length() > 0) msg = TextUtils.concat(msg, "\n");
					msg = TextUtils.concat(msg, e.getDecoratedMsg(gct));
					// On API 32 and below, a base error with id -7 while write permission is
					// missing triggers the permission request, after all messages are shown in one
					// toast.
					if (Build.VERSION.SDK_INT <= 32 && TaskErrors.BaseError.isBaseError(e) && ((BaseError)e).getId() == -7 && ActivityCompat.checkSelfPermission(TtManagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						reqWritePermission = true;
					}
				}
				Toast.makeText(TtManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
				if (reqWritePermission) {
					ActivityCompat.requestPermissions(TtManagerActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, OnRequestPermissionsResultReceiver.RQC_WRITE_EXTERNAL_STORAGE);
				}
			}			
			// The menu depends on the download state, so it is rebuilt only when parentState
			// differs from the previous event.
			if (lastState.parentState != newState.parentState) {
				supportInvalidateOptionsMenu(); // setup subsequent actions
			}
			lastState = newState;
		}
	};
	private final LicenseDb.OnLicenseDbChangedReceiver onLicenseDbChangedReceiver = new LicenseDb.OnLicenseDbChangedReceiver() {
		public void onLicenseDbChanged(int reason) {
			// For reason 1, any running catalogue task is cancelled so that its result cannot
			// store the catalogue that was just dropped. tryShowContent then shows the loading
			// view and fetches again.
			if (reason == 1) {
				getTaskHandler().cancelTask(TASK_GET_TT_CATALOGUE);
				ttCatalogueDb.setTtCatalogue(null); // no longer valid
				tryShowContent(null, false); // catalogue will be automatically reloaded
			}
		}
	};

	private Toolbar titleToolbar, menuToolbar;
	private LoadingView loadingView;
	private TabLayout indicator;
	private ViewPager pager;

	/**
	 * Loops one full turn per cycle. Setting finishRefreshAnim asks it to stop at the end of the
	 * current turn instead of jumping back.
	 */
	private ObjectAnimator refreshAnim;
	private ImageView refreshIcon;
	private boolean finishRefreshAnim = false;
	
	private CgtContext gct;
	private DownloadCgManager downloadCgManager;
	private TtCatalogueDb ttCatalogueDb;
	
	private Adapter adapter;
	
	/**
	 * The start value is read in onCreate: 0, 1 and 2 are handled and any other value throws.
	 * CLEAR_TOP reuses an existing instance on the back stack.
	 */
	public static Intent createIntent(Context context, int start) {
		return setupIntent(new Intent(context, TtManagerActivity.class), start);
	}
	
	protected static Intent setupIntent(Intent intent, int start) {
		intent.putExtra(BUNDLE_START, start);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	/**
	 * The parent stack makes back navigation from a notification land on the declared parent.
	 * FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending intent,
	 * so the latest start value wins.
	 */
	public static PendingIntent createPendingIntent(Context context, int start) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(TtManagerActivity.class);
		stackBuilder.addNextIntent(createIntent(context, start));
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWrappedWithNavDrawer(R.layout.tt_manager_activity, false, false, true);

		titleToolbar = findViewById(R.id.action_bar);
		menuToolbar = findViewById(R.id.bottom_bar);
		loadingView = findViewById(R.id.loading_view);
		indicator = findViewById(R.id.indicator);
		pager = findViewById(R.id.pager);
		
		gct = CgtContext.get(this);
		ttCatalogueDb = gct.loadTtCatalogueDb();
		adapter = new Adapter();
		downloadCgManager = gct.getDownloadCgManager();
		
		// Called only to create the fragment early, before the receivers and tryShowContent query
		// it.
		getBillingFragment(); // create
		
		// observe download cg state
		downloadCgManager.observeDownloadCgState(this, downloadCgStateObserver);
		
		// handle the notification the activity was started from
		if (savedInstanceState == null) {
			// Read only on first creation, so recreating the activity does not record the
			// notification click a second time.
			int start = getIntent().getIntExtra(BUNDLE_START, 0);
			switch (start) {
			case 0:
				break;
			case 1:
				gct.getLicenseDb().setLastNotifClicked();
				break;
			case 2:
				gct.getUpdateDb().setUpdatesNotifClicked();
				break;
			default:
				throw new RuntimeException("Not implemented");
			}
		}
		
		pager.setAdapter(adapter);
		indicator.setupWithViewPager(pager);

		titleToolbar.setNavigationIcon(BitmapUtils.getColoredDrawable(this, R.drawable.ic_arrow_back_black_24dp, getResources().getColor(R.color.action_bar_primary)));
		titleToolbar.setNavigationOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				onOverridePendingTransitionBack();
			}
		});
		titleToolbar.setTitleTextAppearance(this, R.style.TextAppearance_Primary_Large);
		titleToolbar.setTitleTextColor(getResources().getColor(R.color.action_bar_primary));
		titleToolbar.setSubtitleTextAppearance(this, R.style.TextAppearance_Caption);
		titleToolbar.setSubtitleTextColor(getResources().getColor(R.color.action_bar_secondary));
		titleToolbar.setTitle(R.string.tt_manager_activity_label);
		menuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				
				if (itemId == android.R.id.home) {
					finish();
					return true;
				} else if (itemId == R.id.update_all) {
					// Queues every local timetable whose catalogue node has a newer version. For
					// example, a local version converting to 100 against a node version of 120 is
					// queued, while equal values are skipped. The HashSet keeps an ident listed
					// twice from being queued twice.
					CgwsTtCatalogue catalogue = ttCatalogueDb.getTtCatalogue();
					AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
					if (availTtInfos != null && catalogue != null) {
						Set<DownloadCgKey> uniqueKeys = new HashSet<>();
						ImmutableList.Builder<DownloadCgInfo> builder = ImmutableList.builder();
						for (CmnGroupFunc.TtInfo ttInfo : availTtInfos.getTtInfosList()) {
							CgwsTtNode node = (CgwsTtNode)catalogue.getNode(ttInfo.ident);
							if (node != null && CppUtils.CppDateTimeUtils.getCppDateTime(ttInfo.versionDateTime) < node.getVersion()) {
								DownloadCgInfo i = new DownloadCgInfo(new DownloadCgKey(node.getIdent()), node.getName(), node.getFileSize());
								if (uniqueKeys.add(i.key)) {
									builder.add(i);
								}
							}
						}
						// Analytics and addDownloads run only when at least one update was found.
						if (uniqueKeys.size() > 0) {
							gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:UpdateAll", "", 0);
							downloadCgManager.addDownloads(builder.build(), false);
						}
					}
					return true;
				} else if (itemId == R.id.cancel_all_downloads) {
					gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:CancelAllDownloads", "", 0);
					downloadCgManager.removeAllDownloads();
					return true;
				} else if (itemId == R.id.enter_promo_code) {
					gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:EnterPromoCode", "", 0);
					EnterTextDialog.show(getSupportFragmentManager(), null, null, DIALOG_ID_ENTER_PROMO_CODE, getString(R.string.tt_manager_prompt_enter_promo_code), "", "", "", false, InputType.TYPE_CLASS_TEXT, null);
					return true;
				} else if (itemId == R.id.settings) {
					startActivity(SettingsActivity.createIntent(TtManagerActivity.this));
					return true;
				} else if (itemId == R.id.report_problem) {
					gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ReportProblem", "", 0);
					// startActivity throws if no activity handles the report intent, and any
					// exception here becomes a toast.
					try {
						startActivity(IntentUtils.createIntentSendProblemAndSendReportData(TtManagerActivity.this, getString(R.string.notif_send_mail_text)));
					}
					catch (Exception e) {
						Toast.makeText(TtManagerActivity.this, getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
					}
					return true;
				} else return false;
			}
		});
		menuToolbar.inflateMenu(R.menu.tt_manager_activity_menu);
		{
			// manually refresh icon
			MenuItem refresh = menuToolbar.getMenu().findItem(R.id.refresh);
			// The refresh item uses a custom action view, so taps reach this listener on the view
			// rather than the menu item listener.
			View actionView = MenuItemCompat.getActionView(refresh);
			actionView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Refresh", "", 0);
					// Passing true makes the completed infos task also start a catalogue fetch.
					executeGetTtInfosIfCan(null, true);
				}
			});
			refreshIcon = actionView.findViewById(R.id.icon);
			finishRefreshAnim = false;
			refreshAnim = ObjectAnimator.ofFloat(refreshIcon, "rotation", 0f, 360f);
			refreshAnim.setDuration(1000);
			refreshAnim.setInterpolator(new LinearInterpolator());
			// Restarts itself after every turn to spin continuously. Once finishRefreshAnim is
			// set, it stops, unless a new catalogue task has started in the meantime.
			refreshAnim.addListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					if (finishRefreshAnim) {
						finishRefreshAnim = false;
						if (!getTaskHandler().containsTask(TASK_GET_TT_CATALOGUE)) return;
					}
					refreshAnim.start();
				}
			});
			// After recreation, a catalogue task may still be held by the handler, so the spinner
			// resumes.
			if (getTaskHandler().containsTask(TASK_GET_TT_CATALOGUE)) {
				refreshAnim.start();
			}
		}
		
		// A saved tab is passed only when the activity is recreated. Passing true also refreshes
		// an already cached catalogue.
		tryShowContent(savedInstanceState != null ? (SavedState)savedInstanceState.getParcelable(BUNDLE_SAVED_STATE) : null, true);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Infos are re-fetched each time the screen becomes visible, and any older run is
		// cancelled first.
		getTaskHandler().cancelTask(TASK_GET_TT_INFOS);
		executeGetTtInfosIfCan(null, false);

		// These registrations are paired with the unregister calls in onStop.
		onBillingFragmentChangedReceiver.register(TtManagerActivity.this);
		onLicenseDbChangedReceiver.register(TtManagerActivity.this);

		// Processes the current download state once on each start, including its reload flag, its
		// errors and the menu check.
		downloadCgStateObserver.onEventObserved(downloadCgManager.getDownloadCgState());
	}

	@Override
	public void onStop() {
		super.onStop();
		onBillingFragmentChangedReceiver.unregister(TtManagerActivity.this);
		onLicenseDbChangedReceiver.unregister(TtManagerActivity.this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With no pages (no catalogue yet), null is saved and tryShowContent falls back to its
		// default tab.
		outState.putParcelable(BUNDLE_SAVED_STATE, new SavedState(adapter.getCount() > 0 ? adapter.getTabId(pager.getCurrentItem()) : null));
	}
	
	@Override
	public String getOptTrackScreenName() {
		return GA_SCREEN_NAME;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onOverridePendingTransitionBack();
	}
	
	/**
	 * Empty hook called after leaving by back navigation; subclasses may override it.
	 */
	protected void onOverridePendingTransitionBack() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu lives on the bottom toolbar, so the hardware menu key opens that overflow
		// instead of an action bar menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuToolbar.showOverflowMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		menuToolbar.removeCallbacks(setupMenuToolbarActionButtonsRunnable);
		menuToolbar.post(setupMenuToolbarActionButtonsRunnable);
	}
	 
	@Override
	public boolean canCheckTtVersionsOnCreate() {
		return false;
	}
	
	@Override
	public boolean canCheckLicenseExpirationAndShowProductsDialog() {
		return false;
	}
	
	/**
	 * Stores each valid result and then re-runs tryShowContent with the tab saved in the task
	 * Bundle. The names dispatched here are the only tasks this activity starts.
	 */
	public void onTaskCompleted(String taskName, ITaskResult result, Bundle data) {
		if (taskName.equals(TASK_GET_TT_INFOS)) {
			GetTtInfosResult typedResult = (GetTtInfosResult)result;
			if (typedResult.isValidResult()) {
				gct.getCommonDb().setTtInfos(typedResult.ttInfos, typedResult.currLocWithinTts, true);
				// Set when the refresh icon started the infos task, so a catalogue fetch follows.
				if (data != null && data.getBoolean(BUNDLE_REFRESH_TT_CATALOGUE, false)) {
					executeGetTtCatalogueIfCan(null);
				}
				tryShowContent(data.<SavedState>getParcelable(BUNDLE_SAVED_STATE), true);
			}
			else {
				getSimpleDialogs().showErrorMsg(gct, typedResult, true);
			}
			
		} else if (taskName.equals(TASK_GET_TT_CATALOGUE)) {
			CgwsTiResult typedResult = (CgwsTiResult)result;
			if (refreshAnim != null) {
				// let the running animation stop at the end of its current cycle
				finishRefreshAnim = true;
			}
			if (typedResult.isValidResult()) {
				gct.getCommonDb().setTiResult(typedResult);
				gct.getLicenseDb().setLicensesTo(typedResult.getLicensesTo(), true, ImmutableList.of());
				// setTtCatalogue reports whether the catalogue changed. Only then are the tab
				// count and titles recomputed.
				boolean ttCatalogueIsNew = ttCatalogueDb.setTtCatalogue(typedResult.getTtCatalogue());
				if (ttCatalogueIsNew) {
					adapter.notifyDataSetChanged();
				}
				// Passes false so that showing the fresh catalogue does not start yet another
				// catalogue fetch.
				tryShowContent(data.<SavedState>getParcelable(BUNDLE_SAVED_STATE), false);
				onTtCatalogueChange(typedResult.getTtCatalogue());
			}
			else {
				// With nothing cached, a blocking error dialog is shown. Otherwise a toast appears
				// and the old catalogue stays visible.
				if (ttCatalogueDb.getTtCatalogue() == null) {
					getSimpleDialogs().showErrorMsg(gct, typedResult, true);
				} else {
					TaskErrors.TaskError.showToast(gct, result.getError());
				}
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * Empty hook called after each valid catalogue has been stored.
	 */
	protected void onTtCatalogueChange(CgwsTtCatalogue ttCatalogue) {
	}

	public void onEnterTextDialogDone(String dialogId, boolean jeZruseno, String text, Bundle privateData) {
		if (dialogId.equals(DIALOG_ID_ENTER_PROMO_CODE)) {
			// The code is stored only when jeZruseno is false and text is non-empty.
			if (!jeZruseno && !TextUtils.isEmpty(text)) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:EnterPromoCodeConfirmed", text, 0);
				gct.getLicenseDb().addPromoCode(text);
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * Starts the infos task without a catalogue refresh; it does nothing while one is already
	 * running.
	 */
	public void refreshTtInfos() {
		executeGetTtInfosIfCan(null, false);
	}
	
	/**
	 * True for as long as the handler holds an infos task, started from any caller.
	 */
	public boolean isRefreshingAvailTtInfos() {
		return getTaskHandler().containsTask(TASK_GET_TT_INFOS);
	}
	
	private void tryShowContent(SavedState savedState, boolean refreshTtCatalogueIfMissing) {
		CgwsTtCatalogue catalogue = ttCatalogueDb.getTtCatalogue();
		DateTime _catalogueTimeStamp = ttCatalogueDb.getTtCatalogueTimeStamp();
		
		// The subtitle is hidden when there is no timestamp or title. A timestamp from today shows
		// only the time, and older ones show date and time in place of ^d^.
		if (_catalogueTimeStamp == null || TextUtils.isEmpty(titleToolbar.getTitle())) {
			titleToolbar.setSubtitle(null);
		} else if (_catalogueTimeStamp.toDateMidnight().equals(new DateMidnight())) {
			titleToolbar.setSubtitle(getString(R.string.tt_manager_activity_subtitle).replace("^d^", TimeAndDistanceUtils.getTimeToString(this, _catalogueTimeStamp)));
		} else {
			titleToolbar.setSubtitle(getString(R.string.tt_manager_activity_subtitle).replace("^d^", TimeAndDistanceUtils.getDateTimeToString(this, _catalogueTimeStamp, false)));
		}
		
		// Content appears only when both the catalogue and the available infos are cached.
		if (catalogue != null && gct.getCommonDb().getAvailTtInfos() != null) {
			// The tab is chosen only on the switch from loading to pager, so later calls keep the
			// user's current tab.
			if (pager.getVisibility() != View.VISIBLE) {
				// A saved tab wins. Otherwise, if the catalogue has tabs and there are no local
				// timetables, the first catalogue tab is chosen, else MY_TTS_TAB_ID. For example,
				// 3 catalogue tabs and 0 infos select the first catalogue tab, while 2 infos
				// select MY_TTS_TAB_ID.
				String selTabId = savedState != null && savedState.getSelectedTabId() != null ? savedState.getSelectedTabId() : catalogue.getNodeTabs().size() != 0 && gct.getCommonDb().getAvailTtInfos().getTtInfosList().size() <= 0 ? catalogue.getNodeTabs().get(0).getId() : "MY_TTS_TAB_ID";
				
				loadingView.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
				pager.setCurrentItem(ttCatalogueDb.getTabInd(selTabId));
				
				if (refreshTtCatalogueIfMissing) {
					executeGetTtCatalogueIfCan(savedState);
				}
			}
		} else {
			loadingView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			
			if (gct.getCommonDb().getAvailTtInfos() == null) {
				// TtInfos may be missing, e.g. after a config change during the GetTtInfos task,
				// so they are downloaded again
				executeGetTtInfosIfCan(savedState, false);
			}
			else if (catalogue == null && !getBillingFragment().isBeforeAddingLicenses()) { 
				if (getTaskHandler().getTask(TASK_GET_TT_CATALOGUE) == null) {
					executeGetTtCatalogueIfCan(savedState);
				}
			}
		}

		// Every call ends with a menu rebuild, because visibility of the actions depends on the
		// data checked above.
		supportInvalidateOptionsMenu();
	}
	
	private void setupMenuToolbarActionButtons() {
		Menu menu = menuToolbar.getMenu();
		CgwsTtCatalogue catalogue = ttCatalogueDb.getTtCatalogue();
		AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
		DownloadCgState downloadState = downloadCgManager.getDownloadCgState();
		
		// Collects the idents of downloads that are not yet finished.
		Set<String> blockedUpdatesKeys = new HashSet<String>();
		for (DownloadCgProgress dw : downloadState.downloads) {
			if (!dw.isFinished()) {
				blockedUpdatesKeys.add(dw.info.key.ident);
			}
		}

		int activeDownloadsCount = blockedUpdatesKeys.size();
		// Cancel-all is offered whenever at least one download is unfinished.
		boolean updatesAvail = activeDownloadsCount > 0;
		boolean hasDirectUpdateActions = false;	
		// Update-all is offered only with no active downloads and at least one local timetable
		// older than its catalogue node. The loop stops at the first match.
		if (availTtInfos != null && catalogue != null && !updatesAvail) {
			for (CmnGroupFunc.TtInfo ttInfo : availTtInfos.getTtInfosList()) {
				CgwsTtNode node = (CgwsTtNode)catalogue.getNode(ttInfo.ident);
				if (node != null && CppUtils.CppDateTimeUtils.getCppDateTime(ttInfo.versionDateTime) < node.getVersion() && !blockedUpdatesKeys.contains(node.getIdent())) {
					hasDirectUpdateActions = true;
					break;
				}
			}
		}
		{
			MenuItem mi = menu.findItem(R.id.update_all);
			mi.setEnabled(hasDirectUpdateActions);
			mi.setVisible(hasDirectUpdateActions);
		}
		{
			MenuItem mi = menu.findItem(R.id.cancel_all_downloads);
			mi.setEnabled(updatesAvail);
			mi.setVisible(updatesAvail);
		}
		
		// Icons are recolored after their visibility is set.
		PhoneBitmapUtils.changeMenuIconColors(menuToolbar.getMenu(), getResources().getColor(R.color.action_bar_action_icon), Menu.NONE);
	}
	
	/**
	 * Page 0 is MY_TTS_TAB_ID, and pages 1..n map to catalogue node tabs at index position - 1.
	 * For example, 3 node tabs give 4 pages, and page 2 shows node tab 1. With no catalogue there
	 * are 0 pages.
	 */
	private class Adapter extends FragmentPagerAdapter {
		public Adapter() {
			super(getSupportFragmentManager());
		}
		
		@Override
		public TtManagerFragment getItem(int position) {
			return TtManagerFragment.newInstance(getTabId(position));
		}

		@Override
		public int getCount() {
			return ttCatalogueDb.getTtCatalogue() == null ? 0 : ttCatalogueDb.getTtCatalogue().getNodeTabs().size() + 1;
		}

		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter tags fragments by this id, so keying it on the tab id rather
			// than the position keeps a fragment bound to its tab when the catalogue changes.
			return getTabId(position).hashCode();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) return getString(R.string.tt_manager_my_tts).toUpperCase();
			else return ttCatalogueDb.getTtCatalogue().getNodeTabs().get(position - 1).getNameSpanned(TtManagerActivity.this);
		}
		
		private String getTabId(int position) {
			if (position == 0) {
				return "MY_TTS_TAB_ID";
			} else {
				return ttCatalogueDb.getTtCatalogue().getNodeTabs().get(position - 1).getId();
			}
		}
	}
	
	/**
	 * Does nothing while a catalogue task runs. Otherwise it clears any pending stop request so
	 * the spinner keeps turning, then starts the task.
	 */
	private void executeGetTtCatalogueIfCan(SavedState savedState) {
		if (!getTaskHandler().containsTask(TASK_GET_TT_CATALOGUE)) {			
			if (refreshAnim != null) {
				// start the refresh animation
				finishRefreshAnim = false;
				refreshAnim.start();
			}
			
			Bundle data = new Bundle();
			// The saved tab travels in the task Bundle back to onTaskCompleted, so it can be
			// selected once the catalogue arrives.
			data.putParcelable(BUNDLE_SAVED_STATE, savedState);
			CgwsTiParam param = new CgwsTiParam();
			getTaskHandler().executeTask(TASK_GET_TT_CATALOGUE, param, data, true);
		}
	}
	
	private void executeGetTtInfosIfCan(SavedState savedState, boolean refreshTtCatalogue) {
		if (!getTaskHandler().containsTask(TASK_GET_TT_INFOS)) {
			Bundle data = new Bundle();
			data.putParcelable(BUNDLE_SAVED_STATE, savedState);
			data.putBoolean(BUNDLE_REFRESH_TT_CATALOGUE, refreshTtCatalogue);
			// Uses the current location, or an invalid point when none is known. The refresh flag
			// tells onTaskCompleted whether to chain a catalogue fetch.
			CmnGroupFunc.GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this), true);
			getTaskHandler().executeTask(TASK_GET_TT_INFOS, param, data, true);
		}
	}
}
