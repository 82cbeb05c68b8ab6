/*
 * Loads the app's default shared preferences into cached fields and keeps them current by
 * reloading on every preference change. It also applies the side effects of some settings: a
 * locale-wrapped context for the chosen language, the app night mode, clearing of the online info
 * cache and the log file. The constructor resolves the preference keys from string resources
 * before the first reload, because reload reads every value by those keys. Getters return the
 * cached values under this object's monitor, while the text getters map the stored raw value to
 * its display entry through paired value and entry arrays.
 */
package com.bellenor.tt.transit.android.db;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.bellenor.liban.base.CustomContextWrapper;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

import java.util.Locale;

public class SharedPrefDb {
    private final Context appContext;
    private final GlobalContext gct;
    private final SharedPreferences pref;

    public final String keyLanguage, keyDarkMode, keyAutoUpdates, keyGoogleAc, keyDelays, keyCrws, keyGoogleTransfers, keyMapInHeader, keyMapInLandscape, keyLoggingEnabled;

    private CustomContextWrapper context;
    private String language, darkMode;
    private int autoUpdatesMode;
    private boolean googleAcEnabled, delaysEnabled, crwsEnabled, googleTransfersEnabled, mapInHeader, mapInLandscape, loggingEnabled;

    /**
     * Held in a field because SharedPreferences does not keep a strong reference to registered
     * listeners; the listener reloads every cached value whatever key changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            reload();
        }
    };

    public SharedPrefDb(GlobalContext gct) {
        this.gct = gct;
        this.appContext = gct.getAndroidContextNotWrapped();
        this.pref = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Keys come from string resources and must be set before reload runs, since reload reads
        // each preference by them.
        keyLanguage = appContext.getString(R.string.pref_language_key);
        keyDarkMode = appContext.getString(R.string.pref_dark_mode_key);
        keyAutoUpdates = appContext.getString(R.string.pref_auto_updates_key);
        keyGoogleAc = appContext.getString(R.string.pref_google_ac_key);
        keyDelays = appContext.getString(R.string.pref_delays_key);
        keyCrws = appContext.getString(R.string.pref_crws_key);
        keyGoogleTransfers = appContext.getString(R.string.pref_google_transfers_key);
        keyMapInHeader = appContext.getString(R.string.pref_map_in_header_key);
        keyMapInLandscape = appContext.getString(R.string.pref_map_in_landscape_key);
        keyLoggingEnabled = appContext.getString(R.string.pref_logging_enabled_key);

        // The first load runs before the listener is registered; context is still null here, so
        // the locale wrapper is always built, and the previous dark mode is still null.
        reload();

        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    public synchronized CustomContextWrapper getAppCustomContextWrapper() {
        return context;
    }

    public synchronized int getAutoUpdatesMode() {
        return autoUpdatesMode;
    }

    public synchronized boolean getGoogleAcEnabled() {
        return googleAcEnabled;
    }

    public synchronized boolean getDelaysEnabled() {
        return delaysEnabled;
    }

    public synchronized boolean getCrwsEnabled() {
        return crwsEnabled;
    }

    public synchronized boolean getGoogleTransfersEnabled() {
        return googleTransfersEnabled;
    }

    public synchronized boolean getMapInHeader() {
        return mapInHeader;
    }

    public synchronized boolean getMapInLandscape() {
        return mapInLandscape;
    }

    public synchronized boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    public synchronized String getLanguage() {
        return language;
    }

    /**
     * The default value is read through the locale-wrapped context that reload builds.
     */
    public synchronized boolean getLanguageIsDefault() {
        final String defLanguage = context.getString(R.string.pref_language_def_value);
        return EqualsUtils.equalsCheckNull(language, defLanguage);
    }

    /**
     * Reads the raw value from preferences rather than the cached field, then returns the entry at
     * the same index in the parallel entries array; for example a value at index 2 of the values
     * array yields entry 2.
     */
    public synchronized CharSequence getLanguageText() {
        final String curLanguage;
        curLanguage = pref.getString(keyLanguage, context.getString(R.string.pref_language_def_value));

        final String[] langValues = context.getResources().getStringArray(R.array.pref_language_values);
        final CharSequence[] langNames = context.getResources().getTextArray(R.array.pref_language_entries);
        for (int i = 0; i < langValues.length; i++) {
            if (langValues[i].equals(curLanguage))
                return langNames[i];
        }
        // Reached when the stored value matches none of the listed values.
        throw new RuntimeException("Not found");
    }

    public synchronized CharSequence getDarkModeText() {
        final String curDarkMode;
        curDarkMode = pref.getString(keyDarkMode, context.getString(R.string.pref_dark_mode_def_value));

        final String[] modeValues = context.getResources().getStringArray(R.array.pref_dark_mode_values);
        final CharSequence[] modeTexts = context.getResources().getTextArray(R.array.pref_dark_mode_entries);
        for (int i = 0; i < modeValues.length; i++) {
            if (modeValues[i].equals(curDarkMode))
                return modeTexts[i];
        }
        throw new RuntimeException("Not found");
    }

    /**
     * Same lookup as the language and dark mode texts, but the entries are read as plain strings.
     */
    public synchronized CharSequence getAutoUpdatesText() {
        final String curAutoUpdates;
        curAutoUpdates = pref.getString(keyAutoUpdates, context.getString(R.string.pref_auto_updates_def_value));

        final String[] autoUpdatesValues = context.getResources().getStringArray(R.array.pref_auto_updates_values);
        final String[] autoUpdatesTexts = context.getResources().getStringArray(R.array.pref_auto_updates_entries);
        for (int i = 0; i < autoUpdatesValues.length; i++) {
            if (autoUpdatesValues[i].equals(curAutoUpdates))
                return autoUpdatesTexts[i];
        }
        throw new RuntimeException("Not found");
    }

