package com.pelletec.controllers;

import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelletec.PelleTecService;
import com.pelletec.ui.GestureArea;
import com.pelletec.ui.WaveView;

/**
 * Controllers manage their own state and give PelleTecService
 * access to the current state. PelleTecService doesn't have
 * to keep track of the current state, it just uses the active
 * controller (a child of this abstract class) to manage input
 * and access the state.
 */
public abstract class AbstractServiceController {
	
	/**
	 * Pixel sizes set by updateScreenDimensions. They stay 0 until it first runs.
	 */
	protected float mScreenWidth;
	protected float mScreenHeight;
	
	private PelleTecService mService;
	private Vibrator mVibrator;
	
	public AbstractServiceController(PelleTecService service) {
		mService = service;
		// Looked up once. vibrate() relies on it for the controller's whole life.
		mVibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
	}

	protected PelleTecService getService() {
		return mService;
	}
	
	/**
	 * This function is called when a mode is going to be activated.
	 * Do:
	 * 		- Set mode settings.
	 * 		- Restore the previous mode last state.
	 */
	public abstract void start();
	
	/**
	 * This function is called when a mode is going to be deactivated.
	 * Do:
	 * 		- Save mode settings.
	 * 		- Save the current mode state.
	 * 		- Release resources.
	 */
	public abstract void stop();
	public abstract boolean onTouch(View v, MotionEvent event);
	/**
	 * Called by updateScreenDimensions after the fields are set, with the same values.
	 */
	protected abstract void onScreenDimensionsChanged(float width, float height);
	public abstract void initialize();
	
	public void vibrate(long time) {
		mVibrator.vibrate(time);
	}
	
	public WaveView getWaveView() {
		return mService.getWaveView();
	}

	public GestureArea getGestureArea() {
		return mService.getGestureArea();
	}
	
	/**
	 * Subclasses must call this before using screen sizes. Each call reads fresh metrics and
	 * notifies onScreenDimensionsChanged.
	 */
	protected void updateScreenDimensions() {
		DisplayMetrics metrics = mService.getApplicationContext().getResources().getDisplayMetrics();

		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels;
		
		onScreenDimensionsChanged(mScreenWidth, mScreenHeight);
	}
	
	protected WindowManager getWindowManager() {
		return (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
	}
	
}
