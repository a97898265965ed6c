/*
 * Shows an app widget in its own floating window once the finger has hovered long enough, and can
 * keep it on screen with a close button. start posts MESSAGE_SHOW after the model's hover time,
 * handleMessage turns it into showWidget, and stop cancels a pending show and hides the widget
 * unless it is glued. glue keeps the widget past stop and adds a close button, and unglue removes
 * both. setWidgetItem must be called before the widget is shown, because showWidget reads
 * mWidgetItem.
 */
package com.pelletec.controllers;

import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppModel;
import com.pelletec.model.WidgetWaveItem;
import com.pelletec.model.WidgetsManager;
import com.pelletec.utils.GraphUtils;

public class WidgetController extends AbstractServiceController implements Handler.Callback {
	
	private boolean mIsActive = false;
	private boolean mIsGlued  = false; // glued to screen, with a close button 
	private int     mCloseButtonSize; 
	
	private WidgetWaveItem  mWidgetItem = null;
	private AppWidgetHostView mWidgetView = null;
	/**
	 * Non-null only while the widget window is added, so glue and hideWidget use it as the "widget
	 * is showing" flag.
	 */
	private WindowManager mWindowManager;
	private ImageButton   mCloseButton;
	private WindowManager.LayoutParams mLayoutParams;
	private Handler   mHandler;
	
	private static final int MESSAGE_SHOW = 1;
	private static final int MIN_WIDGET_SIZE_DP = 80;
	
	public WidgetController(PelleTecService service) {
		super(service);
		
		mHandler = new Handler(this);
		// Shared by every show; width and height are rewritten in showWidget. Not focusable and
		// not touch modal, so touches outside the window still reach other windows.
		mLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
				
		mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
		mCloseButtonSize = GraphUtils.dipToPixels(42);
	}
	
	@Override
	public void initialize() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	protected void onScreenDimensionsChanged(float width, float height) {
	}

	public void glue() {
		
		mIsGlued = true;
		
		mCloseButton = new ImageButton(getService());
		mCloseButton.setImageResource(R.drawable.icon_close);
		mCloseButton.setBackgroundDrawable(null);
	    mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unglue();
			}
		});
	    
	    LayoutParams layout = new LayoutParams(
				mCloseButtonSize,
				mCloseButtonSize,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		
		layout.gravity = Gravity.TOP | Gravity.LEFT;
		layout.windowAnimations = android.R.style.Animation_Dialog;
		
	    // If the hover delay has not run out yet, cancel the pending show and show the widget now,
	    // so the close button always has a widget beside it.
	    if (mWindowManager == null) {
	    	mHandler.removeMessages(MESSAGE_SHOW);
	    	showWidget();
	    }
	    
	    // Places the button just left of the centred widget, e.g. screen 1080, widget 600: (1080 -
	    // 600) / 2 = 240, minus the button size. With WRAP_CONTENT, x stays 0.
	    if (mLayoutParams.width != LayoutParams.WRAP_CONTENT) {
	    	layout.x = (int)((mScreenWidth - mLayoutParams.width) / 2f) - mCloseButtonSize;
	    	if (layout.x < 0) {
	    		layout.x = 0;
	    	}
	    }
		
	    // show close button
	    mWindowManager.addView(mCloseButton, layout);
	}
	
	public void unglue() {
		mIsGlued = false;
		hideWidget();
		stop();
	}
	
	public boolean isGlued() {
		return mIsGlued;
	}
	
	/**
	 * Unglue first so a widget left glued by an earlier gesture is removed before a new one is
	 * scheduled.
	 */
	@Override
	public void start() {
		// if the widget was glued, close it
		if (mIsGlued) {
			unglue();
		}
		
		// if it was active, recycle
		if (mIsActive) {
			stop();
		}
		
		mIsActive = true;
		
		mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW, AppModel.getInstance().getWidgetHoverTime());
	}

	@Override
	public void stop() {
		if (mIsActive) {
			mHandler.removeMessages(MESSAGE_SHOW);
			mIsActive = false;
			
			// if widget is not glued, close it
			if (!mIsGlued) {
				hideWidget();
			}
		}
	}

	public boolean isActive() {
		return mIsActive;
	}
	
	public void setWidgetItem(WidgetWaveItem item) {
		mWidgetItem = item;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null && msg.what == MESSAGE_SHOW) {
			showWidget();
		}
		
		// Every message is reported as handled.
		return true;
	}
	
	private void showWidget() {
		updateScreenDimensions();
		
		// A new host view is created on every show from the current item's widget id.
		mWidgetView = WidgetsManager.getInstance().createView(mWidgetItem.getAppWidgetId());
		
		int minWidthHeight = GraphUtils.dipToPixels(MIN_WIDGET_SIZE_DP);
		// Non-negative minimums become pixels raised to at least 80dp; negative values pass
		// through unchanged as layout size constants, then both are capped to the screen.
		mLayoutParams.width = mWidgetItem.getMinWidth() >= 0 ? Math.max(mWidgetItem.getMinWidthInPixels(), minWidthHeight) : mWidgetItem.getMinWidth();
		mLayoutParams.height = mWidgetItem.getMinHeight() >= 0 ? Math.max(mWidgetItem.getMinHeightInPixels(), minWidthHeight) : mWidgetItem.getMinHeight();
		
		if (mLayoutParams.width > mScreenWidth) {
			mLayoutParams.width = (int)mScreenWidth;
		}
		
		if (mLayoutParams.height > mScreenHeight) {
			mLayoutParams.height = (int)mScreenHeight;
		}
		
		mWindowManager = (WindowManager)getService().getSystemService(Service.WINDOW_SERVICE);
		mWindowManager.addView(mWidgetView, mLayoutParams);
		WidgetsManager.getInstance().startListening();
	}
	
	private void hideWidget() {
		if (mWindowManager != null) {
			mWindowManager.removeView(mWidgetView);
			WidgetsManager.getInstance().stopListening();
			
		    // The close button exists only after glue, so it is removed only in that case.
		    if (mCloseButton != null) {
		    	mWindowManager.removeView(mCloseButton);
		    	mCloseButton = null;
		    }
		    
			mWindowManager = null;
		}
	}
}
