/*
 * Robolectric tests drive IconSourceChooserActivity through its list rows and hand it fake results
 * for the activities it starts. One test registers an icon pack with the shadow package manager
 * between a pause and a resume. It then checks that the pack replaces the placeholder row and that
 * the bitmap the pack returns comes back under EXTRA_ICON. The other test feeds five gallery
 * results in turn, backed by GalleryProvider and a registered input stream, and collects the icon
 * or error message each one leaves. AsyncTasks the activity submits are only queued by setUp, so
 * rows are checked after runTasks has drained them.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The icon chooser lists ADW icon packs and returns the icon a pack or the gallery gives.
 */
@RunWith(RobolectricTestRunner.class)
public class IconSourceChooserActivityTest {

	/**
	 * The action the activity must put on its request to an icon pack; the fake pack below
	 * registers a filter for it together with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PICK_ICON = "org.adw.launcher.icons.ACTION_PICK_ICON";

	/** The gallery's image file, which GalleryProvider reports under its "_data" column. */
	private static String sImagePath;

	/**
	 * A gallery answering image queries; a Uri ending in "doc" is a text file, and one under
	 * "nopath" answers as document providers do, with no "_data" column (its content is given
	 * to the resolver).
	 */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Returning true reports the provider as started, as ContentProvider.onCreate requires.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the last path segment decides the type, so ".../doc" is text/plain and every
			// other Uri, including ".../images/1" and ".../nopath/2", reports image/png.
			String mime = uri.getLastPathSegment().equals("doc") ? "text/plain" : "image/png";
			if (uri.getPath().startsWith("/nopath")) {
				// This cursor names its columns from projection positions 1 and 2 and leaves out
				// position 0, so it expects the activity to project at least three columns with
				// the path first.
				MatrixCursor cursor = new MatrixCursor(new String[] { projection[1], projection[2] });
				// The row fills the two kept columns; with no path column left, the activity has
				// to read the image through the content resolver.
				cursor.addRow(new Object[] { mime, 100 });
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			// Values line up with projection order (path, type, then 100); MatrixCursor.addRow
			// throws if the projection does not have exactly three columns.
			cursor.addRow(new Object[] { sImagePath, mime, 100 });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** AsyncTasks the app starts wait here until runTasks. */
	private final List<Runnable> mTasks = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		// Every AsyncTask the activity submits lands in mTasks instead of running. This must be in
		// place before each test builds its activity, hence @Before.
		ShadowPausedAsyncTask.overrideExecutor(mTasks::add);
	}

	/** Runs the queued AsyncTasks, each on a worker thread, and delivers what they posted. */
	private void runTasks() throws InterruptedException {
		// The list is checked again after each pass, so a task queued while the looper idles is
		// also run.
		while (!mTasks.isEmpty()) {
			// Taking index 0 runs tasks in submission order. Joining before idling ensures the
			// work a task posted to the main looper is already there when idle() runs it.
			Thread thread = new Thread(mTasks.remove(0));
			thread.start();
			thread.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clicks the list row showing the preference with that title; returns false when none does. */
	private static boolean clickRow(IconSourceChooserActivity activity, String title) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference pref = (Preference) adapter.getItem(i);
			// String.valueOf turns a null title into "null" instead of throwing.
			if (title.equals(String.valueOf(pref.getTitle()))) {
				// A disabled row still counts as found but is not clicked; this is how the
				// placeholder row is detected without starting anything.
				if (pref.isEnabled()) {
					list.performItemClick(null, i, i);
				}
				return true;
			}
		}
		return false;
	}

