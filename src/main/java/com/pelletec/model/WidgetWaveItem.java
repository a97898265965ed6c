/*
 * An item that stands for a hosted app widget: its app widget id is its identity, it is never
 * empty, and its minimum size is kept in dp and converted to pixels on request. Deleting it frees
 * the id through the WidgetsManager singleton, which must be initialized first.
 */
package com.pelletec.model;

import android.util.Log;

import com.pelletec.utils.GraphUtils;

public class WidgetWaveItem extends WaveItem {
	
	private static final String TAG = "WidgetWaveItem";
	
	private int mAppWidgetId;
	private int mMinWidth;
	private int mMinHeight;
	
	public void setAppWidgetId(int appWidgetId) {
		mAppWidgetId = appWidgetId;
	}
	
	/**
	 * Values are in dp; the pixel getters convert them through dipToPixels at call time.
	 */
	public void setMinSize(int minWidthDP, int minHeightDP) {
		mMinWidth = minWidthDP;
		mMinHeight = minHeightDP;
	}
	
	public int getMinWidth() {
		return mMinWidth;
	}
	
	public int getMinHeight() {
		return mMinHeight;
	}
	
	public int getMinWidthInPixels() {
		return GraphUtils.dipToPixels(mMinWidth);
	}
	
	public int getMinHeightInPixels() {
		return GraphUtils.dipToPixels(mMinHeight);
	}
	
	public int getAppWidgetId() {
		return mAppWidgetId;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public boolean isWidget() {
		return true;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && (o instanceof WidgetWaveItem)) {
			WidgetWaveItem widget = (WidgetWaveItem) o;
			isEqual = mAppWidgetId == widget.mAppWidgetId;
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which compares the id alone.
		return mAppWidgetId;
	}
	
	@Override
	public void onBeforeDelete() {
		Log.i(TAG, "onBeforeDelete");
		WidgetsManager.getInstance().deleteAppWidgetId(mAppWidgetId);
	}
	
}
