/*
 * Shows a blank full-screen window that asks the system to dismiss the keyguard, then finishes
 * when the user-present broadcast arrives. Finishing starts the Intent passed in the "launch"
 * extra before the activity closes. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.pelletec.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class DismissKeyguardActivity extends Activity {

	private static final String TAG = "DismissKeyguardActivity";

	private BroadcastReceiver mUserPresentReceiver = null;
	/**
	 * Set at the start of finish so the receiver does not start a second finish.
	 */
	private boolean mFinishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A non-secure keyguard is dismissed when this window shows; a secure one stays until
			// the user unlocks, which then sends ACTION_USER_PRESENT.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			mUserPresentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
						if (!mFinishing) {
							finish();
						}
					}
				}
			};
			registerReceiver(mUserPresentReceiver, new IntentFilter(
					Intent.ACTION_USER_PRESENT));

			View contentView = new View(this);
			setContentView(contentView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mUserPresentReceiver != null) {
				unregisterReceiver(mUserPresentReceiver);
				mUserPresentReceiver = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	@Override
	public void finish() {
		try {
			mFinishing = true;
			Intent intentToLaunch = getIntent().getParcelableExtra("launch");
			// Started before super.finish, so the target comes up as this activity closes.
			startActivity(intentToLaunch);
			super.finish();
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}
}
