/*
 * A folder entry that holds up to AppConfig.Const.MAX_FOLDER_ITEMS child items in a list and keeps
 * an open/closed flag that picks its default icon. It counts as non-empty even without an intent.
 * The first construction decodes the shared icons and default label from app resources, and every
 * later folder reuses them. Items join through addItem, which returns success or a negative error
 * code. Deletion passes onBeforeDelete to each child before the folder's own.
 */
package com.pelletec.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelletec.R;
import com.pelletec.PelleTecApplication;

import java.util.ArrayList;

public class FolderWaveItem extends WaveItem {
	private static final String TAG = "FolderWaveItem";
	
	/**
	 * Return codes for addItem: positive on success, negative for each refusal.
	 */
	public class AddItemResult {
		public static final int SUCCESS = 1;
		public static final int ERROR_ITEM_ALREADY_EXISTS = -1;
		public static final int ERROR_FOLDER_FULL = -2;
	}
	
	private static Bitmap sOpenFolderIcon = null;
	private static Bitmap sClosedFolderIcon = null;
	private static String sDefaultLabel = null;
	
	private boolean mIsOpen;
	private ArrayList<WaveItem> mFolderItems;
	
	public FolderWaveItem() {
		super();
		
		mIsOpen = false;
		mFolderItems = new ArrayList<WaveItem>();
		
		// Loading runs only while the open icon is still null. If it throws, the error is logged
		// and the fields stay null, so a later construction tries again.
		if (sOpenFolderIcon == null) {
			try {
				Context context = PelleTecApplication.getInstance();
				Resources r = context.getResources();
				
				sOpenFolderIcon = BitmapFactory.decodeResource(r, R.drawable.folder_open);
				sClosedFolderIcon = BitmapFactory.decodeResource(r, R.drawable.folder_closed);
				sDefaultLabel = context.getString(R.string.folder);
			}
			catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
		// Also runs when loading failed; the label is then null and hasLabel returns false.
		setLabel(sDefaultLabel);
	}
	
	@Override
	public boolean isFolder() {
		return true;
	}
	
	public boolean isEditable() {
		return true;
	}
	
	public boolean isOpen() {
		return mIsOpen;
	}
	
	public void open() {
		mIsOpen = true;
	}
	
	public void close() {
		mIsOpen = false;
	}
	
	public int addItem(WaveItem item) {
		return addItemInternal(item);
	}
	
	/**
	 * Never empty, so hasIcon and the serializer don't treat an intent-less folder as a blank
	 * slot.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public void loadInternalData(Context context) {
		// Noop for a folder
	}
	
	/**
	 * Capacity is checked before duplicates, so a full folder reports ERROR_FOLDER_FULL even for
	 * an item it already holds. Duplicates are found with contains, i.e. each item's equals:
	 * intent URI for plain items, identity for folders, widget id for widgets.
	 */
	protected int addItemInternal(WaveItem item) {
		int answer = AddItemResult.SUCCESS;
		
		if (mFolderItems.size() >= AppConfig.Const.MAX_FOLDER_ITEMS) {
			answer = AddItemResult.ERROR_FOLDER_FULL;
		}
		else if (mFolderItems.contains(item)) {
			answer = AddItemResult.ERROR_ITEM_ALREADY_EXISTS;
		}
		else {
			mFolderItems.add(item);
		}
		return answer;
	}
	
	/**
	 * A folder has no intent, so WaveItem.equals would take every folder for the same empty item.
	 * Each folder is only equal to itself.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o;
	}
	
	@Override
	public boolean hasLabel() {
		return mLabel != null;
	}
	
	@Override
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * Returns the live list, so a caller's changes alter the folder directly without the
	 * addItemInternal checks.
	 */
	public ArrayList<WaveItem> getFolderItems() {
		return mFolderItems;
	}
	
	public int getNumItems() {
		return mFolderItems.size();
	}
	
	public void clearFolderItems() {
		mFolderItems.clear();
	}
	
	@Override
	public Bitmap getIcon() {
		// A custom icon wins; otherwise mIsOpen chooses between the shared open and closed
		// bitmaps.
		return mIcon != null
				? mIcon
				: mIsOpen ? sOpenFolderIcon : sClosedFolderIcon;
	}

	@Override
	public void onBeforeDelete() {
		// Children are released first. An exception from any child is logged and ends the loop,
		// which also skips the superclass call.
		try {
			for (WaveItem item : mFolderItems) {
				item.onBeforeDelete();
			}
			super.onBeforeDelete();
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
