/*
 * Keeps an activity bound to the routing service across configuration changes by passing the
 * connection object through the retained non-configuration instance instead of unbinding and
 * rebinding. The activity forwards its lifecycle calls here. onCreate takes a retained connection
 * or makes a new one, reattaches it and binds if needed. onDestroy unbinds only when no
 * configuration change is under way. Connection callbacks reach the activity, which can relay them
 * to the registered listeners.
 */
package com.bellenor.tt.transit.android.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.RoutingService;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface.OnRoutingServiceConnectedListener;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface.OnRoutingServiceDisconnectedListener;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class RoutingServiceActivityHelper<RSActivity extends Activity & RoutingServiceActivityInterface>
{
	private final RSActivity activity;
	/**
	 * Set only while a retained instance is being built, so that the following onDestroy keeps the
	 * binding; onCreate and onStart reset it.
	 */
	private boolean isConfigurationChanging = false;
	private RoutingServiceConnection<RSActivity> service;
	private final List<OnRoutingServiceConnectedListener> onRoutingServiceConnectedListeners = new ArrayList<OnRoutingServiceConnectedListener>();
	private final List<OnRoutingServiceDisconnectedListener> onRoutingServiceDisconnectedListeners = new ArrayList<OnRoutingServiceDisconnectedListener>();
	
	public RoutingServiceActivityHelper(RSActivity activity) {
		this.activity = activity;
	}

	
	public boolean isRoutingServiceBound() {
		// Needs onCreate to have run, because service is null before then; bound alone is not
		// enough, since the API object can still be null.
		return service.isBound() && service.getApiFunc() != null;
	}

	public ApiFunc getApiFunc() {
		return service.getApiFunc();
	}
	
	public boolean isConfigurationChanging() {
		return isConfigurationChanging;
	}
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		isConfigurationChanging = false;
		
		// The retained value is the map built by onRetainNonConfigurationInstance below, keyed by
		// resource id.
		final ImmutableMap<Integer, Object> oldValues = (ImmutableMap<Integer, Object>)activity.getLastNonConfigurationInstance();
		
		// Find retained objects
		if (oldValues != null)
		{
			service = (RoutingServiceConnection<RSActivity>)oldValues.get(R.id.routing_service_connection);
		}
		else
		{
			service = new RoutingServiceConnection<RSActivity>();					
		}
		
		// A retained connection still references the destroyed activity, so it must be reattached
		// before any callback arrives; bind itself does nothing once a bind was requested.
		service.attach(activity);
		if (!service.isBound()) service.bind();
	}
	
	public void onStart()
	{
		isConfigurationChanging = false;
		
		if (ServiceUtility.canNotifyAboutTtsUpdateNow(activity) || ServiceUtility.canCheckLicensesAboutToExpireNow(activity, RoutingService.WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS))
		{
			// Give the service some time before checking for updates and expiring licences
			final Handler handler = new Handler();
			// The update and licence-expiry checks run 12 seconds later, and only if one of them
			// is due now; if no binder has arrived by then, they are skipped for this start.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (service.getBinder() != null) {
						service.getBinder().checkUpdates();
						service.getBinder().checkLicencesExpiration();
					}
				}
			}, 12000);
		}
	}
	
	public void onDestroy() {
		// On a configuration change the retained connection stays bound for the next activity
		// instance.
		if (!isConfigurationChanging)
		{
			service.unbind();
		}
	}
	
	
	
	public void onRoutingServiceConnected() {
		for (OnRoutingServiceConnectedListener l : onRoutingServiceConnectedListeners)	l.onRoutingServiceConnected();
	}
	
	public void onRoutingServiceDisconnected() {
		for (OnRoutingServiceDisconnectedListener l : onRoutingServiceDisconnectedListeners) l.onRoutingServiceDisconnected();
	}
	
	
	public void addOnRoutingServiceConnectedListener(OnRoutingServiceConnectedListener l) {
		onRoutingServiceConnectedListeners.add(l);
	}
	
	public void addOnRoutingServiceDisconnectedListener(OnRoutingServiceDisconnectedListener l) {
		onRoutingServiceDisconnectedListeners.add(l);
	}
	
	
	// Configuration changes
	public final Object onRetainNonConfigurationInstance() {
		isConfigurationChanging = true;

    	// The activity adds its entries to the builder through its interface method; the
    	// connection is stored only if that method calls the overload below.
    	ImmutableMap.Builder<Integer, Object> map = new ImmutableMap.Builder<Integer, Object>();
    	((RoutingServiceActivityInterface)activity).onRetainNonConfigurationInstance(map);
    	return map.build();
	}
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map)
	{
		map.put(R.id.routing_service_connection, service);
	}

	public final ImmutableMap<Integer, Object> getLastNonConfigurationInstance(Object lastInstance) {
		// Returns null when nothing was retained; any value that is not an ImmutableMap fails with
		// ClassCastException.
		return lastInstance != null ? (ImmutableMap<Integer, Object>)lastInstance : null;
	}
	
	
	/**
	 * Outlives activity instances. bindRequested records whether bindService was called, while
	 * bound records whether the service is currently connected.
	 */
	private static class RoutingServiceConnection<RSActivity extends Activity & RoutingServiceActivityInterface> implements ServiceConnection
	{
		private RoutingService.RoutingServiceBinder binder;
		private RSActivity activity = null;
		private boolean bound = false;
		private boolean bindRequested = false;
		
		public void attach(RSActivity activity) {
			this.activity = activity;
		}
		
		public void bind() {
			if (!bindRequested) {
				final Intent serviceIntent = new Intent(activity, RoutingService.class);
				// Binding through the application context keeps the binding from being tied to the
				// activity that requested it, so it survives that activity's recreation.
				activity.getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
				bindRequested = true;
			}
		}
		
		public void unbind() {
			if (bindRequested) {
				activity.getApplicationContext().unbindService(this);
				bindRequested = false;
				bound = false;
			}
		}
		
		@Override public void onServiceConnected(ComponentName className, IBinder binder)
		{
			this.binder = (RoutingService.RoutingServiceBinder) binder;
			bound = true;
			// Callbacks go to whichever activity was attached last.
			activity.onRoutingServiceConnected();
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			bound = false;
			activity.onRoutingServiceDisconnected();
		}
		
		
		public boolean isBound() {
			return bound;
		}
		
		public ApiFunc getApiFunc() {
			return binder != null ? binder.getApiFunc() : null;
		}
		
		public RoutingService.RoutingServiceBinder getBinder() {
			return binder;
		}
	}
}
