/*
 * Turns every lifecycle callback and interface call of the activity into a call on one of two
 * helpers: bshelper handles the action bar, navigation, context menus, dialogs and messages, and
 * rshelper handles the routing service and the state kept across configuration changes. Subclasses
 * use both helpers through the two interfaces this class implements. In the start-up and save
 * callbacks the platform's method runs first and the helper second. In onDestroy the order is
 * reversed.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.helper.BaseActivityHelper;
import com.bellenor.tt.transit.android.helper.RoutingServiceActivityHelper;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.ui.handle.HandleHelperAc;
import com.bellenor.tt.transit.android.ui.handle.HandleHelperFd;
import com.bellenor.tt.transit.android.ui.handle.HandleHelperFj;
import com.bellenor.tt.transit.android.ui.handle.HandleHelperGroup;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;
import com.google.common.collect.ImmutableMap;

/**
 * Base of the older screens: an activity bound to RoutingService, with the common action bar,
 * navigation and messages of BaseActivityHelper.
 */
public class RoutingServiceActivity extends Activity implements BaseActivityInterface, RoutingServiceActivityInterface {
	
	/**
	 * Both helpers are built with this while the activity is constructed. Their onCreate calls
	 * come later, from onCreate below, once the platform has set the activity up.
	 */
	private final BaseActivityHelper<RoutingServiceActivity> bshelper = new BaseActivityHelper<RoutingServiceActivity>(this);
	private final RoutingServiceActivityHelper<RoutingServiceActivity> rshelper = new RoutingServiceActivityHelper<RoutingServiceActivity>(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate runs first, so the Activity base has done its setup before either helper
		// reads the saved bundle. bshelper is called before rshelper.
		bshelper.onCreate(savedInstanceState);
		rshelper.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Only rshelper takes onStart, while only bshelper takes onResume, onPause and
		// onSaveInstanceState.
		rshelper.onStart();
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
	protected void onDestroy() {
		// rshelper tears down before super.onDestroy, the reverse of the start-up order, so its
		// cleanup runs while the activity is not yet destroyed.
		rshelper.onDestroy();
		super.onDestroy();
	}
	
	
	///// BaseActivityInterface
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// bshelper gets the event first. A true from it consumes the event, and only a false hands
		// it on to the platform default.
		return bshelper.onKeyLongPress(keyCode, event) ? true : super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public void addContextMenuListener(View view, BaseActivityInterface.ContextMenuListener l) {
		// Registrations are kept by bshelper, which then serves them from onCreateContextMenu and
		// onContextItemSelected.
		bshelper.addContextMenuListener(view, l);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The platform fills the menu first, and bshelper then works on the same menu for the view
		// v.
		super.onCreateContextMenu(menu, v, menuInfo);
		bshelper.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// As with key presses, a selection is consumed when bshelper returns true and handed on to
		// the platform otherwise.
		return bshelper.onContextItemSelected(item) ? true : super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// A null from bshelper means the id is not one of its dialogs, so the platform default
		// decides.
		Dialog dialog = bshelper.onCreateDialog(id);
		if (dialog == null) dialog = super.onCreateDialog(id);
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Called after the platform's preparation, so bshelper sees the dialog in its final state
		// before it is shown.
		bshelper.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Does nothing here. A subclass overrides it when it needs the per-minute callback.
	 */
	@Override
	public void onMinuteChanged() {
	}
	
	@Override
	public ActionBar setupActionbar(ActionBar.ActionBarType type, String subTitle, ActionBar.ActionBarButtonType... actionBarButtonTypes) {
		return bshelper.setupActionbar(type, subTitle, actionBarButtonTypes);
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
	
	
	///// RoutingServiceActivityInterface
	
	@Override
	public boolean isRoutingServiceBound() {
		return rshelper.isRoutingServiceBound();
	}
	
	@Override
	public ApiFunc getApiFunc() {
		return rshelper.getApiFunc();
	}
	
	@Override
	public boolean isConfigurationChanging() {
		return rshelper.isConfigurationChanging();
	}
	
	@Override
	public void onRoutingServiceConnected() {
		rshelper.onRoutingServiceConnected();
	}
	
	@Override
	public void onRoutingServiceDisconnected() {
		rshelper.onRoutingServiceDisconnected();
	}
	
	@Override
	public void addOnRoutingServiceConnectedListener(RoutingServiceActivityInterface.OnRoutingServiceConnectedListener listener) {
		rshelper.addOnRoutingServiceConnectedListener(listener);
	}
	
	@Override
	public void addOnRoutingServiceDisconnectedListener(RoutingServiceActivityInterface.OnRoutingServiceDisconnectedListener listener) {
		rshelper.addOnRoutingServiceDisconnectedListener(listener);
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map) {
		// A subclass overriding this adds its own Integer-keyed entries to the builder. Calling
		// this implementation as well lets rshelper add to the same builder.
		rshelper.onRetainNonConfigurationInstance(map);
	}
	
	/**
	 * Final, so the retained object always comes from rshelper, keyed as the subclasses put it in
	 * onRetainNonConfigurationInstance(Builder).
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return rshelper.onRetainNonConfigurationInstance();
	}
	
	@Override
	public final ImmutableMap<Integer, Object> getLastNonConfigurationInstance() {
		// The object the platform retained is handed to rshelper, which returns it as the map.
		// This is final for the same reason as onRetainNonConfigurationInstance.
		return rshelper.getLastNonConfigurationInstance(super.getLastNonConfigurationInstance());
	}
	
	
	/**
	 * Concrete types, so a helper can be cast back out of the retained map.
	 */
	public static class HandleHelperAcRS extends HandleHelperAc<RoutingServiceActivity> {}
	public static class HandleHelperFdRS extends HandleHelperFd<RoutingServiceActivity> {}
	public static class HandleHelperFjRS extends HandleHelperFj<RoutingServiceActivity> {}
	public static class HandleHelperGroupRS extends HandleHelperGroup<RoutingServiceActivity> {}
}
