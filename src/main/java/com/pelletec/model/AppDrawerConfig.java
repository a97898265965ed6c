/*
 * Static accessors for the app drawer's background color and sort order, stored in the default
 * SharedPreferences through the Context given to init. init must be called before any accessor,
 * and every setter commits synchronously.
 */
package com.pelletec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Contains and manages application drawer configuration settings.
 * 
 *
 */
public class AppDrawerConfig {
	private static Context sContext = null;

	public final static String BACKGROUND_COLOR = "backgroundColor",
			SORT_TYPE = "sortType", SORT_ASCENDING = "sortAscending",
			BACKGROUND_COLOR_PRESETS = "colorPresets";

	/**
	 * Fallback that getBackgroundColor returns when no color was stored.
	 */
	public final static int DEFAULT_BACKGROUND_COLOR = 0x7F000000;

	public static void init(Context context) {
		sContext = context;		
	}

	public static boolean getSortAscending() {
		// Ascending order is the default when no direction was saved.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(SORT_ASCENDING, true);
	}

	public static void setSortAscending(boolean ascending) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SORT_ASCENDING, ascending);		
		editor.commit();
	}

	public static String getSortType() {
		// The sort type is a free string: the getter falls back to SortType.ALPHABETICALLY, and
		// setSortType stores whatever it is given without checking it against SortType.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(SORT_TYPE, SortType.ALPHABETICALLY);
	}

	public static void setSortType(String sortType) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SORT_TYPE, sortType);		
		editor.commit();
	}
		
	/**
	 * Holds the two string values used with SORT_TYPE; these strings are what gets persisted.
	 */
	public static class SortType {
		public static final String ALPHABETICALLY = "alphabetically";
		public static final String LAST_MODIFIED = "lastModified";
	}

	public static int getBackgroundColor() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(
				BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
	}

	public static void setBackgroundColor(int color) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(BACKGROUND_COLOR, color);		
		editor.commit();
	}		 
}
