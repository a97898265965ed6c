/*
 * Shows launchable apps in a grid whose column count fits the screen width, and launches a tapped
 * app and closes itself. AppsAdapter holds the list. While the activity is resumed it listens to
 * ApplicationProvider, shows a cancelable progress dialog while apps load, and on STATE_LOADED
 * takes the new list, sorts it by the settings in AppDrawerConfig and starts icon loading. A long
 * press opens a context menu to open, uninstall or show the app in the market. The options menu
 * refreshes the provider or changes sort order and type, which are stored in AppDrawerConfig and
 * applied at once.
 */
package com.pelletec.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.pelletec.R;
import com.pelletec.model.AppDrawerConfig;
import com.pelletec.model.apps.AppDescriptor;
import com.pelletec.model.apps.AppIconsLoaderTask;
import com.pelletec.model.apps.ApplicationProvider;
import com.pelletec.ui.apps.GridItemApp;
import com.pelletec.utils.GraphUtils;
import com.pelletec.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity showing all the installed applications.
 */
public class AppManagerActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "AppManagerActivity";

	/**
	 * Item ids for the long-press context menu; onContextItemSelected switches on these same
	 * values.
	 */
	private final static int CONTEXTMENU_LAUNCH = 0;
	private final static int CONTEXTMENU_UNINSTALL = 1;
	private final static int CONTEXTMENU_SHOW_ON_MARKET = 2;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private final static int MENU_REFRESH = 0;
	private final static int MENU_SORT_ASCENDING = 1;
	private final static int MENU_SORT_DESCENDING = 2;
	private final static int MENU_SORT_ALPHABETICALLY = 3;
	private final static int MENU_SORT_BY_INSTALL_DATE = 4;

	private AppsAdapter mAppsAdapter;
	private GridView mAppGrid;

	@Override
	public void finish() {
		super.finish();
		// Zoom-out exit animation, paired with the zoom-in requested in onCreate.
		overridePendingTransition(0, R.anim.zoom_out);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// Requested before super.onCreate so the zoom-in plays as this activity enters.
		overridePendingTransition(R.anim.zoom_in, 0);
		super.onCreate(icicle);

		// Determine the column count based on screen width.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Each cell is the platform icon size plus 20dp of spacing, in pixels; the division then
		// truncates, e.g. a 480px wide screen with 72px icons and 20dp = 30px gives 480 / 102 =
		// 4.7, so 4 columns.
		float cellSize = getResources().getDimension(
				android.R.dimen.app_icon_size)
				+ GraphUtils.dipToPixelsExact(20);
		int columnCount = (int) (dm.widthPixels / cellSize);

		mAppsAdapter = new AppsAdapter(this);
		mAppGrid = new GridView(this);
		mAppGrid.setDrawingCacheEnabled(false);
		mAppGrid.setAlwaysDrawnWithCacheEnabled(false);
		mAppGrid.setScrollingCacheEnabled(false);
		mAppGrid.setNumColumns(columnCount);
		mAppGrid.setAdapter(mAppsAdapter);
		mAppGrid.setBackgroundColor(AppDrawerConfig.getBackgroundColor());
		mAppGrid.setOnItemClickListener(this);
		mAppGrid.setEmptyView(null);

		setContentView(mAppGrid);

		// A long press on a cell opens the menu built in onCreateContextMenu, with an
		// AdapterContextMenuInfo giving the cell's position.
		registerForContextMenu(mAppGrid);
	}

	@Override
	protected void onPause() {
		// Failures in the lifecycle hooks are logged rather than thrown.
		try {
			super.onPause();
			// While paused the adapter closes any loading dialog and stops listening to
			// ApplicationProvider; onResume registers it again.
			mAppsAdapter.onPause();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			mAppsAdapter.onResume();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Launch first, then close the drawer; finish also plays the zoom-out animation.
		launchAppAtIndex(position);
		finish();
	}

	/**
	 * The index is a position in the adapter's current, sorted list, so it must be read before the
	 * list changes.
	 */
	private void launchAppAtIndex(int index) {
		try {
			AppDescriptor appDescriptor = (AppDescriptor) mAppsAdapter
					.getItem(index);

			ActivityInfo activityInfo = appDescriptor.resolveInfo.activityInfo;

			// An explicit MAIN/LAUNCHER intent for the item's activity; NEW_TASK lets it run in
			// its own task, and RESET_TASK_IF_NEEDED resets that task when it is brought to the
			// front.
			Intent launchIntent = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER)
					.setComponent(
							new ComponentName(activityInfo.packageName,
									activityInfo.name))
					.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			startActivity(launchIntent);

		} catch (Exception ex) {
			// A bad index or an activity that cannot be started is only logged, and nothing opens.
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}

	/**
	 * Opens the system uninstall prompt for the item's package through ACTION_DELETE and a
	 * package: URI; the user confirms the removal there.
	 */
	private void uninstallAppAtIndex(int index) {
		try {
			AppDescriptor appDescriptor = (AppDescriptor) mAppsAdapter
					.getItem(index);
			String packageName = appDescriptor.resolveInfo.activityInfo.packageName;

			Intent intent = new Intent(Intent.ACTION_DELETE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("package:" + packageName));

			startActivity(intent);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}

	/**
	 * Opens the item's market details page; if no app handles market: URIs, startActivity throws
	 * and the error is only logged.
	 */
	private void showMarketAtIndex(int index) {
		try {
			AppDescriptor appDescriptor = (AppDescriptor) mAppsAdapter
					.getItem(index);
			String packageName = appDescriptor.resolveInfo.activityInfo.packageName;

			Intent intent = new Intent(Intent.ACTION_VIEW)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(intent);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}

	/**
	 * Opens the grid's context menu and returns true so the long press is consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		openContextMenu(mAppGrid);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			menu.add(0, CONTEXTMENU_LAUNCH, 0, R.string.context_menu_open);
			menu.add(0, CONTEXTMENU_UNINSTALL, 0,
					R.string.context_menu_uninstall);
			menu.add(0, CONTEXTMENU_SHOW_ON_MARKET, 0,
					R.string.context_menu_show_on_market);

			// menuInfo is an AdapterContextMenuInfo because the menu was registered on the
			// GridView; its position picks the header title.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;

			AppDescriptor appDescriptor = (AppDescriptor) mAppsAdapter
					.getItem(position);
			menu.setHeaderTitle(appDescriptor.displayName);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// The menu info carries the position of the long-pressed cell, which indexes the
			// adapter.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			switch (item.getItemId()) {
			case CONTEXTMENU_UNINSTALL:
				uninstallAppAtIndex(info.position);
				break;
			case CONTEXTMENU_LAUNCH:
				launchAppAtIndex(info.position);
				break;
			case CONTEXTMENU_SHOW_ON_MARKET:
				showMarketAtIndex(info.position);
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		// Every path ends here, including unknown ids and exceptions, so the drawer closes after
		// any context choice.
		finish();
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
		menu.add(0, MENU_SORT_ASCENDING, 0, R.string.menu_sort_ascending);
		menu.add(0, MENU_SORT_DESCENDING, 0, R.string.menu_sort_descending);
		menu.add(0, MENU_SORT_ALPHABETICALLY, 0,
				R.string.menu_sort_alphabetically);
		menu.add(0, MENU_SORT_BY_INSTALL_DATE, 0, R.string.menu_sort_by_date);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem aItem) {
		try {
			switch (aItem.getItemId()) {
			case MENU_REFRESH:
				// Only asks the provider to reload; the new list reaches the adapter later through
				// onApplicationProviderStateChanged.
				ApplicationProvider.getInstance().refresh();
				break;
			case MENU_SORT_ASCENDING:
				// Each sort item changes one setting and re-sorts with both current settings, so
				// order and type combine.
				AppDrawerConfig.setSortAscending(true);
				updateSorting();
				break;
			case MENU_SORT_DESCENDING:
				AppDrawerConfig.setSortAscending(false);
				updateSorting();
				break;
			case MENU_SORT_ALPHABETICALLY:
				AppDrawerConfig.setSortType(AppDrawerConfig.SortType.ALPHABETICALLY);
				updateSorting();
				break;
			case MENU_SORT_BY_INSTALL_DATE:
				AppDrawerConfig.setSortType(AppDrawerConfig.SortType.LAST_MODIFIED);
				updateSorting();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		return true;
	}

	private void updateSorting() {
		// Any sort type other than ALPHABETICALLY sorts by date.
		boolean alphabetical = AppDrawerConfig.getSortType().equals(
				AppDrawerConfig.SortType.ALPHABETICALLY);
		boolean ascending = AppDrawerConfig.getSortAscending();
		mAppsAdapter.sortAppList(alphabetical, ascending);

		// The toast names the combined setting, e.g. date type with ascending false shows
		// sorting_by_date_descending.
		int stringId;
		if (alphabetical) {
			stringId = ascending ? R.string.sorting_alphabetically_ascending
					: R.string.sorting_alphabetically_descending;
		} else {
			stringId = ascending ? R.string.sorting_by_date_ascending
					: R.string.sorting_by_date_descending;
		}
		ToastUtils.show(this, getString(stringId), R.drawable.ic_notification,
				Gravity.TOP, false);
	}

	/**
	 * The app adapter for the apps grid view.
	 */
	private class AppsAdapter extends BaseAdapter implements
			ApplicationProvider.ApplicationProviderListener {

		private static final String TAG = "AppsAdapter";

		/**
		 * What the grid shows: the provider's list is assigned here on load, and the list is
		 * cleared while loading.
		 */
		private ArrayList<AppDescriptor> mAppList;
		/**
		 * Shown for any descriptor whose icon is null.
		 */
		private Bitmap mDefaultIcon;
		/**
		 * The running icon loader, cancelled before a new list replaces mAppList.
		 */
		private AppIconsLoaderTask mIconLoaderTask;
		private Context mContext;
		/**
		 * Non-null only while the loading dialog is showing; dismissUpdateDialog resets it.
		 */
		private ProgressDialog mUpdateDialog;
		private String mLoadingApps;

		public AppsAdapter(Context aContext) {
			mAppList = new ArrayList<AppDescriptor>();
			mDefaultIcon = GraphUtils.loadBitmap(aContext, android.R.drawable.sym_def_app_icon);
			mIconLoaderTask = null;
			mContext = null;
			mUpdateDialog = null;

			mContext = aContext;
			mLoadingApps = aContext.getString(R.string.loading_apps);
		}

		/**
		 * Picks the alphabetical or last-modified comparator and, for descending order, wraps it
		 * in DescendingComparator. It sorts mAppList in place and then redraws the grid.
		 */
		public void sortAppList(boolean alphabetical, boolean ascending) {
			Comparator<AppDescriptor> comparator = alphabetical ? new AppDescriptor.AlphabeticalComparator()
					: new AppDescriptor.LastModifiedComparator();
			comparator = ascending ? comparator
					: new AppDescriptor.DescendingComparator(comparator);
			Collections.sort(mAppList, comparator);
			notifyDataSetChanged();
		}

		public void onResume() {
			// Registered only between onResume and onPause, so provider callbacks do not arrive
			// while paused.
			ApplicationProvider.getInstance().addListener(this);
		}

		public void onPause() {
			dismissUpdateDialog();
			ApplicationProvider.getInstance().removeListener(this);
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is re-sorted.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when the grid passes one, otherwise builds a new
			// GridItemApp.
			GridItemApp app = (GridItemApp) convertView;

			if (convertView == null) {
				app = new GridItemApp(mContext);
			}

			AppDescriptor appDescriptor = mAppList.get(position);
			app.setLabel(appDescriptor.displayName);
			app.setIcon(appDescriptor.icon == null ? mDefaultIcon
					: appDescriptor.icon);
			return app;
		}

		public void onApplicationProviderStateChanged(int state,
				ArrayList<AppDescriptor> appList) {
			Log.d(TAG, "onApplicationProviderStateChanged: " + state);

			try {
				// On STATE_LOADED: stop the old icon loader, take the new list, sort it, start
				// icons for it and close the dialog. Any other state empties the grid and shows
				// the loading dialog.
				if (state == ApplicationProvider.STATE_LOADED) {
					stopIconLoaderTask();

					mAppList = appList;

					boolean alphabetical = AppDrawerConfig.getSortType()
							.equals(AppDrawerConfig.SortType.ALPHABETICALLY);
					boolean ascending = AppDrawerConfig.getSortAscending();
					sortAppList(alphabetical, ascending);

					// Started after sorting, so the loader gets the list in display order; the
					// adapter is passed as its listener.
					mIconLoaderTask = ApplicationProvider.getInstance()
							.startIconsLoaderTask(mAppList, this);

					dismissUpdateDialog();
				} else {
					mAppList.clear();
					notifyDataSetChanged();

					Log.d(TAG, "Showing update dialog...");
					// Indeterminate and cancelable; cancelling closes the dialog and finishes the
					// activity.
					mUpdateDialog = ProgressDialog.show(mContext, "",
							mLoadingApps, true, true);
					mUpdateDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									dismissUpdateDialog();
									finish();
								}

							});
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
		}

		@Override
		public void onApplicationProviderProgressChanged(int percent) {
			if (mUpdateDialog != null) {
				// For example, 42 gives "(42%) " followed by the loading text.
				mUpdateDialog.setMessage("(" + percent + "%) " + mLoadingApps);
			}
		}
		
		private void dismissUpdateDialog() {
			if (mUpdateDialog != null) {
				Log.d(TAG, "Dismissing update dialog.");
				mUpdateDialog.dismiss();
				// Cleared so later calls do nothing and progress updates no longer touch the
				// closed dialog.
				mUpdateDialog = null;
			}
		}
		
		private void stopIconLoaderTask() {
			if (mIconLoaderTask != null) {
				// Requests cancellation only; the field keeps the old task until the next load
				// replaces it.
				mIconLoaderTask.cancel(true);
			}
		}
	}
}
