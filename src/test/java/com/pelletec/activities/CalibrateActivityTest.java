/*
 * Robolectric tests drive CalibrateActivity against a PelleTecService started with
 * SettingsActivityTest's helpers, and read the service's GestureArea directly: its layout params,
 * its location and the colour it paints. Slider and button changes reach the area only after
 * deliver(service) hands over what the activity sent, so each check on the area follows a deliver
 * call whose result is compared with the expected list of commands. The first test also checks
 * launch distance by touching the area and saving on pause. The second checks that size is held
 * back by position.
 */
package com.pelletec.activities;

import static com.pelletec.activities.SettingsActivityTest.deliver;
import static com.pelletec.activities.SettingsActivityTest.startService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppConfig;
import com.pelletec.ui.GestureArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Side buttons and sliders move the service's gesture area live, launch distance reaches
 * label and service, leaving saves; the edit colour shows while calibrating.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrateActivityTest {

	/** Moves the slider with arrow keys, as the user does, until it shows this progress. */
	private static void slide(CalibrateActivity activity, int id, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		bar.requestFocus();
		// The cap of 200 steps ends a slider that never reaches the target, so the assert after
		// the loop fails instead of the test hanging; each round presses one arrow toward the
		// target and releases it.
		for (int i = 0; i < 200 && bar.getProgress() != progress; i++) {
			int key = bar.getProgress() < progress ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
			bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals(progress, bar.getProgress());
	}

	private static int drawnColor(GestureArea area) {
		// Starts at 1 so that an area which never calls drawColor returns 1 rather than a real
		// colour; the anonymous Canvas keeps only the last drawColor argument.
		final int[] color = { 1 };
		area.draw(new Canvas() {
			@Override
			public void drawColor(int c) {
				color[0] = c;
			}
		});
		return color[0];
	}

	private static void touch(GestureArea area, int action, int x) {
		long now = SystemClock.uptimeMillis();
		// Only x varies between touches; y stays at 200 and no meta state is set.
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
	}

	@Test
	public void buttonsAndSlidersMoveTheAreaLiveAndLeavingSaves() throws Exception {
		PelleTecService service = startService();
		GestureArea area = service.getGestureArea();
		ActivityController<CalibrateActivity> controller = Robolectric.buildActivity(CalibrateActivity.class).setup();
		CalibrateActivity activity = controller.get();
		deliver(service);
		// With the activity open, the area is expected to paint the edit colour once the
		// activity's first intents are delivered.
		assertEquals(GestureArea.COLOR_EDIT, drawnColor(area));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) area.getLayoutParams();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;

		// The array order fixes the location index each button is expected to set: bottom 0, top
		// 1, left 2, right 3.
		int[] buttons = { R.id.button_bottom, R.id.button_top, R.id.button_left, R.id.button_right };
		for (int location = 0; location < 4; location++) {
			activity.findViewById(buttons[location]).performClick();
			// Each click must send exactly one intent, with command 2, before the area reports the
			// new location.
			assertEquals(asList(2), deliver(service));
			assertEquals(location, area.getLocation());
			assertTrue(activity.findViewById(buttons[location]).isSelected());
		}
		// The loop ends on the right button, so the area is pinned to the right edge, measured
		// from the top.
		assertEquals(Gravity.RIGHT | Gravity.TOP, params.gravity);

		slide(activity, R.id.size, 20);
		slide(activity, R.id.position, 10);
		slide(activity, R.id.thickness, 71);
		deliver(service);
		// Size 20, position 10 and thickness 71 give the fractions the config holds after pause. y
		// counts from the top of the screen, so with a height of 800 the area is 192 px high and y
		// is 800 - 76 - 192 = 532.
		assertEquals((int) (0.24f * height), params.height);
		assertEquals(height - (int) (0.095f * height) - params.height, params.y);
		assertEquals((int) (0.0526f * width), params.width);

		// Progress 99 must show 49 in the label and is saved as 0.495.
		slide(activity, R.id.launch_distance, 99);
		TextView label = (TextView) activity.findViewById(R.id.launch_distance_label);
		assertEquals(activity.getString(R.string.swipe_distance, 49), label.getText().toString());
		deliver(service);
		// The drag starts 5 px inside the right edge. A pull of 0.4 of the width is too short to
		// show the wave, and 0.55 of the width passes the 0.495 distance, so the wave view gets a
		// parent.
		touch(area, MotionEvent.ACTION_DOWN, width - 5);
		touch(area, MotionEvent.ACTION_MOVE, width - 5 - (int) (0.4f * width));
		assertNull(service.getWaveView().getParent());
		touch(area, MotionEvent.ACTION_MOVE, width - 5 - (int) (0.55f * width));
		assertTrue(service.getWaveView().getParent() != null);

		// Pausing must send exactly the normal-colour command, put the default colour back and
		// save all five values.
		controller.pause();
		assertEquals(asList(PelleTecService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL), deliver(service));
		assertEquals(GestureArea.COLOR_DEFAULT, drawnColor(area));
		assertEquals(3, AppConfig.getGestureAreaLocation());
		assertEquals(0.24f, AppConfig.getGestureAreaSize(), 0.001f);
		assertEquals(0.095f, AppConfig.getGestureAreaOffset(), 0.001f);
		assertEquals(0.0526f, AppConfig.getGestureAreaThicknessPortrait(), 0.001f);
		assertEquals(0.495f, AppConfig.getLaunchDistance(), 0.001f);
	}

	@Test
	public void sizeIsClampedAgainstOffsetAndGrowsBackWithIt() throws Exception {
		PelleTecService service = startService();
		ActivityController<CalibrateActivity> controller = Robolectric.buildActivity(CalibrateActivity.class).setup();
		CalibrateActivity activity = controller.get();

		// Position is set first, so the size of 80 is clamped against it to 0.335 and saved that
		// way. Moving position back down to 10 lets the size grow again to 0.81.
		slide(activity, R.id.position, 70);
		slide(activity, R.id.size, 80);
		deliver(service);
		assertEquals(0.335f, service.getGestureArea().getSizeInPercent(), 0.001f);
		controller.pause().resume();
		assertEquals(0.335f, AppConfig.getGestureAreaSize(), 0.001f);

		slide(activity, R.id.position, 10);
		deliver(service);
		assertEquals(0.81f, service.getGestureArea().getSizeInPercent(), 0.001f);
	}
}
