/*
 * Runs timetable-update and licence-expiry checks as background tasks, posts notifications about
 * them, and hands bound clients the shared ApiFunc. When OnAlarmReceiver starts the service,
 * onStartCommand launches whichever checks are due. Each task's onPostExecute clears its field,
 * shows or clears its notification, and then calls onWorkFinished. That method releases the static
 * reference-counted wake lock and stops the service once no started-service task remains. Checks
 * triggered through the binder run the same tasks but never stop the service or release the lock.
 */
package com.bellenor.tt.transit.android.cg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.TtLicenses;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiUserInfo;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiParcelable;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAvailTtsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAvailTtsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsResult;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInputStreamWrp;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutputStreamWrp;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiParcelWrp;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.ui.activity.TimetablesActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.joda.time.DateTime;

public class RoutingService extends Service
{
	private static final String LOCK_NAME_STATIC = "com.bellenor.tt.transit.android.cg.RoutingService.LockStatic";
	
	/**
	 * Private app file holding the outdated timetables last notified; saveTtsAlreadyNotified
	 * writes it and checkSomeNewUpdatedTts reads it.
	 */
	private static final String TTS_ALREADY_NOTIFIED_FILE_NAME = "ttsAlreadyNotified.obj";
	
	/**
	 * Volatile because it is set in onCreate on the main thread and read on the tasks' background
	 * threads.
	 */
	private volatile ApiFunc apiFunc;
	
	/**
	 * Non-null only while an update check runs, so checkUpdates refuses to start a second one;
	 * onPostExecute resets it.
	 */
	private GetOutOfDateTtsTask getOutOfDateTtsTask;
	
	/**
	 * Created lazily by getLock and shared by all instances and by OnAlarmReceiver.
	 */
	private static PowerManager.WakeLock lockStatic = null;
	
    /**
     * A time-limited licence is reported once its end date is fewer than this many days away.
     */
    private static int WARN_DAYS_TO_LIC_EXPIRY = 5;
	/**
	 * Passed to the licence due-check both here and in OnAlarmReceiver.
	 */
	public static int WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS = 7;
	private CheckLicencesExpirationTask checkLicencesExpirationTask;
	
