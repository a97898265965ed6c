/*
 * Turns vertical finger movement over a folder item into opening and closing its FolderView.
 * onTouch stores the first move as its start point and compares each later point with a baseline.
 * Rising at least 20 dip above the baseline opens the folder and reports X to the parent
 * StandardController; falling the same distance below it closes the folder. The baseline resets
 * whenever the swipe changes direction or the folder toggles. stop also closes the folder and
 * clears the stored position so the next gesture starts fresh.
 */
package com.pelletec.controllers;

import android.view.MotionEvent;
import android.view.View;

import com.pelletec.PelleTecService;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.ui.FolderView;
import com.pelletec.utils.GraphUtils;

public class FolderController extends AbstractServiceController {

	private static final String TAG = "FolderController";

	private static final int UNDEFINED = -1;
	private static final int OPEN_CLOSE_TRIGGER_DISTANCE = 20;
	
    private FolderWaveItem mFolderItem;

    private FolderView mFolderView;
    private int mOpenCloseTriggerDistance;
	private int mLastMotionX = UNDEFINED;
    private int mLastMotionY = UNDEFINED;
    private int mBaseLineY = UNDEFINED;
    private boolean mLastSwipeDirectionUp = false;
    private StandardController mParent;
	private boolean mIsActive = false;
	
	public FolderController(PelleTecService service, StandardController parent) {
		super(service);
		mParent = parent;
		// Converted to pixels once, so the distance checks in onTouch work in screen units.
		mOpenCloseTriggerDistance = GraphUtils.dipToPixels(OPEN_CLOSE_TRIGGER_DISTANCE);
		mFolderView = new FolderView(getService(), getWaveView());
	}

    public void setFolderItem(FolderWaveItem item) {
        mFolderItem = item;
        mFolderView.setFolderItem(item);
    }

    @Override
    public void initialize() {

    }

    @Override
    protected void onScreenDimensionsChanged(float width, float height) {
        mFolderView.updateScreenDimensions();
    }

    WaveItem getSelectedItem() {
        return mFolderView.getSelectedItem();
    }

    int getSelectedItemIndex() {
        return mFolderView.getSelectedItemIndex();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // if in initial state, store position
			
			if (mLastMotionX == UNDEFINED) {
                mLastMotionX = (int) event.getRawX();
                mLastMotionY = (int) event.getRawY();
                mBaseLineY = mLastMotionY;
			}
			else {
                int currentX = (int) event.getRawX();
                int currentY = (int) event.getRawY();
                
			    // Screen Y grows downward, so a smaller Y means the finger moved up. With a
			    // 20-pixel trigger, a baseline of 500 and a move to 480 give 20, which opens a
			    // closed folder and moves the baseline to 480.
			    if (currentY < mLastMotionY) {
			        // moving upwards

			        if (mBaseLineY - currentY >= mOpenCloseTriggerDistance && !mFolderItem.isOpen()) {
                        // swiped up calculated distance, open folder
			            
			            openFolder();
			            mParent.setFolderOpenedAt(currentX);
			            
			            // reset base line
			            
			            mBaseLineY = currentY;
			        }
			        
			        // closed folder and user swipping up, reset base line
			        
			        else if (!mLastSwipeDirectionUp) {
                        mBaseLineY = currentY;
                    }
                    mLastSwipeDirectionUp = true;
			    }
                else {
                    // moving downwards

                    if (currentY - mBaseLineY >= mOpenCloseTriggerDistance && mFolderItem.isOpen()) {
                        // swiped down calculated distance, close folder

                        closeFolder();
                        
                        // reset base line
                        
                        mBaseLineY = currentY;
                    }
                    
                    // opened folder and user swipping down, reset base line
                    
                    else if (mLastSwipeDirectionUp) {
                        mBaseLineY = currentY;
                    }
                    mLastSwipeDirectionUp = false;
                }
                mLastMotionX = currentX;
                mLastMotionY = currentY;

                // While open, the view follows the finger; if the point leaves the view's scope,
                // the folder closes even without a downward swipe.
                if (mFolderItem.isOpen()) {
                    mFolderView.setPosition(currentX, currentY);

                    if (mFolderView.isPointOutOfScope(currentX, currentY)) {
                        closeFolder();
                    }
                }
            }
		}
		
		// Always returns false, so this controller reports the event as not consumed.
		return false;
	}
	
	private void openFolder() {
	    if (!mFolderItem.isOpen()) {
	        mFolderItem.open();
	        mFolderView.show();
	    }
	}

	private void closeFolder() {
	    // Guarded by isFolderShowing, so it does nothing when no item is set or the folder is
	    // already closed.
	    if (isFolderShowing()) {
	        mFolderItem.close();
	        mFolderView.dismiss();
	    }
	}
	
	public boolean isActive() {
	    return mIsActive;
	}
	
	public boolean isFolderShowing() {
        return mFolderItem == null ? false : mFolderItem.isOpen();
	}

	@Override
	public void start() {
		mIsActive = true;
	}

	@Override
	public void stop() {
		mIsActive = false;
        closeFolder();

        // Setting these to UNDEFINED makes the next move event count as the first one.
        mLastMotionX = UNDEFINED;
		mLastMotionY = UNDEFINED;
	}
	
}
