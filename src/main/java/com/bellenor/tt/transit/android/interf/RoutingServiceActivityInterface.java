package com.bellenor.tt.transit.android.interf;

import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.google.common.collect.ImmutableMap;

/**
 * An activity bound to RoutingService through RoutingServiceActivityHelper.
 */
public interface RoutingServiceActivityInterface {
	public interface OnRoutingServiceConnectedListener {
		void onRoutingServiceConnected();
	}

	public interface OnRoutingServiceDisconnectedListener {
		void onRoutingServiceDisconnected();
	}

	public abstract boolean isRoutingServiceBound();
	public abstract ApiFunc getApiFunc();
	public abstract boolean isConfigurationChanging();

	public abstract void onRoutingServiceConnected();
	public abstract void onRoutingServiceDisconnected();
	public abstract void addOnRoutingServiceConnectedListener(OnRoutingServiceConnectedListener l);
	public abstract void addOnRoutingServiceDisconnectedListener(OnRoutingServiceDisconnectedListener l);

	/**
	 * Puts the objects that the next instance takes over after a configuration change; they come
	 * back from getLastNonConfigurationInstance under the same keys.
	 */
	public abstract void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map);
}
