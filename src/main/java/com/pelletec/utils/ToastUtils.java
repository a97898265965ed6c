/*
 * Builds a toast from the toast_with_icon layout, putting the icon resource into its image view
 * and the message into its text view, then shows it at the given gravity with no x or y offset.
 * The resource-id overload only resolves the string and hands it to the String overload.
 */
package com.pelletec.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelletec.R;

/**
 * Shows toasts with an icon beside the message.
 */
public class ToastUtils {

	public static void show(Context context, int messageResId, int iconResId, int gravity, boolean longDuration) {
		show(context, context.getString(messageResId), iconResId, gravity, longDuration);
	}

	public static void show(Context context, String message, int iconResId, int gravity, boolean longDuration) {
		// Inflated with no parent because the view is handed to the Toast through setView rather
		// than attached to a layout here.
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_with_icon, null);
		((ImageView) layout.findViewById(R.id.toast_image)).setImageResource(iconResId);
		((TextView) layout.findViewById(R.id.toast_message)).setText(message);

		Toast toast = new Toast(context);
		toast.setGravity(gravity, 0, 0);
		// A true flag gives LENGTH_LONG; false gives the shorter LENGTH_SHORT.
		toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
