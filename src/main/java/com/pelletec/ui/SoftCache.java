package com.pelletec.ui;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A simple caching container class that keeps soft references to items.
 * 
 * 
 * @param <KeyType>
 * @param <CachedType>
 */

public class SoftCache<KeyType, CachedType> {
	/**
	 * Values are held softly, so the garbage collector may reclaim them under memory pressure.
	 * Their keys stay in the map.
	 */
	private HashMap<KeyType, SoftReference<CachedType>> mCache;
	
	public SoftCache() {
		mCache = new HashMap<KeyType, SoftReference<CachedType>>();
	}

	/**
	 * All access is synchronized on the cache instance.
	 */
	public synchronized void put(KeyType key, CachedType item) {		
		mCache.put(key, new SoftReference<CachedType>(item));
	}

	public synchronized CachedType get(KeyType key) {
		SoftReference<CachedType> cachedItem = mCache.get(key);
		// Null means either an absent key or a reclaimed value, so callers must recreate the value
		// on null.
		return cachedItem != null ? cachedItem.get() : null;
	}
	
	public synchronized void clear() {
		mCache.clear();
	}
}
