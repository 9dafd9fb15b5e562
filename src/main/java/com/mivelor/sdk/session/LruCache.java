/*
 * Keeps a bounded cache that evicts the least recently used entry once more than capacity entries
 * are held, delegating storage and eviction to an access-ordered LruMap. Every method is
 * synchronized on the cache.
 */
package com.mivelor.sdk.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public final class LruCache implements Serializable {
	private static final float LOAD_FACTOR = 0.75f;

	private LinkedHashMap map;
	int capacity;

	public LruCache(int capacity) {
		this.capacity = capacity;
		// Sizes the table above capacity/0.75 so it never rehashes before eviction starts;
		// capacity 3 gives ceil(4.0)+1 = 5.
		int initial_capacity = (int)Math.ceil(capacity / LOAD_FACTOR) + 1;
		this.map = new LruMap(this, initial_capacity);
	}
	private synchronized void clear() {
		map.clear();
	}
	private synchronized int size() {
		return map.size();
	}
	private synchronized Collection entries() {
		return new ArrayList(map.entrySet());
	}

	public final synchronized Object get(Object key) {
		return map.get(key);
	}
	public final synchronized void put(Object key, Object value) {
		map.put(key, value);
	}
}
