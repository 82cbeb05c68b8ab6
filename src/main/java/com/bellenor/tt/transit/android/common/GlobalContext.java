/*
 * Serves as the app-wide hub for stores, analytics and auth-context callbacks. The constructor
 * picks the analytics property, sets the view scale from a resource, initializes location helpers
 * and registers the file names that trigger backups. The stores and managers are created on first
 * access under the instance lock and then kept, so the CgwsBaseAuth.ICgwsAuthContext methods,
 * which mostly delegate to them, create the store they read on first call. getAndroidContext
 * itself goes through SharedPrefDb, so any call that needs a context brings that store into being.
 * Subclasses supply the license, intent and premium-UI hooks.
 */
package com.bellenor.tt.transit.android.common;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.LocalDb;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.db.UsageDb;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsBaseAuth;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;

public abstract class GlobalContext extends GlobalContextBase implements CgwsBaseAuth.ICgwsAuthContext {
	private static final String TAG = GlobalContext.class.getSimpleName();

	/**
	 * The constructors register only the catalogue, common, license, snapshots and usage names for
	 * backup; the local db and log file names are not passed to addDbFileNameToList here.
	 */
	public static final String FILE_NAME_COMMON_DB = "CommonDb.obj";
	public static final String FILE_NAME_LICENSE_DB = "LicenseDb.obj";
	public static final String FILE_NAME_SNAPSHOTS_DB = "SnapshotsDb.obj";
	public static final String FILE_NAME_LOCAL_DB = "LocalDb.obj";
	public static final String FILE_NAME_USAGE_DB = "UsageDb.obj";
	public static final String FILE_NAME_LOG_UTILS_LOGS_TXT = "LogUtilsLogs.txt";
	
	public static final int RQC_FJ_EXT_PARAMS = 1001;
	public static final int NOTIF_LICENSE = 1002;

	/**
	 * Location request tuning values; the fine targets are tighter than the coarse ones (100 vs
	 * 300 accuracy, 5000 vs 30000 age).
	 */
	public static final int GET_LOC_PROVIDERS = 3;
	public static final int GET_LOC_MAX_ACCURACY = 1000;
	public static final int GET_LOC_TARGET_ACCURACY_FINE = 100;
	public static final int GET_LOC_TARGET_ACCURACY_COARSE = 300;
	public static final long GET_LOC_MAX_AGE = 120000;
	public static final long GET_LOC_TARGET_AGE_FINE = 5000;
	public static final long GET_LOC_TARGET_AGE_COARSE = 30000;
	public static final long GET_LOC_TIMEOUT_SHORT = 800;
	public static final long GET_LOC_TIMEOUT = 10000;
	public static final int GET_LOC_RECOMMENDED_TIME_BETWEEN_FIXES = 0;
	public static final int GET_LOC_MIN_DISTANCE_BETWEEN_POINTS = 30;


	private Analytics analytics;

	protected GlobalContext(Context androidContext, String analyticsPropId, String analyticsRawPropId) {
		super(androidContext);
		
		// Production mode selects the raw property id; any other mode uses analyticsPropId.
		analytics = new Analytics(this, (getAppIsInProductionMode() ? analyticsRawPropId : analyticsPropId));

		// The integer resource holds the scale times 100; casting to float before dividing keeps
		// the fraction, e.g. 150 gives 1.5f instead of 1.
		ViewUtils.setBaseScale((float) androidContext.getResources().getInteger(R.integer.base_scale_e2) / 100f);
		
		LocationUtils.init(androidContext);
		
		// Only names in this list cause requestGoogleBackupIfNeeded to notify BackupManager.
		addDbFileNameToList(FILE_NAME_COMMON_DB);
		addDbFileNameToList(FILE_NAME_LICENSE_DB);
		addDbFileNameToList(FILE_NAME_SNAPSHOTS_DB);
		addDbFileNameToList(FILE_NAME_USAGE_DB);
	}

	
	// Databases
	private SharedPrefDb sharedPrefDb;
	private CommonDb commonDb;
	private LicenseDb licenseDb;
	private NotificationCardManager notificationCardManager;
	private MapPinCache mapPinCache;
	private SnapshotsDb snapshotsDb;
	private LocalDb localDb;
	private UsageDb usageDb;
	private Drawable iconAutoTts;
	
	
	/**
	 * All lazy getters below share one pattern: synchronized on this instance, so concurrent first
	 * calls still create a single object, and the field is never reset afterwards, so every later
	 * call returns that same instance.
	 */
	public synchronized NotificationCardManager getNotificationCardManager() {
		if (notificationCardManager == null) {
			LogUtils.d(TAG, "Before creating NotificationCardManager");
			notificationCardManager = new NotificationCardManager(this);
			LogUtils.d(TAG, "After creating NotificationCardManager");
		}
		return notificationCardManager;
	}

	
	@Override
	public synchronized CommonDb getCommonDb() {
		if (commonDb == null) {
			LogUtils.d(TAG, "Before creating CommonDb");
			commonDb = new CommonDb(this);
			LogUtils.d(TAG, "After creating CommonDb");
		}
		return commonDb;
	}


