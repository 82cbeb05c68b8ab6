package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs run() on the main thread later, at most once per schedule; a new schedule, runNow or clear
 * replaces the pending one.
 */
public abstract class CallbackScheduler implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback = new Runnable() {
		@Override
		public void run() {
			scheduled = false;
			CallbackScheduler.this.run();
		}
	};
	private boolean scheduled;

	/**
	 * With replaceScheduled false, an already pending run is kept as it is (not postponed);
	 * otherwise it is dropped and run() is scheduled after delayMillis.
	 */
	public void schedule(long delayMillis, boolean replaceScheduled) {
		if (scheduled && !replaceScheduled) return;
		handler.removeCallbacks(callback);
		scheduled = true;
		handler.postDelayed(callback, delayMillis);
	}

	public void runNow() {
		clear();
		run();
	}

	public void clear() {
		handler.removeCallbacks(callback);
		scheduled = false;
	}
}
