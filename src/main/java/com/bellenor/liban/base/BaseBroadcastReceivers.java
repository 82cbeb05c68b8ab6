package com.bellenor.liban.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseBroadcastReceivers {

	/**
	 * A receiver of one action broadcast inside the app process; the intent reaches it as it was
	 * sent (no parceling), on the main thread, and only while it is registered.
	 */
	public static abstract class BaseLocalReceiver extends BroadcastReceiver {
		private final String action;
		private boolean registered;

		public BaseLocalReceiver(String action) {
			this.action = action;
		}

		public static void sendBroadcast(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		/**
		 * Returns false when it was registered already.
		 */
		public boolean register(Context context) {
			if (registered) return false;
			registered = true;
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
			return true;
		}

		public boolean unregister(Context context) {
			if (!registered) return false;
			registered = false;
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			return true;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (registered) onReceiveRegistered(context, intent);
		}

		public abstract void onReceiveRegistered(Context context, Intent intent);
	}

	public static abstract class BaseLocalReceiverProt extends BaseLocalReceiver {
		protected BaseLocalReceiverProt(String action) {
			super(action);
		}
	}

	/**
	 * Calls onMinuteChange at every change of the clock's minute while registered.
	 */
	public static abstract class OnMinuteChangeReceiver extends BroadcastReceiver {
		boolean registered;

		public abstract void onMinuteChange();

		/**
		 * With callNow, onMinuteChange is called at once after a successful registration.
		 */
		public boolean register(Context context, boolean callNow) {
			if (registered) return false;
			registered = true;
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			onRegister(context, filter);
			ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_EXPORTED);
			if (callNow) onMinuteChange();
			return true;
		}

		/**
		 * Called at a registration, before the receiver is registered with the filter.
		 */
		void onRegister(Context context, IntentFilter filter) {
		}

		public boolean unregister(Context context) {
			if (!registered) return false;
			registered = false;
			context.unregisterReceiver(this);
			return true;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (registered) onMinuteChange();
		}
	}

	/**
	 * Calls onMinuteChangeOrConnected at every change of the clock's minute and whenever the
	 * device gets connected after having no connection, while registered.
	 */
	public static abstract class OnMinuteChangeOrConnectedReceiver extends OnMinuteChangeReceiver {
		private boolean wasConnected;

		/**
		 * connected: called because the device got connected (otherwise at a minute change or at
		 * registration).
		 */
		public abstract void onMinuteChangeOrConnected(boolean connected);

		@Override
		public final void onMinuteChange() {
			onMinuteChangeOrConnected(false);
		}

		@Override
		void onRegister(Context context, IntentFilter filter) {
			wasConnected = isConnected(context);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				super.onReceive(context, intent);
			} else if (registered) {
				boolean connected = isConnected(context);
				boolean becameConnected = connected && !wasConnected;
				wasConnected = connected;
				if (becameConnected) onMinuteChangeOrConnected(true);
			}
		}

		@SuppressWarnings("deprecation")
		private static boolean isConnected(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
	}
}
