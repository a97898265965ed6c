/*
 * Robolectric tests of PelleTecService. Touches are sent to the gesture area's onTouch as
 * synthetic MotionEvents, time is advanced on the main-looper clock, and broadcasts, command
 * intents and a simulated boot drive the rest. Helpers put apps, folders and widgets into the
 * AppModel singleton, start the service and trace a down-slide-hold-lift gesture to an item's
 * mid-screen x. Started activities and services and the views held by the window manager are then
 * read back. Each test checks what the service launches and which windows it adds or removes.
 */
package com.pelletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelletec.activities.DismissKeyguardActivity;
import com.pelletec.activities.EditWaveActivity;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.WidgetWaveItem;
import com.pelletec.ui.FolderView;
import com.pelletec.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The gesture service driven by touches on its gesture area, broadcasts,
 * commands and boot, on the default 320x470 px screen (mdpi: launch distance 96 px).
 */
@RunWith(RobolectricTestRunner.class)
// instrumented, the controllers' System.currentTimeMillis follows Robolectric's clock (350 ms rule)
@Config(instrumentedPackages = "com.pelletec.controllers")
public class ServiceTest {

	/**
	 * Touch row used by every gesture; the first test checks that the wave window spans it.
	 */
	private static final int Y = 420;
	/**
	 * Made-up components that exist only once app() has registered them with the shadow package
	 * manager.
	 */
	private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Inbox");
	private static final ComponentName MAPS = new ComponentName("com.example.maps", "com.example.maps.Map");

	private final Context mContext = RuntimeEnvironment.getApplication();
	private PelleTecService mService;