	@Override
    public void onCreate()
	{
		// Each service instance creates its own ApiFunc here, and onDestroy closes its handles.
		if(apiFunc != null)
			throw new RuntimeException("ApiFunc is not null!");
		
		ServiceUtility.updateLocale(getApplicationContext());
		ServiceUtility.updateLocale(this);
		
		apiFunc = new ApiFunc(getApplicationContext());
    }
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new RoutingServiceBinder();
	}	
	
	@Override
	public void onDestroy()
	{
		apiFunc.closeAllHandles();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		ServiceUtility.updateLocale(getApplicationContext());
		ServiceUtility.updateLocale(this);
		// Each check returns true only if it started a task. When neither starts one, nothing
		// would call onWorkFinished later, so it is posted here to release the lock and stop the
		// service after this method returns.
		if(!checkUpdates(true) && !checkLicencesExpiration(true))
		{
			Handler h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					onWorkFinished();
				}
			});
		}
		// If the process is killed, the service is not restarted; the next alarm starts it again.
		return START_NOT_STICKY;
	}
	
	private void onWorkFinished()
	{
		// Tasks started through the binder do not keep the service alive. The finishing task has
		// already nulled its own field, so only another started-service task that is still running
		// blocks the release.
		if((getOutOfDateTtsTask == null || !getOutOfDateTtsTask.getRunByStartedService()) &&
				(checkLicencesExpirationTask == null || !checkLicencesExpirationTask.getRunByStartedService()))
		{
			// Balances the acquire in OnAlarmReceiver: one release for each acquire.
			getLock(this).release();
			stopSelf();
		}
	}	
	
	 static synchronized PowerManager.WakeLock getLock(Context context) 
	 {
        if (lockStatic == null) 
        {
            PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            // With reference counting, each acquire needs its own release before the device may
            // sleep.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }
	
	/**
	 * Bound clients get this binder, and its check methods pass runByStartedService false.
	 */
	public class RoutingServiceBinder extends Binder
	{
		public ApiFunc getApiFunc() { return apiFunc; }
		public void checkUpdates() { RoutingService.this.checkUpdates(); }
		public void checkLicencesExpiration() { RoutingService.this.checkLicencesExpiration(); }
	}
	
	public void checkUpdates() { checkUpdates(false); }
	/**
	 * Starts at most one update task, and only when the due-check allows it; returns whether a
	 * task was started.
	 */
	private boolean checkUpdates(boolean runByStartedService)
	{
		boolean result = false;
		if(getOutOfDateTtsTask == null && ServiceUtility.canNotifyAboutTtsUpdateNow(this))
		{
			getOutOfDateTtsTask = new GetOutOfDateTtsTask(runByStartedService);
			getOutOfDateTtsTask.execute();
			result = true;
		}
		return result;
	}
	
	/**
	 * Called with onlyIfNotNotifiedBefore equal to runByStartedService. Alarm-started runs
	 * therefore notify only when the outdated set has changed, while binder-triggered checks
	 * notify whenever notifying is allowed now.
	 */
	private void showNotificationOutOfDateTts(ImmutableMap<String, TtWithVersion> outdatedTts, boolean onlyIfNotNotifiedBefore)
	{
		// An empty map means nothing is outdated, so any earlier notification is cleared.
		if(outdatedTts.size() == 0)
			ServiceUtility.clearUpdateTtsNotification(this);
		else if(ServiceUtility.canNotifyAboutTtsUpdateNow(this) && (!onlyIfNotNotifiedBefore || checkSomeNewUpdatedTts(outdatedTts)))
		{
			int icon = R.drawable.stat_cg_transit_logo;        // icon from resources
			CharSequence tickerText = getString(R.string.stat_updates_avail_ticker_text);              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			Context context = getApplicationContext();      // application Context
			CharSequence contentTitle = getString(R.string.stat_updates_avail_mess_title);  // expanded message title
			CharSequence contentText = getString(R.string.stat_updates_avail_mess_text);      // expanded message text

			Intent notificationIntent = new Intent(this, TimetablesActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			// the next two lines initialize the Notification, using the configurations above
			Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.id.stat_update_available, notification);
            
            // The saved set becomes the baseline for checkSomeNewUpdatedTts on the next run.
            ServiceUtility.saveLastTimeOfUpdateTtsNotification(this, new DateTime());
            saveTtsAlreadyNotified(outdatedTts);
		}
	}
	
	/**
	 * Returns true when currTts holds something not yet notified; a missing file, any read error
	 * or an unsupported data version also return true. Entries found only in the saved file are
	 * ignored. Example: saved A(local 100, remote 200) and current A(100, 300) give true; current
	 * A(100, 200) alone gives false.
	 */
	private boolean checkSomeNewUpdatedTts(ImmutableMap<String, TtWithVersion> currTts)
	{
		boolean result = true;
		DataInputStream r = null;
		try
		{
			r = new DataInputStream(new BufferedInputStream(openFileInput(TTS_ALREADY_NOTIFIED_FILE_NAME), 10000));
			ApiDataInputStreamWrp d = new ApiDataInputStreamWrp(r);

			// Only data versions up to 2 are read; a newer file is deleted and treated as nothing
			// notified.
			if(d.getDataVersion() <= 2)
			{
				ImmutableMap.Builder<String, TtWithVersion> ret = new ImmutableMap.Builder<String, TtWithVersion>();
				int count = d.readInt();
				for(int i = 0; i < count; i++)
				{
					// Reads each entry in the order TtWithVersion.save writes it: ident, local
					// millis, remote millis.
					TtWithVersion tt = new TtWithVersion(d);
					ret.put(tt.getTtIdent(), tt);
				}
				
				d.close();
				ImmutableMap<String, TtWithVersion> oldTts = ret.build();
		
				for(Map.Entry<String, TtWithVersion> entry : currTts.entrySet())
				{
					if(!oldTts.containsKey(entry.getKey()))
						return true;
					
					TtWithVersion old = oldTts.get(entry.getKey());
					// isEqual compares instants, so the same moment in a different zone does not
					// count as a change.
					if(!old.getLocalVersion().isEqual(entry.getValue().getLocalVersion()) ||
						!old.getRemoteVersion().isEqual(entry.getValue().getRemoteVersion()))
						return true;
				}

				return false;
			}
			else
			{
				d.close();
				this.deleteFile(TTS_ALREADY_NOTIFIED_FILE_NAME);
				result = true;
			}
		}
		catch(FileNotFoundException fileNtFnd)
		{
			result = true;
		}
		catch(Exception ex)
		{
			Log.e("transit", "loadTtsAlreadyNotified", ex);
			result = true;
		}
		finally
		{
			// Closes the stream on every path, including the early returns inside the loop.
			if(r != null)
				try { r.close(); } catch(Exception ex) { }
		}
		
		return result;
	}
	
	/**
	 * Writes the count followed by each entry, the layout checkSomeNewUpdatedTts reads. Any
	 * failure closes the stream and is rethrown unchecked to the caller on the main thread.
	 */
	private void saveTtsAlreadyNotified(ImmutableMap<String, TtWithVersion> tts)
	{
		DataOutputStream r = null;
		try
		{
			r = new DataOutputStream(openFileOutput(TTS_ALREADY_NOTIFIED_FILE_NAME, Context.MODE_PRIVATE));
			ApiDataOutputStreamWrp d = new ApiDataOutputStreamWrp(r);

			d.write(tts.size());
			
			for(TtWithVersion tt : tts.values())
				tt.save(d);
			
			d.close();
		}
		catch(Exception ex)
		{
			if(r != null)
				try { r.close(); } catch(Exception closeEx) { }
			throw new RuntimeException(ex);
		}
	}
	
	public void checkLicencesExpiration() { checkLicencesExpiration(false); }
	/**
	 * Same pattern as checkUpdates: at most one licence task at a time, gated by the interval
	 * check with WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS.
	 */
	private boolean checkLicencesExpiration(boolean runByStartedService)
	{
		boolean result = false;
		if(checkLicencesExpirationTask == null && ServiceUtility.canCheckLicensesAboutToExpireNow(this, WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS))
		{
			checkLicencesExpirationTask = new CheckLicencesExpirationTask(runByStartedService);
			checkLicencesExpirationTask.execute();
			result = true;
		}
		return result;
	}
	
	private void showNotificationLicAboutToExpire(ImmutableList<TtLicenses.TtLicense> licensesAboutToExpire)
	{
		// An empty list clears the notification. Unlike the update notification, a non-empty list
		// is posted every time, with no comparison to earlier ones.
		if(licensesAboutToExpire.size() == 0)
			ServiceUtility.clearLicensesAboutToExpireNotification(this);
		else
		{
			int icon = R.drawable.stat_cg_transit_logo;        // icon from resources
			CharSequence tickerText = getString(R.string.stat_licenses_about_to_expire_ticker_text);              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			Context context = getApplicationContext();      // application Context
			CharSequence contentTitle = getString(R.string.stat_licenses_about_to_expire_mess_title);  // expanded message title
			CharSequence contentText = getString(R.string.stat_licenses_about_to_expire_mess_text);      // expanded message text

			Intent notificationIntent = new Intent(this, TimetablesActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			// the next two lines initialize the Notification, using the configurations above
			Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.id.stat_licenses_about_to_expire, notification);
            
            ServiceUtility.saveLastTimeOfLicensesAboutToExpireNotification(this, new DateTime());
		}
	}
	
	/**
	 * Pairs a timetable ident with its installed (local) and server (remote) version times. The
	 * times are stored as millis, so the file and Parcel paths share one layout.
	 */
	private static class TtWithVersion extends ApiParcelable
	{
		private final String ttIdent;
		private final DateTime localVersion;
		private final DateTime remoteVersion;
		
		public TtWithVersion(String ttIdent, DateTime localVersion, DateTime remoteVersion)
		{
			super();
			this.ttIdent = ttIdent;
			this.localVersion = localVersion;
			this.remoteVersion = remoteVersion;
		}

		public TtWithVersion(ApiDataInput d)
		{
			// Java evaluates the arguments left to right, so the fields are read in the order save
			// writes them.
			this(d.readString(), new DateTime(d.readLong()), new DateTime(d.readLong()));
		}
		
		@Override
		public void save(ApiDataOutput d, int apiVer)
		{
			d.write(ttIdent);
			d.write(localVersion.getMillis());
			d.write(remoteVersion.getMillis());
		}
		
		public String getTtIdent()
		{
			return ttIdent;
		}

		public DateTime getLocalVersion()
		{
			return localVersion;
		}

		public DateTime getRemoteVersion()
		{
			return remoteVersion;
		}
		
		/**
		 * Builds from a Parcel through ApiParcelWrp, using the same field order as save.
		 */
		public static final Parcelable.Creator<TtWithVersion> CREATOR = new Parcelable.Creator<TtWithVersion>() {
			
			@Override
			public TtWithVersion[] newArray(int size) {
				return new TtWithVersion[size];
			}
			
			@Override
			public TtWithVersion createFromParcel(Parcel source) {
				ApiParcelWrp wrp = new ApiParcelWrp(source, false);
				return new TtWithVersion(wrp);
			}
		};
	}
	
	/**
	 * Fetches the available timetables and their server versions, and yields those whose installed
	 * version is older, keyed by ident; null means the check failed.
	 */
	private class GetOutOfDateTtsTask extends AsyncTask<Void, Void, ImmutableMap<String, TtWithVersion>>
	{
		private final boolean runByStartedService;
		
		private String langAbbrev;
    	private String country;
    	private int screenDensity;
    	private String uid;
    	private ApiUserInfo userInfo;
    	private int appVersion;
		
		public GetOutOfDateTtsTask(boolean runByStartedService)
		{
			this.runByStartedService = runByStartedService;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			ServiceUtility.updateLocale(RoutingService.this);
			ServiceUtility.updateLocale(RoutingService.this.getApplicationContext());
			
			appVersion = ServiceUtility.getAppVersion(RoutingService.this);
	    	langAbbrev = ServiceUtility.getCurrentLangAbbrev(RoutingService.this);
	    	country = ServiceUtility.getCurrentCountry(RoutingService.this);
	    	screenDensity = ServiceUtility.getScreenDensity(RoutingService.this);
	    	uid =  ServiceUtility.getDeviceId(RoutingService.this); 
	    	userInfo = ServiceUtility.getUserInfo(RoutingService.this);
		}
		
		@Override
		protected ImmutableMap<String, TtWithVersion> doInBackground(Void... params)
		{
			ImmutableMap<String, TtWithVersion> ret = null;
			try 
			{
				ApiGetAvailTtsResult apiAvailTts = apiFunc.getAvailTts(new ApiGetAvailTtsParam(langAbbrev, screenDensity));
				// An error code or a missing list aborts through the catch below, giving a null
				// result.
				if(apiAvailTts.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE || apiAvailTts.getTtInfos() == null)
					throw new RuntimeException("RoutingService|getOutOfDateTts|getAvailTts");

				ImmutableList.Builder<String> ttIdentsBuilder = new ImmutableList.Builder<String>();
				for(ApiTtInfo tt : apiAvailTts.getTtInfos())
					ttIdentsBuilder.add(tt.getIdent());
				ImmutableList<String> ttIdents = ttIdentsBuilder.build();
				
				// The idents are sent in the same order as the ttInfos list.
				ApiGetTtVersionsResult apiTtVersions = apiFunc.getTtVersions(new ApiGetTtVersionsParam(
						appVersion, langAbbrev, country, screenDensity, uid, userInfo, ttIdents));
	    		if(apiTtVersions.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE)
	    			throw new RuntimeException("RoutingService|getOutOfDateTts|getTtVersions");
	    		
				ImmutableMap.Builder<String, TtWithVersion> outOfDateTts = new ImmutableMap.Builder<String, TtWithVersion>();
				// Pairs the i-th version returned with the i-th available timetable. Example:
				// local 1000 ms and remote 2000 ms make isBefore true, so the entry is added; an
				// equal or newer local version is skipped.
				for(int i = 0; i < ttIdents.size(); i++)
				{
					ApiTtInfo tt = apiAvailTts.getTtInfos().get(i);
					DateTime remoteVersion = apiTtVersions.getTtVersions().get(i);
					
					if(tt.getVersionDateTime().isBefore(remoteVersion))
						outOfDateTts.put(tt.getIdent(), new TtWithVersion(tt.getIdent(), tt.getVersionDateTime(), remoteVersion));
				}
				
				ret = outOfDateTts.build();	
			} 
			catch (Exception e) {}
			return ret;
		}
		
		@Override
		protected void onPostExecute(ImmutableMap<String, TtWithVersion> result)
		{
			super.onPostExecute(result);
			// Cleared before onWorkFinished so this task no longer counts as running and a new
			// check can start.
			getOutOfDateTtsTask = null;
			if(result != null)
				showNotificationOutOfDateTts(result, runByStartedService);
			if(runByStartedService)
				onWorkFinished();
		}
		
		public boolean getRunByStartedService() { return runByStartedService; }
	}
	
	/**
	 * Looks up the local licence for each available timetable and yields the valid time-limited
	 * ones ending within WARN_DAYS_TO_LIC_EXPIRY days; null means the check failed.
	 */
	private class CheckLicencesExpirationTask extends AsyncTask<Void, Void, ImmutableList<TtLicenses.TtLicense>>
	{
		private final boolean runByStartedService;
		
    	private String langAbbrev;
    	private int screenDensity;
    	
		public CheckLicencesExpirationTask(boolean runByStartedService)
		{
			this.runByStartedService = runByStartedService;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			ServiceUtility.updateLocale(RoutingService.this);
			ServiceUtility.updateLocale(RoutingService.this.getApplicationContext());
			
	    	langAbbrev = ServiceUtility.getCurrentLangAbbrev(RoutingService.this);
	    	screenDensity = ServiceUtility.getScreenDensity(RoutingService.this);
		}
		
		@Override
		protected ImmutableList<TtLicenses.TtLicense> doInBackground(Void... params)
		{
			ImmutableList<TtLicenses.TtLicense> ret = null;
			try 
			{
				ApiGetAvailTtsResult apiAvailTts = apiFunc.getAvailTts(new ApiGetAvailTtsParam(langAbbrev, screenDensity));
				if(apiAvailTts.getErrorCode() != ApiFuncErrorCode.NO_ERROR_CODE || apiAvailTts.getTtInfos() == null)
					throw new RuntimeException("RoutingService|CheckLicencesExpirationTask|getAvailTts");

				TtLicenses ttLicenses = new TtLicenses(RoutingService.this);
				
				ImmutableList.Builder<TtLicenses.TtLicense> builderLic = new ImmutableList.Builder<TtLicenses.TtLicense>();				
				for(ApiTtInfo tt : apiAvailTts.getTtInfos())
				{
					TtLicenses.TtLicense t = ttLicenses.getLicenseByIdent(tt.getIdent());
					// Example with 5 days: a licence ending in 3 days, minus 5, lies 2 days back,
					// which is before now, so it is listed. One ending in 10 days gives 5 days
					// ahead and is skipped.
					if(t != null && t.getIsValidLicense() && t.getIsTimeLimitedLicense() && t.getLicenseTo().minusDays(WARN_DAYS_TO_LIC_EXPIRY).isBeforeNow())
						builderLic.add(t);
				}
				ret = builderLic.build();
			} 
			catch (Exception ex) 
			{
				
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(ImmutableList<TtLicenses.TtLicense> result)
		{
			super.onPostExecute(result);
			
			{
				// Stores the check time even when the check failed and result is null.
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(RoutingService.this).edit();
				String key = getString(R.string.check_license_expiry_last_time_checked_key);
				pref.putLong(key, new DateTime().getMillis());
				pref.commit();
			}
			
			// Cleared before onWorkFinished for the same reason as in the update task.
			checkLicencesExpirationTask = null;
			if(result != null)
				showNotificationLicAboutToExpire(result);
			if(runByStartedService)
				onWorkFinished();
		}
		
		public boolean getRunByStartedService() { return runByStartedService; }
	}
	
	static 
	{
		// Loads the native library cg-transit when the class is first initialised, before any
		// instance runs.
		System.loadLibrary("cg-transit");
	}
}
