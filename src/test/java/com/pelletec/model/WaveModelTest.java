/*
 * Model tests build distinct WaveItems with app(n), each with its own explicit component. One test
 * fills a FolderWaveItem to its limit of ten and checks each add result. A second puts every item
 * type into slots 0 to 4, saves, re-initialises AppModel from storage and compares fields. A third
 * writes a DataStore file by hand with an unknown type and an entry with no type.
 */
package com.pelletec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The rules the wave and folder editors rest on: a folder refuses duplicates and an eleventh item;
 * DataStore saves every item type as JSON and the next start loads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveModelTest {

	/**
	 * Both label and component depend on n, so two calls with the same n give separate objects
	 * with equal intents.
	 */
	static WaveItem app(int n) {
		WaveItem item = new WaveItem();
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).setClassName("org.app" + n, "org.app" + n + ".Main"));
		item.setLabel("App " + n);
		return item;
	}

	@Test
	public void folderRefusesDuplicatesAndAnEleventhItem() {
		FolderWaveItem folder = new FolderWaveItem();
		assertEquals(FolderWaveItem.AddItemResult.SUCCESS, folder.addItem(app(0)));
		// The second app(0) is a new object with an equal intent and is refused as a duplicate.
		assertEquals(FolderWaveItem.AddItemResult.ERROR_ITEM_ALREADY_EXISTS, folder.addItem(app(0)));
		for (int i = 1; i < 10; i++)
			assertEquals(FolderWaveItem.AddItemResult.SUCCESS, folder.addItem(app(i)));
		assertEquals(FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL, folder.addItem(app(10)));
		// The full check comes before the duplicate check: app(0) now gets ERROR_FOLDER_FULL.
		assertEquals(FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL, folder.addItem(app(0)));
		assertEquals(10, folder.getNumItems());

		// folders have no intent, yet two of them are not duplicates
		FolderWaveItem parent = new FolderWaveItem();
		// Two RemoteWaveItems without intents are both accepted.
		assertEquals(FolderWaveItem.AddItemResult.SUCCESS, parent.addItem(new RemoteWaveItem()));
		assertEquals(FolderWaveItem.AddItemResult.SUCCESS, parent.addItem(new RemoteWaveItem()));
	}

	@Test
	public void everyItemTypeIsSavedAndLoadedBack() {
		Application context = RuntimeEnvironment.getApplication();
		AppModel model = AppModel.getInstance();
		WaveItem app = app(1);
		app.setIcon(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		FolderWaveItem folder = new FolderWaveItem();
		folder.setLabel("Games");
		folder.addItem(app(2));
		folder.addItem(app(3));
		RemoteWaveItem remote = new RemoteWaveItem();
		remote.setId("weather");
		remote.setLabel("Weather");
		remote.addItem(app(4));
		WidgetWaveItem widget = new WidgetWaveItem();
		widget.setAppWidgetId(7);
		widget.setMinSize(110, 40);
		widget.setLabel("Clock");
		model.setItem(0, app, false);
		model.setItem(1, folder, false);
		model.setItem(2, remote, false);
		model.setItem(3, widget, false);
		// an implicit intent saved without an icon gets the icon of the activity it resolves to
		ComponentName opener = new ComponentName("org.open", "org.open.Opener");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(opener);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(opener, new IntentFilter("org.open.OPEN"));
		WaveItem implicit = new WaveItem();
		implicit.setActionIntent(new Intent("org.open.OPEN"));
		// The implicit intent resolves to Opener through the filter registered above; the item is
		// saved with no icon.
		model.setItem(4, implicit, false);
		assertTrue(model.save());

		// init rebuilds the model from what save wrote.
		AppModel.init(context);
		WaveItem[] items = AppModel.getInstance().getUserWaveItems();
		// The intents are compared as URI strings, since Intent has no value equality.
		assertEquals(app.getActionIntent().toUri(0), items[0].getActionIntent().toUri(0));
		assertEquals("App 1", items[0].getLabel());
		assertTrue(items[0].getIcon().sameAs(app.getIcon()));
		FolderWaveItem loadedFolder = (FolderWaveItem) items[1];
		assertEquals("Games", loadedFolder.getLabel());
		assertEquals(2, loadedFolder.getNumItems());
		assertEquals("App 3", loadedFolder.getFolderItems().get(1).getLabel());
		RemoteWaveItem loadedRemote = (RemoteWaveItem) items[2];
		assertEquals("weather", loadedRemote.getId());
		assertEquals("Weather", loadedRemote.getLabel());
		// The remote folder's child was not restored; on load it sends an update request to its
		// plugin instead.
		assertEquals(0, loadedRemote.getNumItems());
		Intent asked = shadowOf(context).getBroadcastIntents().get(0);
		assertEquals(PluginsConst.Broadcast.ACTION_UPDATE_REQUEST, asked.getAction());
		assertEquals("weather", asked.getStringExtra(PluginsConst.Response.Item.ID));
		WidgetWaveItem loadedWidget = (WidgetWaveItem) items[3];
		assertEquals(7, loadedWidget.getAppWidgetId());
		assertEquals(110, loadedWidget.getMinWidth());
		assertEquals(40, loadedWidget.getMinHeight());
		assertEquals("Clock", loadedWidget.getLabel());
		// The implicit item now has an icon taken from the activity it resolves to.
		assertNotNull(items[4].getIcon());
		// Slot 5 was never set and loads as a plain, empty WaveItem.
		assertEquals(WaveItem.class, items[5].getClass());
		assertTrue(items[5].isEmpty());
	}

	@Test
	public void unreadableEntriesLoadAsEmptySlots() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = context.openFileOutput("DataStore", Context.MODE_PRIVATE)) {
			// Two entries: one with a type the loader cannot find, and one with no "type" key at
			// all.
			out.write(("[{\"type\":\"com.pelletec.model.Gone\",\"label\":\"Gone\"},"
					+ "{\"action\":\"#Intent;component=org.app/.Main;end\",\"label\":\"Kept\"}]").getBytes());
		}
		AppModel.init(context);
		WaveItem[] items = AppModel.getInstance().getUserWaveItems();
		// The entry of unknown type becomes an empty slot, and the rest of the file still loads.
		assertTrue(items[0].isEmpty());
		assertEquals("Kept", items[1].getLabel());
		// The untyped entry loads as a WaveItem whose component comes from its intent URI.
		assertEquals("org.app/.Main", items[1].getComponentNameStr());
		// The model still has six slots although the file held only two entries.
		assertEquals(6, items.length);
		assertTrue(items[5].isEmpty());
	}
}
