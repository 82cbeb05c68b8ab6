/*
 * Holds the shared lifecycle and UI logic that an activity hands over by forwarding its own
 * callbacks. onCreate applies the locale and restores the pending message. onResume and onPause
 * register and unregister the minute-tick receiver, and onSaveInstanceState stores the message.
 * One message field serves both dialogs: the show methods set it before showDialog, and
 * onCreateDialog and onPrepareDialog read it. Context menus are routed through a view-to-listener
 * map that remembers the last view whose menu was built, and every navigation method starts its
 * screen through goTo.
 */
package com.bellenor.tt.transit.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.ui.activity.DashboardActivity;
import com.bellenor.tt.transit.android.ui.activity.DeparturesActivity;
import com.bellenor.tt.transit.android.ui.activity.JourneysActivity;
import com.bellenor.tt.transit.android.ui.activity.SettingsActivity;
import com.bellenor.tt.transit.android.ui.activity.TimetablesActivity;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * The common part of the activities: locale, action bar, navigation between the main screens,
 * the minute tick, per-view context menus and the error and warning dialogs.
 */
public class BaseActivityHelper<BActivity extends Activity & BaseActivityInterface>
{
	/**
	 * Bundle key for the last dialog message, so a dialog rebuilt after the activity is recreated
	 * still shows its text.
	 */
	private static final String BUNDLE_KEY_MESSAGE = "baseActivityHelperMessage";
	
	private final BActivity activity;
	/**
	 * A second registration for the same view replaces its earlier listener.
	 */
	private final Map<View, BaseActivityInterface.ContextMenuListener> contextMenuListeners = new HashMap<View, BaseActivityInterface.ContextMenuListener>();
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected; it stays null until a
	 * registered view has had its menu built.
	 */
	private View contextMenuView;
	/**
	 * One field for both the error and the warning dialog, so showing one replaces the text of the
	 * other.
	 */
	private String message;
	
	/**
	 * Receives ACTION_TIME_TICK, which the system sends once a minute, only while registered
	 * between onResume and onPause.
	 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.onMinuteChanged();
		}
	};
	
	public BaseActivityHelper(BActivity activity) {
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		ServiceUtility.updateLocale(activity);
		// savedInstanceState is null on a first launch, and message then stays null until a show
		// method sets it.
		if (savedInstanceState != null)
			message = savedInstanceState.getString(BUNDLE_KEY_MESSAGE);
	}
	
	public void onResume() {
		// Must be paired with onPause; unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		activity.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	public void onPause() {
		activity.unregisterReceiver(timeTickReceiver);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_KEY_MESSAGE, message);
	}
	
	/**
	 * A long press of Back goes to the dashboard.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Only Back is consumed; returning false leaves every other key to the activity's default
		// long-press handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			return true;
		}
		return false;
	}
	
	
	public void addContextMenuListener(View view, BaseActivityInterface.ContextMenuListener l) {
		contextMenuListeners.put(view, l);
		// Without this registration the system never asks for a context menu for the view, and the
		// listener would never be called.
		activity.registerForContextMenu(view);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A view with no listener in the map leaves contextMenuView as it was and adds no items.
		final BaseActivityInterface.ContextMenuListener l = contextMenuListeners.get(v);
		if (l != null) {
			contextMenuView = v;
			l.onCreateContextMenu(menu, v);
		}
	}
	
	/**
	 * Goes to the listener of the view whose menu was created last.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// Before any menu was built, contextMenuView is null, the lookup finds nothing and false
		// is returned.
		final BaseActivityInterface.ContextMenuListener l = contextMenuListeners.get(contextMenuView);
		return l != null && l.onContextItemSelected(item, contextMenuView);
	}
	
	
	/**
	 * Returns null for ids that are not the helper's dialogs.
	 */
	public Dialog onCreateDialog(int id) {
		// The error dialog cannot be cancelled, so OK is the only way out, and it finishes the
		// activity.
		if (id == R.id.base_activity_error_dialog) {
			return new AlertDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.create();
		} else if (id == R.id.base_activity_warning_dialog) {
			// The warning can be cancelled, and the null listener means OK only dismisses it.
			return new AlertDialog.Builder(activity)
				.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
		}
		return null;
	}
	
	public void onPrepareDialog(int id, Dialog dialog) {
		// A managed dialog is built once and then reused, so the text is set again on every show
		// to pick up the newest message.
		if (id == R.id.base_activity_error_dialog || id == R.id.base_activity_warning_dialog)
			((AlertDialog)dialog).setMessage(message);
	}
	
	public void showErrorMessageAndExit(String message) {
		// Stored before showDialog so that onPrepareDialog reads this text.
		this.message = message;
		activity.showDialog(R.id.base_activity_error_dialog);
	}
	
	public void showWarningMessage(String message) {
		this.message = message;
		activity.showDialog(R.id.base_activity_warning_dialog);
	}
	
	
	/**
	 * The home icon goes to the dashboard; the buttons are numbered in the given order.
	 */
	public ActionBar setupActionbar(ActionBar.ActionBarType type, String subTitle, ActionBar.ActionBarButtonType... actionBarButtonTypes) {
		// The activity's layout must contain a view with id actionbar, and that view must be an
		// ActionBar, or the cast fails.
		final ActionBar actionBar = (ActionBar)activity.findViewById(R.id.actionbar);
		actionBar.setActionBarType(type);
		actionBar.setActionBarText(subTitle);
		// Button slot i gets the i-th given type; slots beyond the given count are not touched
		// here.
		for (int i = 0; i < actionBarButtonTypes.length; i++)
			actionBar.setActionBarButtonType(i, actionBarButtonTypes[i]);
		actionBar.setOnActionBarHomeClickListener(new ActionBar.OnActionBarHomeClickListener() {
			public void onClick() {
				goHome();
			}
		});
		return actionBar;
	}
	
	public void goHome() {
		goTo(DashboardActivity.class);
	}
	
	public void goJourneys() {
		goTo(JourneysActivity.class);
	}
	
	public void goDepartures() {
		goTo(DeparturesActivity.class);
	}
	
	public void goTimetables() {
		goTo(TimetablesActivity.class);
	}
	
	public void goSettings() {
		goTo(SettingsActivity.class);
	}
	
	/**
	 * Brings an already open screen back to the top instead of stacking a second one.
	 */
	private void goTo(Class<? extends Activity> activityClass) {
		final Intent intent = new Intent(activity, activityClass);
		// In the default launch mode, CLEAR_TOP closes the screens above an existing instance of
		// the target and recreates that instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
