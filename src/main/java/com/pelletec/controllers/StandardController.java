package com.pelletec.controllers;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.activities.DismissKeyguardActivity;
import com.pelletec.activities.EditWaveActivity;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.Const;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.WidgetWaveItem;
import com.pelletec.ui.WaveView;

/**
 * State machine driven by raw touch events. NOT_READY ignores every touch. ACTION_DOWN moves IDLE
 * to ARMED, moving past the launch distance moves ARMED to ACTIVE, and ACTION_UP always returns to
 * IDLE.
 */
public class StandardController extends AbstractServiceController {
	
	private static final String TAG = "PelleTec.StandardController";
	
	private static class State {
		public static final int NOT_READY = 0;
		public static final int IDLE      = 1;
		public static final int ARMED     = 2;
		public static final int ACTIVE    = 3;
	}
	
	private int mState = State.NOT_READY;
	
	private float mLaunchDistanceFraction = Const.DEFAULT_LAUNCH_DISTANCE;
	private float mDismissDistanceFraction = Const.DEFAULT_DISMISS_DISTANCE;
	
	private float mLaunchDistancePixels;
	private float mDismissDistancePixels;
	
	private float mArmedX;
	private float mArmedY;
	
	private float mDismissMinDistanceFromStartPoint; // minimum distance from the arming point, allowing to dismiss the launcher
	
	private static final long MIN_GESTURE_TIME = 350; // millies
	private long mGestureStartTime;
	
	private boolean mVibrateOnGesture;
	
	private FolderController  mFolderController = null;
	private WidgetController  mWidgetController = null;
	
	// position of the folder's wave when it's opened. the user may continue the gesture
	// to any distance below this point, but for the purpose of "opening" the folder, this
	// point will be used
	private int mFolderOpenX;
	
	// last indices used to detect that they have changed
	private int mLastFolderIndex   = -1;
	private int mLastWidgetIndex   = -1;
	
	private BackgroundExecutor mBackgroundExecutor;
	
	public StandardController(PelleTecService service) {
		super(service);
		
		mFolderController = new FolderController(service, this);
		mWidgetController = new WidgetController(service);
	}
	
	@Override
	public void initialize() {
		loadVibrateOnGesture();
		loadLaunchDistance();
	}
	
	public void setLaunchDistance(float launchDistance) {
		mLaunchDistanceFraction = launchDistance;
		updateLaunchDismissDistances();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		
		switch (mState) {
			case State.IDLE:
				onIdleTouchEvent(action, event);
				break;
				
			case State.ARMED:
				onArmedTouchEvent(action, event);
				break;
				
			case State.ACTIVE:
				onActiveTouchEvent(action, event);
				break;
		}
		
		// The event is never consumed, whatever state handled it.
		return false;
	}
	
	private boolean isFarEnoughFromArmedPoint(MotionEvent event) {
		float w = event.getRawX() - mArmedX;
		float h = event.getRawY() - mArmedY;
		float distanceFromArmedPoint = (float)Math.sqrt(w * w + h * h);
		return distanceFromArmedPoint > mDismissMinDistanceFromStartPoint;	
	}
	
