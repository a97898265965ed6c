/*
 * Robolectric tests for EditWaveActivity, the screen that fills wave slots from a list of apps,
 * shortcut makers, widgets or plugins. Other apps are installed into the shadow package manager,
 * and list loading is waited on by sleeping and idling the main looper. A click on a list row
 * fills the selected slot, and a folder button builds a folder in that slot. The tests read
 * results through AppModel, then call AppModel.init to show that pausing saved them. Reorder mode,
 * the menu's sub-editors and clear-all are driven by long presses, touches and fake menu items.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppModel;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.PluginsConst;
import com.pelletec.model.RemoteWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.WidgetWaveItem;
import com.pelletec.model.WidgetsManager;
import com.pelletec.model.apps.ApplicationListItem;
import com.pelletec.ui.WaveView;
import com.pelletec.utils.GraphUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Apps, folders, save and reload; shortcuts, widgets, plugins; arranging and the menu, all
 * through EditWaveActivity, with other apps installed in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class EditWaveActivityTest {

	/**
	 * Registers an activity named pkg + ".Main" under the given label, with one intent filter. A
	 * null category leaves the filter with the action alone, as used for the shortcut maker.
	 */
	static ComponentName install(String pkg, String label, String action, String category) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		if (category != null)
			filter.addCategory(category);
		pm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	static ComponentName installApp(String pkg, String label) {
		return install(pkg, label, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
	}

	/** A drawable that is no bitmap, as vector and adaptive icons are, of size x size px. */
	static ShapeDrawable shape(int size) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(size);
		drawable.setIntrinsicHeight(size);
		return drawable;
	}

	static WaveItem app(String pkg, String label) {
		WaveItem item = new WaveItem();
		// The class name follows the same pkg + ".Main" rule as install, so an item made here
		// points at the activity an install call would add.
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).setClassName(pkg, pkg + ".Main"));
		item.setLabel(label);
		return item;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about five seconds. The sleep lets loading threads run, and
		// idling delivers what they posted to the main looper before the condition is checked
		// again.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idle(long ms) {
		// Runs the main looper forward by the given time, for long presses and for animations to
		// finish.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(WaveView wave, int index) {
		// Down then up at the slot's middle, 10 px from the top of the wave view.
		touch(wave, MotionEvent.ACTION_DOWN, wave.getMidScreenPosition(index), 10);
		touch(wave, MotionEvent.ACTION_UP, wave.getMidScreenPosition(index), 10);
	}

	static ApplicationListItem row(ListView list, String label) {
		// Makes the ListView create its child rows so they can be searched by label; returns null
		// when no row shows that label.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			ApplicationListItem item = (ApplicationListItem) list.getChildAt(i);
			if (label.equals(item.getLabel()))
				return item;
		}
		return null;
	}

	static void click(ListView list, String label) {
		ApplicationListItem item = row(list, label);
		// Turns the row's child index into an adapter position by adding the first visible
		// position, as performItemClick expects.
		list.performItemClick(item, list.getFirstVisiblePosition() + list.indexOfChild(item), 0);
	}

	static String latestToast() {
		// The toast uses its own layout, so the text is read from its toast_message view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}

	static boolean serviceTold(int command) {
		Intent intent;
		boolean told = false;
		// Drains every queued service start and returns true if any carried the command; the queue
		// is left empty, so a later call sees only new intents.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			told |= intent.getIntExtra(PelleTecService.EXTRA_COMMAND, -1) == command;
		return told;
	}

	/** Answers the icon chooser the activity opened with a new icon, and returns that icon. */
	static Bitmap chooseIcon(Activity activity, int iconSize) {
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult request = shadow.getNextStartedActivityForResult();
		// Fails unless the last activity started for a result was the icon chooser.
		assertEquals(IconSourceChooserActivity.class.getName(), request.intent.getComponent().getClassName());
		Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(IconSourceChooserActivity.EXTRA_ICON, icon));
		return icon;
	}

	static int pointerAt(WaveView wave, ImageView pointer, int index) {
		// The pointer's left padding puts its drawable's centre on the slot's middle.
		return (int) (wave.getMidScreenPosition(index) - pointer.getDrawable().getIntrinsicWidth() / 2);
	}

	@Test
	public void appsFillSlotsAndFoldersAndTheNextStartLoadsThem() throws Exception {
		ComponentName alpha = installApp("org.alpha", "Alpha");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Beta's activity gets icon resource 3, which resolves to a 9 × 9 shape; the row must
		// still show it as a 9 px wide bitmap.
		pm.addActivityIfNotPresent(installApp("org.beta", "Beta")).icon = 3;
		pm.addDrawableResolution("org.beta", 3, shape(9));
		installApp("org.gamma", "Gamma");
		ActivityController<EditWaveActivity> controller = Robolectric.buildActivity(EditWaveActivity.class).setup();
		EditWaveActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.app_list);
		waitFor(() -> list.getCount() == 4);	// the three apps and PelleTec itself
		// a row shows its app's icon, whatever kind of drawable it is
		waitFor(() -> ((BitmapDrawable) ((ImageView) row(list, "Beta").findViewById(R.id.icon)).getDrawable())
				.getBitmap().getWidth() == 9);

		EditText search = activity.findViewById(R.id.search_box);
		// Only Alpha contains "al" regardless of case, so a single row is left.
		search.setText("aL");
		waitFor(() -> list.getCount() == 1);
		assertNotNull(row(list, "Alpha"));
		search.setText("");
		waitFor(() -> list.getCount() == 4);

		WaveView wave = activity.findViewById(R.id.wave_view);
		ImageView pointer = activity.findViewById(R.id.selected_item_pointer);
		tap(wave, 5);
		// Tapping slot 5 moves the pointer there.
		assertEquals(pointerAt(wave, pointer, 5), pointer.getPaddingLeft());

		// A click fills the last slot and the selection wraps to the first.
		click(list, "Alpha");
		AppModel model = AppModel.getInstance();
		assertEquals(alpha, model.getUserWaveItemAt(5).getComponentName());
		assertEquals("Alpha", model.getUserWaveItemAt(5).getLabel());
		assertEquals(pointerAt(wave, pointer, 0), pointer.getPaddingLeft());

		tap(wave, 5);
		// With Alpha in slot 5, Beta's folder button turns the slot into a folder holding Alpha
		// first and Beta second.
		row(list, "Beta").findViewById(R.id.folder_button).performClick();
		FolderWaveItem folder = (FolderWaveItem) model.getUserWaveItemAt(5);
		assertEquals("Alpha", folder.getFolderItems().get(0).getLabel());
		assertEquals("Beta", folder.getFolderItems().get(1).getLabel());
		row(list, "Beta").findViewById(R.id.folder_button).performClick();
		assertEquals("The item is already in the folder", latestToast());
		// Eight fillers bring the folder to ten items, the limit, so Gamma is turned away and the
		// count stays at 10.
		for (int i = 2; i < 10; i++)
			folder.addItem(app("org.filler" + i, "Filler"));
		row(list, "Gamma").findViewById(R.id.folder_button).performClick();
		assertEquals("The folder is full", latestToast());
		assertEquals(10, folder.getNumItems());
		assertEquals("Folder: 10 of 10 items",
				((TextView) activity.findViewById(R.id.status_line)).getText().toString());
		assertTrue(serviceTold(PelleTecService.COMMAND_REFRESH_WAVE_ITEMS));

		controller.pause().stop().destroy();
		// Reloading from storage must give back the folder, with Alpha's icon equal to the
		// original scaled to the saved icon size.
		AppModel.init(RuntimeEnvironment.getApplication());
		FolderWaveItem loaded = (FolderWaveItem) AppModel.getInstance().getUserWaveItemAt(5);
		assertEquals(10, loaded.getNumItems());
		WaveItem first = loaded.getFolderItems().get(0);
		assertEquals(alpha, first.getComponentName());
		assertEquals("Alpha", first.getLabel());
		int size = first.getIconSize();
		assertTrue(first.getIcon().sameAs(
				GraphUtils.createScaledBitmap(folder.getFolderItems().get(0).getIcon(), size, size)));
		assertEquals("Beta", loaded.getFolderItems().get(1).getLabel());
	}

	@Test
	public void autoAdvanceCanBeTurnedOff() throws Exception {
		installApp("org.alpha", "Alpha");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoAdvanceOnEdit", false).commit();
		ListView list = Robolectric.buildActivity(EditWaveActivity.class).setup().get().findViewById(R.id.app_list);
		// Two rows: Alpha and PelleTec itself.
		waitFor(() -> list.getCount() == 2);
		click(list, "Alpha");
		click(list, "PelleTec");
		assertEquals("PelleTec", AppModel.getInstance().getUserWaveItemAt(0).getLabel());
		assertTrue(AppModel.getInstance().getUserWaveItemAt(1).isEmpty());
	}

	@Test
	public void shortcutsWidgetsAndPluginsBecomeItems() throws Exception {
		ComponentName maker = install("org.maps", "Directions", Intent.ACTION_CREATE_SHORTCUT, null);
		Application app = RuntimeEnvironment.getApplication();
		// Answers the plugin query broadcast with one plugin, id "weather", named "Weather".
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE)
						.putExtra(PluginsConst.Response.Item.ID, "weather")
						.putExtra(PluginsConst.Response.Item.NAME, "Weather"));
			}
		}, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY));
		EditWaveActivity activity = Robolectric.buildActivity(EditWaveActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ListView list = activity.findViewById(R.id.app_list);
		AppModel model = AppModel.getInstance();

		// The shortcut list holds only activities with the create-shortcut filter, here the one
		// installed as Directions.
		activity.findViewById(R.id.button_shortcuts).performClick();
		waitFor(() -> list.getCount() == 1);
		click(list, "Directions");
		IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(maker, request.intent.getComponent());
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=home"));
		// The maker's result carries the target intent, the name and an icon resource; these
		// become the item in slot 0.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher)));
		WaveItem shortcut = model.getUserWaveItemAt(0);
		assertEquals("Home", shortcut.getLabel());
		assertEquals(target.toUri(0), shortcut.getActionIntent().toUri(0));
		int size = shortcut.getIconSize();
		assertTrue(shortcut.getIcon().sameAs(GraphUtils.createScaledBitmap(
				GraphUtils.loadBitmap(activity, R.drawable.ic_launcher), size, size)));

		// The widgets manager's private host is made to hand out id 7 next.
		AppWidgetHost host = ReflectionHelpers.getField(WidgetsManager.getInstance(), "mHost");
		shadowOf(host).setAppWidgetIdToAllocate(7);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("org.clock", "org.clock.Provider");
		info.configure = new ComponentName("org.clock", "org.clock.Configure");
		info.label = "Clock";
		info.icon = 5;
		shadowOf(app.getPackageManager()).addDrawableResolution("org.clock", 5, shape(9));
		info.minWidth = 110;
		info.minHeight = 40;
		// Binds id 7 to a provider that has a configure activity, so picking it must lead to that
		// activity.
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);
		activity.findViewById(R.id.button_widgets).performClick();
		request = shadow.getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, request.intent.getAction());
		assertEquals(7, request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		shadow.receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		// The slot stays empty while configuration is pending and is filled only once the
		// configure activity returns OK.
		request = shadow.getNextStartedActivityForResult();
		assertEquals(info.configure, request.intent.getComponent());
		assertTrue(model.getUserWaveItemAt(1).isEmpty());
		shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
		WidgetWaveItem widget = (WidgetWaveItem) model.getUserWaveItemAt(1);
		assertEquals(7, widget.getAppWidgetId());
		assertEquals("Clock", widget.getLabel());
		assertEquals(110, widget.getMinWidth());
		assertEquals(40, widget.getMinHeight());
		assertNotNull(widget.getIcon());

		// A cancelled pick of id 8 must release it, so the last allocated id is INVALID_ID and
		// slot 2 stays empty.
		shadowOf(host).setAppWidgetIdToAllocate(8);
		activity.findViewById(R.id.button_widgets).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(WidgetsManager.INVALID_ID, WidgetsManager.getInstance().getLastAllocatedId());
		assertTrue(model.getUserWaveItemAt(2).isEmpty());

		activity.findViewById(R.id.button_plugins).performClick();
		waitFor(() -> row(list, "Weather") != null);
		click(list, "Weather");
		RemoteWaveItem plugin = (RemoteWaveItem) model.getUserWaveItemAt(2);
		assertEquals("weather", plugin.getId());
		assertEquals("Weather", plugin.getLabel());
		boolean asked = false;
		// Adding the plugin must broadcast an update request carrying the plugin's id.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			asked |= PluginsConst.Broadcast.ACTION_UPDATE_REQUEST.equals(sent.getAction())
					&& "weather".equals(sent.getStringExtra(PluginsConst.Response.Item.ID));
		assertTrue(asked);
		// The same plugin a second time is refused with a toast, and slot 3 stays empty.
		click(list, "Weather");
		assertEquals("This plugin is already on the wave", latestToast());
		assertTrue(model.getUserWaveItemAt(3).isEmpty());
	}

	@Test
	public void reorderModeMovesChangesIconsAndRemoves() throws Exception {
		AppModel model = AppModel.getInstance();
		WaveItem alpha = app("org.alpha", "Alpha");
		WaveItem beta = app("org.beta", "Beta");
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app("org.gamma", "Gamma"));
		model.setItem(0, alpha, false);
		model.setItem(1, beta, false);
		model.setItem(2, folder, false);
		Application app = RuntimeEnvironment.getApplication();
		EditWaveActivity activity = Robolectric.buildActivity(EditWaveActivity.class,
				new Intent(app, EditWaveActivity.class).putExtra(EditWaveActivity.EXTRA_INDEX, 1)).setup().get();
		WaveView wave = activity.findViewById(R.id.wave_view);
		View editor = activity.findViewById(R.id.wave_item_editor_view);
		View popup = activity.findViewById(R.id.popup);

		// A long press on the selected item enters reorder mode.
		tap(wave, 1);
		touch(wave, MotionEvent.ACTION_DOWN, wave.getMidScreenPosition(1), 10);
		// The finger stays down for 700 ms so that the press counts as long; the following idle
		// lets the mode switch finish.
		idle(700);
		touch(wave, MotionEvent.ACTION_UP, wave.getMidScreenPosition(1), 10);
		idle(300);
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertEquals(View.GONE, popup.getVisibility());

		// Moving left swaps Beta into slot 0 and Alpha into slot 1; at slot 0, move-left is
		// disabled.
		editor.findViewById(R.id.button_move_left).performClick();
		assertSame(beta, model.getUserWaveItemAt(0));
		assertSame(alpha, model.getUserWaveItemAt(1));
		assertFalse(editor.findViewById(R.id.button_move_left).isEnabled());
		editor.findViewById(R.id.button_change_icon).performClick();
		assertSame(chooseIcon(activity, beta.getIconSize()), beta.getIcon());

		// Removing Beta empties slot 0 at once. A folder is removed only after the confirm
		// dialog's positive button.
		editor.findViewById(R.id.button_remove).performClick();
		assertTrue(model.getUserWaveItemAt(0).isEmpty());
		tap(wave, 2);
		editor.findViewById(R.id.button_remove).performClick();
		assertSame(folder, model.getUserWaveItemAt(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(model.getUserWaveItemAt(2).isEmpty());

		// Back leaves reorder mode and keeps the screen.
		activity.onBackPressed();
		idle(300);
		assertEquals(View.GONE, editor.getVisibility());
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertFalse(activity.isFinishing());

		// So does a touch anywhere above the editor, but not one on it.
		activity.onMenuItemSelected(0, new RoboMenuItem(3));
		idle(300);
		assertEquals(View.VISIBLE, editor.getVisibility());
		int[] waveAt = new int[2];
		int[] editorAt = new int[2];
		wave.getLocationInWindow(waveAt);
		editor.getLocationInWindow(editorAt);
		// A touch 1 px inside the editor's top keeps reorder mode; one halfway between the wave's
		// bottom and the editor's top leaves it.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, editorAt[1] + 1, 0));
		idle(300);
		assertEquals(View.VISIBLE, editor.getVisibility());
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10,
				(waveAt[1] + wave.getHeight() + editorAt[1]) / 2, 0));
		idle(300);
		assertEquals(View.GONE, editor.getVisibility());
	}

	@Test
	public void menuOpensTheEditorsAndClearsAll() {
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app("org.gamma", "Gamma"));
		AppModel.getInstance().setItem(0, folder, false);
		AppModel.getInstance().setItem(1, app("org.alpha", "Alpha"), false);
		ActivityController<EditWaveActivity> controller = Robolectric.buildActivity(EditWaveActivity.class).setup();
		EditWaveActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Item 5 is enabled here and opens EditFolderActivity for index 0, where the folder is.
		assertTrue(menu.findItem(5).isEnabled());
		activity.onMenuItemSelected(0, new RoboMenuItem(5));
		Intent started = shadow.getNextStartedActivity();
		assertEquals(EditFolderActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra(EditFolderActivity.EXTRA_SELECTED_FOLDER_INDEX, -1));
		// Item 1 opens the colour editor and item 2 the icon size editor.
		activity.onMenuItemSelected(0, new RoboMenuItem(1));
		assertEquals(EditColorsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.onMenuItemSelected(0, new RoboMenuItem(2));
		assertEquals(EditIconSizeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Item 4 clears every slot, but only after confirmation, so the folder is still in slot 0
		// here.
		activity.onMenuItemSelected(0, new RoboMenuItem(4));
		assertSame(folder, AppModel.getInstance().getUserWaveItemAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		controller.pause();
		// Reloading after pause shows every saved slot empty.
		AppModel.init(activity);
		for (WaveItem item : AppModel.getInstance().getUserWaveItems())
			assertTrue(item.isEmpty());
	}
}
