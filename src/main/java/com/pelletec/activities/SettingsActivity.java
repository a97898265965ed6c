/*
 * Shows the app's preference screen and passes each setting change to the running PelleTecService
 * as a refresh command. onCreate loads the settings XML and makes this activity the change or
 * click listener of each keyed preference. It then extends the long-press action list and the
 * plugin category with activities found through the package manager. While the screen is visible,
 * the service draws its gesture area in edit colours and a receiver waits for a restart broadcast.
 * A language change updates the resource configuration and relaunches the screen.
 */
package com.pelletec.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.pelletec.Main;
import com.pelletec.R;
import com.pelletec.PelleTecApplication;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.PluginsConst;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = "PelleTec.SettingsActivity";
	
	private static final String PLUGIN_SETTINGS_ACTION = "com.pelletec.plugin.SETTINGS";

	public static final String RESTART_ACTIVITY = "com.pelletec.RESTART";

	private ListPreference mLongPressAction;
	
	private RestartActivityReceiver mRestartActivityReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		//** set action bar **//

		ActionBar actionBar = getActionBar();
		
		// disable the title text
		
		actionBar.setDisplayShowTitleEnabled(false);

		// hide the app icon
		
		actionBar.setDisplayShowHomeEnabled(false);
		
		// set custom layout
		
		actionBar.setCustomView(R.layout.actionbar_title);
		// The custom view only shows once this flag is on, so with the title and home icon hidden
		// the bar shows just the actionbar_title layout.
		actionBar.setDisplayShowCustomEnabled(true);
		
		//** set preferences **//
		
		addPreferencesFromResource(R.xml.settings);
		
		// Every key must exist in R.xml.settings, which is why the XML is loaded first.
		// registerPreference uses the lookup result directly, so a missing key throws
		// NullPointerException and aborts onCreate.
		registerPreference(AppConfig.VIBRATE_ON_GESTURE);
		registerPreference(AppConfig.DISABLE_IN_LANDSCAPE);
		registerPreference(AppConfig.FOREGROUND_NOTIFICATION);
		registerPreference(AppConfig.DISPLAY_SELECTED_ITEM_LABEL);
		registerPreference(AppConfig.ENABLE_ALPHA_EFFECTS);
		registerPreference(AppConfig.LONG_PRESS_TIME);
		registerPreference(AppConfig.NUM_USER_APPS);
		registerPreference(AppConfig.LANGUAGE);
		registerPreference(AppConfig.WAVE_ANIMATION);
		registerPreference(AppConfig.INVISIBLE_ICON);
		registerPreference(AppConfig.NOTIFICATION_ACTION);
        registerPreference(AppConfig.WIDGET_HOVER_TIME);
        registerPreference(AppConfig.KEYBOARD_PRECEDENCE);
		
		// Kept in a field because initLongPressActions, called below, rewrites its entry arrays;
		// this assignment must come first.
		mLongPressAction = (ListPreference) registerPreference(AppConfig.LONG_PRESS_ACTION);
		
		// These two act as buttons, so they get a click listener rather than a change listener.
		findPreference(AppConfig.TELL_A_FRIEND).setOnPreferenceClickListener(this);
		findPreference(AppConfig.WAVE_COLOR).setOnPreferenceClickListener(this);
		
		// set up long press actions
		
		initLongPressActions();
		
		// set up plugin settings
		
		initPlugins();

	}
	
	/**
	 * Adds one plain Preference to the plugin category for each activity handling
	 * PLUGIN_SETTINGS_ACTION; tapping it starts that exact component. The try is inside the loop,
	 * so a plugin whose icon or label fails to load is logged and skipped while the others still
	 * appear.
	 */
	private void initPlugins() {
		final PackageManager pm = getPackageManager();
		final PreferenceCategory pluginSettingsPref = (PreferenceCategory) findPreference(AppConfig.CATEGORY_PLUGIN_SETTINGS);
		
		List<ResolveInfo> plugins = pm.queryIntentActivities(new Intent(PLUGIN_SETTINGS_ACTION), PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo plugin : plugins) {
			try {
				Preference p = new Preference(this);
				ComponentName cn = new ComponentName(plugin.activityInfo.packageName, plugin.activityInfo.name);
				p.setIcon(pm.getActivityIcon(cn));
				p.setTitle(plugin.loadLabel(pm));
				p.setIntent(new Intent().setComponent(cn));
				pluginSettingsPref.addPreference(p);
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Appends one entry per widget plugin after the XML entries and keeps both arrays
	 * index-aligned. With 3 XML entries and 2 plugins, both arrays get length 5; index 3 holds the
	 * first plugin's label, and its value is LongPressAction.ACTION followed by its short
	 * component name. Any exception puts the original arrays back, so the list is never left half
	 * built.
	 */
	private void initLongPressActions() {
		CharSequence[] originalEntries = mLongPressAction.getEntries();
		CharSequence[] originalEntryValues = mLongPressAction.getEntryValues();
		
		try {
			PackageManager pm = getPackageManager();
			Intent widgetPluginIntent = new Intent(PluginsConst.PLUGIN_WIDGET);
			widgetPluginIntent.addCategory(Intent.CATEGORY_DEFAULT);
			List<ResolveInfo> plugins = pm.queryIntentActivities(widgetPluginIntent, 0);
			
			int n = originalEntries.length;
			int m = plugins.size();
			CharSequence[] longPressEntries = new CharSequence[n + m];
			CharSequence[] longPressEntryValues = new CharSequence[n + m];
			
			for (int i = 0; i < n; i++) {
				longPressEntries[i] = originalEntries[i];
				longPressEntryValues[i] = originalEntryValues[i];
			}
			
			for (int i = 0; i < m; i++) {
				ResolveInfo plugin = plugins.get(i);
				longPressEntries[n + i] = plugins.get(i).loadLabel(getPackageManager());
				longPressEntryValues[n + i] = PelleTecService.LongPressAction.ACTION + new ComponentName(plugin.activityInfo.packageName, plugin.activityInfo.name).flattenToShortString();
			}
			
			mLongPressAction.setEntries(longPressEntries);
			mLongPressAction.setEntryValues(longPressEntryValues);
		} catch (Exception e) {
			mLongPressAction.setEntries(originalEntries);
			mLongPressAction.setEntryValues(originalEntryValues);
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Finds a preference by key, makes this activity its change listener and returns it as
	 * whatever type the caller assigns. The cast is unchecked, so a wrong type only fails with
	 * ClassCastException at the caller's assignment.
	 */
	private <T extends Preference> T registerPreference(CharSequence key) {
		T p = (T) findPreference(key);
		p.setOnPreferenceChangeListener(this);
		return p;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the edit colour set in onResume, so the highlight only shows while settings are
		// visible.
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL);
		try {
			// Paired with the registration in onResume. The exception is caught because
			// unregistering a receiver that was never registered throws IllegalArgumentException.
			unregisterReceiver(mRestartActivityReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_SET_GESTURE_AREA_COLOR_EDIT);
		
		try {
			// A new receiver is made on each resume, so each pause unregisters the instance
			// registered here.
			IntentFilter filter = new IntentFilter(RESTART_ACTIVITY);
			mRestartActivityReceiver = new RestartActivityReceiver();
			registerReceiver(mRestartActivityReceiver, filter);
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Always returns true, so the preference framework accepts and stores every new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		
		Log.d(TAG, "onPreferenceChange: " + key);
		
		if (AppConfig.VIBRATE_ON_GESTURE.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_VIBRATE_ON_GESTURE);
		}
		
		else if (AppConfig.DISABLE_IN_LANDSCAPE.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_DISABLE_IN_LANDSCAPE);
		}		
		
		else if (AppConfig.LONG_PRESS_TIME.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_LONG_PRESS_TIME);
		}
		
		else if (AppConfig.LONG_PRESS_ACTION.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_LONG_PRESS_ACTION);
		}
		
		else if (AppConfig.DISPLAY_SELECTED_ITEM_LABEL.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL);
		}
		
		else if (AppConfig.FOREGROUND_NOTIFICATION.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		}

		else if (AppConfig.INVISIBLE_ICON.equals(key)) {
			// Shares the FOREGROUND_NOTIFICATION command, as does NOTIFICATION_ACTION below;
			// neither key has its own command.
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		}
		
		else if (AppConfig.NOTIFICATION_ACTION.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		}
		
		else if (AppConfig.ENABLE_ALPHA_EFFECTS.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS);
		}

		else if (AppConfig.WAVE_ANIMATION.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ANIMATION);
		}

		else if (AppConfig.KEYBOARD_PRECEDENCE.equals(key)) {
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_KEYBOARD_PRECEDENCE);
        }
 			
		else if (AppConfig.NUM_USER_APPS.equals(key)) {
			// update num wave items
			final int numWaveApps = Integer.valueOf((String) newValue);
			// The list preference gives its value as a String, parsed above; a non-numeric value
			// throws NumberFormatException out of this listener. The count is saved in the shared
			// AppModel before the service is told to rebuild its wave items.
			final AppModel appModel = AppModel.getInstance();
			appModel.setNumUserApps(numWaveApps);
			appModel.saveAndNotify();	

			PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ITEMS);
		}
		
		else if (AppConfig.LANGUAGE.equals(key)) {
			String language = (String) newValue;
			setLanguage(language);
			
		}

        else if (AppConfig.WIDGET_HOVER_TIME.equals(key)) {
            // Only AppModel is updated; no service command is sent for this key.
            final Integer hoverTime = Integer.valueOf((String) newValue);
            AppModel.getInstance().setWidgetHoverTime(hoverTime);
        }
        
		return true;
	}

	/**
	 * DEFAULT_LANGUAGE picks the device default locale; any other value is used as a language
	 * code. After updating the configuration it sets Main.sLanguageChanged, then finishes and
	 * starts a new SettingsActivity so its strings reload in the new locale. Any exception is
	 * dropped and the screen stays as it was.
	 */
	private void setLanguage(String language) {
		try {
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			if (AppConfig.Const.DEFAULT_LANGUAGE.equals(language)) {
				conf.locale = Locale.getDefault();
			} else {
				conf.locale = new Locale(language);
			}
			res.updateConfiguration(conf, res.getDisplayMetrics());
			Main.sLanguageChanged = true;
			finish();
			startActivity(new Intent(this, SettingsActivity.class));
		} catch (Exception e) {}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		
		Log.d(TAG, "onPreferenceClick: " + key);
		
		if (AppConfig.WAVE_COLOR.equals(key)) {
			startActivity(new Intent(this,EditColorsActivity.class));
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		
		else if (AppConfig.TELL_A_FRIEND.equals(key)) {
			PelleTecApplication.sharePelleTec(this);
		}
		
		return true;
	}
	
	/**
	 * Registered only between onResume and onPause, so a restart broadcast sent while paused is
	 * not received.
	 */
	private class RestartActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (RESTART_ACTIVITY.equals(action)) {
					restart();
				}
			}
		}
	}

	/**
	 * Relaunches this screen with its own intent and no transition. Calling
	 * overridePendingTransition(0, 0) before and after finish stops both the closing and the
	 * opening animation, and FLAG_ACTIVITY_NO_ANIMATION also covers the new instance.
	 */
	protected void restart() {
		
		final Intent intent = getIntent();
		
		overridePendingTransition(0, 0);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	
		finish();
	
		overridePendingTransition(0, 0);
		
		startActivity(intent);
	}
}
