/*
 * Tests WaveView by building a shown wave whose items each have a distinct intent, an "Item i"
 * label and a 48 px icon, then checking selection by x, item centres and what draw() paints.
 * Drawing goes into Recorder, a Canvas that keeps icon rectangles, the label rectangle, text and
 * colours, so the tests can check geometry without reading pixels. Every check relies on the shown
 * view being 320 px wide, so four items get 80 px slots each.
 */
package com.pelletec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelletec.model.WaveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The wave as the service shows it (a window 320 px wide here): selection by x over the whole
 * width, item centres, icon growth near x and the selected item's label.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveViewTest {

	/** Keeps what the wave draws: icon rectangles, label text and colours. */
	private static class Recorder extends Canvas {
		/**
		 * Icons in draw order. The tests index this list by item position, so they expect icons to
		 * be drawn in item order.
		 */
		final List<RectF> mIcons = new ArrayList<>();
		RectF mLabel;
		String mText;
		int mTextColor, mLabelBackground;

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			// Copied, so later changes to the passed rectangle can't alter what was recorded.
			mIcons.add(new RectF(dst));
		}

		@Override
		public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			// Only the last rounded rectangle is kept, and it is read as the label background.
			mLabel = new RectF(rect);
			mLabelBackground = paint.getColor();
			
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			mText = text;
			mTextColor = paint.getColor();
		}
	}

	/**
	 * Running the main looper after show() lets queued main-thread work run, so the view has its
	 * width before the test reads it.
	 */
	private WaveView shownWave(int count) {
		WaveItem[] items = new WaveItem[count];
		for (int i = 0; i < count; i++) {
			items[i] = new WaveItem();
			items[i].setActionIntent(new Intent("item" + i));
			items[i].setLabel("Item " + i);
			items[i].setIcon(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		}
		WaveView wave = new WaveView(RuntimeEnvironment.getApplication());
		wave.setItems(items);
		wave.show();
		ShadowLooper.idleMainLooper();
		return wave;
	}

	@Test
	public void selectionFollowsXOverTheWholeWidthAndCentresAreScreenX() {
		WaveView wave = shownWave(4);
		assertEquals(320, wave.getWidth());

		for (int i = 0; i < 4; i++) {
			// Each centre is the middle of an 80 px slot: 80 * i + 40, for example 200 for i = 2.
			assertEquals(40 + 80 * i, wave.getMidScreenPosition(i), 0f);
		}
		// Pairs of x and expected index. Slots change at 80, 160 and 240. An x outside 0..319
		// picks the nearest end, so -5 gives 0 and 400 gives 3.
		int[][] xToIndex = { { 0, 0 }, { 79, 0 }, { 80, 1 }, { 239, 2 }, { 240, 3 }, { 319, 3 }, { -5, 0 }, { 400, 3 } };
		for (int[] pair : xToIndex) {
			wave.setPosition(pair[0], 200);
			assertEquals("x=" + pair[0], pair[1], wave.getSelectedIndex());
		}
	}

	@Test
	public void iconsNearXGrowToTheMaxSizeAndTheSelectedLabelUsesLabelColours() {
		WaveView wave = shownWave(4);
		// 2.0 is the largest the app sets (the colour editor's preview)
		wave.setMaxIconSize(2f);
		wave.setLabelColor(0xFF112233);
		wave.setLabelBackgroundColor(0xFF445566);
		wave.setSelectedItemLabelEnabled(true);
		// x = 120 is the centre of item 1 (40 + 80).
		wave.setPosition(120, 200);

		Recorder canvas = new Recorder();
		wave.draw(canvas);
		float[] widths = new float[4];
		for (int i = 0; i < 4; i++) {
			RectF icon = canvas.mIcons.get(i);
			widths[i] = icon.width();
			assertEquals(40 + 80 * i, icon.centerX(), 0.01f);
			assertEquals(canvas.mIcons.get(0).bottom, icon.bottom, 0.01f);
		}
		// The icon under x reaches the maximum: 48 * 2 = 96 px.
		assertEquals(96, widths[1], 0.01f);
		// Items 0 and 2 are both 80 px from x, so they get the same size between 48 and 96. Item 3
		// is 200 px away and stays at 48.
		assertTrue(widths[0] > 48 && widths[0] < 96 && widths[2] == widths[0]);
		assertEquals(48, widths[3], 0.01f);
		assertEquals("Item 1", canvas.mText);
		assertEquals(0xFF112233, canvas.mTextColor);
		assertEquals(0xFF445566, canvas.mLabelBackground);
		// label and icons fit in the view
		assertTrue(canvas.mLabel.top >= 0 && canvas.mLabel.bottom <= canvas.mIcons.get(1).top);
		assertTrue(canvas.mIcons.get(1).bottom <= wave.getHeight());

		wave.setSelectedItemLabelEnabled(false);
		canvas = new Recorder();
		wave.draw(canvas);
		// With the label off, drawText is never called, so mText stays null.
		assertNull(canvas.mText);

		// at the default size and below it, the icon under x is still the largest: 48 px is 100 %
		for (float maxIconSize : new float[] { 1f, 0.5f }) {
			wave.setMaxIconSize(maxIconSize);
			canvas = new Recorder();
			wave.draw(canvas);
			// The icon under x is 48 * maxIconSize wide: 48 px at 1 and 24 px at 0.5.
			assertEquals(48 * maxIconSize, canvas.mIcons.get(1).width(), 0.01f);
			assertTrue(canvas.mIcons.get(1).width() > canvas.mIcons.get(3).width());
		}
	}
}
