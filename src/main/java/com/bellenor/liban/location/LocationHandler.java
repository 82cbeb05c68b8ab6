package com.bellenor.liban.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

/**
 * Location tasks of one owner (kept across its recreation), each by its id: a task listens to the
 * location providers and tells its listener (by default the owner, if it is a
 * LocationHandlerListener and started) of its events on the main thread, until the listener asks
 * it to stop or it is canceled. Use on the main thread.
 */
public class LocationHandler {
	private static final int PROVIDER_NETWORK = 1;
	private static final int PROVIDER_GPS = 2;

	private static final int EVENT_LOCATION_CHANGED = 0;
	private static final int EVENT_PROVIDER_STATE_CHANGED = 1;
	private static final int EVENT_TIMEOUT = 2;

	private static final int RESULT_STOP = 1;

	private static final int PROVIDER_STATE_OK = 0;
	private static final int PROVIDER_STATE_DISABLED = 1;

	public interface LocationHandlerListener {
		/**
		 * event: 0 a better fix, 1 the provider state changed, 2 timeout; returns 1 to end the task,
		 * 2 to go on.
		 */
		int onGetLocationEvent(ILocationTask task, int event);
	}

	public interface ILocationTask {
		String getId();

		/**
		 * The best fix so far (invalid if none).
		 */
		LocPointEx getCurrentBestLocPointEx();

		/**
		 * Of the best of the task's providers: 0 working, 1 disabled, 2 out of service.
		 */
		int getProviderState();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, LocationTask> tasks = new HashMap<>();
	private LifecycleOwner owner;

	public void setOwner(LifecycleOwner owner) {
		this.owner = owner;
	}

	/**
	 * providers: 1 network, 2 GPS, 3 both; timeoutMillis: when EVENT_TIMEOUT comes (0: never); fixes older
	 * than maxAgeMillis or less accurate than maxAccuracy (metres) are not taken;
	 * minDistance/minTimeMillis: between the updates asked from a provider; startWithLastKnown: the
	 * last known location is the first fix if it can be taken; callbacksEnabled: see
	 * setLocationTaskCallbacksEnabled. A running task of the same id is canceled.
	 */
	public void runGetLocation(Context context, String id, LocationHandlerListener optListener, int providers, long timeoutMillis, long maxAgeMillis,
			float maxAccuracy, int minDistance, long minTimeMillis, boolean startWithLastKnown, boolean callbacksEnabled) {
		cancelLocationTask(id);
		LocationTask task = new LocationTask(context.getApplicationContext(), id, optListener, providers, timeoutMillis, maxAgeMillis, maxAccuracy, callbacksEnabled);
		tasks.put(id, task);
		task.start(minDistance, minTimeMillis, startWithLastKnown);
	}

	public void cancelLocationTask(String id) {
		LocationTask task = tasks.remove(id);
		if (task != null) task.stop();
	}

	public boolean containsLocationTask(String id) {
		return tasks.containsKey(id);
	}

	/**
	 * While disabled, the task goes on but tells nobody; once enabled again, it tells of a timeout
	 * that passed meanwhile, or else of its best fix.
	 */
	public boolean setLocationTaskCallbacksEnabled(String id, boolean enabled) {
		LocationTask task = tasks.get(id);
		if (task != null) task.setCallbacksEnabled(enabled);
		return task != null;
	}

	public static LocPoint getLastKnownLocPoint(Context context) {
		return getLastKnownLocPointEx(context).getLocPoint();
	}

