/*
 * Singleton around one AppWidgetHost and the AppWidgetManager; getInstance returns null until init
 * has run. It allocates widget ids, binds them to providers, creates host views and deletes ids.
 * It remembers the last allocated id so that a failed or abandoned bind can be rolled back with
 * deleteLastAllocatedId.
 */
package com.pelletec.model;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class WidgetsManager {
	private static final String TAG = "PelleTec.Widgets";
	
	/**
	 * Marks "no id" in mLastAllocatedId and in the result of bindNewAppWidgetId.
	 */
	public static final int INVALID_ID = 0;
	
	private static WidgetsManager sInstance;
	
	private Context mContext;
	private AppWidgetHost mHost;
	private AppWidgetManager mAppWidgetManager;
	private int mLastAllocatedId = INVALID_ID;
	
	private WidgetsManager(Context context) {
		mContext = context;
		mHost = new AppWidgetHost(context, 1234);
		mAppWidgetManager = AppWidgetManager.getInstance(context);
	}
	
	public static void init(Context context) {
		// Each call builds a new host and replaces any earlier instance.
		sInstance = new WidgetsManager(context);
	}
	
	public static WidgetsManager getInstance() {
		return sInstance;
	}
	
	public int allocateAppWidgetId() {
		mLastAllocatedId = mHost.allocateAppWidgetId();
		Log.i(TAG, "allocateAppWidgetId allocated: " + mLastAllocatedId);
		
		return mLastAllocatedId;
	}
	
	public void deleteAppWidgetId(int appWidgetId) {
		// Host errors are logged rather than thrown, so callers such as
		// WidgetWaveItem.onBeforeDelete never see them.
		try {
			Log.i(TAG, "deleteAppWidgetId: " + appWidgetId);
			mHost.deleteAppWidgetId(appWidgetId);
		}
		catch (Exception e) {
			Log.e(TAG, "deleteAppWidgetId: " + e.toString());
		}
	}
	
	public void deleteLastAllocatedId() {
		if (mLastAllocatedId != INVALID_ID) {
			deleteAppWidgetId(mLastAllocatedId);
			// Reset so that a second call does not delete the same id again.
			mLastAllocatedId = INVALID_ID;
		}
	}
	
	public AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
		return mAppWidgetManager.getAppWidgetInfo(appWidgetId);
	}
	
	public int getLastAllocatedId() {
		return mLastAllocatedId;
	}
	
	public AppWidgetHostView createView(int appWidgetId) {
		
		AppWidgetProviderInfo appInfo = getAppWidgetInfo(appWidgetId);
		return mHost.createView(mContext, appWidgetId, appInfo);
	}
	
	public void startListening() {
		mHost.startListening();
	}
	
	public void stopListening() {
		mHost.stopListening();
	}
	
	/**
	 * On an exception or a refused bind, the id just allocated is deleted and INVALID_ID is
	 * returned.
	 */
	public int bindNewAppWidgetId(ComponentName provider) {
		int id = INVALID_ID;
		try {
			allocateAppWidgetId();
			// bindAppWidgetIdIfAllowed returns false when binding this provider is not permitted.
			// The false result is turned into an exception so that one catch path handles both
			// kinds of failure.
			if (!mAppWidgetManager.bindAppWidgetIdIfAllowed(mLastAllocatedId, provider)) {
				throw new Exception("Bind not allowed for " + provider);
			}
			
			id = mLastAllocatedId;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			deleteLastAllocatedId();
			
			id = INVALID_ID;
		}
		return id;
	}
	
}
