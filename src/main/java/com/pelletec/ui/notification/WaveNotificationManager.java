/*
 * Each call rebuilds the notification from the current AppConfig values, so it must be called
 * again whenever a setting or the launcher's enabled state changes. With the foreground setting
 * off, the service leaves the foreground and its notification is removed. Otherwise the chosen
 * action picks both the text and the PendingIntent.
 */
package com.pelletec.ui.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pelletec.Main;
import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.activities.AppManagerActivity;
import com.pelletec.model.AppConfig;

/**
 * Keeps the service in the foreground with its notification while "foregroundNotification" is on.
 * Tapping the notification opens Main, opens the app drawer or toggles the launcher, per
 * "notificationAction".
 */
public class WaveNotificationManager {

	/**
	 * A fixed id, so each startForeground call replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	public void updateNotification(PelleTecService service) {
		if (!AppConfig.getForegroundNotification()) {
			service.stopForeground(true);
			return;
		}

		String action = AppConfig.getNotificationAction();
		int text;
		PendingIntent contentIntent;
		// Any action value other than the drawer or toggle values falls through to opening Main.
		if (AppConfig.Const.NotificationAction.APP_DRAWER.equals(action)) {
			text = R.string.action_app_drawer;
			contentIntent = PendingIntent.getActivity(service, 0,
					new Intent(service, AppManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (AppConfig.Const.NotificationAction.TOGGLE_LAUNCHER.equals(action)) {
			// The text and the command argument both come from the current state: while enabled, a
			// tap sends 0 to disable, otherwise 1 to enable.
			text = service.isEnabled() ? R.string.action_disable_launcher : R.string.action_enable_launcher;
			// FLAG_UPDATE_CURRENT updates the extras of an earlier matching PendingIntent, so the
			// toggle does not keep an old argument.
			contentIntent = PendingIntent.getService(service, 0,
					PelleTecService.getCommandIntent(service, PelleTecService.COMMAND_ENABLE_DISABLE, service.isEnabled() ? 0 : 1),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			text = R.string.action_launch_app;
			contentIntent = PendingIntent.getActivity(service, 0,
					new Intent(service, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Notification notification = new Notification.Builder(service)
				.setSmallIcon(AppConfig.getInvisibleIcon() ? R.drawable.notification_icon_blank : R.drawable.ic_notification)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(service.getString(text))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}
}
