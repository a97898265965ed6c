package com.pelletec.ui;

import android.graphics.Bitmap;

/**
 * Memory cache for bitmaps, keyed by string. This is a very simple
 * implementation: it does not have time-based eviction or a defined
 * maximum limit.
 */

public class DrawableCache extends SoftCache<String, Bitmap> {
	private static DrawableCache sInstance = null;

	private DrawableCache() {
	}
	
	public static void init() {
		sInstance = new DrawableCache();
	}

	/**
	 * Returns null until init() has run; each init() call replaces the instance and drops all
	 * cached bitmaps.
	 */
	public static final DrawableCache getInstance() {
		return sInstance;
	}
}
