package com.bellenor.tt.transit.android.interf;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bellenor.tt.transit.android.ui.widget.ActionBar;

/**
 * An activity of the app with its action bar, navigation, messages and per-view context menus,
 * all through BaseActivityHelper.
 */
public interface BaseActivityInterface {
	/**
	 * A context menu of one view, registered by addContextMenuListener.
	 */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, View v);
		boolean onContextItemSelected(MenuItem item, View v);
	}

	public abstract void addContextMenuListener(View view, ContextMenuListener l);
	public abstract MenuInflater getMenuInflater();

	/**
	 * Called once a minute while the activity is resumed.
	 */
	public abstract void onMinuteChanged();

	public abstract ActionBar setupActionbar(ActionBar.ActionBarType type, String subTitle, ActionBar.ActionBarButtonType... actionBarButtonTypes);

	public abstract void goHome();
	public abstract void goJourneys();
	public abstract void goDepartures();
	public abstract void goTimetables();
	public abstract void goSettings();

	public abstract void showErrorMessageAndExit(String message);
	public abstract void showWarningMessage(String message);
}
