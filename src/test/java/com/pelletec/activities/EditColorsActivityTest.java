/*
 * Robolectric tests for EditColorsActivity, which edits three colours through one set of sliders.
 * A spinner picks the target: 0 is the wave colour, 1 the label colour and 2 the label background.
 * The tests check that slider moves change only the preview's colour for that target, and that
 * pausing saves the colours and sends the service a refresh command. They also cover the menu's
 * Default item, and its Exit item, which puts back the colours the screen opened with.
 */
package com.pelletec.activities;

import static com.pelletec.activities.SettingsActivityTest.deliver;
import static com.pelletec.activities.SettingsActivityTest.startService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppConfig;
import com.pelletec.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The target spinner and the colour chooser recolour the preview; leaving saves and tells
 * the service; menu Default and Exit without saving.
 */
@RunWith(RobolectricTestRunner.class)
public class EditColorsActivityTest {

	private static void target(EditColorsActivity activity, int position) {
		((Spinner) activity.findViewById(R.id.color_target_spinner)).setSelection(position);
		// The spinner reports a new selection through the main looper, so pending work is run
		// before the sliders are used with the new target.
		ShadowLooper.idleMainLooper();
	}

	/** Moves the slider one key step to the left, as the user does. */
	private static void slideLeft(EditColorsActivity activity, int id) {
		// One left key press lowers the value by a single key step, so the test only checks that
		// the colour drops, not by how much.
		SeekBar bar = (SeekBar) activity.findViewById(id);
		bar.requestFocus();
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
	}

	@Test
	public void chooserRecoloursTheChosenTargetAndLeavingTellsTheService() throws Exception {
		PelleTecService service = startService();
		ActivityController<EditColorsActivity> controller = Robolectric.buildActivity(EditColorsActivity.class).setup();
		EditColorsActivity activity = controller.get();
		WaveView preview = (WaveView) activity.findViewById(R.id.wave_view);
		// Kept so the test can show that editing the label target leaves the wave colour alone.
		int wave = AppConfig.getWaveColor();

		target(activity, 1);
		// Red starts at its maximum, so one step left must bring the label's red below 255.
		assertEquals(255, ((SeekBar) activity.findViewById(R.id.color_red)).getProgress());
		slideLeft(activity, R.id.color_red);
		int label = preview.getLabelColor();
		assertTrue(Color.red(label) < 255);
		assertEquals(wave, preview.getColor());

		target(activity, 0);
		slideLeft(activity, R.id.alpha);
		assertTrue(Color.alpha(preview.getColor()) < Color.alpha(wave));
		// Changing the wave target must not touch the label colour chosen before it.
		assertEquals(label, preview.getLabelColor());

		// Clears the earlier intents so that the deliver after pause returns only what leaving
		// sends.
		deliver(service);
		controller.pause();
		assertEquals(label, AppConfig.getLabelColor());
		assertEquals(preview.getColor(), AppConfig.getWaveColor());
		assertEquals(asList(PelleTecService.COMMAND_REFRESH_WAVE_COLORS), deliver(service));
		assertEquals(label, service.getWaveView().getLabelColor());
		assertEquals(preview.getColor(), service.getWaveView().getColor());
	}

	@Test
	public void defaultMenuGivesTheConfigDefaultsAndIsSavedOnLeaving() {
		int[] defaults = { AppConfig.getWaveColor(), AppConfig.getLabelColor(), AppConfig.getLabelBackgroundColor() };
		AppConfig.setWaveColor(Color.RED);
		AppConfig.setLabelColor(Color.GREEN);
		AppConfig.setLabelBackgroundColor(Color.BLUE);
		ActivityController<EditColorsActivity> controller = Robolectric.buildActivity(EditColorsActivity.class).setup();
		EditColorsActivity activity = controller.get();
		for (int position = 0; position < 3; position++) {
			target(activity, position);
			// Menu item 0 resets only the target now chosen, so it is applied once for each of the
			// three.
			activity.onMenuItemSelected(0, new RoboMenuItem(0));
		}
		controller.pause();
		assertEquals(defaults[0], AppConfig.getWaveColor());
		assertEquals(defaults[1], AppConfig.getLabelColor());
		assertEquals(defaults[2], AppConfig.getLabelBackgroundColor());
	}

	@Test
	public void exitWithoutSavingRestoresTheOpeningColours() {
		AppConfig.setLabelBackgroundColor(Color.BLUE);
		ActivityController<EditColorsActivity> controller = Robolectric.buildActivity(EditColorsActivity.class).setup();
		EditColorsActivity activity = controller.get();
		target(activity, 2);
		slideLeft(activity, R.id.color_blue);
		// Pausing saves the changed background even though the screen stays open, so the saved
		// colour is no longer blue.
		controller.pause().resume();
		assertTrue(AppConfig.getLabelBackgroundColor() != Color.BLUE);

		// Menu item 1 finishes the activity. The pause that follows must store the blue the screen
		// opened with again, over the value saved a moment ago.
		activity.onMenuItemSelected(0, new RoboMenuItem(1));
		assertTrue(activity.isFinishing());
		controller.pause();
		assertEquals(Color.BLUE, AppConfig.getLabelBackgroundColor());
	}
}
