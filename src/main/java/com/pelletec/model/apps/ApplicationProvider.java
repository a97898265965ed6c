/*
 * Keeps one shared list of launchable activities for the whole process; init must run before
 * getInstance returns anything but null. load starts an AsyncTask only when none is running, so
 * any number of addListener, onCreate or refresh calls share one load. The task reports progress
 * and the finished list to every listener on the UI thread. refresh and onDestroy cancel a running
 * task and clear the list; a cancelled task never delivers its result, because AsyncTask skips
 * onPostExecute after cancel.
 */
package com.pelletec.model.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the launchable activities off the UI thread and hands the list to its listeners. A
 * listener added after loading gets the list at once.
 */
public class ApplicationProvider {
	private static final String TAG = "ApplicationProvider";

	public static final int STATE_LOADING = 0;
	public static final int STATE_LOADED = 1;

	public interface ApplicationProviderListener {
		/**
		 * state is STATE_LOADED with the list, or STATE_LOADING.
		 */
		void onApplicationProviderStateChanged(int state, ArrayList<AppDescriptor> appList);

		void onApplicationProviderProgressChanged(int percent);
	}

	/**
	 * Null until init; each init call replaces the provider, and with it the old list and
	 * listeners.
	 */
	private static ApplicationProvider sInstance = null;

	private Context mContext;
	private ArrayList<ApplicationProviderListener> mListeners = new ArrayList<ApplicationProviderListener>();
	/**
	 * Null means not loaded yet or dropped; only onPostExecute sets it to a list.
	 */
	private ArrayList<AppDescriptor> mAppList = null;
	/**
	 * Non-null while a load is running; load checks it to avoid starting a second task.
	 */
	private LoaderTask mLoaderTask = null;

	private ApplicationProvider(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new ApplicationProvider(context);
	}

	public static ApplicationProvider getInstance() {
		return sInstance;
	}

	/**
	 * Called when the service starts: loads the list ahead of its first use.
	 */
	public void onCreate(Context context) {
		if (mAppList == null) {
			load();
		}
	}

	/**
	 * Called when the service stops: drops the list and the listeners.
	 */
	public void onDestroy(Context context) {
		if (mLoaderTask != null) {
			// cancel(false) does not interrupt the thread; the loop in doInBackground stops at its
			// next isCancelled check.
			mLoaderTask.cancel(false);
			mLoaderTask = null;
		}
		mAppList = null;
		mListeners.clear();
	}

	public void addListener(ApplicationProviderListener listener) {
		// A repeated add is not stored twice, but the listener is still told the current state on
		// every call.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		if (mAppList != null) {
			listener.onApplicationProviderStateChanged(STATE_LOADED, mAppList);
		} else {
			listener.onApplicationProviderStateChanged(STATE_LOADING, null);
			// Does nothing if a load is already running, so this listener waits for that load's
			// result.
			load();
		}
	}

	public void removeListener(ApplicationProviderListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Drops the current list and loads it again.
	 */
	public void refresh() {
		if (mLoaderTask != null) {
			mLoaderTask.cancel(false);
			mLoaderTask = null;
		}
		mAppList = null;
		// Iterates over a copy so a listener may add or remove listeners inside its callback
		// without a ConcurrentModificationException.
		for (ApplicationProviderListener listener : new ArrayList<ApplicationProviderListener>(mListeners)) {
			listener.onApplicationProviderStateChanged(STATE_LOADING, null);
		}
		load();
	}

	public AppIconsLoaderTask startIconsLoaderTask(ArrayList<AppDescriptor> appList, BaseAdapter adapter) {
		// The icon task uses the context given to init and starts at once; the caller gets the
		// running task back.
		AppIconsLoaderTask task = new AppIconsLoaderTask(mContext, appList, adapter, null);
		task.execute();
		return task;
	}

	private void load() {
		if (mLoaderTask == null) {
			mLoaderTask = new LoaderTask();
			mLoaderTask.execute();
		}
	}

	/**
	 * Reads label and last update time of every launchable activity, reporting the percent done.
	 */
	private class LoaderTask extends AsyncTask<Void, Integer, ArrayList<AppDescriptor>> {

		@Override
		protected ArrayList<AppDescriptor> doInBackground(Void... params) {
			ArrayList<AppDescriptor> appList = new ArrayList<AppDescriptor>();
			try {
				PackageManager pm = mContext.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
				int count = activities.size();
				// With no activities the loop never runs, so the division on the progress line
				// never divides by zero.
				for (int i = 0; i < count && !isCancelled(); i++) {
					ResolveInfo ri = activities.get(i);
					AppDescriptor desc = new AppDescriptor(ri);
					desc.displayName = ri.loadLabel(pm).toString();
					try {
						// If the package cannot be found, lastModified keeps its default and the
						// descriptor is still added.
						desc.lastModified = pm.getPackageInfo(ri.activityInfo.packageName, 0).lastUpdateTime;
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
					}
					appList.add(desc);
					// Percent of activities read; for example, with 3 activities this reports 33,
					// 66 and then 100.
					publishProgress((i + 1) * 100 / count);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
			return appList;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			for (ApplicationProviderListener listener : new ArrayList<ApplicationProviderListener>(mListeners)) {
				listener.onApplicationProviderProgressChanged(values[0]);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<AppDescriptor> appList) {
			// Cleared before the callbacks so that a listener calling refresh from inside them can
			// start a new load.
			mLoaderTask = null;
			mAppList = appList;
			for (ApplicationProviderListener listener : new ArrayList<ApplicationProviderListener>(mListeners)) {
				listener.onApplicationProviderStateChanged(STATE_LOADED, mAppList);
			}
		}
	}
}
