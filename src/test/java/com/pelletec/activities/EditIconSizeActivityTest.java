/*
 * A Robolectric test for EditIconSizeActivity drives its seek bar with real touch events and
 * follows the value to four places: the label, the preview WaveView's maximum icon size, a command
 * intent to the service, and the saved config. During a drag only the label and preview change;
 * the service hears of the size only on release. The size is saved when the activity leaves, and a
 * fresh activity shows it again.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppConfig;
import com.pelletec.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The icon size slider shows 50 to 150 %, resizes the preview, tells the service on release
 * and saves on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class EditIconSizeActivityTest {

	static void touch(SeekBar bar, int action, float fraction) {
		// Maps a fraction of the track, between the paddings, to an x position, so 0 is the left
		// end and 1 the right end; the touch is made halfway down the bar.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2, 0);
		bar.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void sliderResizesThePreviewTellsTheServiceAndSaves() {
		ActivityController<EditIconSizeActivity> controller = Robolectric.buildActivity(EditIconSizeActivity.class).setup();
		EditIconSizeActivity activity = controller.get();
		SeekBar bar = activity.findViewById(R.id.max_size_seekbar);
		TextView label = activity.findViewById(R.id.size_label);
		WaveView wave = activity.findViewById(R.id.wave_view);
		assertEquals("Maximum icon size: 100%", label.getText().toString());

		touch(bar, MotionEvent.ACTION_DOWN, 0f);
		// The slider spans 50 to 150 percent, so 0 gives 50, 1 gives 150 and 0.8 gives 50 + 0.8 ×
		// 100 = 130.
		assertEquals("Maximum icon size: 50%", label.getText().toString());
		touch(bar, MotionEvent.ACTION_MOVE, 1f);
		assertEquals("Maximum icon size: 150%", label.getText().toString());
		// The preview is resized while the finger is still down; the private field is read because
		// the test expects it to hold 1.5 for 150 percent.
		assertEquals(1.5f, (Float) ReflectionHelpers.getField(wave, "mMaxIconSize"), 0.001f);
		// Nothing has been sent to the service while dragging.
		assertEquals(null, shadowOf(activity).getNextStartedService());
		touch(bar, MotionEvent.ACTION_UP, 0.8f);
		assertEquals("Maximum icon size: 130%", label.getText().toString());
		Intent told = shadowOf(activity).getNextStartedService();
		assertEquals(PelleTecService.COMMAND_SET_WAVE_MAX_ICON_SIZE, told.getIntExtra(PelleTecService.EXTRA_COMMAND, -1));
		assertEquals(1.3f, told.getFloatExtra(PelleTecService.EXTRA_PARAM, 0f), 0.001f);

		// Leaving saves the size, and the screen shows it again when reopened.
		controller.pause().stop().destroy();
		// The config must hold the released value, 1.3, once the activity is destroyed.
		assertEquals(1.3f, AppConfig.getWaveMaxIconSize(), 0.001f);
		activity = Robolectric.buildActivity(EditIconSizeActivity.class).setup().get();
		assertEquals("Maximum icon size: 130%",
				((TextView) activity.findViewById(R.id.size_label)).getText().toString());
	}
}
