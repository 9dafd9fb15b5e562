/*
 * Access-ordered LinkedHashMap that drops its eldest, least recently accessed entry whenever an
 * insertion leaves it holding more than its owner's capacity.
 */
package com.mivelor.sdk.session;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap {
	private static final long VERSION = 1L;
	final LruCache owner;

	LruMap(LruCache owner, int initial_capacity) {
		super(initial_capacity, 0.75f, true);
		this.owner = owner;
	}

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > owner.capacity;
    }

}