	private void onActiveTouchEvent(int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_UP) {
			// A release within the minimum distance of the arming point launches nothing but still
			// ends the gesture.
			if (isFarEnoughFromArmedPoint(event)) {
				startSelectedItemAction();
			}
			setStateIdle();
			
		} else if (action == MotionEvent.ACTION_MOVE) {
			float rawX = event.getRawX(),
				  rawY = event.getRawY();

			// check if we should abort
			if ((rawY < mDismissDistancePixels || rawY > (mScreenHeight - mDismissDistancePixels)) && isFarEnoughFromArmedPoint(event)) {
				setStateIdle();
				
			} else {
				int waveX, waveY;
				
				// are we currently viewing a folder?
				if (mFolderController.isFolderShowing()) {
					// yes. let the folder controller handle the events
					waveX = mFolderOpenX;
					waveY = (int)event.getRawY();				
					getWaveView().setPosition(waveX, waveY);
					mFolderController.onTouch(null, event);	
					
				} else {
					waveX = (int)event.getRawX();
					waveY = (int)event.getRawY();
					getWaveView().setPosition(waveX, waveY);
					
					// check if we're hovering over a folder
					trackFolderInteraction(event);
				}
				
				// check if we're hovering over a widget
				trackWidgetsInteraction(event);
			}
		}
	}
	
	// wave X position for when the folder is opened. since the user can drag
	// his finger further down, we need to store this value so the wave position
	// doesn't change with the events
	void setFolderOpenedAt(int x) {
		mFolderOpenX = x;
	}
	
	private void trackWidgetsInteraction(MotionEvent event) {
		try {
			// show widgets
			AppModel model  = AppModel.getInstance();
			int      index = getSelectedWaveIndex();
			
			// deal only with "real" items; special commands shouldn't display widgets
			if (index >= model.getNumUserApps()) {
				mWidgetController.stop();
				mLastWidgetIndex = -1;
			} else {
				// is this a folder?
				WaveItem item = model.getUserWaveItemAt(index);
				if (item.isFolder() && mFolderController.isFolderShowing()) {
					// it's a folder and it's opened. the correct item to examine within
					// a folder is the folder's item that's currently touched
					item = mFolderController.getSelectedItem();
					index = mFolderController.getSelectedItemIndex();
				}
				
				if (item != null && item.isWidget()) {
					// we entered a widget's wave or step out of one widget wave into another
					// but be careful, since the user might be scrolling his finger back and forth over the
					// widget items. we don't want to reset it each time.
					if (index != mLastWidgetIndex || !mWidgetController.isActive()) {
						mLastWidgetIndex = index;
						mWidgetController.setWidgetItem((WidgetWaveItem)item);
						mWidgetController.start();
					}
					
				} else {
					// no widget is selected
					mWidgetController.stop();
					mLastWidgetIndex = -1;
				}
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	private void trackFolderInteraction(MotionEvent event) {
		try {
			// forward to folder
			int index = getSelectedWaveIndex();
			
			// The folder is looked up again only when the index changes or the folder controller
			// is stopped. Otherwise events go straight to the active folder.
			if (index != mLastFolderIndex || !mFolderController.isActive()) {
				// find the folder
				WaveItem[] usersWave = AppModel.getInstance().getAllWaveItemsCopy();
				WaveItem item = usersWave[index];
				
				if (item.isFolder()) {
					mLastFolderIndex = index;
					mFolderController.setFolderItem((FolderWaveItem)item);
					getWaveView().setPosition((int)event.getRawX(), (int)event.getRawY());
					mFolderController.start();
					
				} else if (mFolderController.isActive()) {
					mFolderController.stop();
				}
			}
			
			if (mFolderController.isActive()) {
				mFolderController.onTouch(null, event);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	private void onArmedTouchEvent(int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_UP) {
			setStateIdle();

		} else if (action == MotionEvent.ACTION_MOVE) {
			float w = event.getRawX() - mArmedX;
			float h = event.getRawY() - mArmedY;
			float dist = (float)Math.sqrt(w * w + h * h);
			
			if (dist > mLaunchDistancePixels) {
				setStateActive(event);
			}
		}
	}

	private void onIdleTouchEvent(int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_DOWN) {			
			updateScreenDimensions(); // take this opportunity to retrieve these, in case we've been rotated
			
			mState = State.ARMED;
			mArmedX = event.getRawX();
			mArmedY = event.getRawY();
			mGestureStartTime = System.currentTimeMillis();
			
			if (mVibrateOnGesture) {
				vibrate(30);
			}
		}
	}
	
	private int getSelectedWaveIndex() {
		return getWaveView().getSelectedIndex();
	}

	private void startSelectedItemAction() {
		try {
			// special case - very quick gestures shouldn't be taken into account
			long gestureTime = (System.currentTimeMillis() - mGestureStartTime);
			Log.i(TAG, "Detected gesture. Gesture time: " + gestureTime + "ms");

			// Time is measured from ACTION_DOWN, so it includes the arming move. Under 350 ms
			// nothing is launched, and the caller still returns to IDLE.
			if (gestureTime < MIN_GESTURE_TIME) { 
				Log.i(TAG, "Gesture was too fast, probably by accident. Disregarding.");
				return;
			}
			
			int selectedIndex = getSelectedWaveIndex();
			
			// if a widget is showing, glue it to the screen
			if (mWidgetController.isActive()) {
				// The widget is glued before setStateIdle runs after this call. The widget's
				// stop() then leaves its window on screen.
				mWidgetController.glue();
			}
			
			// if a folder is showing, launch the folder's selected item
			WaveItem item = null;
			// The folder selection is read before the folder is stopped. A null selection launches
			// nothing, rather than falling back to the main wave item.
			if (mFolderController.isFolderShowing()) {
				item = mFolderController.getSelectedItem();
				mFolderController.stop();
				
				if (item == null) {
					return;
				}
			}
			
			if (item == null) {
				WaveItem[] usersWave = AppModel.getInstance().getAllWaveItemsCopy();
				
				if (selectedIndex < 0 || selectedIndex >= usersWave.length) {
					// we just ignore it
					Log.e(TAG, "selectedIndex is out of range: " + selectedIndex);
					return;
				}
				
				item = usersWave[selectedIndex];
			}

			PendingIntent pendingIntent;
			Intent launchIntent = null;
			
			if (item != null) {
				pendingIntent = item.getActionPendingIntent();
				if (pendingIntent != null) {
					// launch pending intent
					pendingIntent.send();
					
				} else {
					if (item.isEmpty()) {
						// launch the add command activity
						launchIntent = (new Intent(getService(), EditWaveActivity.class)).putExtra(EditWaveActivity.EXTRA_INDEX, selectedIndex);
						
					} else {
						// launch regular intent
						launchIntent = item.getActionIntent();
					}
					
					if (launchIntent != null) {
						// Needed because the activity is started from a Service context.
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launchIntent.setSourceBounds(getWaveRect());
						
						// launch it
						try {
							launch(launchIntent);
							
						} catch (Throwable ex2) {
							try {
								// log and try the front door
								Log.e(TAG, "Failed to launch task to its last state. Trying front door...");
								// Fallback that starts the package's launcher entry instead of the
								// item's own intent.
								String packageName = item.getActionIntent().getComponent().getPackageName();
								Intent frontDoorIntent = getService().getPackageManager().getLaunchIntentForPackage(packageName);
								frontDoorIntent.setSourceBounds(getWaveRect());
								launch(frontDoorIntent);
								
							} catch (Exception ex3) {
								Log.e(TAG, ex3.toString() + " " + Log.getStackTraceString(ex3));
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			// Any failure above, including a sent PendingIntent, ends here with a short toast.
			Toast.makeText(getService(), getService().getString(R.string.error_application_launch_failed), Toast.LENGTH_SHORT).show();
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * While the keyguard is locked, the intent goes as the "launch" extra to
	 * DismissKeyguardActivity instead of being started directly.
	 */
	private void launch(Intent launchIntent) {
		// check if we're locked, and if so use the activity to launch it
		KeyguardManager keyguard = (KeyguardManager)getService().getSystemService(Service.KEYGUARD_SERVICE);
		boolean locked = keyguard.isKeyguardLocked();
		
		if (locked) {
			Intent intent = new Intent(getService(), DismissKeyguardActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getService().startActivity(intent.putExtra("launch", launchIntent));
		} else {
			getService().startActivity(launchIntent);
		}
	}
	
	private Rect getWaveRect() {
		WaveView wave = getWaveView();
		return new Rect(wave.getLeft(), wave.getTop(), wave.getRight(), wave.getBottom());
	}
	
	private void setStateActive(MotionEvent event) {
		try {
			mState = State.ACTIVE;
			WaveView wave = getWaveView();
			// The wave gets a copy of the items taken when the gesture becomes active.
			wave.setItems(AppModel.getInstance().getAllWaveItemsCopy());
			wave.setPosition((int)event.getRawX(), (int)event.getRawY());
			wave.show();
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	public void setStateIdle() {
		try {
			mState = State.IDLE;
			
			// Resetting these makes the next gesture detect its first folder and widget as
			// changes.
			mLastFolderIndex = -1;
			mLastWidgetIndex = -1;
			
			getWaveView().dismiss();
			
			if (mFolderController.isFolderShowing()) {
				mFolderController.stop();
			}
			
			mWidgetController.stop();
			
			// cancel any running task
			if (mBackgroundExecutor != null) {
				mBackgroundExecutor.cancelCurrentTask();
			}
			
			// if a widget is glued, bring the gesture area back in front of it
			if (mWidgetController.isGlued()) {
				PelleTecService.sendCommand(getService(), PelleTecService.COMMAND_BRING_GESTURE_AREA_TO_FRONT);
			}
		
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Touches are ignored until setStateIdle is called.
	 */
	public void setStateNotReady() {
		mState = State.NOT_READY;
		getWaveView().dismiss();
	}	

	public void loadVibrateOnGesture() {
		mVibrateOnGesture = AppConfig.getVibrateOnGesture();
	}

	public void loadLaunchDistance() {
		mLaunchDistanceFraction = AppConfig.getLaunchDistance();
		updateLaunchDismissDistances();
	}

	// recalculates the launch/dismiss distances from the screen width/height
	private void updateLaunchDismissDistances() {
		// Uses the shorter side. On 1080x1920 at the default fraction .3: launch 324 px, dismiss
		// band 108 px, minimum distance 216 px.
		float dimension = Math.min(mScreenWidth, mScreenHeight);
		mLaunchDistancePixels = mLaunchDistanceFraction * dimension;

		mDismissDistancePixels = mDismissDistanceFraction * dimension;
		// Fixed at 0.2 of the shorter side, independent of both fractions.
		mDismissMinDistanceFromStartPoint = Const.DISMISS_MIN_DISTANCE_FROM_START_POINT * dimension;
	}
	
	@Override
	protected void updateScreenDimensions() {
		super.updateScreenDimensions();
		
		// Guarded so this works while the folder controller is not yet assigned.
		if (mFolderController != null) {
			mFolderController.updateScreenDimensions();
		}
	}
	
	@Override
	protected void onScreenDimensionsChanged(float w, float h) {
		updateLaunchDismissDistances();
		mFolderController.onScreenDimensionsChanged(w, h);
	}
	
	@Override
	public void start() {
		try {
			// start the executor
			mBackgroundExecutor = new BackgroundExecutor();
			mBackgroundExecutor.start();
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	public void stop() {
		// A gesture armed here ends in the next mode's controller, which gets its ACTION_UP.
		mState = State.IDLE;
		try {
			mFolderController.stop();
			mBackgroundExecutor.terminate();
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}	
	
	/**
	 * Cancelling only sets a flag. doWork must check isCancelled itself. mExecuted is set before
	 * doWork so the executor can clear the task afterwards.
	 */
	private abstract class CancellableTask implements Runnable {
		private volatile boolean mCancelled = false;
		private volatile boolean mExecuted = false;
		
		public void cancel() {
			mCancelled = true;
		}
		
		@Override
		public final void run() {
			mExecuted = true;
			doWork();
		}
		
		public boolean isCancelled() {
			return mCancelled;
		}
		
		public boolean isExecuted() {
			return mExecuted;
		}
		
		abstract void doWork();
	}
	
	
	/**
	 * Single-slot executor that holds at most one pending task. A new task cancels and replaces
	 * the previous one.
	 */
	private class BackgroundExecutor extends Thread {

		private static final String TAG = "PelleTec.BackgroundExecutor";
		private volatile boolean mStopped = false;
		private CancellableTask mTask = null;
		
		public BackgroundExecutor() {
			super(TAG);
		}
		
		@Override
		public void run() {
			while (!mStopped) {
				CancellableTask task;
				
				synchronized (this) {
					try {
						// Woken by notify from execute or terminate. An interrupt is swallowed,
						// and the loop rechecks mStopped.
						if (mTask == null) {
							wait();
						}
					} catch (InterruptedException ex) { }
					
					task = mTask;
				}
				
				try {
					if (task != null && !task.isCancelled()) {
						// Runs outside the lock, so execute and cancelCurrentTask never wait for a
						// running task.
						task.run();
					}
					
					synchronized (this) {
						// A task set by execute during the run is neither executed nor cancelled,
						// so it survives for the next loop.
						if (mTask != null && (mTask.isCancelled() || mTask.isExecuted())) {
							mTask = null;
						}
					}
					
				} catch (Throwable ex) {
					Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
				}
			}
		}
	
		public synchronized void execute(CancellableTask task) {
			cancelCurrentTask();
			mTask = task;
			notify();
		}
		
		public synchronized void cancelCurrentTask() {
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
		}
		
		public synchronized void terminate() {
			cancelCurrentTask();
			// The notify wakes a thread blocked in wait() so it sees mStopped and exits.
			mStopped = true;
			notify();
		}
	}
}
