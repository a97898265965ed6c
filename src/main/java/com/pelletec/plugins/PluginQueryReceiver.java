/*
 * register listens for the response action and queryRemotePlugins broadcasts the query, so
 * register must run first or early answers are lost. Each response broadcast becomes one remote
 * descriptor passed to the container's addItem; repeated answers are not filtered here. unregister
 * must be called with a context on which register ran.
 */
package com.pelletec.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelletec.model.PluginsConst;
import com.pelletec.model.apps.AppDescriptor;

/**
 * Asks the installed plugins to introduce themselves, and hands each answer to the container as a
 * remote descriptor.
 */
public class PluginQueryReceiver extends BroadcastReceiver {
	private static final String TAG = "PluginQueryReceiver";

	private AppDescriptor.IAppDescriptorContainer mContainer;

	public PluginQueryReceiver(AppDescriptor.IAppDescriptorContainer container) {
		mContainer = container;
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE));
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public void queryRemotePlugins(Context context) {
		context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AppDescriptor desc = new AppDescriptor(intent.getStringExtra(PluginsConst.Response.Item.NAME),
					intent.getParcelableExtra(PluginsConst.Response.Item.ICON));
			desc.id = intent.getStringExtra(PluginsConst.Response.Item.ID);
			// An answer without the folder flag counts as a folder.
			desc.isFolder = intent.getBooleanExtra(PluginsConst.Response.Item.IS_FOLDER, true);
			desc.isRemote = true;
			mContainer.addItem(desc);
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
