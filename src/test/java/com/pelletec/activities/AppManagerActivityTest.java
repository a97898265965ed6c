/*
 * Robolectric tests of AppManagerActivity, a grid drawer of installed apps, and of
 * AppManagerSettingsActivity. Before each test, three fake launcher apps are installed and every
 * AsyncTask is captured in a list instead of being run. Tests therefore decide when the loader and
 * icon tasks run on real worker threads and when their main-looper posts are delivered. The grid's
 * labels, dialogs, toasts and started intents are then checked for loading, sorting, launching,
 * the long-press menu and the colour preset.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app drawer lists, sorts, launches, uninstalls and refreshes the installed apps; its
 * settings colour its background.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

	/** AsyncTasks the app starts wait here until runTasks. */
	private final List<Runnable> mTasks = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		// Every executed AsyncTask runnable lands in mTasks; none runs until runTasks is called or
		// a test removes one.
		ShadowPausedAsyncTask.overrideExecutor(mTasks::add);
		// Names and update times give different orders: by name Alpha, beta, Gamma (ignoring case,
		// since beta is lowercase), and by newest date Alpha 3000, Gamma 2000, beta 1000.
		install("com.example.alpha", "Alpha", 3000);
		install("com.example.beta", "beta", 1000);
		install("com.example.gamma", "Gamma", 2000);
	}

	/** Installs an app with a launcher activity, a label, an icon and its update time. */
	private static void install(String pkg, String label, long updated) {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.lastUpdateTime = updated;
		pm.installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		// Icon id 7 is reused in every package because the drawable lookup below is keyed by
		// package and id.
		pm.addActivityIfNotPresent(component).icon = 7;
		pm.addDrawableResolution(pkg, 7, new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** Runs the queued AsyncTasks, each on a worker thread, and delivers what they posted. */
	private void runTasks() throws InterruptedException {
		// Idles first so posts already queued run; they may queue more tasks.
		shadowOf(Looper.getMainLooper()).idle();
		while (!mTasks.isEmpty()) {
			// Each task runs on its own thread and is joined before the looper is idled. Tasks
			// queued by delivered results, such as icon loading after the list, are picked up by
			// the same loop.
			Thread thread = new Thread(mTasks.remove(0));
			thread.start();
			thread.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static GridView grid(AppManagerActivity activity) {
		// The grid is the first child of the content view.
		return (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String labels(GridView grid) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Builds a fresh cell for each position from the adapter, whatever the grid has laid
			// out.
			View cell = grid.getAdapter().getView(i, null, grid);
			sb.append(((TextView) cell.findViewById(R.id.label)).getText()).append(',');
		}
		return sb.toString();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Fills a RoboMenu through onCreateOptionsMenu and selects the item whose title matches the
	 * string, then runs what the selection posted.
	 */
	private static void clickMenu(AppManagerActivity activity, int titleId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
				activity.onMenuItemSelected(0, menu.getItem(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message))
				.getText().toString();
	}

	@Test
	public void drawerLoadsAppsWithProgressAndClickLaunchesAndCloses() throws Exception {
		// Gamma's icon is no bitmap, as vector and adaptive icons are
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addDrawableResolution("com.example.gamma", 7, EditWaveActivityTest.shape(4));
		AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		GridView grid = grid(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading apps…", message(dialog));
		// Before any task runs, the dialog shows the plain loading text and the grid is empty.
		assertEquals(0, grid.getAdapter().getCount());

		// the list loads on a worker thread; its first progress report reaches the dialog
		Thread loader = new Thread(mTasks.remove(0));
		loader.start();
		loader.join();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("(25%) Loading apps…", message(dialog));
		assertTrue(dialog.isShowing());

		// The remaining posts close the dialog and fill the grid, and then the queued icon task
		// runs.
		runTasks();
		assertFalse(dialog.isShowing());
		// PelleTec, the app under test, is listed among the installed apps.
		assertEquals("Alpha,beta,Gamma,PelleTec,", labels(grid));
		View cell = grid.getAdapter().getView(2, null, grid);
		// the icons load after the list, on a worker thread too
		assertEquals(4, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.icon)).getDrawable())
				.getBitmap().getWidth());

		// Position 2 is Gamma in name order; the launch uses NEW_TASK and the launcher category,
		// and the drawer finishes.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.gamma", "com.example.gamma.Main"), launch.getComponent());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuSortsByNameAndDateBothWaysSavesAndRefreshReloads() throws Exception {
		AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		runTasks();
		GridView grid = grid(activity);

		// Key and direction are separate choices. Choosing by date after Z to A gives newest
		// first, and choosing ascending while by date gives oldest first.
		clickMenu(activity, R.string.menu_sort_descending);
		assertEquals("PelleTec,Gamma,beta,Alpha,", labels(grid));
		assertEquals("Sorted by name, Z to A", toast());
		clickMenu(activity, R.string.menu_sort_by_date);
		assertEquals("Alpha,Gamma,beta,PelleTec,", labels(grid));
		assertEquals("Sorted by date, newest first", toast());
		clickMenu(activity, R.string.menu_sort_ascending);
		assertEquals("PelleTec,beta,Gamma,Alpha,", labels(grid));
		assertEquals("Sorted by date, oldest first", toast());
		clickMenu(activity, R.string.menu_sort_alphabetically);
		assertEquals("Alpha,beta,Gamma,PelleTec,", labels(grid));
		assertEquals("Sorted by name, A to Z", toast());
		// By date while ascending leaves date oldest first saved.
		clickMenu(activity, R.string.menu_sort_by_date);

		// a drawer opened later keeps the saved order
		AppManagerActivity again = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		// The new drawer shows the saved order without any queued task being run.
		assertEquals("PelleTec,beta,Gamma,Alpha,", labels(grid(again)));

		// Delta's update time is 500, the lowest of the fake apps, so in oldest-first order it
		// comes just after PelleTec.
		install("com.example.delta", "Delta", 500);
		clickMenu(again, R.string.menu_refresh);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Refresh empties the grid and shows the loading dialog until the tasks run again.
		assertEquals(0, grid(again).getAdapter().getCount());
		runTasks();
		assertFalse(dialog.isShowing());
		assertEquals("PelleTec,Delta,beta,Gamma,Alpha,", labels(grid(again)));
	}

	@Test
	public void longPressMenuOpensUninstallsOrShowsMarket() throws Exception {
		AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		runTasks();
		GridView grid = grid(activity);
		ShadowActivity shadow = shadowOf(activity);
		// The three context-menu entries are tried in turn on the same cell, so their starts pile
		// up in the shadow's queue.
		int[] titles = { R.string.context_menu_open, R.string.context_menu_uninstall,
				R.string.context_menu_show_on_market };
		for (int title : titles) {
			// a long press on "beta" opens the menu headed with its name
			grid.getChildAt(1).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The context menu is the latest AlertDialog, and its title is the app's label.
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("beta", shadowOf(menu).getTitle().toString());
			ListView list = menu.getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Finds the row whose MenuItem title matches the entry and clicks it.
				if (activity.getString(title).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
					list.performItemClick(null, i, i);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the latest start comes first
		Intent market = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market link is keyed by the package name.
		assertEquals("market://details?id=com.example.beta", market.getData().toString());
		Intent uninstall = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The uninstall request uses ACTION_DELETE on a package: URI.
		assertEquals("package:com.example.beta", uninstall.getData().toString());
		Intent open = shadow.getNextStartedActivity();
		assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), open.getComponent());
		// Only the open entry is checked for where it leads, and the drawer is finishing by now.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void colourPresetSetsDrawerBackground() {
		AppManagerSettingsActivity settings = Robolectric.buildActivity(AppManagerSettingsActivity.class).setup().get();
		// row 1, under the "user interface" category: the colour presets; choice 1: black
		settings.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Choice 1 of the colour preset dialog is black.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		AppManagerActivity drawer = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		// A drawer opened afterwards has an opaque black background on its grid.
		assertEquals(0xff000000, ((ColorDrawable) grid(drawer).getBackground()).getColor());
	}
}
