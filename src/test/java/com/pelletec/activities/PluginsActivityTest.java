/*
 * Receivers registered on the application stand in for plugins, and all traffic goes through
 * broadcasts whose actions begin with PREFIX. The first test answers the activity's query three
 * times and checks that the installed category keeps one row per id, taken from the last answer.
 * It then follows the help row into PluginsHelpActivity. The second test places a RemoteWaveItem
 * in slot 0, starts PelleTecService and answers its update requests; the shorter second answer
 * must replace the folder's items. The third test checks that PluginQueryReceiver turns each query
 * response into an AppDescriptor.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppModel;
import com.pelletec.model.RemoteWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.apps.AppDescriptor;
import com.pelletec.plugins.PluginQueryReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugins answering the query are listed, the help explains them, and a plugin folder on the
 * wave is filled from its plugin's update response.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsActivityTest {

	/**
	 * QUERY, QUERY_RESPONSE, UPDATE_REQUEST and UPDATE_RESPONSE are appended to this prefix to
	 * form the broadcast actions.
	 */
	private static final String PREFIX = "com.pelletec.plugin.remote.";

	/**
	 * A square bitmap whose width lets assertions tell apart the answers that sent it.
	 */
	private static Bitmap bitmap(int width) {
		return Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void answeringPluginsAreListedOncePerIdAndHelpExplainsThem() {
		Application app = RuntimeEnvironment.getApplication();
		// two plugins answer the query; "weather" answers twice, renamed the second time
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Answer i carries an icon of width 10+i, so the second "weather" answer (i = 2)
				// sends a 12-pixel icon; that width shows which answer was kept.
				String[][] answers = { { "weather", "Weather" }, { "news", "News" }, { "weather", "Weather 2" } };
				for (int i = 0; i < answers.length; i++) {
					context.sendBroadcast(new Intent(PREFIX + "QUERY_RESPONSE").putExtra("id", answers[i][0])
							.putExtra("name", answers[i][1]).putExtra("icon", bitmap(10 + i)));
				}
			}
		}, new IntentFilter(PREFIX + "QUERY"));

		PluginsActivity activity = Robolectric.buildActivity(PluginsActivity.class).setup().get();
		// The answers are broadcast from inside the receiver and delivered on the main looper, so
		// it is idled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		PreferenceCategory installed = (PreferenceCategory) activity.findPreference("plugins_installed");
		// Three answers give two rows, because the second "weather" answer takes over the first
		// one's row instead of adding one.
		assertEquals(2, installed.getPreferenceCount());
		Preference news = installed.getPreference(0);
		Preference weather = installed.getPreference(1);
		assertEquals("News", news.getTitle());
		assertEquals("Weather 2", weather.getTitle());
		// Width 12 proves the row took its icon from the last "weather" answer and not from the
		// first, which had width 10.
		assertEquals(12, ((BitmapDrawable) weather.getIcon()).getBitmap().getWidth());

		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// No loop exit: every row with this key is clicked, and the test expects exactly one.
			if ("whatArePlugins".equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(PluginsHelpActivity.class.getName(), help.getComponent().getClassName());
		PluginsHelpActivity helpActivity = Robolectric.buildActivity(PluginsHelpActivity.class, help).setup().get();
		// The help text is expected to be the first child of a ScrollView that is itself the
		// content view's first child; a different layout makes these casts throw.
		TextView text = (TextView) ((ScrollView) ((android.view.ViewGroup) helpActivity
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith(helpActivity.getString(R.string.plugins_intro)));
	}

	@Test
	public void pluginFolderOnTheWaveAsksItsPluginAndIsFilledFromTheResponse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RemoteWaveItem folder = new RemoteWaveItem();
		folder.setId("weather");
		// The folder is already in slot 0 when the service is created, so the service's start-up
		// covers it.
		AppModel.getInstance().setItem(0, folder, true);

		// the plugin answers an update request for its id with two items, then with one
		final List<String> requests = new ArrayList<String>();
		// Both use request code 0 but differ in action, so they are distinct PendingIntents;
		// assertSame later checks that the item keeps the exact one.
		final PendingIntent today = PendingIntent.getActivity(app, 0, new Intent("today"), PendingIntent.FLAG_IMMUTABLE);
		final PendingIntent week = PendingIntent.getActivity(app, 0, new Intent("week"), PendingIntent.FLAG_IMMUTABLE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each request's id is recorded, and the list size tells the first request from
				// later ones.
				requests.add(intent.getStringExtra("id"));
				List<Parcelable> items = new ArrayList<Parcelable>();
				items.add(new Intent().putExtra("name", "Today").putExtra("icon", bitmap(5)).putExtra("action", today));
				// Only the first reply includes "Week", so the second request produces a single
				// item.
				if (requests.size() == 1) {
					items.add(new Intent().putExtra("name", "Week").putExtra("icon", bitmap(6)).putExtra("action", week));
				}
				// The response carries the folder's id and the items as a Parcelable array of
				// Intents holding name, icon and action.
				context.sendBroadcast(new Intent(PREFIX + "UPDATE_RESPONSE").putExtra("id", "weather")
						.putExtra("items", items.toArray(new Parcelable[0])));
			}
		}, new IntentFilter(PREFIX + "UPDATE_REQUEST"));

		Robolectric.buildService(PelleTecService.class).create();
		// The pause and the idle give the service's start-up work, and the broadcasts it leads to,
		// time to finish before the checks.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one update request, for the folder's id, was sent at start-up.
		assertEquals("[weather]", requests.toString());
		assertEquals(2, folder.getNumItems());
		WaveItem first = folder.getFolderItems().get(0);
		assertEquals("Today", first.getLabel());
		assertTrue(first.hasIcon());
		assertSame(today, first.getActionPendingIntent());
		assertEquals("Week", folder.getFolderItems().get(1).getLabel());

		// a later update replaces the items
		folder.loadInternalData(app);
		// Idling delivers the second response. The count drops from 2 to 1, so the items are
		// replaced, not appended.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, folder.getNumItems());
		assertEquals("Today", folder.getFolderItems().get(0).getLabel());
	}

	@Test
	public void queryResponseBecomesRemoteDescriptor() {
		Application app = RuntimeEnvironment.getApplication();
		final List<AppDescriptor> received = new ArrayList<AppDescriptor>();
		// The receiver hands each descriptor it builds to the callback, which collects them in
		// order.
		new PluginQueryReceiver(received::add).register(app);
		Bitmap icon = bitmap(4);
		app.sendBroadcast(new Intent(PREFIX + "QUERY_RESPONSE").putExtra("id", "weather")
				.putExtra("name", "Weather").putExtra("icon", icon));
		// This response has no icon and sets isFolder to false explicitly.
		app.sendBroadcast(new Intent(PREFIX + "QUERY_RESPONSE").putExtra("id", "clock")
				.putExtra("name", "Clock").putExtra("isFolder", false));
		shadowOf(Looper.getMainLooper()).idle();

		AppDescriptor weather = received.get(0);
		assertEquals("weather", weather.id);
		assertEquals("Weather", weather.displayName);
		assertSame(icon, weather.icon);
		// The first response sent no isFolder extra, yet its descriptor is a folder, so a missing
		// extra means a folder.
		assertTrue(weather.isRemote && weather.isFolder);
		assertTrue(received.get(1).isRemote && !received.get(1).isFolder);
	}
}
