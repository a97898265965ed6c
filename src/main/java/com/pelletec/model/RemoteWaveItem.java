/*
 * A folder whose contents come from a plugin. Loading its data broadcasts ACTION_UPDATE_REQUEST
 * with mId instead of resolving an intent, and it reports itself as remote and non-editable.
 */
package com.pelletec.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteWaveItem extends FolderWaveItem {

	private static final String TAG = "RemoteWaveItem";
	
	private String mId;
	
	public RemoteWaveItem() {
		super();
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return true;
	}
	
	@Override
	public void loadInternalData(Context context) {
		Log.i(TAG, "Sending " + PluginsConst.Broadcast.ACTION_UPDATE_REQUEST + " to: " + mId);
		
		Intent intent = new Intent(PluginsConst.Broadcast.ACTION_UPDATE_REQUEST);
		intent.putExtra(PluginsConst.Response.Item.ID, mId);
		context.sendBroadcast(intent);
	}
	
	@Override
	public int addItem(WaveItem item) {
		Log.d(TAG, "Adding item " + item.getLabel() + " to RemoteWaveItem");
		return super.addItem(item);
	}
}
