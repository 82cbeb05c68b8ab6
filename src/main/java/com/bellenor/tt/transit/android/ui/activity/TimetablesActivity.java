/*
 * Shows timetables in tabs: tab 0 lists the timetables stored on the device, and further tabs list
 * remote timetable categories fetched from the routing service. Four AsyncTask types fetch
 * categories, category contents and remote versions of local timetables, or download files. Each
 * task is created, attached to this activity and queued in a field, but is only started by
 * executeTasksWhenReady once the routing service is bound. Results are written into the shared
 * TimetablesDb that every tab's adapter reads. On a configuration change, running tasks are
 * detached and handed to the next instance, while the db and tab contents go into the saved
 * Bundle. Purchases go through BillingService, and license dates are kept in TtLicenses.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.Common;
import com.bellenor.tt.transit.android.PromoCodes;
import com.bellenor.tt.transit.android.PromoCodes.PromoCode;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.TtLicenses;
import com.bellenor.tt.transit.android.TtLicenses.TtLicense;
import com.bellenor.tt.transit.android.billing.BillingService;
import com.bellenor.tt.transit.android.billing.Consts;
import com.bellenor.tt.transit.android.billing.LicensesDb;
import com.bellenor.tt.transit.android.billing.PurchaseObserver;
import com.bellenor.tt.transit.android.billing.ResponseHandler;
import com.bellenor.tt.transit.android.cg.OnAlarmReceiver;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiTtCat;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiTtInfoBase;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiParcelable;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDeleteFileParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDeleteFileResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDownloadFileParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDownloadFileResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtCatsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtCatsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosByIdentsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosResult;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiParcelWrp;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.ui.adapter.TimetablesAdapterListView;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.bellenor.tt.transit.android.ui.widget.SlidingPanel;
import com.bellenor.tt.transit.android.ui.widget.TabbedWorkspace;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.TimetablesDb;
import com.bellenor.tt.transit.android.utils.TimetablesDb.Timetable;
import com.bellenor.tt.transit.android.utils.UserLocationGetter;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for the local timetable list (getTtInfos, refreshTtInfos,
 * onTtInfosRefreshed) and for the routing service connection (isRoutingServiceBound, getApiFunc,
 * onRoutingServiceConnected).
 */
public class TimetablesActivity extends AllTtInfosActivity {
	/**
	 * Key of the local timetables tab in ttCats. On a fresh start this tab is created first, so it
	 * gets tab index 0.
	 */
	private static final String MY_TTS_CAT_IDENT = "mytts";
	

	
	/**
	 * Keys under which the db and the tab contents are stored in the instance state Bundle.
	 */
	private static final String BUNDLE_KEY_TIMETABLES_DB = "TimetablesActivity|timetablesDb";
    private static final String BUNDLE_KEY_TT_CATS = "TimetablesActivity|ttCats";

	/**
	 * Maps a category ident to its tab. Each TtCatTab keeps the index it had in tabbedWorkspace
	 * when it was added, so indexes run 0..size-1 in insertion order.
	 */
	private TabbedWorkspace tabbedWorkspace;
	private Map<String, TtCatTab> ttCats;
	private TtCatTab myTtsCat;
	
	private TimetablesDb db;
	/**
	 * Becomes true after the first onTtInfosRefreshed. switchToSecondTabIsNoLocalTts only acts
	 * once the local list is known, so tab 0 is not left just because it has not loaded yet.
	 */
	private boolean localTtsAlreadySet = false;
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_ENTER_PROMO_CODE_ID = 3;
    
    private BillingService mBillingService;
    private TtPurchaseObserver mDungeonsPurchaseObserver;
    private Handler mHandler;
    
	private UserLocationGetter userLocationGetter;
	private TtLicenses ttLicenses;
	
	
	/**
	 * Each list holds tasks that have been created and not yet finished; a task removes itself in
	 * onPostExecute. downloadFileTasks is a FIFO queue in which only the head is ever executed.
	 */
	private List<GetTtInfosByIdentsTask> getTtInfosByIdentsTasks;
	private GetTtCatsTask getTtCatsTask;
	private List<GetTtInfosTask> getTtInfosTasks;
	private List<DownloadFileTask> downloadFileTasks;
	

