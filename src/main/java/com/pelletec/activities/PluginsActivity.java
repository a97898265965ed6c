/*
 * Shows the installed plugins and marks the featured plugins that are present. On each resume a
 * PluginQueryReceiver is built with this activity as its AppDescriptor container, registered and
 * asked to query remote plugins; addItem puts reported plugins into the installed-plugins
 * category. PluginLoaderTask looks up receivers of the plugin query broadcast and marks each
 * featured preference whose package name matches. Pausing cancels the task and unregisters the
 * receiver, and both are recreated on resume.
 */
package com.pelletec.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.pelletec.R;
import com.pelletec.model.PluginsConst;
import com.pelletec.model.apps.AppDescriptor;
import com.pelletec.plugins.PluginQueryReceiver;

import java.util.HashMap;
import java.util.List;

public class PluginsActivity extends PreferenceActivity
									implements Preference.OnPreferenceClickListener, AppDescriptor.IAppDescriptorContainer {
	private static final String TAG = "PluginsActivity";
	
	private static final String KEY_WHAT_ARE_PLUGINS = "whatArePlugins";
	private static final String KEY_INSTALLED_PLUGINS = "plugins_installed";
	
	private static final String ACTION_GET_FROM_MARKET = "market://details?id=";
	
	private PreferenceCategory mInstalledPlugins;
	private PluginLoaderTask mPluginLoaderTask;
	private PluginQueryReceiver mPluginQueryReceiver;
	
	/**
	 * Featured plugin preferences keyed by package name; the loader looks up the package of each
	 * plugin receiver it finds.
	 */
	private HashMap<String, Preference> mFeaturedPlugins;
	
	public PluginsActivity() {
		mFeaturedPlugins = new HashMap<String, Preference>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.plugins_activity);
		
		findPreference(KEY_WHAT_ARE_PLUGINS).setOnPreferenceClickListener(this);
		
		mInstalledPlugins = (PreferenceCategory)findPreference(KEY_INSTALLED_PLUGINS);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try
		{
			if(mPluginLoaderTask != null && !mPluginLoaderTask.isCancelled()) {
				mPluginLoaderTask.cancel(false);
			}
			// Paired with the register call in onResume, where a fresh receiver is built each
			// time.
			mPluginQueryReceiver.unregister(this);
			mPluginQueryReceiver = null;
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			mPluginQueryReceiver = new PluginQueryReceiver(this);
			mPluginQueryReceiver.register(this);
			mPluginQueryReceiver.queryRemotePlugins(this);
			// An AsyncTask runs only once, so a new one is made on each resume.
			mPluginLoaderTask = new PluginLoaderTask();
			mPluginLoaderTask.execute();
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			String key = preference.getKey();
			if(KEY_WHAT_ARE_PLUGINS.equals(key)) {
				startActivity(new Intent(this, PluginsHelpActivity.class));
			}
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		return true;
	}
	
	
	@Override
	public void addItem(AppDescriptor appDescriptor) {
		try {
			Preference oldItem = mInstalledPlugins.findPreference(appDescriptor.id);
			if(oldItem != null) {
				mInstalledPlugins.removePreference(oldItem);
			}
			
			Preference newItem = new Preference(this);
			newItem.setTitle(appDescriptor.displayName);
			newItem.setKey(appDescriptor.id);
			newItem.setIcon(new BitmapDrawable(getResources(), appDescriptor.icon));
			
			mInstalledPlugins.addPreference(newItem);
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	private class PluginLoaderTask extends AsyncTask<Void, Preference, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				PackageManager packageManager = getPackageManager();
				
				Intent intent = new Intent(PluginsConst.Broadcast.ACTION_QUERY);
				// Plugins are found as broadcast receivers of the query action, not as activities.
				List<ResolveInfo> plugins = packageManager.queryBroadcastReceivers(intent, 0);
				int pLength = plugins.size();
				ActivityInfo activityInfo;
				Preference pref;
				for(int p = 0; p < pLength; p++) {
					activityInfo = plugins.get(p).activityInfo;
					pref = mFeaturedPlugins.get(activityInfo.packageName);
					if(pref != null) {
						//A featured plugin is matched by its package name only; no signature is verified.
						publishProgress(pref);
					}
				}
			}
			catch(Throwable ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Preference... values) {
			// Marks the featured entry as installed and removes its click listener, so clicking it
			// no longer triggers any action.
			values[0].setSummary(R.string.plugin_installed);
			values[0].setOnPreferenceClickListener(null);
		}
	}
}
