package com.pelletec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view group that shows itself as a WindowManager window, like AbstractOverlayView. Subclasses
 * create mLayoutParams; the group counts as shown while it has a parent. The screen size is read
 * in the constructor.
 */
public abstract class AbstractOverlayViewGroup extends FrameLayout {

	protected WindowManager.LayoutParams mLayoutParams;
	protected int mScreenWidth, mScreenHeight;

	public AbstractOverlayViewGroup(Context context) {
		super(context);
		readScreenDimensions();
	}

	public AbstractOverlayViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		readScreenDimensions();
	}

	/**
	 * Not abstract here: FolderView has nothing to do on a screen size change.
	 */
	protected void onScreenDimensionsChanged(int newWidth, int newHeight) {
	}

	protected abstract void onPositionChanged(int x, int y);

	private void readScreenDimensions() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	public void show() {
		if (getParent() == null)
			getWindowManager().addView(this, mLayoutParams);
	}

	/**
	 * Shown means added as a window; a view inflated into a layout has a View as its parent.
	 */
	private boolean isShownAsWindow() {
		return getParent() != null && !(getParent() instanceof View);
	}

	public void dismiss() {
		if (isShownAsWindow())
			getWindowManager().removeView(this);
	}

	public void updateLayoutParams() {
		if (isShownAsWindow())
			getWindowManager().updateViewLayout(this, mLayoutParams);
	}

	public void updateScreenDimensions() {
		readScreenDimensions();
		onScreenDimensionsChanged(mScreenWidth, mScreenHeight);
	}

	public void setPosition(int x, int y) {
		onPositionChanged(x, y);
		updateLayoutParams();
		invalidate();
	}
}
