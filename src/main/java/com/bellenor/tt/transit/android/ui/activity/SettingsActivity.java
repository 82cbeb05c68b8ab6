/*
 * Shows the app preferences from an XML resource inside a custom layout with an action bar. When
 * the language preference changes, a toast says the change takes effect after a restart.
 * Lifecycle, menu, dialog and navigation calls are forwarded to the base activity helper.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.helper.BaseActivityHelper;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;

public class SettingsActivity extends PreferenceActivity implements BaseActivityInterface {
	private BaseActivityHelper<SettingsActivity> bshelper = new BaseActivityHelper<SettingsActivity>(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bshelper.onCreate(savedInstanceState);
        
        // The preference hierarchy is loaded before the custom layout is set as the content view.
        addPreferencesFromResource(R.xml.preferences);
        
        setContentView(R.layout.settings_activity_old);
        
        bshelper.setupActionbar(ActionBar.ActionBarType.NORMAL, getString(R.string.action_bar_settings));
        
        String prefLanguageKey = getString(R.string.pref_language_key);
        // The preferences XML must define a ListPreference under this key; otherwise the cast
        // fails or the next line hits a null.
        ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference(prefLanguageKey);
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.lang_change_after_restart), Toast.LENGTH_LONG);
				toast.show();

				// Returning true accepts and stores the new value. The toast only informs the user
				// and does not block the change.
				return true;
			}
        });
    }

    @Override
	protected void onResume() {
	    super.onResume();
	    bshelper.onResume();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
	    bshelper.onPause();
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    bshelper.onSaveInstanceState(outState);
	}
    
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The helper gets the long press first; the default handling is used only if it returns
		// false.
		return (bshelper.onKeyLongPress(keyCode, event)) ? true : super.onKeyLongPress(keyCode, event);
	}
	@Override
	public void addContextMenuListener(View v, ContextMenuListener l) {
		bshelper.addContextMenuListener(v, l);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    bshelper.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return (bshelper.onContextItemSelected(item)) ? true : super.onContextItemSelected(item);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog d = bshelper.onCreateDialog(id);
		// Dialog ids the helper does not know yield null and fall back to the default.
		return (d != null) ? d : super.onCreateDialog(id);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		bshelper.onPrepareDialog(id, dialog);
	}
	@Override
	public void onMinuteChanged() {}
	@Override
	public ActionBar setupActionbar(ActionBar.ActionBarType type, String text, ActionBar.ActionBarButtonType... buttons) {
		return bshelper.setupActionbar(type, text, buttons);
	}
	@Override
	public void goHome() {
		bshelper.goHome();
	}
	@Override
	public void goJourneys() {
		bshelper.goJourneys();
	}
	@Override
	public void goDepartures() {
		bshelper.goDepartures();
	}
	@Override
	public void goTimetables() {
		bshelper.goTimetables();
	}
	@Override
	public void goSettings() {
		bshelper.goSettings();
	}
	@Override
	public void showErrorMessageAndExit(String message) {
		bshelper.showErrorMessageAndExit(message);
	}
	@Override
	public void showWarningMessage(String message) {
		bshelper.showWarningMessage(message);
	}
}
