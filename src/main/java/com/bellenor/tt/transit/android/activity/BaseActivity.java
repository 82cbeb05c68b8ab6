/*
 * Common base for the app's activities. It applies the stored language to the base context and
 * loads a shared view model. On create it checks license expiry and, at most every 30 minutes per
 * process, schedules periodic update checks. It tracks whether fragment commits are allowed: the
 * flag is true only between onResume and onPause or onSaveInstanceState. Work that arrives outside
 * that window, such as permission results, is queued and run on the next onResume. Back presses go
 * to registered listeners, newest first, before the default handling. Menu handling adds an "open
 * new tab" item and tints the menu icons.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragmentCommon;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.NavDrawer;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseFragmentCommon.IBaseFragmentActivity, SimpleDialogs.ISimpleDialogsOwner, BillingFragment.IBillingFragmentActivity, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String BUNDLE_PARENT_SNAPSHOTS_STACK = "BaseActivity.PARENT_SNAPSHOTS_STACK";
	
	public static final String GA_CATEGORY_APP_TABS = "AppTabs";
	
	/**
	 * Static, so it is shared by every activity in the process. With the initial Long.MIN_VALUE,
	 * the subtraction in onCreate wraps to a large negative number whose absolute value still
	 * exceeds 30 minutes, so the first check passes.
	 */
	private static long staticCgAutoUpdatesTimestamp = Long.MIN_VALUE;

	
	private BaseViewModel model;
	private BillingFragment billingFragment;
	private String language;
	private int actionBarActionIconColor;
	private NavDrawer navDrawer;
	private GlobalContext gct;
	/**
	 * True only between onResume and onPause or onSaveInstanceState; callers check it before doing
	 * work that needs a resumed, unsaved state.
	 */
	private boolean readyToCommitFragments = false;

	/**
	 * Acts as a stack: the last listener added is asked first in onBackPressed.
	 */
	private final ArrayList<BaseFragmentCommon.OnBackPressedListener> onBackPressedListeners = new ArrayList<>();
	/**
	 * Filled through addPendingTask while the activity is not ready, and drained in onResume.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());


	public abstract String getOptTrackScreenName();
	public boolean onBackPressedAfterListeners() {
		return false;
	}
	protected boolean canFinishOnUpPress() { return true; }
	public boolean canCheckLicenseExpirationAndShowProductsDialog() { return true; }
	public boolean canCheckTtVersionsOnCreate() { return true; }


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context before resources are resolved, so every string loaded by this activity
		// uses the stored app language.
		super.attachBaseContext(GlobalContext.get().getSharedPrefDb().createContextWrpWithLocale(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gct = GlobalContext.get();


		// Everything that delegates to model, such as getTaskHandler, getSimpleDialogs and
		// getLocationHandler, needs this to have run, because model is null before onCreate.
		model = loadModel();

		language = gct.getSharedPrefDb().getLanguage();
		
		actionBarActionIconColor = getResources().getColor(R.color.action_bar_action_icon);



		if (canCheckLicenseExpirationAndShowProductsDialog()) {
			int licenseCheckRes = gct.getLicenseDb().checkLicensesExpirationIfCanNow();
			gct.handleLicenseLastNotifTypeOnCreate(this, licenseCheckRes);
		}



		// Update scheduling is throttled to once per 30 minutes of elapsed time. The timestamp
		// only moves when the first run has finished, so until then every onCreate checks again.
		if (canCheckTtVersionsOnCreate() && Math.abs(SystemClock.elapsedRealtime() - staticCgAutoUpdatesTimestamp) >= 30 * 60 * 1000) {
			if (gct.getFirstRunFinished()) {
				staticCgAutoUpdatesTimestamp = SystemClock.elapsedRealtime();
				CheckUpdatesWorker.enqueuePeriodicWork();
			}
		}
		
		onBackPressedListeners.clear();
	}
	
	protected void setContentViewWrappedWithNavDrawer(int layoutResID, boolean fitsSystemWindowsToAll, boolean fitsSystemWindowsToNavDrawer, boolean attachToRoot) {
		navDrawer = NavDrawer.setActivityContentView(this, fitsSystemWindowsToAll, fitsSystemWindowsToNavDrawer);
		navDrawer.setContentView(layoutResID, attachToRoot);
	}



	@Override
	protected void onStart() {
		super.onStart();

		if (navDrawer != null) navDrawer.onStart();

		if (gct.getDownloadCgManager().getDownloadCgState().hasAnyUnfinishedDownloads()) {
			gct.getDownloadCgManager().requestSyncState(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		gct.getAnalytics().sendScreenNameIfAny(getOptTrackScreenName());
		
		String currentLanguage = gct.getSharedPrefDb().getLanguage();
		// If the language changed while the activity was in the background, the activity is
		// recreated so the new locale takes effect. The ready flag is not set in that case, and
		// pending tasks are not run.
		if (!EqualsUtils.equalsCheckNull(language, currentLanguage)) {
			language = currentLanguage;
			recreate();
		} else {
			readyToCommitFragments = true;
			
			if (pendingTasks.size() > 0) {
				// The list is copied and cleared before the tasks run, so a task that queues new
				// work does not change the list being looped over; that new work waits for the
				// next onResume.
				ArrayList<Runnable> tmpList = new ArrayList<>(pendingTasks);
				pendingTasks.clear();
				for (Runnable curRun : tmpList) curRun.run();
			}
		}
	}

	@Override
	protected void onPause() {
		// The flag is cleared before super so that nothing checks it as true once the fragment
		// state is about to be saved.
		readyToCommitFragments = false;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Fragment commits after the state has been saved throw IllegalStateException, so the flag
		// is dropped here as well as in onPause.
		readyToCommitFragments = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (navDrawer != null) navDrawer.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		onBackPressedListeners.clear();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// The new-tab item is added only when a support action bar exists; this can be overridden.
		if (canShowMenuItemOpenNewTab()) {
			getMenuInflater().inflate(R.menu.base_activity_with_action_bar_menu, menu);
		}
		return res;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		int color = actionBarActionIconColor;
		// Icons are recolored only when the action-bar icon color is visible, as decided by
		// ColorUtils.isColorVisible.
		if (ColorUtils.isColorVisible(color)) {
			PhoneBitmapUtils.changeMenuIconColors(menu, color, 0);
		}
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation simply finishes the activity, unless a subclass returns false from
		// canFinishOnUpPress.
		if (item.getItemId() == android.R.id.home && canFinishOnUpPress()) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.open_new_tab) {
			GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY_APP_TABS, "OnTap:New", "", 0);

			// The tap is always logged, but the new tab opens only if checkCanUseAppFeature allows
			// it; either way the item counts as handled.
			if (GlobalContext.get().checkCanUseAppFeature(this, 8192L)) {
				MainActivity.openNewTab(this);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// gct is only assigned in onCreate, so this guard covers interaction callbacks that arrive
		// before it is set.
		if (gct != null) {
			gct.updateLastUserInteractionTime();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// When the activity is not resumed, the broadcast is deferred to onResume, so receivers
		// get the result when they can safely update fragments.
		if (isReadyToCommitFragments()) {
			OnRequestPermissionsResultReceiver.sendBroadcast(this, requestCode, permissions, grantResults);
		} else {
			addPendingTask(new Runnable() {
				public void run() {
					OnRequestPermissionsResultReceiver.sendBroadcast(BaseActivity.this, requestCode, permissions, grantResults);
				}
			});
		}
	}

	/**
	 * Forwards permission results to any registered local receiver as a broadcast. Subclasses
	 * implement onRequestPermissionsResultReceived and can use the RQC_ constants to tell requests
	 * apart.
	 */
	public static abstract class OnRequestPermissionsResultReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
		public static final int RQC_COMMON = 0;
		public static final int RQC_ACCESS_FINE_LOC = 100;
		public static final int RQC_WRITE_EXTERNAL_STORAGE = 200;
		public static final int RQC_POST_NOTIFICATIONS = 300;

		/**
		 * The action is built from the class name, so it is the same string on both the sending
		 * and receiving side.
		 */
		private static final String ACTION = OnRequestPermissionsResultReceiver.class.getName() + ".ACTION";

		public OnRequestPermissionsResultReceiver() {
			super(ACTION);
		}

		public static void sendBroadcast(Context ctx, int requestCode, String[] permissions, int[] grantResults) {
			sendBroadcast(ctx, new Intent(ACTION)
					.putExtra("requestCode", requestCode)
					.putExtra("permissions", permissions)
					.putExtra("grantResults", grantResults));
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			// A missing requestCode extra reads as 0, which equals RQC_COMMON.
			onRequestPermissionsResultReceived(context,
					intent.getIntExtra("requestCode", 0),
					intent.getStringArrayExtra("permissions"),
					intent.getIntArrayExtra("grantResults"));
		}

		public abstract void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults);

		/**
		 * Looks up the first index of the permission in the result arrays. A permission that is
		 * not listed gives -1 and therefore false, rather than an index error.
		 */
		public static boolean isPermissionGranted(String permission, String[] allPermissions, int[] allGrantResults) {
			int ind = tryFindPermissionInd(permission, allPermissions);
			return ind >= 0 && allGrantResults[ind] == PackageManager.PERMISSION_GRANTED;
		}

		public static int tryFindPermissionInd(String permission, String[] allPermissions) {
			for (int i = 0; i < allPermissions.length; i++) {
				if (EqualsUtils.equalsCheckNull(permission, allPermissions[i])) return i;
			}
			return -1;
		}
	}




	public BaseViewModel getModel() {
		return model;
	}

	public TaskHandler getTaskHandler() {
		return model.getTaskHandler();
	}

	public SimpleDialogs getSimpleDialogs() {
		return model.getSimpleDialogs();
	}

	public LocationHandler getLocationHandler() {
		return model.getLocationHandler();
	}

	@Override
	public BillingFragment getBillingFragment() {
		// Created on first use and cached for the life of this activity instance.
		if (billingFragment == null) {
			billingFragment = BillingFragment.getInstance(this);
		}
		return billingFragment;
	}
	
	protected boolean canShowMenuItemOpenNewTab() {
		return getSupportActionBar() != null; 
	}
	
	public NavDrawer getNavDrawer() {
		return navDrawer;
	}


	@Override
	public void onBackPressed() {
		// Walks from newest to oldest and stops at the first listener that returns true. If none
		// consumes the press, onBackPressedAfterListeners decides whether the default back
		// handling runs.
		for (int i = onBackPressedListeners.size() - 1; i >= 0; i--) {
			if (onBackPressedListeners.get(i).onBackPressed()) return;
		}
		
		if (!onBackPressedAfterListeners()) {
			super.onBackPressed();
		}
	}

	@Override
	public void addOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener onBackPressedListener) {
		// Removing before adding keeps each listener only once and moves a listener added again to
		// the top of the stack.
		onBackPressedListeners.remove(onBackPressedListener);
		onBackPressedListeners.add(onBackPressedListener);
	}

	@Override
	public void removeOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener onBackPressedListener) {
		onBackPressedListeners.remove(onBackPressedListener);
	}

	public void addPendingTask(Runnable task) {
		pendingTasks.add(task);
	}

	public boolean isReadyToCommitFragments() {
		return readyToCommitFragments;
	}

	public BaseViewModel loadModel() {
		return BaseViewModel.loadFor(this);
	}

	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getSupportFragmentManager();
	}

	@Override
	public void finishFromErrorDialog() {
		finish();
	}

	@Override
	public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
		// Activities are never fragments, so the base implementation has no hideable helper to
		// return.
		return null;
	}



}
