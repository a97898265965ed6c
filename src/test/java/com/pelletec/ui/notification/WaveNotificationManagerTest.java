/*
 * Drives a started PelleTecService through a SettingsActivity, using the helpers from
 * SettingsActivityTest, and checks the last foreground notification: its small icon, its text, and
 * what tapping it does. Settings changes take effect only after deliver(service), and the tests
 * assert on the list that deliver returns. A tap is simulated by sending the notification's
 * content PendingIntent. Robolectric then records the started activity, or the command that the
 * service receives next.
 */
package com.pelletec.ui.notification;

import static com.pelletec.activities.SettingsActivityTest.choose;
import static com.pelletec.activities.SettingsActivityTest.click;
import static com.pelletec.activities.SettingsActivityTest.deliver;
import static com.pelletec.activities.SettingsActivityTest.startService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.pelletec.Main;
import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.activities.AppManagerActivity;
import com.pelletec.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The foreground notification follows the settings; its tap does the chosen action.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveNotificationManagerTest {

	/**
	 * Reads EXTRA_TEXT from the most recent foreground notification. toString() fails with
	 * NullPointerException if that extra is missing.
	 */
	private static String text(PelleTecService service) {
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static int icon(PelleTecService service) {
		return shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId();
	}

	@Test
	public void notificationFollowsSettingsAndItsTapOpensTheChosenScreen() throws Exception {
		PelleTecService service = startService();
		ShadowApplication app = shadowOf(service.getApplication());
		assertEquals(R.drawable.ic_notification, icon(service));
		assertEquals(service.getString(R.string.action_launch_app), text(service));
		// Sending the PendingIntent starts the target activity, and the shadow application records
		// it for getNextStartedActivity.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		assertEquals(Main.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Called once before the two setting changes, so the later assertion on deliver's list
		// covers only those changes.
		deliver(service);
		choose(settings, "notificationAction", "appDrawer");
		click(settings, "invisibleNotification");
		// Two setting changes give two entries in the list.
		assertEquals(asList(9, 9), deliver(service));
		assertEquals(R.drawable.notification_icon_blank, icon(service));
		assertEquals(service.getString(R.string.action_app_drawer), text(service));
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		assertEquals(AppManagerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// Turning the foreground notification off takes the service out of the foreground.
		click(settings, "foregroundNotification");
		assertEquals(asList(9), deliver(service));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void toggleActionDisablesThenEnablesTheLauncher() throws Exception {
		PelleTecService service = startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The action is chosen before deliver, so the service builds its notification with the
		// toggle text.
		choose(settings, "notificationAction", "toggleLauncher");
		deliver(service);
		assertEquals(service.getString(R.string.action_disable_launcher), text(service));

		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		// A tap delivers COMMAND_ENABLE_DISABLE. The gesture area is then detached from its parent
		// and the text switches to the enable action.
		assertEquals(asList(PelleTecService.COMMAND_ENABLE_DISABLE), deliver(service));
		assertNull(service.getGestureArea().getParent());
		assertEquals(service.getString(R.string.action_enable_launcher), text(service));

		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		deliver(service);
		assertTrue(service.getGestureArea().getParent() != null);
		assertEquals(service.getString(R.string.action_disable_launcher), text(service));

		// The DISABLE broadcast reaches the same disabled state as a tap. Idling the main looper
		// lets the receiver run before the check.
		service.sendBroadcast(new Intent("com.pelletec.DISABLE"));
		ShadowLooper.idleMainLooper();
		assertNull(service.getGestureArea().getParent());
		assertEquals(service.getString(R.string.action_enable_launcher), text(service));
		// After the broadcast, the next tap enables again, so the broadcast and the notification
		// work on the same state.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		deliver(service);
		assertTrue(service.getGestureArea().getParent() != null);
	}
}