    /**
     * Turns a tap on a row into a quick action according to the timetable state. An invalid
     * licence leads to buy (104) in states 0 to 3. A valid licence leads to download (100) in
     * state 0 when the item is not a package, and in state 3. In states 1 and 2 a tap with a valid
     * licence does nothing.
     */
    private final OnItemClickListener onItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is read from the list view's tag, which the TtCatTab constructor sets,
            // so one listener serves every tab.
            TimetablesAdapterListView adapter = (TimetablesAdapterListView)parent.getTag();
            Timetable tt = adapter.getTt(position);
            switch (tt.getTimetableState()) {
            	case 0 :      
            		if (tt.getLicenceIsValid()) {
	            		if (!tt.getIsPackage()) {
	            			onItemQuickActionClickListener.onItemQuickActionClick(tt, 100);
	            		}
            		}
            		else {
            			onItemQuickActionClickListener.onItemQuickActionClick(tt, 104);
            		}
            		break;
            	case 1 :
            	case 2 :
            		if (!tt.getLicenceIsValid()) {
            			onItemQuickActionClickListener.onItemQuickActionClick(tt, 104);
            		}
            		break;
            	case 3 :
            		if (!tt.getLicenceIsValid()) {
            			onItemQuickActionClickListener.onItemQuickActionClick(tt, 104);
            		}
            		else {
            			onItemQuickActionClickListener.onItemQuickActionClick(tt, 100);
            		}
            		break;
            }
		};
	};
	
    /**
     * Shared by row taps and by the adapter's quick action buttons. Any code outside 100..105 is a
     * programming error and throws.
     */
    private final TimetablesAdapterListView.OnItemQuickActionClickListener onItemQuickActionClickListener = new TimetablesAdapterListView.OnItemQuickActionClickListener() {
		public void onItemQuickActionClick(Timetable tt, int quickActionType) {
			switch (quickActionType) {
				case 100 : // download
					// Packages cannot be queued for download. The user only gets a warning.
					if (!tt.getIsPackage()) {
						addNewDownloadTask(tt);
					}
					else {
						showWarningMessage(getString(R.string.cannot_download_package_message));
					}
					break;
				case 101 : // cancel downloading
					cancelDownload(tt);
					break;
				case 102 : // retry downloading
					addNewDownloadTask(tt);
					break;
				case 103 : // delete
					deleteTimetable(tt);
					break;
				case 104 : // buy
					// Items without a product id are ignored. If requestPurchase returns false,
					// the billing-not-supported dialog is shown instead.
					if (!TextUtils.isEmpty(tt.getProductId())) {
						if (!mBillingService.requestPurchase(tt.getProductId(), tt.getPayload())) {
                            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                        }
					}
					break;
				case 105 : // properties
					showTtProperties(tt);
					break;
				default :
					throw new RuntimeException("TimetablesActivity|onItemQuickActionClickListener");
			}
		}
	};
	
	
    /**
     * Progress broadcasts carry a timetable ident, a progress value and a max, defaulting to 0 and
     * 100. The receiver is registered in onResume and unregistered in onPause, so progress only
     * reaches the db while the activity is in the foreground.
     */
    private final IntentFilter downloadingFileProgressUpdateIntentFilter = new IntentFilter("com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE");
	private final BroadcastReceiver downloadingFileProgressUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          	String ident = intent.getStringExtra("com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_IDENT");
           	int progress = intent.getIntExtra("com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_PROGRESS", 0);
           	int max = intent.getIntExtra("com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_MAX", 100);
           	// Broadcasts without an ident, or for timetables the db does not know, are dropped.
           	if (ident != null && db.containsTt(ident)) {
           		db.setDownloadProgress(ident, progress, max);	
           	}
        }
	};
    
    /**
     * Attached to the "update all" button in every tab's bottom panel. It queues a download for
     * each out-of-date local timetable.
     */
    private final OnClickListener onUpdateAllButtonClickListener = new OnClickListener() {
  	  public void onClick(View v) {
	      updateAllTts();
	   }
    };
	
    
	/**
	 * Builds the UI, billing and tabs, then restores or creates the db and tabs, then re-attaches
	 * or creates tasks. It finally tries to start tasks, which only happens if the routing service
	 * is already bound.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetables_activity);
		
        ActionBar actionbar = (ActionBar)findViewById(R.id.actionbar);
        actionbar.setActionBarType(ActionBar.ActionBarType.NORMAL);
        actionbar.setActionBarText(getString(R.string.action_bar_timetables));
        actionbar.setActionBarButtonType(0, ActionBar.ActionBarButtonType.SEARCH);
        // Leaving while downloads are queued asks for confirmation. Confirming cancels every
        // download before going home; declining keeps the user here.
        actionbar.setOnActionBarHomeClickListener(new ActionBar.OnActionBarHomeClickListener() {
			public void onClick() {
				if (downloadFileTasks.size() > 0) {
					new AlertDialog.Builder(TimetablesActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.warning)
						.setMessage(R.string.quit_before_download_complete)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								cancelAllDownloads();
								goHome();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
				}
				else {
					goHome();
				}
			}
		});
        // The single action bar button (index 0) goes to journeys, with the same download
        // confirmation as the home button.
        actionbar.setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {
			public void onClick(int buttonIndex) {
				if (downloadFileTasks.size() > 0) {
					new AlertDialog.Builder(TimetablesActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.warning)
						.setMessage(R.string.quit_before_download_complete)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								cancelAllDownloads();
								goJourneys();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
				}
				else {
					goJourneys();
				}
			}
		});

		userLocationGetter = new UserLocationGetter(this, false);
		
		// The observer posts billing callbacks through this handler, which is created on the UI
		// thread.
		mHandler = new Handler();
        mDungeonsPurchaseObserver = new TtPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mDungeonsPurchaseObserver);
		
		tabbedWorkspace = (TabbedWorkspace)findViewById(R.id.tabbed_workspace);
		// Switching tabs refreshes the newly selected tab, which can start loading its contents.
		tabbedWorkspace.setOnTabChangedListener(new TabbedWorkspace.OnTabChangedListener() {
			public void onTabChanged(int tabIndex) {
				refreshTtCatTab(tabIndex);
			}
		});
		
		// Restoring from a Bundle: tabs are recreated in array order, and the array was written
		// indexed by tab index. So each tab gets back the same index, because getTabCount() grows
		// by one per tab added.
		if (savedInstanceState != null) {
			db = (TimetablesDb)savedInstanceState.getParcelable(BUNDLE_KEY_TIMETABLES_DB);
			
			ttCats = new HashMap<String, TtCatTab>();
			// Categories are already known here, so the category loading spinner is hidden.
			tabbedWorkspace.setProgressBarIsVisible(false);
			Parcelable[] parc = savedInstanceState.getParcelableArray(BUNDLE_KEY_TT_CATS);
			for (int i=0; i<parc.length; i++) {
				TtCatTab ttCatTab = new TtCatTab((TtCatTabParcelable)parc[i], tabbedWorkspace.getTabCount());
				tabbedWorkspace.addTabWithContent(ttCatTab.getTtCat().getName(), ttCatTab.getCont());
				ttCats.put(ttCatTab.getTtCat().getIdent(), ttCatTab);
			}
			myTtsCat = ttCats.get(MY_TTS_CAT_IDENT);
		}
		else {
			// Fresh start: only the local timetables tab exists, and categories are fetched below.
			db = new TimetablesDb();
			ttCats = new HashMap<String, TtCatTab>();
			myTtsCat = new TtCatTab(new ApiTtCat(MY_TTS_CAT_IDENT, getString(R.string.my_timetables)), tabbedWorkspace.getTabCount());
			tabbedWorkspace.addTabWithContent(myTtsCat.getTtCat().getName(), myTtsCat.getCont());
			ttCats.put(myTtsCat.getTtCat().getIdent(), myTtsCat);
		}
		
		ttLicenses = new TtLicenses(this);
		
		// Any license change the db reports for a local timetable is copied into ttLicenses, which
		// onStop persists.
		db.setOnLocalTtLicenseChangedListener(new TimetablesDb.OnLocalTtLicenseChangedListener() {
			public void onLocalTtLicenseChanged(Timetable tt) {
				ttLicenses.addOrChangeLicense(new TtLicense(tt.getIdent(), tt.getLicenceTo(), tt.getShowAdds()));
			}
		});
		// After the local list is known, the bottom "update all" panel opens when at least one
		// timetable is out of date. The update notification is cleared when all are up to date.
		db.addOnTtsChangedListener(new TimetablesDb.OnTtsChangedListener() {
			public void onTtsChanged() {
				if (db.getLocalTtsWasSet()) {
					myTtsCat.getBottomPanel().setIsOpen(db.isAnyOutOfDate());
					if (db.isAllUpToDate())
						ServiceUtility.clearUpdateTtsNotification(TimetablesActivity.this);
				}
			}
		});

		// Tasks handed over by the previous instance are re-attached so their results reach this
		// activity. Otherwise empty lists are created.
		ImmutableMap<Integer, Object> map = getLastNonConfigurationInstance();
		if (map != null && map.containsKey(R.id.get_tt_versions_task)) {
			getTtInfosByIdentsTasks = (List<GetTtInfosByIdentsTask>)map.get(R.id.get_tt_versions_task);
			for (GetTtInfosByIdentsTask t : getTtInfosByIdentsTasks)
				t.attach(this);
		}
		else {
			getTtInfosByIdentsTasks = new ArrayList<TimetablesActivity.GetTtInfosByIdentsTask>();
		}
		
		// A new category fetch starts only when no fetch was handed over and only the local tab
		// exists. A Bundle restore with categories does not fetch again.
		if (map != null && map.containsKey(R.id.get_tt_cats_task)) {
			getTtCatsTask = (GetTtCatsTask)map.get(R.id.get_tt_cats_task);
			getTtCatsTask.attach(this);
			tabbedWorkspace.setProgressBarIsVisible(true);
		}
		else if (ttCats.size() <= 1) {
			getTtCatsTask = new GetTtCatsTask();
			getTtCatsTask.attach(this);
			tabbedWorkspace.setProgressBarIsVisible(true);
		}
		
		if (map != null && map.containsKey(R.id.get_tt_infos_tasks)) {
			getTtInfosTasks = (List<GetTtInfosTask>)map.get(R.id.get_tt_infos_tasks);
			for (GetTtInfosTask t : getTtInfosTasks)
				t.attach(this);
		}
		else {
			getTtInfosTasks = new ArrayList<TimetablesActivity.GetTtInfosTask>();
		}
		
		if (map != null && map.containsKey(R.id.download_file_tasks)) {
			downloadFileTasks = (List<DownloadFileTask>)map.get(R.id.download_file_tasks);
			for (DownloadFileTask t : downloadFileTasks)
				t.attach(this);
		}
		else {
			downloadFileTasks = new ArrayList<TimetablesActivity.DownloadFileTask>();
		}

		// The cannot-connect dialog is shown if billing support cannot be checked.
		if (!mBillingService.checkBillingSupported())
			showDialog(DIALOG_CANNOT_CONNECT_ID);
	
		// If the service is not bound yet, onRoutingServiceConnected makes the same call later.
		executeTasksWhenReady();
	}
	
	@Override
	public void onRoutingServiceConnected() {
		super.onRoutingServiceConnected();
		
		executeTasksWhenReady();
	}

	protected void onStart() {
		super.onStart();
		
		// Schedules the alarm 24 h ahead: 1000 * 60 * 60 * 24 = 86,400,000 ms after the current
		// elapsed realtime. It is rescheduled on every start.
		OnAlarmReceiver.scheduleAlarm(getApplicationContext(), SystemClock.elapsedRealtime() + 1000 * 60 * 60 * 24);
		
    	userLocationGetter.start();
		
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}
	
	protected void onResume() {
		super.onResume();
		
		registerReceiver(downloadingFileProgressUpdateReceiver, downloadingFileProgressUpdateIntentFilter);
	}
	
	/**
	 * Rebuilds the local timetables from the base class list. Each one gets its stored license
	 * date, or Common.INVALID_DATE when no license is recorded. The local tab's idents are
	 * replaced and the selected tab is refreshed, which may request remote versions.
	 */
	protected void onTtInfosRefreshed() {
		super.onTtInfosRefreshed();
		
		ImmutableList<ApiTtInfo> ttInfos = getTtInfos();
		Timetable[] tts = new Timetable[ttInfos.size()];
		String[] idents = new String[ttInfos.size()];
		// A timetable still in the download queue keeps its progress, so a running download does
		// not lose its progress display when the list refreshes.
		boolean[] removeDownloadProgresses = new boolean[ttInfos.size()];
		for (int i=0; i<tts.length; i++) {
			ApiTtInfo tt = ttInfos.get(i);
			tts[i] = new Timetable(tt.getIdent(), tt.getName(), tt.getTtIcon(), tt.getVersionDateTime(), 
					ttLicenses.getLicenseByIdent(tt.getIdent()) != null ? ttLicenses.getLicenseByIdent(tt.getIdent()).getLicenseTo() : Common.INVALID_DATE, 
					tt.getFirstDate(), tt.getLastDate(), tt.getDataProvider(), tt.getFileSize(), false);
			idents[i] = tt.getIdent();
			removeDownloadProgresses[i] = !isInDownloadQueue(tt.getIdent());
		}
		db.setLocalTts(tts, removeDownloadProgresses);
		
		TtCatTab ttCat = ttCats.get(MY_TTS_CAT_IDENT);
		ttCat.setTtIdents(ImmutableList.copyOf(idents));
		
		refreshTtCatTab(tabbedWorkspace.getSelectedTabIndex());

		
		// Both branches set the flag. The second tab switch is only attempted on the first
		// refresh.
		if (!localTtsAlreadySet) {
			localTtsAlreadySet = true;
			switchToSecondTabIsNoLocalTts();
		}
		else {
			localTtsAlreadySet = true;
		}
		
		executeTasksWhenReady();
	}
	
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(downloadingFileProgressUpdateReceiver);
	}
	
	protected void onStop() {
    	super.onStop();
    	
    	userLocationGetter.stop();
    	
    	ttLicenses.flush(this);
    	
    	ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}
	
	/**
	 * The db and every tab are saved. The array is indexed by each tab's own index, so onCreate
	 * can rebuild the tabs in the same order. The local array shadows the ttCats field.
	 */
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putParcelable(BUNDLE_KEY_TIMETABLES_DB, db);
    	
    	TtCatTabParcelable[] ttCats = new TtCatTabParcelable[this.ttCats.size()];
    	for (TtCatTab t : this.ttCats.values()) {
    		ttCats[t.getTabIndex()] = t.generateTtCatTabParcelable();
    	}
    	outState.putParcelableArray(BUNDLE_KEY_TT_CATS, ttCats);
    }

	/**
	 * Every task is detached before it is handed over. A task that finishes while detached skips
	 * all activity work in onPostExecute. Since attach throws if a task is already attached, each
	 * task must be detached exactly once here.
	 */
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
	    super.onRetainNonConfigurationInstance(map);

	    for (GetTtInfosByIdentsTask t : getTtInfosByIdentsTasks)
			t.detach();
	    map.put(R.id.get_tt_versions_task, getTtInfosByIdentsTasks);
	    
	    if (getTtCatsTask != null) {
	    	getTtCatsTask.detach();
	    	map.put(R.id.get_tt_cats_task, getTtCatsTask);
	    }
	    
	    for (GetTtInfosTask t : getTtInfosTasks)
			t.detach();
		map.put(R.id.get_tt_infos_tasks, getTtInfosTasks);
		
		for (DownloadFileTask t : downloadFileTasks)
			t.detach();
		map.put(R.id.download_file_tasks, downloadFileTasks);
	}
	
	protected void onDestroy() {
		// Releases the billing service binding created in onCreate.
		super.onDestroy();
		mBillingService.unbind();
	}
	
    

	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                result = createDialog(R.string.cannot_connect_title,
                   	   	R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                result = createDialog(R.string.billing_not_supported_title,	
                   	   	R.string.billing_not_supported_message);
                break;
            case DIALOG_ENTER_PROMO_CODE_ID:
                // The promo code dialog reads its text field when OK is pressed. If the resulting
                // PromoCode value is empty, nothing is stored.
                final EditText input = new EditText(this);           
                result = new AlertDialog.Builder(this)
	                .setTitle(R.string.prompt_enter_promo_code_title)
	                .setMessage(R.string.prompt_enter_promo_code_message)
	                .setView(input)
	                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		 	 		    public void onClick(DialogInterface dialog, int whichButton) {
		 	 		    	PromoCode promoCode = new PromoCode(input.getText().toString());
		 	 		    	if (!TextUtils.isEmpty(promoCode.getValue())) {
		 	 		    		PromoCodes.addPromoCode(TimetablesActivity.this, promoCode);
		 	 		    		// Remote data is cleared after a code is stored. The selected tab
		 	 		    		// is then fetched again, so the server answers with the new code.
		 	 		    		clearRemoteInfo();
		 	 		    	}
		 	 		    }
		 	 		  })
	 	 		    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		 	 		    public void onClick(DialogInterface dialog, int whichButton) {}
		 	 		  }).create();
                break;
            default: 
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }
    
    /**
     * Shared by the two warning dialogs. OK closes the dialog, and "learn more" opens the help URL
     * with language and region filled in. Back cannot dismiss the dialog.
     */
    private Dialog createDialog(int titleId, int messageId) {
    	String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
    	final Uri helpUri = Uri.parse(helpUrl);
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, 
            		new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                       startActivity(intent);
                   }
               }
            );
        return builder.create();
    }

    
    /**
     * Replaces %lang% and %region% with the lowercased current language abbreviation and country.
     * For example, with "DE" and "AT", ".../%lang%-%region%/" becomes ".../de-at/". Strings
     * without either placeholder are returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        
    	if (str.contains("%lang%") || str.contains("%region%")) {
	        String lang = Utility.getCurrentLangAbbrev(this).toLowerCase();
	        String region = Utility.getCurrentCountry(this).toLowerCase();
	        str = str.replace("%lang%", lang);
	        str = str.replace("%region%", region);
        }
        return str;
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timetables_activity_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.journeys :
				goJourneys();
				break;
			case R.id.departures :
				goDepartures();
				break;
			// The restored flag is reset first, so that restoreTransactions asks the billing
			// service again instead of skipping.
			case R.id.refresh_licenses :
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
	            String transactionsRestored_key = getString(R.string.transactions_restored_key);
	            SharedPreferences.Editor e = settings.edit();
	            e.putBoolean(transactionsRestored_key, false);
	            e.commit();
	            
	            restoreTransactions();
				break;
			case R.id.enter_promo_code :
				showDialog(DIALOG_ENTER_PROMO_CODE_ID);
				break;
			default :
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Context menus come from the adapter of the selected tab, because each TtCatTab registered
	 * its own list view. If no tab has the selected index, only the superclass menu is shown.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    String ttCatIdent = getTtCatIdentFromTabIndex(tabbedWorkspace.getSelectedTabIndex());
	    if (ttCatIdent != null) {
		    TtCatTab ttCat = ttCats.get(ttCatIdent);
	    	ttCat.getAdapter().onCreateContextMenu(menu, v, menuInfo);
	    }
	}
	
	public boolean onContextItemSelected(MenuItem item) {
	    String ttCatIdent = getTtCatIdentFromTabIndex(tabbedWorkspace.getSelectedTabIndex());
	    boolean onContextItemSelected;	
	    if (ttCatIdent != null) {
		    TtCatTab ttCat = ttCats.get(ttCatIdent);
		    onContextItemSelected = ttCat.getAdapter().onContextItemSelected(item);
	    }
	    else onContextItemSelected = false;
	    
	    return onContextItemSelected;
	}
	
	
	/**
	 * Back with queued downloads asks for confirmation. The event is consumed either way, and the
	 * activity only finishes after the downloads are cancelled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && downloadFileTasks.size() > 0) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.warning)
				.setMessage(R.string.quit_before_download_complete)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelAllDownloads();
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * Passes the remote data for local timetables, received by GetTtInfosByIdentsTask, to the db.
	 * No tab idents change here.
	 */
	private void setTtVersions(ImmutableList<ApiTtInfoBase> ttInfoBases) {
		Timetable[] tts = new Timetable[ttInfoBases.size()];
		for (int i=0; i<tts.length; i++) {
			ApiTtInfoBase tt = ttInfoBases.get(i);
			tts[i] = new Timetable(tt.getIdent(), tt.getName(), tt.getDesc(), tt.getIcon(), tt.getVersion(), 
					tt.getLicenceTo(), tt.getFileSize(), tt.getIsPackage(), tt.getProductId(), 
					tt.getBtnText1(), tt.getBtnText2(), tt.getBtnTextMore(), tt.getShowAdds(), tt.getPayload());
		}
		db.addRemoteTts(tts);
	}
	
	/**
	 * Adds a tab for each category not already present, so categories kept from a restored Bundle
	 * are not duplicated. New tabs take the next free index.
	 */
	private void addTtCats(ImmutableList<ApiTtCat> ttCats) {
		for (ApiTtCat t : ttCats) {
			if (!this.ttCats.containsKey(t.getIdent())) {
				TtCatTab ttCatTab = new TtCatTab(t, tabbedWorkspace.getTabCount());
				this.tabbedWorkspace.addTabWithContent(ttCatTab.getTtCat().getName(), ttCatTab.getCont());
				this.ttCats.put(ttCatTab.getTtCat().getIdent(), ttCatTab);
			}
		}
		tabbedWorkspace.setProgressBarIsVisible(false);
		
		// With categories now available, an empty local tab can hand over to the first category
		// tab.
		switchToSecondTabIsNoLocalTts();
	}
	
	/**
	 * Stores a category's timetables in the db. If the category has a tab, the tab's idents are
	 * then replaced and the list or empty view is switched.
	 */
	private void setRemoteTtInfos(String ttCatIdent, ImmutableList<ApiTtInfoBase> ttInfoBases) {
		Timetable[] tts = new Timetable[ttInfoBases.size()];
    	String[] idents = new String[tts.length];
		for (int i=0; i<tts.length; i++) {
			ApiTtInfoBase tt = ttInfoBases.get(i);
			tts[i] = new Timetable(tt.getIdent(), tt.getName(), tt.getDesc(), tt.getIcon(), tt.getVersion(), 
					tt.getLicenceTo(), tt.getFileSize(), tt.getIsPackage(), tt.getProductId(), 
					tt.getBtnText1(), tt.getBtnText2(), tt.getBtnTextMore(), tt.getShowAdds(), tt.getPayload());
			idents[i] = tt.getIdent();
		}
		db.addRemoteTts(tts);
		if (ttCats.containsKey(ttCatIdent)) {
			ttCats.get(ttCatIdent).setTtIdents(ImmutableList.copyOf(idents));
			ttCats.get(ttCatIdent).refresh();
		}
	}
	
	
	/**
	 * Starts every queued task that is still PENDING, but only while the routing service is bound.
	 * The status check makes repeated calls harmless, since an AsyncTask can be executed only
	 * once.
	 */
	private void executeTasksWhenReady() {
		if (super.isRoutingServiceBound()) {
			for (GetTtInfosByIdentsTask t : getTtInfosByIdentsTasks)
				if (t != null && t.getStatus() == AsyncTask.Status.PENDING)
					t.execute();
			
			if (getTtCatsTask != null && getTtCatsTask.getStatus() == AsyncTask.Status.PENDING)
				getTtCatsTask.execute();
			
			for (GetTtInfosTask t : getTtInfosTasks)
				if (t != null && t.getStatus() == AsyncTask.Status.PENDING)
					t.execute();
			
			// Downloads run one at a time. Only the head is started, and the next one starts when
			// the head removes itself in onPostExecute and calls this method again.
			if (downloadFileTasks.size() > 0 && downloadFileTasks.get(0).getStatus() == AsyncTask.Status.PENDING) {
				downloadFileTasks.get(0).execute();
			}
		}
	}
	
	/**
	 * Selects tab 1 only when all of these hold: tab 0 is selected, at least one category tab
	 * exists, the local tab is empty, and the local list has already been loaded once.
	 */
	private void switchToSecondTabIsNoLocalTts() {
		if (tabbedWorkspace.getSelectedTabIndex() == 0 && ttCats.size() > 1 
				&& ttCats.get(MY_TTS_CAT_IDENT).adapter.getCount() == 0 && localTtsAlreadySet) {
			tabbedWorkspace.setSelectedTabIndex(1);
		}
	}
	
	
	/**
	 * Appends to the download queue and marks the timetable as downloading in the db. The task
	 * only starts now if it is the head of the queue.
	 */
	private void addNewDownloadTask(Timetable tt) {
		DownloadFileTask task = new DownloadFileTask(tt.getIdent());
		task.attach(this);
		downloadFileTasks.add(task);
		db.setStartDownloadingState(tt.getIdent());
		executeTasksWhenReady();
	}
	
	
	/**
	 * Finds the first queued task for this timetable, or returns if there is none. A PENDING task
	 * is simply dropped and its progress cleared. A RUNNING task is cancelled through the service,
	 * and its onPostExecute later removes it. Nothing happens while the service is unbound.
	 */
	private void cancelDownload(Timetable tt) {
		if (isRoutingServiceBound()) {
			DownloadFileTask d;
	    	Iterator<DownloadFileTask> i = downloadFileTasks.iterator();
	    	while (true) {
	    		if (!i.hasNext()) return;
				d = i.next();
				if (d.getTtIdent().equals(tt.getIdent())) break;
			}
	    	if (d.getStatus() == AsyncTask.Status.PENDING) {
	    		db.removeDownloadProgress(tt.getIdent());
	    		downloadFileTasks.remove(d);
	    	}
	    	else if (d.getStatus() == AsyncTask.Status.RUNNING) {
	    		getApiFunc().cancelFileDownload(tt.getIdent());
	    	}
    	}
	}
	
	/**
	 * Asks the service to cancel the download of every queued ident. The queue itself is not
	 * emptied here.
	 */
	private void cancelAllDownloads() {
		if (isRoutingServiceBound()) {
			for (DownloadFileTask d : downloadFileTasks) {
				getApiFunc().cancelFileDownload(d.getTtIdent());
			}
		}
	}
	
	/**
	 * Linear scan of the download queue by ident.
	 */
	private boolean isInDownloadQueue(String ttIdent) {
		for (DownloadFileTask d : downloadFileTasks) {
			if (d.getTtIdent().equals(ttIdent)) return true;
		}
		return false;
	}
	
	/**
	 * Deletes the timetable's file through a synchronous service call on the UI thread. On success
	 * the local list is refreshed, which leads back to onTtInfosRefreshed. Any error code throws.
	 */
	private void deleteTimetable(Timetable tt) {
		if (isRoutingServiceBound()) {
	    	ApiDeleteFileResult ret = getApiFunc().deleteFile(new ApiDeleteFileParam(Utility.getCurrentLangAbbrev(this), Utility.getScreenDensity(this), tt.getIdent()));
	    	if (ret.getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
	    		refreshTtInfos();
	    	}
	    	else {
	    		throw new RuntimeException("TimetablesActivity|deleteTimetable");
	    	}
    	}
	}

	/**
	 * Queues one download per local timetable in TT_STATE_LOCAL_OUT_OF_DATE. Each queued task
	 * marks its timetable as downloading right away.
	 */
	private void updateAllTts() {
		for (Timetable tt : db.getLocalTts()) {
    		if (tt.getTimetableState() == Timetable.TT_STATE_LOCAL_OUT_OF_DATE) {
				addNewDownloadTask(tt);
    		}
    	}
	}
	
	
	
	/**
	 * Builds a key/value table with rows only for the values the timetable has. The licence row
	 * has three forms: invalid, unlimited, or valid until a date.
	 */
	private void showTtProperties(Timetable tt) {
		ViewGroup root = (ViewGroup)getLayoutInflater().inflate(R.layout.timetable_properties_dialog_table, null);
		TableLayout table = (TableLayout)root.findViewById(R.id.table);
		
		if (tt.getDataProvider() != null)
			addRowToTtProperties(getString(R.string.label_tt_data_provider), tt.getDataProvider(), table);
	    if (tt.getLocalVersion() != null)
		    addRowToTtProperties(getString(R.string.label_tt_local_version), Utility.getDateStringDDMMYYYY(this, tt.getLocalVersion()), table);
	    if (tt.getFirstDay() != null)
		    addRowToTtProperties(getString(R.string.label_tt_first_date), Utility.getDateStringDDMMYYYY(this, tt.getFirstDay()), table);
	    if (tt.getLastDay() != null) 
		    addRowToTtProperties(getString(R.string.label_tt_last_date), Utility.getDateStringDDMMYYYY(this, tt.getLastDay()), table);

	    if (!tt.getLicenceIsValid()) {
	    	addRowToTtProperties(getString(R.string.label_licence), getString(R.string.invalid_her), table);
	    }
	    else if (!tt.getLicenceIsTimeLimited()) {
	    	addRowToTtProperties(getString(R.string.label_licence), getString(R.string.unlimited_her), table);
	    }
	    else {
		    addRowToTtProperties(getString(R.string.label_licenced_until_date), Utility.getDateStringDDMMYYYY(this, tt.getLicenceTo()), table);	    	
	    }
	    
	    if (tt.getLocalFileSize() > 0) {
	    	addRowToTtProperties(getString(R.string.label_tt_local_file_size), Utility.getFileSizeToString(this, tt.getLocalFileSize(), true), table);
	    }
    	// The remote size is only shown when an update is actually available.
    	if (tt.getRemoteFileSize() > 0 && tt.getTimetableState() == Timetable.TT_STATE_LOCAL_OUT_OF_DATE) {
	    	addRowToTtProperties(getString(R.string.label_tt_remote_file_size), Utility.getFileSizeToString(this, tt.getRemoteFileSize(), true), table);
	    }
	    if (tt.getRemoteVersion() != null) {
		    addRowToTtProperties(getString(R.string.label_tt_remote_version), Utility.getDateStringDDMMYYYY(this, tt.getRemoteVersion()), table);
	    }
	    

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tt.getName())
        	.setCancelable(true)
            .setPositiveButton(android.R.string.ok, null)
            .setView(root);
        // The timetable's bitmap icon, when present, becomes the dialog icon.
        if (tt.getIcon() != null)
        	builder.setIcon(new BitmapDrawable(getResources(), tt.getIcon()));
        builder.show();
	}
	
	private void addRowToTtProperties(String key, String value, TableLayout table) {
		// Inflating against the table with attachToRoot false gives the row the table's layout
		// params. The row is then added explicitly.
		ViewGroup row = (ViewGroup)getLayoutInflater().inflate(R.layout.timetable_properties_dialog_row, table, false);
	    TextView keyView = (TextView)row.findViewById(R.id.key);
	    TextView text = (TextView)row.findViewById(R.id.value);
	    keyView.setText(key);
	    text.setText(value);
	    table.addView(row);
	}
	
	
	/**
	 * Linear search for the category whose tab has this index. Returns null when no tab matches.
	 */
	private String getTtCatIdentFromTabIndex(int tabIndex) {
		for (Map.Entry<String, TtCatTab> e : ttCats.entrySet()) {
			if (e.getValue().getTabIndex() == tabIndex)
				return e.getKey();
		}
		return null;
	}
	
	/**
	 * Empties every category tab except the local one, putting each back into its loading state,
	 * and removes remote info from the db. Refreshing the selected tab then re-requests its data.
	 */
	private void clearRemoteInfo() {
		for (TtCatTab t : ttCats.values()) {
			if (!t.getTtCat().getIdent().equals(MY_TTS_CAT_IDENT)) {
				t.clearTtIdents();
			}
		}
		db.removeTtsRemoteInfo();
		refreshTtCatTab(tabbedWorkspace.getSelectedTabIndex());
	}
	
	/**
	 * Only the selected tab is refreshed. For the local tab, one request for remote versions of
	 * all its idents is queued as soon as any one of them lacks a remote version. A category tab
	 * is loaded only while its adapter is empty.
	 */
	private void refreshTtCatTab(int tabIndex) {
		for (TtCatTab t : ttCats.values()) {
			if (t.getTabIndex() == tabIndex) {
				if (t.getTtCat().getIdent().equals(MY_TTS_CAT_IDENT)) {
					ImmutableList<String> idents = t.getAdapter().getIdents();
					for (int i=0; i<idents.size(); i++) {
						Timetable tt = db.getTtByIdent(idents.get(i));
						if (tt.getRemoteVersion() == null) {
							GetTtInfosByIdentsTask task = new GetTtInfosByIdentsTask(idents);
							task.attach(TimetablesActivity.this);
							getTtInfosByIdentsTasks.add(task);
							executeTasksWhenReady();
							// One request covers the whole ident list, so the scan stops at the
							// first missing version.
							break;
						}
					}
				}
				else if (t.getAdapter().getCount() == 0) {
					GetTtInfosTask task = new GetTtInfosTask(t.getTtCat().getIdent());
					task.attach(TimetablesActivity.this);
					getTtInfosTasks.add(task);
					executeTasksWhenReady();	
				}
				t.getAdapter().notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * A missing licenses file forces the restored flag to false. While the flag is false, the file
	 * is deleted and a restore is requested from billing. onRestoreTransactionsResponse sets the
	 * flag to true on RESULT_OK, which stops later calls from repeating the restore.
	 */
	private void restoreTransactions() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String transactionsRestored_key = getString(R.string.transactions_restored_key);
        
        if (LicensesDb.readLicenses(TimetablesActivity.this) == null) {
    		SharedPreferences.Editor e = settings.edit();
            e.putBoolean(transactionsRestored_key, false);
            e.commit();
        }
        
        if (!settings.getBoolean(transactionsRestored_key, false)) {
			LicensesDb.deleteLicensesFile(this);
        	mBillingService.restoreTransactions();
            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
	}
	

	
	
	/**
	 * The views and adapter of one tab. A ViewSwitcher shows either the empty container, with a
	 * spinner and text, or the list. The tab index is fixed at creation and used to match tabs to
	 * tabbedWorkspace indexes.
	 */
	private class TtCatTab {
		private final ApiTtCat ttCat;
		private final ViewGroup cont;
		
		private final ViewSwitcher viewSwitcher;
		private final ViewGroup emptyCont;
		private final ProgressBar progressWheel;
		private final TextView text;
		
		private final ListView listView;
		private final TimetablesAdapterListView adapter;
		private final SlidingPanel bottomPanel;
		private final int tabIndex;
		
		public TtCatTab(ApiTtCat ttCat, int tabIndex) {
			this.ttCat = ttCat;
			this.cont = (ViewGroup)getLayoutInflater().inflate(R.layout.timetables_list_view, null);
			viewSwitcher = (ViewSwitcher)cont.findViewById(R.id.view_switcher);
			emptyCont = (ViewGroup)cont.findViewById(android.R.id.empty);
			progressWheel = (ProgressBar)emptyCont.findViewById(R.id.progress_wheel);
			text = (TextView)emptyCont.findViewById(R.id.text);
			listView = (ListView)cont.findViewById(android.R.id.list);
			registerForContextMenu(listView);
			// Every tab's adapter reads timetable data from the same db. Each adapter only holds
			// the list of idents to show.
			this.adapter = new TimetablesAdapterListView(TimetablesActivity.this, db);
			this.adapter.setOnItemQuickActionClickListener(onItemQuickActionClickListener);
			listView.setAdapter(adapter);
			listView.setTag(adapter);
			listView.setOnItemClickListener(onItemClickListener);
			
			bottomPanel = (SlidingPanel)cont.findViewById(R.id.bottom_panel);
			bottomPanel.findViewById(R.id.button_update_all).setOnClickListener(onUpdateAllButtonClickListener);
			
			this.tabIndex = tabIndex;
		}
		
		/**
		 * Rebuilds a tab from saved state and restores its ident list, which also puts the
		 * switcher into the matching view.
		 */
		public TtCatTab(TtCatTabParcelable parcelable, int tabIndex) {
			this(parcelable.getTtCat(), tabIndex);
			setTtIdents(parcelable.getTtIdents());

		}
			
		/**
		 * An empty list replaces the loading spinner with the "no timetables" text. refresh then
		 * shows the list or the empty container to match.
		 */
		public void setTtIdents(ImmutableList<String> idents) {
			adapter.setIdents(idents);
			if (idents.size() == 0) {
				progressWheel.setVisibility(View.GONE);
				text.setText(R.string.no_timetables);
			}
			refresh();
		}
		/**
		 * Goes back to the loading state: no idents, spinner visible, "loading" text.
		 */
		public void clearTtIdents() {
			adapter.setIdents(ImmutableList.<String>of());
			progressWheel.setVisibility(View.VISIBLE);
			text.setText(R.string.loading);
			refresh();
		}
		/**
		 * Keeps the switcher in step with the adapter. An empty adapter flips to the empty
		 * container, and a non-empty adapter flips to the list; otherwise nothing changes.
		 */
		public void refresh() {
			if (adapter.isEmpty() && viewSwitcher.getCurrentView() == listView) {
				viewSwitcher.showPrevious();
			}
			else if (!adapter.isEmpty() && viewSwitcher.getCurrentView() == emptyCont) {
				viewSwitcher.showNext();
			}
		}
		
		public ApiTtCat getTtCat() {
			return ttCat;
		}
		
		public ViewGroup getCont() {
			return cont;
		}
		
		public SlidingPanel getBottomPanel() {
			return bottomPanel;
		}
		
		public TimetablesAdapterListView getAdapter() {
			return adapter;
		}
		
		public int getTabIndex() {
			return tabIndex;
		}

		public TtCatTabParcelable generateTtCatTabParcelable() {
			return new TtCatTabParcelable(ttCat, adapter.getIdents());
		}
	}
	
	/**
	 * Saved form of a tab: the category, then the ident count, then each ident. The reading
	 * constructor must consume the fields in the same order as save writes them.
	 */
	private static class TtCatTabParcelable extends ApiParcelable {
		private final ApiTtCat ttCat;
		private final ImmutableList<String> ttIdents;
		
		public TtCatTabParcelable(ApiTtCat ttCat, ImmutableList<String> ttIdents) {
			this.ttCat = ttCat;
			this.ttIdents = ttIdents;
		}
		
		public TtCatTabParcelable(ApiDataInput d) {
			ttCat = new ApiTtCat(d);
			
			String[] tmp = new String[d.readInt()];
			for (int i=0; i<tmp.length; i++)
				tmp[i] = d.readString();
			ttIdents = ImmutableList.copyOf(tmp);
		}
		
		public void save(ApiDataOutput d, int flags) {
			ttCat.save(d, flags);
			d.write(ttIdents.size());
			for (String s : ttIdents)
				d.write(s);
		}
		public ApiTtCat getTtCat() {
			return ttCat;
		}
		
		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}
		
		/**
		 * The CREATOR wraps the Parcel in ApiParcelWrp and reads it through the ApiDataInput
		 * constructor.
		 */
		public static final Parcelable.Creator<TtCatTabParcelable> CREATOR = new Parcelable.Creator<TtCatTabParcelable>() {
			public TtCatTabParcelable createFromParcel(Parcel source) {
				ApiParcelWrp wrp = new ApiParcelWrp(source, false);
				return new TtCatTabParcelable((ApiDataInput)wrp);
			}

			public TtCatTabParcelable[] newArray(int size) {
				return new TtCatTabParcelable[size];
			}
		};
	}
	
	/**
	 * Fetches remote info for a list of local timetable idents. Like the other tasks it is static
	 * and reaches the activity only through the attach/detach field, so it can outlive a
	 * configuration change.
	 */
	private static class GetTtInfosByIdentsTask extends AsyncTask<Void, Void, ApiGetTtInfosResult> {
		private TimetablesActivity activity;
		private final ImmutableList<String> ttIdents;
		private ApiGetTtInfosByIdentsParam param;
		private ApiFunc func;
		
		public GetTtInfosByIdentsTask(ImmutableList<String> ttIdents) {
			this.ttIdents = ttIdents;
		}
		
		/**
		 * attach throws when the task is already attached, and detach throws when it is not. The
		 * calls must therefore alternate.
		 */
		public void attach(TimetablesActivity activity) {
			if (this.activity != null)
				throw new RuntimeException("GetTtInfosByIdentsTask|1");
			this.activity = activity;
		}
		
		public void detach() {
			if (activity == null)
				throw new RuntimeException("GetTtCatsTask|2");
			this.activity = null;
		}
		
		/**
		 * Runs on the UI thread and captures the request and ApiFunc while the activity is
		 * attached. doInBackground then never touches the activity. The task must therefore be
		 * attached when execute is called.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			
			param = new ApiGetTtInfosByIdentsParam(
					ServiceUtility.getAppVersion(activity), 
					Utility.getCurrentLangAbbrev(activity),
					Utility.getCurrentCountry(activity),
					Utility.getScreenDensity(activity),
					Utility.getDeviceId(activity), 
					Utility.getUserInfo(activity),
					ttIdents);
			
			func = activity.getApiFunc();
		}
		protected ApiGetTtInfosResult doInBackground(Void... params) {
			return func.getTtInfosByIdents(param);
		}
		/**
		 * While detached, the result is dropped. An error with a message closes the activity
		 * through showErrorMessageAndExit. An error without a message marks the remote versions as
		 * timed out in the db. The queue is served again afterwards.
		 */
		protected void onPostExecute(ApiGetTtInfosResult result) {
			super.onPostExecute(result);
			
			if (activity != null) {
				activity.getTtInfosByIdentsTasks.remove(this);
				
				if (result.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE) {
					if (result.getErrorMessage().length() > 0) {
						activity.showErrorMessageAndExit(result.getErrorMessage());
						return;
					}
					else {
						activity.db.setRemoteVersionsConnectionTimeout(true);
					}
				}
				else {
					activity.setTtVersions(result.getTtInfoBases());
				}
				
				activity.executeTasksWhenReady();
			}
		}
	}
	
	/**
	 * Fetches the list of timetable categories. At most one instance is kept, in getTtCatsTask.
	 */
	private static class GetTtCatsTask extends AsyncTask<Void, Void, ApiGetTtCatsResult> {
		TimetablesActivity activity;
		private ApiGetTtCatsParam param;
		private ApiFunc func;

		private GetTtCatsTask() {};
		
		public void attach(TimetablesActivity activity) {
			if (this.activity != null)
				throw new RuntimeException("GetTtCatsTask|1");
			this.activity = activity;
		}
		public void detach() {
			if (activity == null)
				throw new RuntimeException("GetTtCatsTask|2");
			this.activity = null;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			param = new ApiGetTtCatsParam(
					ServiceUtility.getAppVersion(activity), 
					Utility.getCurrentLangAbbrev(activity),
					Utility.getCurrentCountry(activity),
					Utility.getScreenDensity(activity),
					Utility.getDeviceId(activity));
			
			func = activity.getApiFunc();
		}
		protected ApiGetTtCatsResult doInBackground(Void... params) {
			return func.getTtCats(param);
		}
		protected void onPostExecute(ApiGetTtCatsResult result) {
			super.onPostExecute(result);
			
			if (activity != null) {
				// Clearing the field keeps onRetainNonConfigurationInstance from handing over a
				// finished task.
				activity.getTtCatsTask = null;
				
				if (result.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE) {
					if (result.getErrorMessage().length() > 0) {
						activity.showErrorMessageAndExit(result.getErrorMessage());
						return;
					}
					else {
						activity.tabbedWorkspace.setProgressBarIsVisible(false);
						activity.tabbedWorkspace.setConnectionErrorIsVisible(true);
						if (activity.db.getTtsCount() == 0) {
							Utility.showMessageBox(activity, R.string.error, R.string.no_tts_no_conn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							});
						}
					}
				}
				else {
					activity.addTtCats(result.getTtCats());
				}
				
				activity.executeTasksWhenReady();
			}
		}
	}
	
	/**
	 * Fetches the timetables of one category. The request includes the last known user location,
	 * or null if none is known.
	 */
	private static class GetTtInfosTask extends AsyncTask<Void, Void, ApiGetTtInfosResult> {
		private TimetablesActivity activity;
		private final String ttCatIdent;
		private ApiGetTtInfosParam param;
		private ApiFunc func;
		
		public GetTtInfosTask(String ttCatIdent) {
			this.ttCatIdent = ttCatIdent;
		}
		
		public void attach(TimetablesActivity activity) {
			if (this.activity != null)
				throw new RuntimeException("GetTtInfosTask|1");
			this.activity = activity;
		}
		public void detach() {
			if (activity == null)
				throw new RuntimeException("GetTtInfosTask|2");
			this.activity = null;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			Location myLocation = activity.userLocationGetter.getLastLocation();
			
			param = new ApiGetTtInfosParam(
					ServiceUtility.getAppVersion(activity), 
					Utility.getCurrentLangAbbrev(activity),
					Utility.getCurrentCountry(activity),
					Utility.getScreenDensity(activity),
					Utility.getDeviceId(activity), 
					Utility.getUserInfo(activity),
					ttCatIdent,
					myLocation == null ? null : new Places.Location(myLocation.getLatitude(), myLocation.getLongitude()));
			
			func = activity.getApiFunc();
		}
		protected ApiGetTtInfosResult doInBackground(Void... params) {
			return func.getTtInfos(param);
		}
		/**
		 * Here every error closes the activity, with the server message or a generic one. On
		 * success the category's tab is filled.
		 */
		protected void onPostExecute(ApiGetTtInfosResult result) {
			super.onPostExecute(result);
			
			if (activity != null) {
				activity.getTtInfosTasks.remove(this);
				
				if (result.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE) {
					if (result.getErrorMessage().length() > 0) {
						activity.showErrorMessageAndExit(result.getErrorMessage());
					}
					else {
						activity.showErrorMessageAndExit(activity.getString(R.string.error_downloading_tt_cat));
					}
				}
				else {
					activity.setRemoteTtInfos(ttCatIdent, result.getTtInfoBases());
					activity.executeTasksWhenReady();
				}
			}
		}
	}
	
	/**
	 * Downloads the file of one timetable. The request includes the "use internal memory only"
	 * preference, which defaults to false.
	 */
	static class DownloadFileTask extends AsyncTask<Void, Void, ApiDownloadFileResult> {
		private final String ttIdent;
		private TimetablesActivity activity;
		private ApiDownloadFileParam param;
		private ApiFunc func;
		
		public DownloadFileTask(String ttIdent) {
			this.ttIdent = ttIdent;
		}
		public void attach(TimetablesActivity activity) {
			if (this.activity != null)
				throw new RuntimeException("DownloadFileTask|1");
			this.activity = activity;
		}
		public void detach() {
			if (activity == null)
				throw new RuntimeException("DownloadFileTask|2");
			this.activity = null;
		}
		protected void onPreExecute() {
			super.onPreExecute();

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			
			param = new ApiDownloadFileParam(
					ServiceUtility.getAppVersion(activity), 
					Utility.getCurrentLangAbbrev(activity),
					Utility.getCurrentCountry(activity),
					Utility.getScreenDensity(activity),
					Utility.getDeviceId(activity), 
					Utility.getUserInfo(activity),
					ttIdent,
					pref.getBoolean(activity.getString(R.string.pref_use_internal_memory_only_key), false));
			
			func = activity.getApiFunc();
		}
		protected ApiDownloadFileResult doInBackground(Void... params) {
			return func.downloadFile(param);
		}
		protected void onPostExecute(ApiDownloadFileResult result) {
			super.onPostExecute(result);
			
			if (activity != null) {
				// The task removes itself first, so the next executeTasksWhenReady call starts the
				// new head of the queue.
				activity.downloadFileTasks.remove(this);
				
				if (result.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE) {
					if (result.getErrorMessage().length() > 0) {
						activity.showErrorMessageAndExit(result.getErrorMessage());
					}
					else {
						if (activity.db.containsTt(ttIdent)) {
							Timetable tt = activity.db.getTtByIdent(ttIdent);
							activity.db.removeDownloadProgress(tt.getIdent());
							activity.executeTasksWhenReady();
						}

						if (result.getErrorCode() != ApiFuncErrorCode.OPERATION_CANCELED) {
							new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.error)
								.setMessage(R.string.error_downloading_timetable)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
						}
					}
				}
				else {
					// On success the local list is refreshed, so the new file appears with its new
					// state.
					activity.refreshTtInfos();
					activity.executeTasksWhenReady();
				}
			}
		}
		public String getTtIdent() {
			return ttIdent;
		}
	}

	
	/**
	 * Receives billing callbacks on the UI thread through the handler given in onCreate. It is
	 * registered in onStart and unregistered in onStop.
	 */
	private class TtPurchaseObserver extends PurchaseObserver {
        public TtPurchaseObserver(Handler handler) {
            super(TimetablesActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	// Unsupported billing shows a dialog. Supported billing triggers restoreTransactions,
        	// which does nothing once the restored flag is set.
        	if (!supported) {
                TimetablesActivity.this.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            } else {
                TimetablesActivity.this.restoreTransactions();
            }
        }

        @Override
        public void onPurchaseStateChange() {
        	// A purchase changes licenses, so remote data is cleared and fetched again.
        	TimetablesActivity.this.clearRemoteInfo();
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	// Only RESULT_OK sets the flag. Any other response leaves it false, so the restore is
        	// tried again next time.
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
        		// Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = TimetablesActivity.this.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                String transactionsRestored_key = getString(R.string.transactions_restored_key);
                edit.putBoolean(transactionsRestored_key, true);
                edit.commit();
            }
        }
    }
}
