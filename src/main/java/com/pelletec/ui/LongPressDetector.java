/*
 * Calls onLongPress on the listener when a touch stays down for mLongPressTime milliseconds, 1000
 * by default, without moving past the system touch slop. ACTION_DOWN posts a delayed Runnable, and
 * UP, CANCEL or a move past the slop removes it, so the caller must forward every event of the
 * gesture. The Handler binds to the thread that builds the detector, which needs a Looper and is
 * where the callback runs.
 */
package com.pelletec.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A class that detects long presses of view down events with monitoring of
 * swipes. Whenever a long press is detected, an event is sent to a listener.
 * 
 * 
 */

public class LongPressDetector {

	private static final String TAG = "LongPressDetector";
	
	private float mDownX;
	private float mDownY;
	private Context mContext;
	private Handler mHandler;
	private int mLongPressTime;
	private LongPressChecker mLongPressChecker;
	private ILongPressListener mListener;
	
	public static interface ILongPressListener {
		void onLongPress();
	}
	
	public LongPressDetector(Context context, ILongPressListener listener) {
		mContext = context;
		mHandler = new Handler();
		mLongPressTime = 1000;
		mLongPressChecker = new LongPressChecker();
		mListener = listener;
	}

	public void setLongPressTime(int longPressTime) {
		Log.d(TAG, "setLongPressTime(" + longPressTime + ")");
		mLongPressTime = longPressTime;
	}

	public void cancel() {
		mHandler.removeCallbacks(mLongPressChecker);
	}
	
	public void onTouch(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getRawX();
		final float y = event.getRawY();

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mHandler.postDelayed(mLongPressChecker, mLongPressTime);
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are compared, and a move on either axis past the slop cancels
			// the pending call.
			final float dx = Math.abs(x - mDownX);
			final float dy = Math.abs(y - mDownY);

			ViewConfiguration conf = ViewConfiguration.get(mContext);
			int touchSlop = conf.getScaledTouchSlop(); // get ViewConfigurations touch slope constant

			if (dx > touchSlop || dy > touchSlop)
				cancel();
			break;
		}
	}
	
	private class LongPressChecker implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "onLongPress");
			mListener.onLongPress();
		}
	}
}
