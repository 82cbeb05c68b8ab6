/*
 * A cache interface with one weak-valued implementation and a locking decorator. CacheWeakRef
 * keeps its values behind WeakReferences in a HashMap and prunes entries whose value was collected
 * on size(), on a get() of that key and on every hundredth put(). getSynchronizedCache wraps a
 * cache in SynchronizedCache, whose data methods all lock the wrapper itself. CacheWeakRef has no
 * locking of its own, so shared use goes through that wrapper.
 */
package com.bellenor.liban.base;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomCollections {

	public interface ICache<K, V> {
		int size();
		boolean containsKey(K key);
		void put(K key, V value);
		V get(K key);
		V remove(K key);
		void clear();
		/**
		 * A snapshot, so the cache may be changed while iterating over it.
		 */
		List<Map.Entry<K, V>> generateAll();
		ISynchronizedCache<K, V> getSynchronizedCache();
	}

	/**
	 * Every call locks getLock(); a caller groups several calls into one atomic step by
	 * synchronizing on it too.
	 */
	public interface ISynchronizedCache<K, V> extends ICache<K, V> {
		Object getLock();
	}

	/**
	 * Keeps its values only as long as something else holds them.
	 */
	public static class CacheWeakRef<K, V> implements ICache<K, V> {
		private final HashMap<K, WeakReference<V>> map = new HashMap<>();
		/**
		 * Counts puts only to pace the pruning, which runs on the 100th, 200th and later multiples
		 * of 100.
		 */
		private int putCounter;

		@Override
		public int size() {
			removeCollected();
			return map.size();
		}

		@Override
		public boolean containsKey(K key) {
			// Goes through get, so a key whose value was collected counts as absent and its entry
			// is removed.
			return get(key) != null;
		}

		@Override
		public void put(K key, V value) {
			// Entries of collected values are dropped now and then, so the map does not grow with
			// dead keys.
			if (++putCounter % 100 == 0) removeCollected();
			map.put(key, new WeakReference<>(value));
		}

		@Override
		public V get(K key) {
			WeakReference<V> ref = map.get(key);
			if (ref == null) return null;
			V ret = ref.get();
			// Drops the dead entry so the map does not keep the key.
			if (ret == null) map.remove(key);
			return ret;
		}

		@Override
		public V remove(K key) {
			WeakReference<V> ref = map.remove(key);
			// May return null even when the key was present, if its value had been collected.
			return ref == null ? null : ref.get();
		}

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public List<Map.Entry<K, V>> generateAll() {
			// Copies the live pairs into immutable entries; dead entries are skipped here but left
			// in the map.
			List<Map.Entry<K, V>> ret = new ArrayList<>(map.size());
			for (Map.Entry<K, WeakReference<V>> e : map.entrySet()) {
				V value = e.getValue().get();
				if (value != null) ret.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), value));
			}
			return ret;
		}

		@Override
		public ISynchronizedCache<K, V> getSynchronizedCache() {
			// Each call makes a new wrapper with its own lock, so two wrappers around one cache do
			// not exclude each other.
			return new SynchronizedCache<>(this);
		}

		private void removeCollected() {
			for (Iterator<WeakReference<V>> i = map.values().iterator(); i.hasNext();) {
				if (i.next().get() == null) i.remove();
			}
		}
	}

	private static class SynchronizedCache<K, V> implements ISynchronizedCache<K, V> {
		private final ICache<K, V> cache;

		SynchronizedCache(ICache<K, V> cache) {
			this.cache = cache;
		}

		@Override public synchronized int size() { return cache.size(); }
		@Override public synchronized boolean containsKey(K key) { return cache.containsKey(key); }
		@Override public synchronized void put(K key, V value) { cache.put(key, value); }
		@Override public synchronized V get(K key) { return cache.get(key); }
		@Override public synchronized V remove(K key) { return cache.remove(key); }
		@Override public synchronized void clear() { cache.clear(); }
		@Override public synchronized List<Map.Entry<K, V>> generateAll() { return cache.generateAll(); }
		/**
		 * Already synchronized, so it returns itself instead of wrapping a second time.
		 */
		@Override public ISynchronizedCache<K, V> getSynchronizedCache() { return this; }
		@Override public Object getLock() { return this; }
	}
}
