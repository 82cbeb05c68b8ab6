/*
 * Drives the location handler with simulated fixes and looper time, and checks which events reach
 * its owner. The owner activity logs each event code and the task's best point, and returns a
 * settable answer. A first task gets a poor fix and then a good one; a second task gets no fix and
 * is left to run out of time.
 */
package com.bellenor.liban.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

	/**
	 * Every event is answered with the answer field, 2 unless the test changes it; the point is
	 * read on each event, so after an event with no fix it holds an invalid point.
	 */
	public static class OwnerActivity extends FragmentActivity implements LocationHandler.LocationHandlerListener {
		final List<Integer> events = new ArrayList<>();
		LocPoint lastLocPoint;
		int answer = 2;

		@Override
		public int onGetLocationEvent(LocationHandler.ILocationTask task, int event) {
			events.add(event);
			lastLocPoint = task.getCurrentBestLocPointEx().getLocPoint();
			return answer;
		}
	}

	/**
	 * Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix has a
	 * current age on either clock.
	 */
	private static Location createLocation(double lat, double lng, float accuracy) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	// As the current-location search uses it: a fix too inaccurate is not taken, a good one reaches
	// the owner, whose answer 1 ends the task; a task with no fix tells of its timeout.
	@Test
	public void goodFixReachesOwnerUntilItStopsAndTimeoutComesWithoutFix() {
		Application app = RuntimeEnvironment.getApplication();
		// The location permissions are granted and both providers are enabled before the task
		// starts, so the handler can take updates from the shadow manager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		OwnerActivity owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
		LocationHandler handler = new LocationHandler();
		handler.setOwner(owner);

		handler.runGetLocation(owner, "CURR", null, 3, 10000, 5000, 100, 30, 0, false, true);
		// The accuracy value of 500 is the only difference from the later fix that is taken, so
		// this one must produce no event.
		shadowOf(lm).simulateLocation(createLocation(50.1, 14.4, 500));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(owner.events.isEmpty());

		owner.answer = 1;
		// Accuracy 20 is taken; the answer, now 1, is returned from the event it causes.
		shadowOf(lm).simulateLocation(createLocation(50.087, 14.421, 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(0), owner.events);
		// The point holds degrees scaled by a million: 50.087 becomes 50087000 and 14.421 becomes
		// 14421000.
		assertEquals(new LocPoint(50087000, 14421000), owner.lastLocPoint);
		// The answer 1 ended the task, so the handler no longer holds it under its name.
		assertFalse(handler.containsLocationTask("CURR"));

		owner.events.clear();
		// No fix is simulated for this run; the owner's answer is still 1 from before.
		handler.runGetLocation(owner, "CURR", null, 3, 800, 120000, 1000, 30, 0, false, true);
		// Advancing the paused looper's clock by 800 ms is enough for the task to report event 2
		// and be removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(List.of(2), owner.events);
		assertFalse(owner.lastLocPoint.isValid());
		assertFalse(handler.containsLocationTask("CURR"));
	}
}
