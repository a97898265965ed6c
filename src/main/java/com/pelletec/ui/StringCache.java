package com.pelletec.ui;

/**
 * A singleton soft-reference cache of strings, keyed by string.
 * 
 */

public class StringCache extends SoftCache<String, String> {
	private static StringCache sInstance = null;

	private StringCache() {
	}
	
	public static void init() {
		sInstance = new StringCache();
	}

	/**
	 * Returns null until init() has run. Calling init() again replaces the cache and its entries.
	 */
	public static final StringCache getInstance() {
		return sInstance;
	}
}