	/**
	 * The newest last known fix of all providers (invalid if none or not permitted).
	 */
	public static LocPointEx getLastKnownLocPointEx(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm != null) {
			for (String provider : lm.getProviders(false)) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = l;
				} catch (SecurityException | IllegalArgumentException e) {
					// not permitted or no such provider
				}
			}
		}
		return LocPointEx.create(best);
	}

	public static boolean isAcceptableLocPointEx(LocPointEx locPointEx, long maxAgeMillis, float maxAccuracy) {
		return locPointEx.isValid() && locPointEx.getAgeMillis() <= maxAgeMillis && locPointEx.getAccuracy() <= maxAccuracy;
	}

	private class LocationTask implements ILocationTask, LocationListener {
		private final Context context;
		private final String id;
		private final LocationHandlerListener optListener;
		private final int providers;
		private final long timeoutMillis;
		private final long maxAgeMillis;
		private final float maxAccuracy;
		private boolean callbacksEnabled;
		private boolean timedOut;
		private boolean stopped;
		private int providerState = PROVIDER_STATE_OK;
		private LocPointEx best = LocPointEx.INVALID;

		private final Runnable timeoutCallback = new Runnable() {
			@Override
			public void run() {
				timedOut = true;
				if (callbacksEnabled) fireEvent(EVENT_TIMEOUT);
			}
		};

		LocationTask(Context context, String id, LocationHandlerListener optListener, int providers, long timeoutMillis, long maxAgeMillis, float maxAccuracy, boolean callbacksEnabled) {
			this.context = context;
			this.id = id;
			this.optListener = optListener;
			this.providers = providers;
			this.timeoutMillis = timeoutMillis;
			this.maxAgeMillis = maxAgeMillis;
			this.maxAccuracy = maxAccuracy;
			this.callbacksEnabled = callbacksEnabled;
		}

		@Override public String getId() { return id; }
		@Override public LocPointEx getCurrentBestLocPointEx() { return best; }
		@Override public int getProviderState() { return providerState; }

		void start(int minDistance, long minTimeMillis, boolean startWithLastKnown) {
			if (startWithLastKnown) takeIfBetter(getLastKnownLocPointEx(context));
			LocationManager lm = getLocationManager();
			for (String provider : getProviderNames()) {
				try {
					lm.requestLocationUpdates(provider, minTimeMillis, minDistance, this, Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException e) {
					// not permitted or no such provider: counts as disabled
				}
			}
			if (timeoutMillis > 0) handler.postDelayed(timeoutCallback, timeoutMillis);
			providerState = computeProviderState();
			if (providerState != PROVIDER_STATE_OK) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!stopped && callbacksEnabled) fireEvent(EVENT_PROVIDER_STATE_CHANGED);
					}
				});
			}
		}

		void stop() {
			stopped = true;
			handler.removeCallbacks(timeoutCallback);
			getLocationManager().removeUpdates(this);
		}

		void setCallbacksEnabled(boolean enabled) {
			boolean wasEnabled = callbacksEnabled;
			callbacksEnabled = enabled;
			if (enabled && !wasEnabled) {
				if (timedOut) fireEvent(EVENT_TIMEOUT);
				else if (best.isValid()) fireEvent(EVENT_LOCATION_CHANGED);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (!stopped && takeIfBetter(LocPointEx.create(location)) && callbacksEnabled) fireEvent(EVENT_LOCATION_CHANGED);
		}

		@Override
		public void onProviderEnabled(String provider) {
			onProviderStateChanged();
		}

		@Override
		public void onProviderDisabled(String provider) {
			onProviderStateChanged();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		private void onProviderStateChanged() {
			int newState = computeProviderState();
			if (!stopped && newState != providerState) {
				providerState = newState;
				if (callbacksEnabled) fireEvent(EVENT_PROVIDER_STATE_CHANGED);
			}
		}

		private boolean takeIfBetter(LocPointEx fix) {
			if (!isAcceptableLocPointEx(fix, maxAgeMillis, maxAccuracy)) return false;
			if (best.isValid() && fix.getAccuracy() > best.getAccuracy() && fix.getAgeMillis() >= best.getAgeMillis()) return false;
			best = fix;
			return true;
		}

		private void fireEvent(int event) {
			if (stopped) return;
			LocationHandlerListener listener = optListener;
			if (listener == null && owner instanceof LocationHandlerListener && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
				listener = (LocationHandlerListener) owner;
			if (listener != null && listener.onGetLocationEvent(this, event) == RESULT_STOP && tasks.get(id) == this) {
				cancelLocationTask(id);
			}
		}

		private int computeProviderState() {
			LocationManager lm = getLocationManager();
			for (String provider : getProviderNames()) {
				try {
					if (lm.isProviderEnabled(provider)) return PROVIDER_STATE_OK;
				} catch (IllegalArgumentException e) {
					// no such provider
				}
			}
			return PROVIDER_STATE_DISABLED;
		}

		private String[] getProviderNames() {
			if ((providers & (PROVIDER_NETWORK | PROVIDER_GPS)) == (PROVIDER_NETWORK | PROVIDER_GPS))
				return new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
			return (providers & PROVIDER_GPS) != 0 ? new String[] { LocationManager.GPS_PROVIDER } : new String[] { LocationManager.NETWORK_PROVIDER };
		}

		private LocationManager getLocationManager() {
			return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
