/*
 * Tests run SettingsActivity against a PelleTecService created in the same Robolectric
 * environment, and the public static helpers let other tests do the same. A click or choice makes
 * the app start the service with a command number. deliver replays each started-service intent
 * into onStartCommand and returns the numbers, so each assertion pairs one setting with the
 * command it sends. Other tests check the entries that open activities and the wave-size change.
 * The last two check that a saved language reopens settings and makes Main restart exactly once in
 * that locale.
 */
package com.pelletec.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletec.Main;
import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Settings reach the running service, a language change restarts the screens; helpers shared by
 * the notification, colour and calibration tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Starts the service as the host does and lets it load the wave. */
	public static PelleTecService startService() throws InterruptedException {
		// The 200 ms sleep gives work off the main thread time to finish; idling then runs what it
		// posted to the main looper.
		PelleTecService service = Robolectric.buildService(PelleTecService.class).create().get();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** Delivers the commands the app sent to the service and returns their numbers. */
	public static List<Integer> deliver(PelleTecService service) {
		List<Integer> commands = new ArrayList<>();
		ShadowApplication app = shadowOf(service.getApplication());
		Intent intent;
		// getNextStartedService hands out each recorded start once, in order, so the loop drains
		// them all; an intent without EXTRA_COMMAND is recorded as -1.
		while ((intent = app.getNextStartedService()) != null) {
			commands.add(intent.getIntExtra(PelleTecService.EXTRA_COMMAND, -1));
			// Commands reach the service only here, with flags 0 and start id 1, as if the system
			// delivered them.
			service.onStartCommand(intent, 0, 1);
		}
		return commands;
	}

	/** Taps the preference's row in the settings list. */
	public static void click(SettingsActivity settings, String key) {
		// An unknown key gives a null preference, which the private overload reports as "not
		// listed: null".
		click(settings, settings.findPreference(key));
	}

	private static void click(SettingsActivity settings, Preference preference) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The preference is compared by identity, because the adapter holds the preference
			// objects themselves.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				// Idling runs what the click posted, such as a dialog or a service start, before
				// the caller checks anything.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("not listed: " + preference);
	}

	/** Opens the list preference's dialog and picks the entry with this value. */
	public static void choose(SettingsActivity settings, String key, String value) {
		ListPreference preference = (ListPreference) settings.findPreference(key);
		click(settings, preference);
		// findIndexOfValue returns -1 for an unknown value, and that index is then used both as
		// position and as id.
		int index = preference.findIndexOfValue(value);
		((AlertDialog) preference.getDialog()).getListView().performItemClick(null, index, index);
		// Idling lets the work posted by the choice finish.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The activity is registered under a fixed example package with a filter for the given action
	 * and CATEGORY_DEFAULT, so implicit queries for that action find it; its label is the name,
	 * which appears as its title.
	 */
	private static ComponentName installPlugin(String name, String action) throws Exception {
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.example.plugin";
		info.name = "com.example.plugin." + name;
		info.nonLocalizedLabel = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		ComponentName component = new ComponentName(info.packageName, info.name);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	@Test
	public void everyOptionReachesTheRunningService() throws Exception {
		// The widget plugin is installed before settings is built, so the long-press action list
		// can include it.
		ComponentName widget = installPlugin("Widget", "com.pelletec.plugin.WIDGET");
		PelleTecService service = startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// This drains the commands sent while settings started, so each later check sees only what
		// its own click sent.
		deliver(service);
		WindowManager.LayoutParams area = (WindowManager.LayoutParams) service.getGestureArea().getLayoutParams();
		// area is the service's own LayoutParams object; after keyboardPrecedence its type reads
		// TYPE_SYSTEM_ERROR without being fetched again.
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, area.type);

		click(settings, "vibrateOnGesture");
		assertEquals(asList(3), deliver(service));
		click(settings, "keyboardPrecedence");
		assertEquals(asList(5), deliver(service));
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, area.type);
		click(settings, "displaySelectedItemLabel");
		assertEquals(asList(10), deliver(service));
		click(settings, "enableAlphaEffects");
		assertEquals(asList(11), deliver(service));
		choose(settings, "waveAnimation", "0");
		assertEquals(asList(14), deliver(service));
		choose(settings, "widgetHoverTime", "1000");
		// widgetHoverTime sends no command; its value is checked on AppModel instead.
		assertEquals(asList(), deliver(service));
		assertEquals(1000, AppModel.getInstance().getWidgetHoverTime());
		click(settings, "foregroundNotification");
		assertEquals(asList(9), deliver(service));
		// Command 9 takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		click(settings, "disableInLandscape");
		assertEquals(asList(4), deliver(service));
		Configuration landscape = new Configuration(service.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		service.onConfigurationChanged(landscape);
		// With disableInLandscape set, a landscape configuration detaches the gesture area from
		// its parent.
		assertNull(service.getGestureArea().getParent());
		landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Returning to portrait restores the state for the long-press check that follows.
		service.onConfigurationChanged(landscape);

		// the widget plugin is offered as a long-press action; held 500 ms it starts
		choose(settings, "longPressTime", "500");
		// The value format is "action:" followed by the component's short flattened name.
		choose(settings, "longPressAction", "action:" + widget.flattenToShortString());
		// One command per choice, in the order chosen: 7 for the time, then 13 for the action.
		assertEquals(asList(7, 13), deliver(service));
		long now = SystemClock.uptimeMillis();
		// A DOWN at (5, 200) with no UP; advancing the looper by the chosen 500 ms fires the long
		// press, which starts the widget plugin's activity.
		service.getGestureArea().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 200, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(widget, shadowOf(settings.getApplication()).getNextStartedActivity().getComponent());
	}

	@Test
	public void waveSizeChangesSlotsSavesAndRefreshesTheWave() throws Exception {
		PelleTecService service = startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		deliver(service);
		float width = service.getResources().getDisplayMetrics().widthPixels;
		// With six slots each slot is width/6 wide and its centre sits at width/12; with 8 slots
		// it becomes width/16. For a 480-pixel screen that is 40, then 30.
		assertEquals(width / 12, service.getWaveView().getMidScreenPosition(0), 0.01f);

		choose(settings, "numWaveItems", "8");
		// Changing the size sends command 1 and resizes the model's slot array to 8.
		assertEquals(asList(1), deliver(service));
		assertEquals(width / 16, service.getWaveView().getMidScreenPosition(0), 0.01f);
		assertEquals(8, AppModel.getInstance().getUserWaveItems().length);
		// Re-initialising from storage shows the new count was saved.
		AppModel.init(settings.getApplication());
		assertEquals(8, AppModel.getInstance().getNumUserApps());
	}

	@Test
	public void entriesOpenShareColoursPluginsAndDrawerSettings() throws Exception {
		ComponentName pluginSettings = installPlugin("Settings", "com.pelletec.plugin.SETTINGS");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowApplication app = shadowOf(settings.getApplication());

		click(settings, "tellAFriend");
		Intent chooser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());

		click(settings, "waveColor");
		assertEquals(EditColorsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		PreferenceGroup plugins = (PreferenceGroup) settings.findPreference("pluginSettings");
		// The category holds a fixed entry that opens PluginsActivity, then one entry for each
		// installed settings plugin.
		assertEquals(2, plugins.getPreferenceCount());
		click(settings, plugins.getPreference(0));
		assertEquals(PluginsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertEquals("Settings", plugins.getPreference(1).getTitle().toString());
		click(settings, plugins.getPreference(1));
		assertEquals(pluginSettings, app.getNextStartedActivity().getComponent());

		PreferenceGroup general = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
		// The first category of the screen is "general"; its fourth preference opens
		// AppManagerSettingsActivity, so the check depends on the order of the entries.
		click(settings, general.getPreference(3));
		assertEquals(AppManagerSettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageReopensSettingsAndMainRestartsOnce() {
		// AppConfig's first-launch flag is cleared before any activity is built.
		AppConfig.setIsFirstLaunch(false);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowApplication app = shadowOf(settings.getApplication());

		ListPreference language = (ListPreference) settings.findPreference("language");
		assertEquals(asList("default", "en", "de"), asList(language.getEntryValues()));
		choose(settings, "language", "de");
		assertEquals("de", AppConfig.getLanguage());
		// The new locale is already applied to the settings screen's resources.
		assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());
		assertTrue(settings.isFinishing());
		// Settings finishes and starts a fresh SettingsActivity in its place.
		assertEquals(SettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// Main back in front restarts once, the new Main keeps the chosen locale
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main finishes itself and starts a new Main with the restart intent.
		assertTrue(main.isFinishing());
		Intent restart = app.getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		Main again = Robolectric.buildActivity(Main.class, restart).setup().get();
		// Built from the restart intent, Main stays open and starts nothing, so the restart
		// happens once.
		assertFalse(again.isFinishing());
		assertNull(app.getNextStartedActivity());
		assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
		// German texts show that resources follow the saved locale; the 6 is the model's user-app
		// count.
		assertEquals("Welle bearbeiten", ((TextView) again.findViewById(R.id.button_edit)).getText().toString());
		assertEquals("6 Benutzer-Apps", ((TextView) again.findViewById(R.id.status_line)).getText().toString());
	}

	@Test
	public void mainAppliesTheSavedLanguageOnResumeAndRestartsOnce() {
		AppConfig.setIsFirstLaunch(false);
		// The language is written straight to the default shared preferences under
		// AppConfig.LANGUAGE, so Main finds it without settings being opened.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AppConfig.LANGUAGE, "de").commit();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
		Intent restart = app.getNextStartedActivity();
		Main again = Robolectric.buildActivity(Main.class, restart).setup().get();
		assertFalse(again.isFinishing());
		assertNull(app.getNextStartedActivity());
	}
}
