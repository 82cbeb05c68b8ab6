package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes events from any thread to observers on the main thread. Unlike LiveData, every event
 * is delivered, in order, to each observer whose owner is started; an observer goes away with its
 * owner.
 */
public class EventObservable<T> {

	public interface EventObserver<T> {
		void onEventObserved(T data);
	}

	private final boolean keepLastPublishedData;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ObserverWrp> observers = new ArrayList<>();
	private T lastPublishedData;

	/**
	 * keepLastPublishedData: remember the last event for getLastPublishedDataIfKeptImmediate.
	 */
	public EventObservable(boolean keepLastPublishedData) {
		this.keepLastPublishedData = keepLastPublishedData;
	}

	/**
	 * The last published event (null if none or not kept), as soon as publishEvent returned, even
	 * before the observers got it.
	 */
	public synchronized T getLastPublishedDataIfKeptImmediate() {
		return lastPublishedData;
	}

	public void publishEvent(final T data) {
		synchronized (this) {
			if (keepLastPublishedData) lastPublishedData = data;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ObserverWrp wrp : new ArrayList<>(observers)) {
					if (observers.contains(wrp) && wrp.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
						wrp.observer.onEventObserved(data);
					}
				}
			}
		});
	}

	/**
	 * Call on the main thread.
	 */
	public void observe(LifecycleOwner owner, EventObserver<T> observer) {
		if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
		final ObserverWrp wrp = new ObserverWrp(owner, observer);
		observers.add(wrp);
		owner.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event == Lifecycle.Event.ON_DESTROY) {
					observers.remove(wrp);
					source.getLifecycle().removeObserver(this);
				}
			}
		});
	}

	private class ObserverWrp {
		final LifecycleOwner owner;
		final EventObserver<T> observer;

		ObserverWrp(LifecycleOwner owner, EventObserver<T> observer) {
			this.owner = owner;
			this.observer = observer;
		}
	}
}
