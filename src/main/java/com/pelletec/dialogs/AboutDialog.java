/*
 * Fills the about layout, then writes this package's version name into the version text. If the
 * package lookup throws, the error is logged and the dialog still opens without the version text
 * being set.
 */
package com.pelletec.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.pelletec.R;

/**
 * Shows the application's name, logo and version.
 */
public class AboutDialog extends Dialog {
	private static final String TAG = "AboutDialog";

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_about);
		setContentView(R.layout.about);

		Context context = getContext();
		try {
			// The lookup uses this app's own package name, with flags 0 because only versionName
			// is read.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(context.getString(R.string.version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
