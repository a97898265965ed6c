/*
 * Robolectric tests of the Main activity. The first test checks the status line text after setup,
 * that PelleTecService was started, and that HelpActivity opens on the first launch only. The
 * second test clicks each button and menu item and checks which activity, chooser, dialog or
 * service stop follows.
 */
package com.pelletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.pelletec.activities.CalibrateActivity;
import com.pelletec.activities.EditColorsActivity;
import com.pelletec.activities.EditWaveActivity;
import com.pelletec.activities.HelpActivity;
import com.pelletec.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Main starts the service, shows the wave and the status line, opens help once, and its
 * buttons and menu lead on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startShowsStatusLineStartsServiceAndOpensHelpOnce() {
		// setup() takes the activity through create, start and resume, so all start-up work has
		// run before the asserts.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(main);

		// The status line is read as plain text, so any change to its wording or to the count of
		// listed user apps breaks this assert.
		assertEquals("6 User apps", ((TextView) main.findViewById(R.id.status_line)).getText().toString());
		Intent service = shadow.getNextStartedService();
		assertEquals(PelleTecService.class.getName(), service.getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// A second Main built in the same test starts no activity, so the once-only help state
		// outlives the first instance.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(Shadows.shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void buttonsAndMenuLeadOn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(main);
		// Consumes the help start left by the first launch, so the next call returns what a click
		// started.
		shadow.getNextStartedActivity();

		int[] buttons = { R.id.button_edit, R.id.button_settings, R.id.button_calibrate, R.id.button_help, R.id.button_edit_colors };
		Class<?>[] screens = { EditWaveActivity.class, SettingsActivity.class, CalibrateActivity.class, HelpActivity.class, EditColorsActivity.class };
		// buttons[i] pairs with screens[i]; each start is checked right after its click because
		// getNextStartedActivity removes one start per call.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(new ComponentName(main, screens[i]), shadow.getNextStartedActivity().getComponent());
		}
		main.findViewById(R.id.button_roundup).performClick();
		// The roundup button opens a market link rather than one of the app's screens.
		assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("market://details"));

		// Items are picked by id: Menu.FIRST shares through a chooser that wraps ACTION_SEND,
		// FIRST + 1 shows the about dialog, and FIRST + 2 asks to exit.
		main.onMenuItemSelected(0, new RoboMenuItem(android.view.Menu.FIRST));
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		main.onMenuItemSelected(0, new RoboMenuItem(android.view.Menu.FIRST + 1));
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		main.onMenuItemSelected(0, new RoboMenuItem(android.view.Menu.FIRST + 2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted by the positive button before the service stop and finish are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(PelleTecService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
