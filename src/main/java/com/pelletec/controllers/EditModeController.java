/*
 * Lets the user drag the gesture area along its screen edge and saves the new position when the
 * finger lifts. start puts the area in edit mode and hides the wave view. Each move sets the
 * position as a fraction of screen width or height. Lifting the finger switches the service back
 * to standard mode, and this controller's stop then stores location, size, percentage and
 * thickness in AppConfig.
 */
package com.pelletec.controllers;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.Const.GestureAreaLocation;
import com.pelletec.ui.GestureArea;

public class EditModeController extends AbstractServiceController {

	private static final String TAG = "PelleTec.EditModeController";
	
	private float mScreenWidth;
	private float mScreenHeight;
	
	public EditModeController(PelleTecService service) {
		super(service);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
			onMoveEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			getService().setMode(PelleTecService.SERVICE_MODE_STANDARD);
			break;
		}
		return true;
	}

	private void onMoveEvent(MotionEvent event) {
        switch (getGestureArea().getLocation()) {
        // locations 0 and 1 are moved horizontally
        case GestureAreaLocation.BOTTOM:
        case GestureAreaLocation.TOP:
        	// Raw X divided by width gives a fraction from 0 to 1; on a screen 1080 pixels wide, a
        	// finger at x=540 gives 0.5.
        	getGestureArea().setLocationInPercent(event.getRawX() / mScreenWidth);
        	break;

        // locations 2 and 3 are moved vertically; their offset is counted up from the bottom edge
        case GestureAreaLocation.LEFT:
        case GestureAreaLocation.RIGHT:
        	getGestureArea().setLocationInPercent(1 - event.getRawY() / mScreenHeight);
        	break;
        }
	}

	@Override
	public void initialize() {
		
	}

	@Override
	protected void onScreenDimensionsChanged(float width, float height) {
		mScreenWidth = (int) width;
		mScreenHeight = (int) height;
	}

	@Override
	public void start() {
		try {
    		// Must run first so onMoveEvent divides by the current screen size and not the initial
    		// zero.
    		updateScreenDimensions();
			getGestureArea().setEditMode(true);
			getWaveView().dismiss();
            Toast.makeText(getService(), "Drag to move", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	@Override
	public void stop() {
		try {
			final GestureArea gestureArea = getGestureArea();
			gestureArea.setEditMode(false);
			AppConfig.setGestureAreaLocation(gestureArea.getLocation(), gestureArea.getSizeInPercent(), 
					gestureArea.getLocationInPercent(), gestureArea.getThickness());
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
