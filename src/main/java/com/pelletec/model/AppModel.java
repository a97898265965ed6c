/*
 * Process-wide holder of the wave items, created by init and fetched with getInstance, which
 * throws until init has run. It sizes its item array from AppConfig's count, fills the array from
 * DataStore and writes it back through save. A second array, mAllItems, holds the same item
 * references and is updated or rebuilt whenever slots change. Items leaving a slot get
 * onBeforeDelete so they can release resources.
 */
package com.pelletec.model;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.pelletec.DataStore;
import com.pelletec.R;

import java.util.HashMap;

public class AppModel {
	private static final String TAG = "PelleTec.AppModel";
	private Context mContext;			
	private WaveItem[] mUserApps = null;
	/**
	 * Separate array with the same references as mUserApps; setItem and clearWaveItems update
	 * both, and resizing rebuilds it.
	 */
	private WaveItem[] mAllItems = null;
	private int mNumUserApps;
	private int mWaveTouchPoint = 0;
	private HashMap<String, ComponentName> mExcludedItems = new HashMap<String, ComponentName>();

	/** In milliseconds */
	private int mWidgetHoverTime;
		
	public int getWidgetHoverTime() {
		return mWidgetHoverTime;
	}

	public void setWidgetHoverTime(int widgetHoverTime) {
		this.mWidgetHoverTime = widgetHoverTime;
	}
				
	private void rebuildAllItemsCopy()
	{		
		// Copies references, not items, so both arrays share WaveItem objects; this assumes
		// mUserApps already has mNumUserApps slots.
		mAllItems = new WaveItem[mNumUserApps];
		System.arraycopy(mUserApps, 0, mAllItems, 0, mNumUserApps);						
	}
	
	private AppModel(Context context) {		
		mContext = context;
		// Reads through AppConfig, so AppConfig.init must have run before AppModel.init.
		mWidgetHoverTime = AppConfig.getWidgetHoverTime();
		load();			
		// Must follow load, which allocates and fills the array that this copies.
		rebuildAllItemsCopy();		
 	}

	// /////////////////////////////////////////////////////////////////////
	// Private static data members
	// /////////////////////////////////////////////////////////////////////

	private static AppModel sInstance = null;

	// /////////////////////////////////////////////////////////////////////
	// Public static methods
	// /////////////////////////////////////////////////////////////////////

	public final static AppModel getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("Init not called");
		return sInstance;
	}

	public static void init(Context context) {		
		// Each call builds a new instance and reloads from DataStore, replacing any earlier
		// instance.
		sInstance = new AppModel(context);
	}

	// /////////////////////////////////////////////////////////////////////
	// Instance methods
	// /////////////////////////////////////////////////////////////////////

	private synchronized void load() {			
		mNumUserApps = AppConfig.getNumUserApps();
		mUserApps = new WaveItem[mNumUserApps];		
		DataStore.load(mContext, mUserApps);						
	}

	public synchronized WaveItem[] getUserWaveItems() {		
		return mUserApps;
	}

	public synchronized WaveItem[] getAllWaveItemsCopy() {
		return mAllItems;
	}
		
	public synchronized void setItem(int index, WaveItem userApp,
			boolean allocatedNew) {										
		// When the caller allocated a new item, the item being replaced gets onBeforeDelete first;
		// otherwise it is simply overwritten.
		if (allocatedNew)
			deleteWaveItem(mUserApps[index]);
		
		mUserApps[index] = userApp;
		mAllItems[index] = userApp;
	}

	public synchronized WaveItem getUserWaveItemAt(int index) {		
		return mUserApps[index];
	}

	public synchronized void clearWaveItems() {		
		int numItems = mNumUserApps;

		for (int i = 0; i < numItems; ++i) {
			deleteWaveItem(mUserApps[i]);
			// Each slot gets a fresh WaveItem after its old item is deleted, and the mirror array
			// receives the same object.
			mUserApps[i] = new WaveItem();
			mAllItems[i] = mUserApps[i];
		}
	}
	
	private void deleteWaveItem(WaveItem app)
	{
		// Null slots are skipped, and an exception from onBeforeDelete is logged and swallowed so
		// that loops over slots keep going.
		if (app != null)
			try
			{
				app.onBeforeDelete();
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
	}

	public synchronized boolean save() {		
		return DataStore.save(mContext, mUserApps);
	}

	public synchronized int getNumUserApps() {
		return mNumUserApps;
	}

	public synchronized void setNumUserApps(int numUserApps) {

		if (numUserApps < mNumUserApps) { // Need to delete apps so that any
			// resources are properly handled
			for (int i = numUserApps; i < mNumUserApps; ++i)
				deleteWaveItem(mUserApps[i]);
		}

		WaveItem[] tempUserApps = new WaveItem[numUserApps];

		// Example: going from 6 to 4 deletes items 4 and 5 and copies slots 0–3; going from 6 to 8
		// copies all 6 and fills slots 6 and 7 with new WaveItems. Either way mAllItems is
		// rebuilt.
		final int numCopy = Math.min(numUserApps, mNumUserApps);
		System.arraycopy(mUserApps, 0, tempUserApps, 0, numCopy);

		mUserApps = tempUserApps;

		for (int i = mNumUserApps; i < numUserApps; ++i)
			mUserApps[i] = new WaveItem();

		mNumUserApps = numUserApps;

		rebuildAllItemsCopy();
	}

	/**
	 * Saves the current list of wave items.
	 */
	public boolean saveAndNotify() {
		// Shows a long toast on failure and returns true only when DataStore.save reports success.
		boolean errorOccurred = !save();				
		if (errorOccurred)
			Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_LONG)
					.show();
		return !errorOccurred;
	}

	/**
	 * Compares two components by package name only.
	 */
	private boolean componentsEqual(ComponentName c1, ComponentName c2) {
		String packageName1 = c1.getPackageName();
		String packageName2 = c2.getPackageName();

		return packageName1.equals(packageName2);

	}

	public int getWaveTouchPoint() {
		return mWaveTouchPoint;
	}

	public void setWaveTouchPoint(int waveTouchPoint) {
		this.mWaveTouchPoint = waveTouchPoint;
	}

	/**
	 * Gets remote item by plugin Id.
	 * 
	 * @param id
	 * @return Returns null if no item was found, or the item.
	 */
	public synchronized RemoteWaveItem getRemoteItem(String id) {
		// Returns the first remote item whose id equals the argument; items with a null id never
		// match.
		for (WaveItem ri : mUserApps) {
			if (ri.isRemote()) {
				RemoteWaveItem rwi = (RemoteWaveItem) ri;
				String id2 = rwi.getId();
				if (id2 != null && id2.equals(id))
					return rwi;
			}
		}
		return null;
	}

	public void updatePlugins() {
		Log.i(TAG, "updatePlugins");
		for (WaveItem ri : mUserApps) {
			if (ri.isRemote()) {
				RemoteWaveItem rwi = (RemoteWaveItem) ri;
				rwi.loadInternalData(mContext);				
			}
		}
	}
}
