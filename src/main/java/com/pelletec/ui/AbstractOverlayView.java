package com.pelletec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * A view that shows itself as a WindowManager window. Subclasses create mLayoutParams; the view
 * counts as shown while it has a parent. The screen size is read in the constructor.
 */
public abstract class AbstractOverlayView extends View {

	protected WindowManager.LayoutParams mLayoutParams;
	protected int mScreenWidth, mScreenHeight;
	protected int mPositionX;

	public AbstractOverlayView(Context context) {
		super(context);
		readScreenDimensions();
	}

	public AbstractOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readScreenDimensions();
	}

	protected abstract void onScreenDimensionsChanged(int newWidth, int newHeight);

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
		mPositionX = x;
		onPositionChanged(x, y);
		updateLayoutParams();
		invalidate();
	}
}
