/*
 * Static settings facade over the app's default SharedPreferences. init must run first to store
 * the Context that every getter and setter passes to PreferenceManager. Each getter returns a
 * built-in default when its key is absent, and each setter writes one or more keys and commits
 * synchronously. Long-press time, widget hover time, wave item count and wave animation are kept
 * as strings and parsed to int on each read.
 */
package com.pelletec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelletec.model.Const.GestureAreaLocation;

/**
 * Contains and manages primary application configuration settings.
 * 
 *
 */
public class AppConfig {
	/**
	 * Set by init, and it must be non-null before any accessor runs, since every accessor looks up
	 * the default preferences through it.
	 */
	private static Context sContext;
	/**
	 * Maps the stored wave animation index to a window animation style id; index 0 yields 0 rather
	 * than a style.
	 */
	private final static int[] WAVE_ANIMATION_VALUES = { 0,
			android.R.style.Animation_Dialog,
			android.R.style.Animation_InputMethod,
			android.R.style.Animation_Toast };

	/**
	 * This nested Const shadows the same-package com.pelletec.model.Const inside AppConfig, so
	 * constants from that other class are written with the full name, as in getLaunchDistance and
	 * the thickness getters.
	 */
	public static final class Const {
		public static final int DEFAULT_WAVE_ITEMS = 6;
		public static final int MAX_WAVE_ITEMS = 12;
		public static final int MAX_FOLDER_ITEMS = 10;
		public static final String DEFAULT_LANGUAGE = "default";

		public static final class NotificationAction {
			public static final String APP = "app";
			public static final String APP_DRAWER = "appDrawer";
			public static final String TOGGLE_LAUNCHER = "toggleLauncher";
		}
	}

	/**
	 * The string values, not the constant names, are the persisted keys, and several differ from
	 * their names: NUM_USER_APPS is "numWaveItems", OFFSET_IN_PERCENT is "locationOffset",
	 * INVISIBLE_ICON is "invisibleNotification". Changing a value leaves settings already saved
	 * under the old key unread.
	 */
	public static final String ENABLE_ON_STARTUP = "enableOnStartup",
			FIRST_LAUNCH = "firstLaunch",
			KEYBOARD_PRECEDENCE = "keyboardPrecedence",
			DISPLAY_SELECTED_ITEM_LABEL = "displaySelectedItemLabel",
			ENABLE_ALPHA_EFFECTS = "enableAlphaEffects",
			VIBRATE_ON_GESTURE = "vibrateOnGesture",
			LONG_PRESS_TIME = "longPressTime",
			WIDGET_HOVER_TIME = "widgetHoverTime",
			WAVE_SETTINGS = "waveSettings",
			FOREGROUND_NOTIFICATION = "foregroundNotification",
			GESTURE_AREA_LOCATION = "gestureAreaLocation",
			OFFSET_IN_PERCENT = "locationOffset",
			DISABLE_IN_LANDSCAPE = "disableInLandscape",
			SIZE_IN_PERCENT = "sizePercent",
			GESTURE_AREA_THICKNESS_PORTRAIT = "thicknessPortrait",
			GESTURE_AREA_THICKNESS_LANDSCAPE = "thicknessLandscape",
			LAUNCH_DISTANCE = "launchDistance", TELL_A_FRIEND = "tellAFriend",
			AUTO_ADVANCE_ON_EDIT = "autoAdvanceOnEdit",
			NUM_USER_APPS = "numWaveItems", WAVE_COLOR = "waveColor",
			LABEL_COLOR = "labelColor",
			LABEL_BACKGROUND_COLOR = "labelBackgroundColor",
			LONG_PRESS_ACTION = "longPressAction", LANGUAGE = "language",
			WAVE_ANIMATION = "waveAnimation",
			WAVE_MAX_ICON_SIZE = "waveMaxIconSize",
			CATEGORY_PLUGIN_SETTINGS = "pluginSettings",
			INVISIBLE_ICON = "invisibleNotification",
			NOTIFICATION_ACTION = "notificationAction",
			DISABLE_WHEN_USING_KEYBOARD = "disableWhenUsingKeyboard";

	/**
	 * Keeps the given Context for all later calls; calling it again simply replaces it.
	 */
	public final static void init(Context context) {
		sContext = context;		
	}

