/*
 * Converts items to and from JSON and stores the concrete class name, so read can rebuild the same
 * subclass by reflection. Every item carries its action as an intent URI, its icon as Base64 of
 * the GraphUtils bytes, and its label. Editable folders nest their children recursively, remote
 * items add an id, and widgets add an id and a minimum size. Neither direction throws: write
 * returns whatever was put before a failure, and read falls back to a plain WaveItem.
 */
package com.pelletec.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.pelletec.utils.GraphUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaveItemJsonSerializer {
	private static final String TAG = "WaveItemJsonSerializer";
	
	private static final String TYPE = "type";
	private static final String ACTION = "action";
	private static final String FOLDER_ITEMS = "folder_items";
	private static final String ICON = "icon";
	private static final String LABEL = "label";
	private static final String ID = "id";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	
	public static final JSONObject write(WaveItem item) {
		JSONObject out = new JSONObject();
		Intent intent = item.getActionIntent();
		String uri = intent != null ? intent.toUri(0) : null;
		
		try {
			// read passes this name to Class.forName, so renaming or moving a model class turns
			// its saved entries into empty WaveItems.
			out.put(TYPE, item.getClass().getName());
			// With no intent the uri is null, and JSONObject.put with null leaves the key absent.
			out.put(ACTION, uri);
			if (item.hasIcon()) {
				out.put(ICON, Base64.encodeToString(GraphUtils.getBitmapAsByteArray(item.getIcon()), Base64.DEFAULT));
			}
			if (item.hasLabel()) {
				out.put(LABEL, item.getLabel());
			}
			if (item.isFolder()) {
				FolderWaveItem folderItem = (FolderWaveItem) item;
				// Only editable folders store their children, so a remote folder's contents are
				// not saved.
				if (folderItem.isEditable()) {
					JSONArray jsonFolderItems = new JSONArray();
					ArrayList<WaveItem> folderItems = folderItem.getFolderItems();
					for (WaveItem wi : folderItems) {
						jsonFolderItems.put(write(wi));
					}
					out.put(FOLDER_ITEMS, jsonFolderItems);
				}
			}
			// A RemoteWaveItem is also a folder, so it has already passed the folder branch above.
			if (item.isRemote()) {
				RemoteWaveItem remoteItem = (RemoteWaveItem) item;
				out.put(ID, remoteItem.getId());
			}
			if (item.isWidget()) {
				WidgetWaveItem widgetItem = (WidgetWaveItem) item;
				// Widgets reuse the ID key for an int, where remote items store a string.
				out.put(ID, widgetItem.getAppWidgetId());
				out.put(WIDTH, widgetItem.getMinWidth());
				out.put(HEIGHT, widgetItem.getMinHeight());
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
		return out;
	}
	
	public static final WaveItem read(JSONObject wi) {
		WaveItem item;
		try {
			String itemType = wi.optString(TYPE, WaveItem.class.getName());
			// The named class needs a public no-argument constructor; a missing type defaults to
			// WaveItem.
			item = (WaveItem) Class.forName(itemType).newInstance();
			
			String actionUri = wi.optString(ACTION, null);
			if (actionUri != null) {
				// A malformed URI throws, and the whole item becomes an empty WaveItem.
				item.setActionIntent(Intent.parseUri(actionUri, 0));
			}
			
			String jsonIcon = wi.optString(ICON, null);
			if (jsonIcon != null) {
				byte[] iconBytes = Base64.decode(jsonIcon, Base64.DEFAULT);
				Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
				item.setIcon(icon);
			}
			
			String label = wi.optString(LABEL);
			if (label != null) {
				item.setLabel(label);
			}
			
			if (item.isFolder()) {
				FolderWaveItem folderItem = (FolderWaveItem) item;
				JSONArray jsonFolderItems = wi.optJSONArray(FOLDER_ITEMS);
				if (jsonFolderItems != null && folderItem.isEditable()) {
					int numItems = jsonFolderItems.length();
					for (int i = 0; i < numItems; i++) {
						JSONObject o = jsonFolderItems.getJSONObject(i);
						// Each child goes through read, so a broken child still arrives as an
						// empty WaveItem. Two such children are equal, so addItem refuses the
						// second as a duplicate. Its return code is not checked.
						WaveItem folderWaveItem = read(o);
						folderItem.addItem(folderWaveItem);
					}
				}
			}
			if (item.isRemote()) {
				RemoteWaveItem remoteItem = (RemoteWaveItem) item;
				// getString throws when the id is missing, which sends the item to the fallback.
				remoteItem.setId(wi.getString(ID));
			}
			if (item.isWidget()) {
				WidgetWaveItem widgetItem = (WidgetWaveItem) item;
				widgetItem.setAppWidgetId(wi.getInt(ID));
				widgetItem.setMinSize(wi.getInt(WIDTH), wi.getInt(HEIGHT));
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			// On any failure the partly built item is dropped and an empty WaveItem is returned.
			item = new WaveItem();
		}
		return item;
	}
}
