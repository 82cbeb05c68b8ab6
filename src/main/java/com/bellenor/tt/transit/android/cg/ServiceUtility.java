/*
 * Static helpers that read device and app state: the locale and screen density, several device
 * identifiers, and the user-info payload built from the API types. getUserInfo combines
 * getFlagsId, getInstallId, hashCode64, values read from system services, stored licenses and
 * promo codes into one ApiUserInfo. canNotifyAboutTtsUpdateNow and
 * canCheckLicensesAboutToExpireNow compare timestamps kept in default SharedPreferences with
 * today. The save and clear methods write those timestamps back, so a clear call holds the
 * matching notification back for a day or an interval. Apart from one cached version code, all
 * persistent state lives in default SharedPreferences.
 */
package com.bellenor.tt.transit.android.cg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.bellenor.tt.transit.android.PromoCodes;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.LicensesDb;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class ServiceUtility
{
	
	/**
	 * Holds the cached versionCode, where -1 means not read yet. A failed lookup leaves it at -1,
	 * so the next call tries again, and until then the method returns -1.
	 */
	private static int appVersionCode = -1; 
	public static int getAppVersion(Context context) 
	{
		if (appVersionCode < 0)
		{
			try 
			{
				appVersionCode =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch (Exception e) { }
		}
		
		return appVersionCode;
	}
	
	
	public static String getCurrentLangAbbrev(Context context)
    {
		// Reads the locale of the context's current resource configuration, which updateLocale may
		// have replaced. Returns en when the locale or its language is missing.
		Locale locale = context.getResources().getConfiguration().locale;
		
		if (locale != null)
		{
			String language = locale.getLanguage();
	        
			if (language != null && language != "")
	        {
	        	return language;
	        }
		}
        return "en";
    }
	
	
	public static String getCurrentCountry(Context context)
    {
		// Uses the JVM default locale, not the resource configuration, so a language set through
		// updateLocale does not change the country returned.
		final Locale defLocale = Locale.getDefault();
		return defLocale.getCountry();
		
	}
	
    /**
     * Maps the display density bucket to a small code: low gives 0, medium 1 and high 2. Every
     * other density, including any above high, gives 3.
     */
    public static int getScreenDensity(Context context)
    {
    	int dens;
    	switch(context.getResources().getDisplayMetrics().densityDpi)
    	{
    		case DisplayMetrics.DENSITY_HIGH:
    			dens = 2;
    			break;
    			
    		case DisplayMetrics.DENSITY_MEDIUM:
    			dens = 1;
    			break;
    			
    		case DisplayMetrics.DENSITY_LOW:
    			dens = 0;
    			break;
    			
    		default:
    			dens = 3;
    			break;
    	}
    	return dens;
    }
    
    
    /**
     * Applies the language stored in preferences to the context's resources. If the stored value
     * equals the default-value string, the system default locale is used. Otherwise the stored
     * abbreviation is combined with the default locale's country and variant, so a stored de with
     * a default of en_US gives de_US.
     */
    public static void updateLocale(Context context)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	final String defLang = context.getString(R.string.pref_language_def_value);
    	final String langAbbrev = pref.getString(context.getString(R.string.pref_language_key), defLang);
    
    	// Works on a copy of the configuration, and updateConfiguration then applies the changed
    	// copy.
    	final Configuration c = new Configuration(context.getResources().getConfiguration());
    	final Locale defLocale = Locale.getDefault();
    	
    	if (langAbbrev.equals(defLang))
    	{
    		c.locale = defLocale;
    	}
    	else
    	{
    		c.locale = new Locale(langAbbrev, defLocale.getCountry(), defLocale.getVariant());
    	}
    	
    	context.getResources().updateConfiguration(c, context.getResources().getDisplayMetrics());
    }
    
    
    /**
     * Builds a UUID from the hash codes of the telephony device id, the SIM serial and ANDROID_ID.
     * If a lookup throws, the values not yet read stay empty strings. Concatenating with an empty
     * string turns a null result into the text null.
     */
    public static String getDeviceId(Context context)
	{
		String tmDevice = "";
    	String tmSerial = "";
    	String androidId = "";
    	
    	try
    	{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	tmDevice = "" + tm.getDeviceId();
	    	tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	}
		catch (Exception ex) { }
    	
    	// The most significant 64 bits come from the ANDROID_ID hash. The least significant 64
    	// bits come from the device-id hash shifted left 32 and ORed with the serial hash.
    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        
    	String deviceId = deviceUuid.toString();
    	
    	return deviceId;
	}
    
    
    /**
     * Returns a random per-install id that is created on the first call and stored in default
     * preferences, so the same id comes back on later calls and after restarts.
     */
    public static String getInstallId(Context context)
	{
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	final String installIdKey = "installIdKey";
    	
		if (!pref.contains(installIdKey))
    	{
	    	final SecureRandom rand = new SecureRandom();
	    	// The most significant bits are random and the least significant bits are the current
	    	// time in milliseconds.
	    	final UUID deviceUid = new UUID(rand.nextLong(), new DateTime().getMillis());
	    	
	        final SharedPreferences.Editor editor = pref.edit();
	        editor.putString(installIdKey, deviceUid.toString()); 
	        editor.commit();
    	}
		
		String installId = pref.getString(installIdKey, null);
    	
    	return installId;
	}

    
    /**
     * Encodes the SDK level and a clean-install bit as one decimal string. For example, SDK 19 on
     * a clean install gives (19 << 1) | 1 = 39.
     */
    public static String getFlagsId(Context context)
	{
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	final String isCleanInstallKey = "isCleanInstall_v8_Key";
    	
    	// The clean-install flag is decided once, on the first call, by whether lic.obj is already
    	// absent from app files. Later calls reuse the stored value even if that file appears
    	// afterwards.
    	if (!pref.contains(isCleanInstallKey))
    	{
    		File file = context.getFileStreamPath("lic.obj");
    		boolean isCleanInstall =  !file.exists();
    		
	        final SharedPreferences.Editor editor = pref.edit();
	        editor.putBoolean(isCleanInstallKey, isCleanInstall); 
	        editor.commit();
    	}
		
    	boolean isCleanInstall = pref.getBoolean(isCleanInstallKey, true);
    	int flags = (Build.VERSION.SDK_INT << 1) | (isCleanInstall ? 1 : 0);
    	
    	return String.valueOf(flags);
	}

    
    /**
     * Computes a 64-bit polynomial string hash with multiplier 31 from a fixed seed; getUserInfo
     * uses it to include hashes of identifiers instead of raw values. An empty string returns the
     * seed, and overflow simply wraps.
     */
    public static long hashCode64(String string) 
    {
		long h = 1125899906842597L; // prime
		int len = string.length();

		for (int i = 0; i < len; i++) 
		{
		   h = 31*h + string.charAt(i);
		}
		return h;
	}
    
    
    /**
     * Builds the uid list in a fixed order: id0 holds the flags, id1 the install id, and id2 to
     * id5 follow only when available. Each system lookup sits in its own try, so a failure drops
     * only that entry.
     */
    public static ApiAndroidService.ApiUserInfo getUserInfo(Context context)
	{
    	final ImmutableList.Builder<ApiAndroidService.ApiUid> uids = new ImmutableList.Builder<ApiAndroidService.ApiUid>();
    	
    	// flags obsahuji verzi api a priznak ciste instalace
    	uids.add(new ApiAndroidService.ApiUid("id0", getFlagsId(context)));

    	uids.add(new ApiAndroidService.ApiUid("id1", getInstallId(context)));
    	
    	// uids
    	try
		{
    		final String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// ANDROID_ID is added as read, without hashing.
			uids.add(new ApiAndroidService.ApiUid("id2", androidId));
		}
		catch (Exception ignore) { }
    	
    	try
		{
    		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	
    		final String deviceId = tm.getDeviceId();
    		// The device id and SIM serial are added only when non-null, as decimal strings of
    		// hashCode64.
    		if (deviceId != null) uids.add(new ApiAndroidService.ApiUid("id3", String.valueOf(hashCode64(deviceId))));
	    	
    		final String simSerialNumber = tm.getSimSerialNumber();
    		if (simSerialNumber != null) uids.add(new ApiAndroidService.ApiUid("id4", String.valueOf(hashCode64(simSerialNumber))));
		}
		catch (Exception ignore) { }
    	
    	// neni to uid, ale je to unikatni identifikator zarizeni
    	try
		{
    		final WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    		final WifiInfo wifiInf = wm.getConnectionInfo();
    		
    		// The Wi-Fi MAC address is added as id5, hashed, only when both the connection info
    		// and the address are present.
    		if (wifiInf != null)
    		{
	    		final String macAddr = wifiInf.getMacAddress();
	    		if (macAddr != null)
	    		{
	    			uids.add(new ApiAndroidService.ApiUid("id5", String.valueOf(hashCode64(macAddr))));
	    		}
    		}
		}
		catch (Exception ignore) { }
		
    	// licenses
    	final ImmutableList.Builder<String> licenses = new ImmutableList.Builder<String>();
    	final ImmutableList.Builder<String> signatures = new ImmutableList.Builder<String>();
    	
		// Licenses and signatures are filled together, so index i in each list belongs to the same
		// license, which ApiUserInfo.save relies on. A null array leaves both lists empty.
		final LicensesDb.License[] licenseList = LicensesDb.readLicenses(context);
		if (licenseList != null)
		{
			for (LicensesDb.License l : licenseList)
    		{
				licenses.add(l.getLicense());
				signatures.add(l.getSignature());
    		}
		}
		

		// promo codes
		final ImmutableList.Builder<String> promoCodes = new ImmutableList.Builder<String>();
		
		// A null promo-code array yields an empty list.
		final PromoCodes.PromoCode[] promoCodeArray = PromoCodes.readPromoCodes(context);
		if (promoCodeArray != null)
		{
			for (PromoCodes.PromoCode l : promoCodeArray)
    		{
				promoCodes.add(l.getValue());
    		}
		}
		
		return new ApiAndroidService.ApiUserInfo(uids.build(), licenses.build(), signatures.build(), promoCodes.build());
    }
    
    
    /**
     * Returns true only when the device is online, the update-notification preference is on
     * (default on), and the stored timestamp falls on a different calendar day than today. With no
     * stored value, the fixed old default never matches today, so it passes.
     */
    public static boolean canNotifyAboutTtsUpdateNow(Context context)
    {
    	boolean result = false;
    	
    	if (isOnline(context))
    	{
    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    		
    		final boolean notification = pref.getBoolean(context.getString(R.string.pref_update_tts_notification_key), true);
    		if (notification)
        	{
        		final String key = context.getString(R.string.pref_last_time_of_update_tts_notification);
    			final DateTime defValue = new DateTime(1980,1,1,0,0,0,0);
        		final DateTime value = new DateTime(pref.getLong(key, defValue.getMillis()));
        		
        		if (!value.toDateMidnight().isEqual(new DateMidnight()))
        		{
        			result = true;
        		}
        	}
    	}
    	
    	return result;
    }
    
	
    /**
     * Stores the time as epoch milliseconds under the key that canNotifyAboutTtsUpdateNow reads.
     * commit writes synchronously.
     */
    static void saveLastTimeOfUpdateTtsNotification(Context context, DateTime value)
	{
		final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		final String key = context.getString(R.string.pref_last_time_of_update_tts_notification);
		pref.putLong(key, value.getMillis());
		pref.commit();
    }
    
    
    /**
     * Cancels the update notification and records the current time, so canNotifyAboutTtsUpdateNow
     * returns false for the rest of today.
     */
    public static void clearUpdateTtsNotification(Context context)
    {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.stat_update_available);

        saveLastTimeOfUpdateTtsNotification(context, new DateTime());
    }
    

    
    
    /**
     * Passes two checks. The last-checked timestamp must fall on a day other than today, and the
     * last-shown timestamp plus minDaysBetweenLicExpiryChecks days must lie in the past. For
     * example, shown at noon three days ago with a minimum of 3 passes only after noon today. This
     * method writes neither key.
     */
    public static boolean canCheckLicensesAboutToExpireNow(Context context, int minDaysBetweenLicExpiryChecks)
    {
    	boolean result = false;
    	
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		final String key = context.getString(R.string.check_license_expiry_last_time_checked_key);
		final DateTime defValue = new DateTime(1980,1,1,0,0,0,0);
		final DateTime value = new DateTime(pref.getLong(key, defValue.getMillis()));
		
		if (!value.toDateMidnight().isEqual(new DateMidnight()))
		{
    		final String key1 = context.getString(R.string.check_license_expiry_last_time_shown_key);
    		final DateTime defValue1 = new DateTime(1980,1,1,0,0,0,0);
    		final DateTime value1 = new DateTime(pref.getLong(key1, defValue1.getMillis()));
    		
			DateTime valueNext = value1.plusDays(minDaysBetweenLicExpiryChecks);
			
			if (valueNext.isBeforeNow())
			{
				result = true;
			}
		}
    	
    	return result;
    }
	
    
    /**
     * Writes the last-shown key that canCheckLicensesAboutToExpireNow adds the minimum interval
     * to.
     */
    static void saveLastTimeOfLicensesAboutToExpireNotification(Context context, DateTime value)
	{
		final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		final String key = context.getString(R.string.check_license_expiry_last_time_shown_key);
		pref.putLong(key, value.getMillis());
		pref.commit();
    }
    
    
    /**
     * Cancels the expiry notification and records now as the last-shown time, which restarts the
     * minimum-days interval.
     */
    public static void clearLicensesAboutToExpireNotification(Context context)
    {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.stat_licenses_about_to_expire);

        saveLastTimeOfLicensesAboutToExpireNotification(context, new DateTime());
    }
    

    /**
     * The device counts as online only when an active network exists and is both available and
     * connected. No active network means offline.
     */
    public static boolean isOnline(Context context)
    {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isAvailable() || !ni.isConnected())
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