	@Test
	public void iconPackIsListedOnceInstalledAndReturnsItsIcon() throws Exception {
		ActivityController<IconSourceChooserActivity> controller =
				Robolectric.buildActivity(IconSourceChooserActivity.class).setup();
		IconSourceChooserActivity activity = controller.get();
		runTasks();
		// With no pack installed, only the placeholder row is present.
		assertTrue(clickRow(activity, "No icon packs installed"));
		assertFalse(clickRow(activity, "Nice Icons"));

		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.icons";
		pm.installPackage(info);
		ComponentName picker = new ComponentName("com.example.icons", "com.example.icons.Pick");
		// The label set on the returned ActivityInfo is the title the pack's row must show.
		pm.addActivityIfNotPresent(picker).nonLocalizedLabel = "Nice Icons";
		IntentFilter filter = new IntentFilter(ACTION_PICK_ICON);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(picker, filter);

		// coming back to the screen lists the pack in place of the "none installed" entry
		controller.pause().resume();
		// The refresh started by resume runs as a queued AsyncTask, so it is drained before the
		// rows are read.
		runTasks();
		assertFalse(clickRow(activity, "No icon packs installed"));
		assertTrue(clickRow(activity, "Nice Icons"));

		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(ACTION_PICK_ICON, request.intent.getAction());
		assertEquals("com.example.icons", request.intent.getPackage());
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// This hands the activity a successful result that carries the bitmap under "icon", as the
		// pack would send it.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("icon", icon));
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The same instance comes back, so the activity forwards the pack's bitmap without
		// rescaling it.
		assertSame(icon, shadow.getResultIntent().getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void galleryImageReturnsInlineContentOrFileIcon() throws Exception {
		File file = File.createTempFile("icon", ".png");
		file.deleteOnExit();
		// a full-size photo, as pickers that ignore the crop extras return
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_ARGB), "png", file);
		// GalleryProvider reports this path in its "_data" column, so path-based rows read this
		// file.
		sImagePath = file.getAbsolutePath();
		// The authority matches the content Uris used below.
		Robolectric.setupContentProvider(GalleryProvider.class, "com.example.gallery");

		IconSourceChooserActivity activity = Robolectric.buildActivity(IconSourceChooserActivity.class).setup().get();
		Uri document = Uri.parse("content://com.example.gallery/nopath/2");
		// The nopath Uri yields no path, so its bytes come from this supplier, which reads the
		// same PNG.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		ShadowActivity shadow = shadowOf(activity);
		String title = activity.getString(com.pelletec.R.string.pick_icon_from_gallery);
		Bitmap inline = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
		// Five results, in order: an inline bitmap under "data", a gallery Uri whose row carries
		// the file path, a file Uri, a text/plain Uri, and a document Uri with no path column. The
		// indexes into returned follow this order.
		Intent[] results = { new Intent().putExtra("data", inline),
				new Intent().setData(Uri.parse("content://com.example.gallery/images/1")),
				new Intent().setData(Uri.fromFile(file)),
				new Intent().setData(Uri.parse("content://com.example.gallery/doc")),
				new Intent().setData(document) };
		List<Object> returned = new ArrayList<Object>();
		for (Intent result : results) {
			clickRow(activity, title);
			ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
			// The started intent wraps the real pick under EXTRA_INTENT, and the pick asks
			// GET_CONTENT for any image type.
			Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals("image/*", pick.getType());
			shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
			Intent data = shadow.getResultIntent();
			// A successful result holds the bitmap under EXTRA_ICON, and any other code holds the
			// message under EXTRA_ERROR; each pass overwrites the previous result.
			returned.add(shadow.getResultCode() == Activity.RESULT_OK
					? data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON)
					: data.getStringExtra(IconSourceChooserActivity.EXTRA_ERROR));
		}
		// An inline bitmap is returned as the same instance.
		assertSame(inline, returned.get(0));
		// the photo comes back sampled down near the 48 px icon, in its 4:3 shape
		for (int i : new int[] { 1, 2, 4 }) {
			// For the 2000x1500 photo a result such as 125x94 passes: 94 lies in 48..96, and
			// 4*94/3 is 125 in integer division, within the delta of 1.
			Bitmap icon = (Bitmap) returned.get(i);
			assertTrue(icon.getHeight() >= 48 && icon.getHeight() <= 96);
			assertEquals(4 * icon.getHeight() / 3, icon.getWidth(), 1);
		}
		// The text/plain Uri is refused, so index 3 holds this String and not a Bitmap.
		assertEquals("Invalid file type", returned.get(3));
	}
}