	public synchronized UsageDb getUsageDb() {
		if (usageDb == null) {
			LogUtils.d(TAG, "Before creating UsageDb");
			usageDb = new UsageDb(this);
			LogUtils.d(TAG, "After creating UsageDb");
		}
		return usageDb;
	}


	public synchronized SharedPrefDb getSharedPrefDb() {
		if (sharedPrefDb == null) {
			LogUtils.d(TAG, "Before creating SharedPrefDb");
			sharedPrefDb = new SharedPrefDb(this);
			LogUtils.d(TAG, "After creating SharedPrefDb");
		}
		return sharedPrefDb;
	}


	public synchronized LicenseDb getLicenseDb() {
		if (licenseDb == null) {
			LogUtils.d(TAG, "Before creating LicenseDb");
			licenseDb = new LicenseDb(this);
			LogUtils.d(TAG, "After creating LicenseDb");
		}
		return licenseDb;
	}


	public synchronized MapPinCache getMapPinCache() {
		if (mapPinCache == null) {
			LogUtils.d(TAG, "Before creating MapPinCache");
			// Unlike the db stores, the cache receives the Android context rather than this hub,
			// which also forces SharedPrefDb to exist first.
			mapPinCache = new MapPinCache(this.getAndroidContext());
			LogUtils.d(TAG, "After creating MapPinCache");
		}
		return mapPinCache;
	}


	public synchronized SnapshotsDb getSnapshotsDb() {
		if (snapshotsDb == null) {
			LogUtils.d(TAG, "Before creating SnapshotsDb");
			snapshotsDb = new SnapshotsDb(this);
			LogUtils.d(TAG, "After creating SnapshotsDb");
		}
		return snapshotsDb;
	}
	

	public synchronized LocalDb getLocalDb() {
		if (localDb == null) {
			LogUtils.d(TAG, "Before creating LocalDb");
			localDb = new LocalDb(this);
			LogUtils.d(TAG, "After creating LocalDb");
		}
		return localDb;
	}

	
	/**
	 * Set once in the constructor and never reassigned, so this never returns null.
	 */
	public Analytics getAnalytics() {
		return analytics;
	}
	
	
	static void init(GlobalContext context) {
		GlobalContextBase.init(context);
		
		// Make sure SharedPrefDb is created before refreshing the night mode
		context.getSharedPrefDb();
		
		// The preceding call already created the store, so this get returns the same instance
		// before the night mode is refreshed.
		context.getSharedPrefDb().refreshNightMode();
	}


	/**
	 * The Context argument is ignored; both overloads return the registered singleton cast to
	 * GlobalContext, which throws ClassCastException if that instance is another GlobalContextBase
	 * subtype.
	 */
	public static GlobalContext get(Context context) {
		return (GlobalContext)GlobalContextBase.get();
	}

	
	public static GlobalContext get() {
		return (GlobalContext)GlobalContextBase.get();
	}

	
	@Override
	public void requestGoogleBackupIfNeeded(String dbFileName) {
		// Backup is requested only for registered file names; a save of any other file is ignored
		// here.
		if (getDbFilesList().contains(dbFileName)) {
			new BackupManager(this.getAndroidContext()).dataChanged();
		}
	}


	@Override
	public Context getAndroidContext() {
		// Every context handed out by this hub comes from SharedPrefDb's wrapper, so calling this
		// creates SharedPrefDb if needed.
		return getSharedPrefDb().getAppCustomContextWrapper();
	}


	@Override
	public Context createAttachBaseContext(Context context) {
		// Used when an activity or service attaches its base context, wrapping it with the locale
		// settings SharedPrefDb provides.
		return getSharedPrefDb().createContextWrpWithLocale(context);
	}


	///////////////////////////////////////
	/// Metody dané child implementací
	///////////////////////////////////////
	public abstract boolean handleInvalidLicenseFjFjOnMap(FragmentActivity activity, String modeType);
	public abstract boolean checkCanUseAppFeature(FragmentActivity activity, long intent_CanUseFeatureFlag);
	/**
	 * Default is no ads; subclasses override to enable them.
	 */
	public boolean getCanShowAd() { return false; }
	public abstract void handleNotifCardProductsClick(FragmentActivity activity);
	public abstract void handleLicenseLastNotifTypeOnCreate(FragmentActivity activity, int licenseLastNotifType);
	public abstract void setupNavDrawerBtnGetPremium(FragmentActivity activity, Button btnGetPremium);
	
	
	@Override
	public boolean isLicenseValid(String licenseIdent) {
		return getLicenseDb().isValidLicense(licenseIdent);
	}