	/**
	 * Registers component as a launcher activity labelled with its simple class name, then builds
	 * a WaveItem whose action is that launcher intent.
	 */
	private WaveItem app(ComponentName component) {
		// The label is the text after the last dot, so "com.example.maps.Map" becomes "Map", which
		// the folder test reads back from the selected-item label.
		shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel =
				component.getClassName().substring(component.getClassName().lastIndexOf('.') + 1);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(component, launcher);
		WaveItem item = new WaveItem();
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(component));
		item.loadInternalData(mContext);
		return item;
	}

	/**
	 * Starts the service with startId 1. The 300 ms of wall time is followed by draining the main
	 * looper, so all due tasks run before the first touch.
	 */
	private void start() throws InterruptedException {
		mService = Robolectric.buildService(PelleTecService.class).create().startCommand(0, 1).get();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	private void touch(int action, float x, float y) {
		// Events bypass view dispatch and carry downTime and eventTime 0, so all timing comes from
		// the looper clock that the instrumented controllers read.
		mService.onTouch(mService.getGestureArea(), MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void idle(long ms) {
		// Advances Robolectric's clock by ms and runs every task due within that span.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private int mid(int index) {
		// Screen x of the centre of item index in the wave view.
		return (int) mService.getWaveView().getMidScreenPosition(index);
	}

	/** Down on the gesture area, slide to item index, hold, lift. */
	private void gesture(int index, long ms) {
		// The gesture always starts at x = 5, near the left edge of the gesture area.
		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, mid(index), Y);
		// The hold length decides the outcome. With 350 ms as the rule, a 300 ms hold does
		// nothing, while holds of 350 ms and 400 ms count as slow.
		idle(ms);
		touch(MotionEvent.ACTION_UP, mid(index), Y);
	}

	private Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Hands the commands the app sent to its own service, as Android would. */
	private void deliverCommands() {
		Intent intent;
		// Each start the app sent is fed back with startId 2. The loop drains the queue, so a
		// command is never delivered twice.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			mService.onStartCommand(intent, 0, 2);
	}

	private <T extends View> List<T> windows(Class<T> type) {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		List<T> found = new ArrayList<>();
		// These are the views currently added through the window manager, in the order they were
		// added, filtered by class.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (type.isInstance(view))
				found.add(type.cast(view));
		return found;
	}

	private <T extends View> T window(Class<T> type) {
		List<T> found = windows(type);
		// Returns null when no window of that type is present, so tests can assert that a window
		// is absent.
		return found.isEmpty() ? null : found.get(0);
	}

	private static WindowManager.LayoutParams params(View view) {
		return (WindowManager.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void slowGestureLaunchesItemViaKeyguardOrOpensEditorQuickOneNothing() throws Exception {
		// MAIL goes to wave index 2.
		AppModel.getInstance().setItem(2, app(MAIL), true);
		start();
		WaveView wave = mService.getWaveView();

		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, mid(2), Y);
		assertNotNull(wave.getParent());
		assertTrue(params(wave).y < Y && Y < params(wave).y + params(wave).height);
		// Sliding to the item's centre shows the wave around Y and selects index 2 before any
		// lift.
		assertEquals(2, wave.getSelectedIndex());
		// lifted under 350 ms after the DOWN
		idle(300);
		touch(MotionEvent.ACTION_UP, mid(2), Y);
		// Even a quick lift hides the wave.
		assertNull(wave.getParent());
		assertNull(nextActivity());

		// A hold of exactly 350 ms already counts as slow, so MAIL launches.
		gesture(2, 350);
		assertEquals(MAIL, nextActivity().getComponent());
		assertNull(wave.getParent());

		// A slow gesture onto index 4, where this test put nothing, opens the editor for that
		// index.
		gesture(4, 400);
		Intent edit = nextActivity();
		assertEquals(EditWaveActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(4, edit.getIntExtra("index", -1));

		// With the keyguard locked, the launch goes through DismissKeyguardActivity first. MAIL
		// starts only once that activity has run and USER_PRESENT is broadcast.
		shadowOf(mContext.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		gesture(2, 400);
		Intent dismiss = nextActivity();
		assertEquals(DismissKeyguardActivity.class.getName(), dismiss.getComponent().getClassName());
		Robolectric.buildActivity(DismissKeyguardActivity.class, dismiss).setup();
		mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		assertEquals(MAIL, nextActivity().getComponent());
	}

	@Test
	public void launchDistanceAndReleaseNearTheStart() throws Exception {
		// MAIL goes to index 1, which the lift points used below fall on.
		AppModel.getInstance().setItem(1, app(MAIL), true);
		start();
		WaveView wave = mService.getWaveView();

		// 0.3 of the shorter side: 96 px
		touch(MotionEvent.ACTION_DOWN, 5, Y);
		// 95 px is under the 96 px launch distance (0.3 × 320), so the wave stays hidden.
		touch(MotionEvent.ACTION_MOVE, 5 + 95, Y);
		assertNull(wave.getParent());
		// 97 px passes 96, so the wave appears.
		touch(MotionEvent.ACTION_MOVE, 5 + 97, Y);
		assertNotNull(wave.getParent());
		// lifting within 0.2 of the shorter side (64 px) of the start launches nothing
		touch(MotionEvent.ACTION_MOVE, 5 + 63, Y);
		idle(400);
		touch(MotionEvent.ACTION_UP, 5 + 63, Y);
		// Coming back to 63 px from the start, under 64 px (0.2 × 320), cancels the launch even
		// after a slow 400 ms hold.
		assertNull(nextActivity());
		assertNull(wave.getParent());

		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, 5 + 97, Y);
		// 65 px is just past 64 px, so the same slow lift now launches the item under it.
		touch(MotionEvent.ACTION_MOVE, 5 + 65, Y);
		idle(400);
		touch(MotionEvent.ACTION_UP, 5 + 65, Y);
		assertEquals(MAIL, nextActivity().getComponent());
	}

	@Test
	public void folderOpensOnSwipeUpClosesOnSwipeDownAndLaunchesItsItem() throws Exception {
		// A folder holding MAIL and then MAPS is placed at index 3.
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app(MAIL));
		folder.addItem(app(MAPS));
		AppModel.getInstance().setItem(3, folder, true);
		start();
		int x = mid(3);

		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, x, Y);
		touch(MotionEvent.ACTION_MOVE, x, Y);
		touch(MotionEvent.ACTION_MOVE, x, Y - 19);
		assertNull(window(FolderView.class));
		// 20 dp (20 px here) up from where the upward swipe began
		touch(MotionEvent.ACTION_MOVE, x, Y - 39);
		FolderView view = window(FolderView.class);
		assertNotNull(view);

		touch(MotionEvent.ACTION_MOVE, x, Y - 29);
		touch(MotionEvent.ACTION_MOVE, x, Y - 9);
		// Moving back down closes the folder window.
		assertNull(view.getParent());

		touch(MotionEvent.ACTION_MOVE, x, Y - 19);
		touch(MotionEvent.ACTION_MOVE, x, Y - 39);
		// Swiping up again re-adds the same FolderView instance rather than a new one.
		assertNotNull(view.getParent());
		// Runs the pending looper work, so the folder's children are laid out before they are
		// measured below.
		ShadowLooper.idleMainLooper();

		// Child 1 is MAPS, the second item added to the folder.
		View maps = ((ViewGroup) view.findViewById(R.id.items)).getChildAt(1);
		int[] location = new int[2];
		maps.getLocationOnScreen(location);
		int mapsX = location[0] + maps.getWidth() / 2;
		// While the folder is open, horizontal position selects among its items; the label shows
		// "Map".
		touch(MotionEvent.ACTION_MOVE, mapsX, Y - 39);
		assertEquals("Map", ((TextView) view.findViewById(R.id.selected_item_label)).getText().toString());
		idle(400);
		// After a slow lift, MAPS launches and the folder window is removed.
		touch(MotionEvent.ACTION_UP, mapsX, Y - 39);
		assertEquals(MAPS, nextActivity().getComponent());
		assertNull(view.getParent());
	}

	/**
	 * Binds widget id 7 with a 200 × 100 minimum size, and puts a WidgetWaveItem with the same id
	 * and size at index.
	 */
	private void addWidget(int index) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock.Clock");
		info.minWidth = 200;
		info.minHeight = 100;
		shadowOf(AppWidgetManager.getInstance(mContext)).addBoundWidget(7, info);
		WidgetWaveItem widget = new WidgetWaveItem();
		widget.setAppWidgetId(7);
		widget.setLabel("Clock");
		widget.setMinSize(info.minWidth, info.minHeight);
		AppModel.getInstance().setItem(index, widget, true);
	}

	@Test
	public void hoveredWidgetShowsAfterHoverTimeGluesOnLiftAndCloses() throws Exception {
		addWidget(4);
		start();

		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, mid(4), Y);
		touch(MotionEvent.ACTION_MOVE, mid(4), Y);
		// Hovering 499 ms shows nothing; the widget window appears once the hover reaches 500 ms.
		idle(499);
		assertNull(window(AppWidgetHostView.class));
		idle(1);
		AppWidgetHostView widget = window(AppWidgetHostView.class);
		assertEquals(7, widget.getAppWidgetId());
		// The window's width is the provider's minWidth of 200.
		assertEquals(200, params(widget).width);

		touch(MotionEvent.ACTION_UP, mid(4), Y);
		// The lift's follow-up reaches the service as commands it sent itself, so they are
		// delivered before the windows are checked.
		deliverCommands();
		assertNull(mService.getWaveView().getParent());
		// After the lift, the wave is gone but the widget stays, together with an ImageButton
		// window used to close it.
		assertNotNull(widget.getParent());
		ImageButton close = window(ImageButton.class);
		assertNotNull(close);

		// The close button removes both the widget window and itself.
		close.performClick();
		assertNull(widget.getParent());
		assertNull(close.getParent());
	}

	@Test
	public void widgetLeftBeforeHoverTimeNeverShowsAndLiftBeforeItGluesAtOnce() throws Exception {
		addWidget(4);
		start();

		touch(MotionEvent.ACTION_DOWN, 5, Y);
		touch(MotionEvent.ACTION_MOVE, mid(4), Y);
		touch(MotionEvent.ACTION_MOVE, mid(4), Y);
		idle(300);
		// The pointer leaves after 300 ms, which is under the 500 ms hover time, so even after
		// another 1000 ms no widget is shown.
		touch(MotionEvent.ACTION_MOVE, mid(2), Y);
		idle(1000);
		assertNull(window(AppWidgetHostView.class));

		touch(MotionEvent.ACTION_MOVE, mid(4), Y);
		idle(100);
		// Lifting on the widget after only 100 ms glues it at once, together with its close
		// button.
		touch(MotionEvent.ACTION_UP, mid(4), Y);
		assertNotNull(window(AppWidgetHostView.class));
		assertNotNull(window(ImageButton.class));
		// the pending show was dropped: no second widget window later
		idle(1000);
		assertEquals(1, windows(AppWidgetHostView.class).size());
	}

	@Test
	public void longPressStartsActionOrMovesTheAreaAndSavesItsPlace() throws Exception {
		// MAIL is registered only as an activity; the long-press preference holds "action:"
		// followed by its flattened component.
		shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(MAIL);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("longPressAction", "action:" + MAIL.flattenToString()).commit();
		start();
		touch(MotionEvent.ACTION_DOWN, 5, Y);
		// Holding the press for 1500 ms without moving starts the configured action.
		idle(1500);
		assertEquals(MAIL, nextActivity().getComponent());
		touch(MotionEvent.ACTION_UP, 5, Y);
		// a press the system cancels is no long press
		touch(MotionEvent.ACTION_DOWN, 5, Y);
		// A cancelled press followed by the same 1500 ms starts nothing.
		touch(MotionEvent.ACTION_CANCEL, 5, Y);
		idle(1500);
		assertNull(nextActivity());

		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("longPressAction", "move").commit();
		// The changed preference takes effect only after the refresh command is delivered.
		mService.onStartCommand(PelleTecService.getCommandIntent(mContext,
				PelleTecService.COMMAND_REFRESH_LONG_PRESS_ACTION), 0, 2);
		View area = mService.getGestureArea();
		touch(MotionEvent.ACTION_DOWN, 5, Y);
		idle(1500);
		// In move mode the area dims what is behind it and shows a toast saying "Drag to move".
		assertTrue((params(area).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
		assertEquals("Drag to move", ShadowToast.getTextOfLatestToast());

		touch(MotionEvent.ACTION_MOVE, 5, 100);
		// Dragging to y = 100 moves the area so that it covers that row.
		assertTrue(params(area).y <= 100 && 100 <= params(area).y + params(area).height);
		touch(MotionEvent.ACTION_UP, 5, 100);
		assertEquals(0, params(area).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The lift ends move mode by clearing the dim, and the area's position in percent becomes
		// the saved gesture area offset.
		assertEquals(mService.getGestureArea().getLocationInPercent(), AppConfig.getGestureAreaOffset(), 0f);

		// back in the standard mode: the next gesture is armed where it starts, on the moved area
		touch(MotionEvent.ACTION_DOWN, 5, 60);
		// 55 px from the new start is under 96 px, so the wave stays hidden; 145 px passes 96 px
		// and shows it.
		touch(MotionEvent.ACTION_MOVE, 60, 60);
		assertNull(mService.getWaveView().getParent());
		touch(MotionEvent.ACTION_MOVE, 150, 60);
		assertNotNull(mService.getWaveView().getParent());
	}

	@Test
	public void broadcastsCommandAndLandscapeHideAndShowTheArea() throws Exception {
		// Landscape disabling is turned on before start, so it applies to the configuration
		// changes later in the test.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("disableInLandscape", true).commit();
		start();
		View area = mService.getGestureArea();
		assertNotNull(area.getParent());

		// The DISABLE and ENABLE broadcasts remove and then re-add the gesture area window.
		mContext.sendBroadcast(new Intent("com.pelletec.DISABLE"));
		ShadowLooper.idleMainLooper();
		assertNull(area.getParent());
		mContext.sendBroadcast(new Intent("com.pelletec.ENABLE"));
		ShadowLooper.idleMainLooper();
		assertNotNull(area.getParent());

		// The command's extra value 0 disables the area and shows the disabled message in the icon
		// toast; 1 enables it again.
		mService.onStartCommand(PelleTecService.getCommandIntent(mContext,
				PelleTecService.COMMAND_ENABLE_DISABLE, 0), 0, 2);
		assertNull(area.getParent());
		// The message is read from the toast_message view that ToastUtils fills in.
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
		assertEquals(mContext.getString(R.string.wave_launcher_disabled), message.getText().toString());
		mService.onStartCommand(PelleTecService.getCommandIntent(mContext,
				PelleTecService.COMMAND_ENABLE_DISABLE, 1), 0, 3);
		assertNotNull(area.getParent());

		// Switching to landscape removes the area because of the preference, and switching back to
		// portrait restores it.
		RuntimeEnvironment.setQualifiers("+land");
		mService.onConfigurationChanged(mContext.getResources().getConfiguration());
		assertNull(area.getParent());
		RuntimeEnvironment.setQualifiers("+port");
		mService.onConfigurationChanged(mContext.getResources().getConfiguration());
		assertNotNull(area.getParent());
	}

	/** Delivers BOOT_COMPLETED to the receivers the manifest declares for it, as Android does. */
	private void boot() throws Exception {
		// Each receiver is built by class name through its no-argument constructor and has
		// onReceive called directly.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		for (ResolveInfo info : mContext.getPackageManager().queryBroadcastReceivers(boot, 0))
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(mContext, boot);
	}

	@Test
	public void bootStartsTheServiceOnlyWhenEnabledOnStartup() throws Exception {
		// With default preferences, boot starts the service; once enableOnStartup is false, it
		// starts nothing.
		boot();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PelleTecService.class.getName(), started.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("enableOnStartup", false).commit();
		boot();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
