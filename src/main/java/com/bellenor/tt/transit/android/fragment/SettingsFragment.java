/*
 * Builds the settings screen from R.xml.preferences and keeps it in step with the default
 * SharedPreferences. onCreatePreferences fills the three list summaries from SharedPrefDb, hides
 * the language and delays entries when boolean resources say so, and registers the fragment as a
 * change listener; onDestroy unregisters it. Each change callback posts a Runnable to the
 * main-thread handler, which dispatches on the key: language relaunches the activity, dark mode
 * refreshes its summary, auto-updates reschedules work, and checkbox keys send analytics events.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.SettingsActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String FRAGMENT_TAG = SettingsFragment.class.getName();

    private final static String GA_CATEGORY = "Settings";

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    private GlobalContext gct;

    /**
     * Bound to the main looper, so the work in onSharedPreferenceChanged runs on the main thread
     * only after the callback has returned, when the fragment may already be detached.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ListPreference language;
    private ListPreference darkMode;
    private ListPreference autoUpdates;

    /**
     * The three keys must name ListPreference entries in R.xml.preferences, because the lookups
     * are cast and dereferenced without checks.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        gct = GlobalContext.get(getContext());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Passing null as rootKey inflates the whole hierarchy rather than a sub-screen.
        setPreferencesFromResource(R.xml.preferences, null);

        language = (ListPreference)findPreference(getString(R.string.pref_language_key));
        darkMode = (ListPreference)findPreference(getString(R.string.pref_dark_mode_key));
        autoUpdates = (ListPreference)findPreference(getString(R.string.pref_auto_updates_key));
        language.setSummary(gct.getSharedPrefDb().getLanguageText());
        darkMode.setSummary(gct.getSharedPrefDb().getDarkModeText());
        autoUpdates.setSummary(gct.getSharedPrefDb().getAutoUpdatesText());
        // The language summary is set before the entry is removed, and the field still points to
        // the detached preference afterwards.
        if(!getResources().getBoolean(R.bool.pref_language_visible)) {
            getPreferenceScreen().removePreference(language);
        }
        if(!getResources().getBoolean(R.bool.pref_delays_visible)) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_delays_key)));
        }

        // Paired with the unregister in onDestroy; until then every change to the default
        // preferences reaches onSharedPreferenceChanged.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        // Unregistering runs before super.onDestroy while getActivity() still returns the host, so
        // the same SharedPreferences instance is used.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                SharedPrefDb sharedPrefDb = gct.getSharedPrefDb();
                // Keys are matched against the key fields exposed by SharedPrefDb, so the
                // comparison stays tied to how SharedPrefDb names each setting.
                if(key.equals(sharedPrefDb.keyLanguage)) {
                    // The event value is 0 when the default language is in use and 1 otherwise.
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnChangeSetting:ListLanguage",
                            gct.getAppCurrentLangAbbrev(), sharedPrefDb.getLanguageIsDefault() ? 0 : 1);
                    // The null check is needed because this Runnable is posted and may run after
                    // detach; finishing and restarting SettingsActivity rebuilds the screen after
                    // the language change.
                    if(getActivity() != null) {
                        getActivity().finish();
                        startActivity(SettingsActivity.createIntent(getActivity()));
                    }
                }
                else if(key.equals(sharedPrefDb.keyDarkMode)) {
                    darkMode.setSummary(sharedPrefDb.getDarkModeText());
                }
                else if(key.equals(sharedPrefDb.keyAutoUpdates)) {
                    String gaAutoUpdates;
                    // Maps the stored mode to an analytics label; an unmatched mode, e.g. 7,
                    // yields "Unknown:7" and also logs an error.
                    switch (sharedPrefDb.getAutoUpdatesMode()) {
                        case UpdateDb.AUTO_UPDATES_OFF: gaAutoUpdates = "Off"; break;
                        case UpdateDb.AUTO_UPDATES_NOTIFICATIONS: gaAutoUpdates = "Notifications"; break;
                        case UpdateDb.AUTO_UPDATES_ON_WIFI: gaAutoUpdates = "OnWifi"; break;
                        case UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_EXCEPT_ROAMING: gaAutoUpdates = "OnExceptRoaming"; break;
                        case UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_INCLUDING_ROAMING: gaAutoUpdates = "OnIncludingRoaming"; break;
                        default: gaAutoUpdates = "Unknown:" + sharedPrefDb.getAutoUpdatesMode();
                            LogUtils.e(SettingsActivity.class.getSimpleName(), "Unknown auto updates mode for GA: " + sharedPrefDb.getAutoUpdatesMode()); break;
                    }

                    // Auto-update downloads already queued are removed before the periodic check
                    // is enqueued again, so they are gone before the new mode is scheduled.
                    gct.getDownloadCgManager().removeAllAutoUpdateDownloads();
                    CheckUpdatesWorker.enqueuePeriodicWork();
                    gct.getAnalytics().sendEvent(GA_CATEGORY, "OnChangeSetting:ListAutoUpdates", gaAutoUpdates, 0);
                    autoUpdates.setSummary(sharedPrefDb.getAutoUpdatesText());
                }
                else {
                    // An empty label marks an unrecognised key, which only logs an error; for
                    // example, turning logging on sends label "Logging" with value 1, and turning
                    // it off sends value 0.
                    String gaLabel = "";
                    boolean gaValue = false;

                    if(key.equals(sharedPrefDb.keyGoogleAc)) { gaLabel = "GoogleAc"; gaValue = sharedPrefDb.getGoogleAcEnabled(); }
                    else if(key.equals(sharedPrefDb.keyDelays)) { gaLabel = "Delays"; gaValue = sharedPrefDb.getDelaysEnabled(); }
                    else if(key.equals(sharedPrefDb.keyCrws)) { gaLabel = "Crws"; gaValue = sharedPrefDb.getCrwsEnabled(); }
                    else if(key.equals(sharedPrefDb.keyGoogleTransfers)) { gaLabel = "GoogleTransfers"; gaValue = sharedPrefDb.getGoogleTransfersEnabled(); }
                    else if(key.equals(sharedPrefDb.keyMapInHeader)) { gaLabel = "MapInHeader"; gaValue = sharedPrefDb.getMapInHeader(); }
                    else if(key.equals(sharedPrefDb.keyMapInLandscape)) { gaLabel = "MapInLandscape"; gaValue = sharedPrefDb.getMapInLandscape(); }
                    else if(key.equals(sharedPrefDb.keyLoggingEnabled)) { gaLabel = "Logging"; gaValue = sharedPrefDb.getLoggingEnabled(); }
                    else LogUtils.e(SettingsActivity.class.getSimpleName(), "Unknown setting for GA: " + key);

                    if(gaLabel.length() > 0) gct.getAnalytics().sendEvent(GA_CATEGORY, "OnChangeSetting:CheckBox", gaLabel, gaValue ? 1 : 0);
                }
            }
        });
    }

}