	@Override
	public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> tis, Set<String> ttIdentsSameAsModeType) {
		// Ident generation and ordering are delegated to the TtsToLoad object kept in CommonDb.
		return getCommonDb().getTtsToLoad().generateIdentsToLoad(tis, ttIdentsSameAsModeType);
	}

	@Override
	public void sortAndRemoveTtIdentsForVa(List<com.bellenor.liban.base.CommonClasses.Couple<String, Boolean>> orderedTtIdentAndIsSameAsModeType, boolean isModeVa) {
		getCommonDb().getTtsToLoad().sortAndRemoveTtIdentsForVa(orderedTtIdentAndIsSameAsModeType, isModeVa);
	}

	@Override
	public boolean isCustomPlaceGetDirDistEnabled() {
		// Both the distance and the polyline features are gated by the same single setting, so
		// they are always on or off together.
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}

	@Override
	public boolean isCustomPlaceGetDirDistPolylineEnabled() {
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}

	@Override
	public boolean isGetDelayInfoEnabled() {
		return getSharedPrefDb().getDelaysEnabled();
	}

	@Override
	public CharSequence getText_AutoTts() {
		// Texts are resolved through the wrapped context from SharedPrefDb rather than the raw
		// Android context.
		return this.getAndroidContext().getText(R.string.tt_selector_auto_tts_abbrev);
	}

	@Override
	public CharSequence getText_AutoTtsSubtitle() {
		return this.getAndroidContext().getText(R.string.tt_selector_auto_tts_subtitle);
	}

	@Override
	public CharSequence getText_NoTtSelected() {
		return this.getAndroidContext().getText(R.string.tt_selector_no_tt_selected);
	}

	@Override
	public String getInstallId() {
		return getLicenseDb().getInstallId();
	}

	@Override
	public ImmutableMap<String, ? extends CgwsBaseAuth.ICgwsLicense> getLicenses() {
		return getLicenseDb().getLicenses();
	}

	@Override
	public ImmutableList<String> getPromoCodes() {
		return getLicenseDb().getPromoCodes();
	}

	@Override
	public int getFjUseCount() {
		return getUsageDb().getFjUseCount();
	}

	@Override
	public int getFjOnMapUseCount() {
		return getUsageDb().getFjOnMapUseCount();
	}

	@Override
	public int getFdUseCount() {
		return getUsageDb().getFdUseCount();
	}

	@Override
	public int getVaUseCount() {
		return getUsageDb().getVaUseCount();
	}

	@Override
	public boolean getWearableDidSyncTts() {
		return getUsageDb().getWearableDidSyncTts();
	}

	@Override
	public boolean getCanUpdateTtsWithoutLicense() {
		// Read from a boolean resource, so the value is fixed per resource configuration rather
		// than stored in any db.
		return getAndroidContext().getResources().getBoolean(R.bool.can_update_tts_without_license);
	}

	@Override
	public boolean getFirstRunFinished() {
		return getLocalDb().getFirstRunFinished();
	}

	@Override
	public int getAutoUpdatesMode() {
		return getSharedPrefDb().getAutoUpdatesMode();
	}

	@Override
	public boolean isWearable() {
		// This hub always reports a non-wearable device, which is why the wearable language setter
		// below does nothing.
		return false;
	}

	@Override
	public LocPoint getCurrLocPointOrDefault() {
		return LocationUtils.getCurrLocPointOrDefault(getAndroidContext());
	}

	@Override
	public void setLangAndCountryAbbrevIfWearable(String langAbbrev, String countryAbbrev) {
		
	}

	@Override
	public String getCgwsLastNotificationId() {
		return getLicenseDb().getLastNotificationId();
	}

	@Override
	public void setLicensesTo(Map<String, DateMidnight> licenseIdentNewValidTo,
									 boolean isRegisterRequested,
									 List<? extends CgwsCheckVersionsBase.CgwsCvNotification> notifications) {
		getLicenseDb().setLicensesTo(licenseIdentNewValidTo, isRegisterRequested, notifications);
	}
	
	@Override
	public String getDownloadUrlForIdent(String ident) {
		// Every "{ident}" occurrence is replaced, e.g. template "get?id={ident}" with ident "X1"
		// gives "get?id=X1"; a null or empty template throws IllegalStateException before any
		// replacement.
		String downloadUrlTemplate = getCommonDb().getDownloadUrlWithPlaceHolder();
		if (TextUtils.isEmpty(downloadUrlTemplate)) {
			throw new IllegalStateException("We don't have download url with place holder");
		}
		return downloadUrlTemplate.replace("{ident}", ident);
	}
	
	///////////////////////////////////////
	/// Methods implemented by child type
	///////////////////////////////////////
	public abstract Intent createIntentTtManagerActivity(int start);
	public abstract Intent createIntentTtManagerActivityWizzard();
	public abstract Intent createIntentWelcomeActivity();
	public abstract String getTtManagerGaScreenName();
	public abstract void setLicenseToEzrideTest(DateMidnight licenseValidTo);
}