	public final static void setIsFirstLaunch(boolean isFirstLaunch) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FIRST_LAUNCH, isFirstLaunch);
		// commit writes synchronously and returns a success flag, which this setter and the other
		// setters ignore.
		editor.commit();
	}

	public final static boolean getIsFirstLaunch() {
		// Defaults to true, so a fresh install reads as first launch until setIsFirstLaunch(false)
		// is stored.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(FIRST_LAUNCH, true);
	}

	public final static boolean getKeyboardPrecedence() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(KEYBOARD_PRECEDENCE, true);
	}

	public final static void setKeyboardPrecedence(boolean keyboardPrecedence) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEYBOARD_PRECEDENCE, keyboardPrecedence);
		editor.commit();
	}

	public final static boolean getDisplaySelectedItemLabel() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(DISPLAY_SELECTED_ITEM_LABEL, true);
	}

	public final static boolean getEnableAlphaEffects() {
		// Unlike most boolean settings here, this one defaults to false.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(ENABLE_ALPHA_EFFECTS, false);
	}

	public final static void setVibrateOnGesture(boolean vibrate) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VIBRATE_ON_GESTURE, vibrate);		
		editor.commit();
	}

	public final static boolean getVibrateOnGesture() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(VIBRATE_ON_GESTURE, true);
	}

	public final static boolean getEnableOnStartup() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(ENABLE_ON_STARTUP, true);
	}

	public final static boolean getAutoAdvanceOnEdit() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(AUTO_ADVANCE_ON_EDIT, true);
	}

	public final static boolean getDisableInLandscape() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(DISABLE_IN_LANDSCAPE, false);
	}

	public final static float getGestureAreaSize() {
		// Stored as a float with a default of 0.2, while the offset defaults to 0;
		// setGestureAreaLocation writes both values together.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getFloat(SIZE_IN_PERCENT, 0.2f);
	}

	public final static float getGestureAreaOffset() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getFloat(OFFSET_IN_PERCENT, 0f);
	}

	public final static int getGestureAreaLocation() {
		// Defaults to GestureAreaLocation.LEFT from the model Const class when no location was
		// saved.
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(
				GESTURE_AREA_LOCATION, GestureAreaLocation.LEFT);
	}

	public final static float getLaunchDistance() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getFloat(
				LAUNCH_DISTANCE, com.pelletec.model.Const.DEFAULT_LAUNCH_DISTANCE);
	}

	public final static void setLaunchDistance(float distance) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(LAUNCH_DISTANCE, distance);
		editor.commit();
	}

	/**
	 * Stores the gesture area placement; the thickness is used for both
	 * portrait and landscape.
	 */
	public final static void setGestureAreaLocation(int location,
			float sizeInPercent, float offsetInPercent, float thickness) {
		// All five keys go through one editor and one commit, so size, offset, location and both
		// thicknesses change together.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(SIZE_IN_PERCENT, sizeInPercent);
		editor.putFloat(OFFSET_IN_PERCENT, offsetInPercent);
		editor.putInt(GESTURE_AREA_LOCATION, location);
		editor.putFloat(GESTURE_AREA_THICKNESS_PORTRAIT, thickness);
		editor.putFloat(GESTURE_AREA_THICKNESS_LANDSCAPE, thickness);
		editor.commit();
	}

	public final static int getLongPressTime() {
		String str = PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(LONG_PRESS_TIME, "1500");
		// The value is stored as a string, so the default "1500" is parsed on every call; any
		// non-numeric stored text makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(str);
	}

	public final static int getWidgetHoverTime() {
		String str = PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(WIDGET_HOVER_TIME, "500");
		return Integer.valueOf(str);
	}

	public final static int getNumUserApps() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		// The default DEFAULT_WAVE_ITEMS (6) is turned into the string "6" so that it parses like
		// a stored value; AppModel sizes its item arrays from this count.
		String value = prefs.getString(NUM_USER_APPS,
				String.valueOf(Const.DEFAULT_WAVE_ITEMS));
		return Integer.valueOf(value);
	}

	public final static float getGestureAreaThicknessPortrait() {
		// Both orientations fall back to the same DEFAULT_THICKNESS from the model Const class.
		return PreferenceManager.getDefaultSharedPreferences(sContext).getFloat(
				GESTURE_AREA_THICKNESS_PORTRAIT, com.pelletec.model.Const.DEFAULT_THICKNESS);
	}

	public final static float getGestureAreaThicknessLandscape() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getFloat(
				GESTURE_AREA_THICKNESS_LANDSCAPE, com.pelletec.model.Const.DEFAULT_THICKNESS);
	}
	
	public final static boolean getForegroundNotification() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(FOREGROUND_NOTIFICATION, true);
	}

	/**
	 * Sets the color of the wave view.
	 */
	public final static void setWaveColor(int color) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(WAVE_COLOR, color);
		editor.commit();
	}

	public final static int getWaveColor() {
		// The default 0xBB555555 is the same value that the wave color dialog's Default button
		// restores, so the two must be changed together.
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(
				WAVE_COLOR, 0xBB555555);
	}

	public final static void setLabelColor(int color) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(LABEL_COLOR, color);
		editor.commit();
	}

	public final static int getLabelColor() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(
				LABEL_COLOR, 0xFFFFFFFF);
	}

	public final static void setLabelBackgroundColor(int color) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(LABEL_BACKGROUND_COLOR, color);
		editor.commit();
	}

	public final static int getLabelBackgroundColor() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(
				LABEL_BACKGROUND_COLOR, 0x55333333);
	}

	public final static String getLongPressAction() {
		// With nothing stored, the long-press action is the literal "none".
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(LONG_PRESS_ACTION, "none");
	}

	public final static String getLanguage() {
		// Falls back to Const.DEFAULT_LANGUAGE, the string "default", when no language was chosen.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(LANGUAGE, Const.DEFAULT_LANGUAGE);
	}

	public final static int getWaveAnimation() {
		String str = PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(WAVE_ANIMATION, "1");
		// Trace: with nothing stored, "1" parses to index 1, which gives
		// android.R.style.Animation_Dialog. Stored text must parse to 0–3, or valueOf or the array
		// lookup throws.
		return WAVE_ANIMATION_VALUES[Integer.valueOf(str)];
	}

	public final static void setWaveMaxIconSize(float maxSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(WAVE_MAX_ICON_SIZE, maxSize);
		editor.commit();
	}

	public final static float getWaveMaxIconSize() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getFloat(
				WAVE_MAX_ICON_SIZE, 1.0f);
	}
	
	public final static boolean getInvisibleIcon() {
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getBoolean(INVISIBLE_ICON, false);
	}

	public final static String getNotificationAction() {
		// Defaults to NotificationAction.APP; the value is returned as stored and is not checked
		// against the NotificationAction constants.
		return PreferenceManager.getDefaultSharedPreferences(sContext)
				.getString(NOTIFICATION_ACTION, Const.NotificationAction.APP);				
	}	
}