    public synchronized int getLayoutWithOptMapRid(int layoutWithMapRid, int layoutWithoutMapRid) {
        return mapInLandscape ? layoutWithMapRid : layoutWithoutMapRid;
    }

    /**
     * The flag only picks which boolean resource to resolve; the value itself comes from the given
     * context's resources.
     */
    public synchronized boolean getShowDualPanes(Context context) {
        return context.getResources().getBoolean(mapInLandscape ? R.bool.show_dual_panes_1 : R.bool.show_dual_panes_2);
    }

    /**
     * Builds a wrapper whose locale is the system locale, with its language replaced when the
     * preference is not the default; for example system locale de_AT with language en gives en_AT,
     * while the default language keeps de_AT unchanged.
     */
    public synchronized CustomContextWrapper createContextWrpWithLocale(Context context) {
        Locale locale = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locList = Resources.getSystem().getConfiguration().getLocales();
            // An empty locale list leaves the locale null, so a non-default language then yields a
            // locale with no country.
            locale = locList.isEmpty() ? null : locList.get(0);
        }
        else {
            //noinspection deprecation
            locale = Resources.getSystem().getConfiguration().locale;
        }

        if (!EqualsUtils.equalsCheckNull(language, context.getString(R.string.pref_language_def_value))) {
            if (locale != null)
                locale = new Locale(language, locale.getCountry());
            else
                locale = new Locale(language);
        }
        return CustomContextWrapper.wrap(context, locale);
    }

    /**
     * Maps the dark mode value to the AppCompat default night mode and the matching UiModeManager
     * mode; any value other than on or by-system falls back to night mode off.
     */
    public synchronized void refreshNightMode() {
        final int curNightMode, newNightMode;

        if (EqualsUtils.equalsCheckNull(darkMode, context.getString(R.string.pref_dark_mode_value_on))) {
            curNightMode = AppCompatDelegate.MODE_NIGHT_YES;
            newNightMode = UiModeManager.MODE_NIGHT_YES;
        }
        else if (EqualsUtils.equalsCheckNull(darkMode, context.getString(R.string.pref_dark_mode_value_by_system))) {
            curNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            newNightMode = UiModeManager.MODE_NIGHT_AUTO;
        }
        else {
            curNightMode = AppCompatDelegate.MODE_NIGHT_NO;
            newNightMode = UiModeManager.MODE_NIGHT_NO;
        }

        AppCompatDelegate.setDefaultNightMode(curNightMode);
        // The per-application night mode of UiModeManager exists only from API 31, so older
        // versions rely on the AppCompat setting alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).setApplicationNightMode(newNightMode);
    }

    /**
     * The order matters: the locale-wrapped context built first is used for the string and
     * resource lookups that follow.
     */
    private synchronized void reload() {
        final String prevLanguage = language;
        language = pref.getString(keyLanguage, appContext.getResources().getString(R.string.pref_language_def_value));

        // The wrapper is rebuilt only on the first load or when the language changed, so unrelated
        // preference changes keep the existing context.
        if (context == null || !EqualsUtils.equalsCheckNull(prevLanguage, language))
            context = createContextWrpWithLocale(appContext);

        final String prevDarkMode = darkMode;
        darkMode = pref.getString(keyDarkMode, appContext.getResources().getString(R.string.pref_dark_mode_def_value));
        if (!EqualsUtils.equalsCheckNull(prevDarkMode, darkMode))
            refreshNightMode();

        // Each of the five known values maps to one UpdateDb mode constant; a stored value
        // matching none of them makes reload throw.
        final String curAutoUpdates = pref.getString(keyAutoUpdates, context.getString(R.string.pref_auto_updates_def_value));
        if (curAutoUpdates.equals(context.getString(R.string.pref_auto_updates_value_off)))
            autoUpdatesMode = UpdateDb.AUTO_UPDATES_OFF;
        else if (curAutoUpdates.equals(context.getString(R.string.pref_auto_updates_value_notifications)))
            autoUpdatesMode = UpdateDb.AUTO_UPDATES_NOTIFICATIONS;
        else if (curAutoUpdates.equals(context.getString(R.string.pref_auto_updates_value_on_wifi)))
            autoUpdatesMode = UpdateDb.AUTO_UPDATES_ON_WIFI;
        else if (curAutoUpdates.equals(context.getString(R.string.pref_auto_updates_value_on_except_roaming)))
            autoUpdatesMode = UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_EXCEPT_ROAMING;
        else if (curAutoUpdates.equals(context.getString(R.string.pref_auto_updates_value_on_including_roaming)))
            autoUpdatesMode = UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_INCLUDING_ROAMING;
        else
            throw new RuntimeException("Not implemented");

        // These flags are set to true on every reload regardless of any stored preference; only
        // delays and logging are read from storage.
        googleAcEnabled = true;
        delaysEnabled = pref.getBoolean(keyDelays, context.getResources().getBoolean(R.bool.pref_delays_def_value));
        crwsEnabled = true;
        googleTransfersEnabled = true;
        mapInHeader = true;
        mapInLandscape = true;

        loggingEnabled = pref.getBoolean(keyLoggingEnabled, false);

        // While delays stay off, every reload empties the online info cache held by the global
        // context.
        if (!delaysEnabled)
            gct.getOnlineInfoCache().clear();

        // With logging on, logs go to a file in the app's private files directory and task error
        // debug info is enabled; with logging off a null file and false flags are passed.
        LogUtils.setupLogFile(loggingEnabled ? context.getFileStreamPath("LogUtilsLogs.txt") : null);
        TaskErrors.TaskErrorDebugInfo.setup(loggingEnabled, loggingEnabled);
    }
}
