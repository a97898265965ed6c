package com.pelletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelletec.activities.HelpActivity;
import com.pelletec.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * J1: Main starts the service, shows the wave and the status line, opens help once.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startShowsStatusLineStartsServiceAndOpensHelpOnce() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(main);

		assertEquals("6 User apps", ((TextView) main.findViewById(R.id.status_line)).getText().toString());
		Intent service = shadow.getNextStartedService();
		assertEquals(PelleTecService.class.getName(), service.getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(Shadows.shadowOf(again).getNextStartedActivity());

		main.findViewById(R.id.button_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
