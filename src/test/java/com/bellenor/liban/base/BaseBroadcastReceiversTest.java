/*
 * Checks the receiver that reports minute ticks and connectivity changes: which broadcasts reach
 * its callback, with what connected flag, and that registering twice is refused. Broadcasts go
 * through the paused main looper, so each send is followed by an idle.
 */
package com.bellenor.liban.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bellenor.liban.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseBroadcastReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcast delivery is queued on the main looper; idling runs the receiver before the test's
	 * next step.
	 */
	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// As results and departures refresh: at registration, at each minute and when the connection
	// comes back, but not while it stays, nor once unregistered.
	@Test
	public void minuteChangesAndAReturningConnectionAreHeardWhileRegistered() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No active network at first, so the callbacks made before the connection appears report
		// false.
		cm.setActiveNetworkInfo(null);
		List<Boolean> calls = new ArrayList<>();
		OnMinuteChangeOrConnectedReceiver receiver = new OnMinuteChangeOrConnectedReceiver() {
			@Override
			public void onMinuteChangeOrConnected(boolean connected) {
				calls.add(connected);
			}
		};

		assertTrue(receiver.register(app, true));
		// A second register while already registered returns false, so a duplicate registration is
		// refused.
		assertFalse(receiver.register(app, true));
		send(Intent.ACTION_TIME_TICK);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(receiver.unregister(app));
		send(Intent.ACTION_TIME_TICK);
		// Trace: register gives false, the tick gives false, and the first connectivity broadcast
		// after connecting gives true. The second connectivity broadcast, with the connection
		// unchanged, and the tick after unregister add nothing.
		assertEquals(List.of(false, false, true), calls);
	}
}
