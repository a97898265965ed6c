/*
 * A thin overlay window along one screen edge that receives gestures, placed from fractional
 * settings read from AppConfig. invalidateLayoutParams clamps those fractions, converts them to
 * pixels against the current screen size and sets gravity. updateLayoutParams then writes the
 * position and size into the window params and picks a window type, re-adding the window when the
 * type changes. The whole area is filled with one color, switched by edit mode.
 */
package com.pelletec.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelletec.model.AppConfig;
import com.pelletec.model.Const;
import com.pelletec.model.Const.GestureAreaLocation;

/**
 * A gesture area view is a view that enables receiving gestures even when the
 * user task is in the foreground, or keep the wave on top of existing windows.
 * Depending on the layout parameters, this class is able to show the gesture 
 * area in either edit mode or normal mode.
 * 
 * 
 * Changeable properties in this class include:
 * 
 * 1. Layout parameters (gravity, position, width, height etc.)
 * 2. Default color + current color + edit mode color
 * 3. Size and location 
 * 
 * Locations: 0 = bottom, 1 = top, 2 = left, 3 = right.
 */
public class GestureArea extends AbstractOverlayView {
	
	/**
	 * ARGB fill colors for onDraw. The default has zero alpha, so outside edit mode the area is
	 * invisible unless setDefaultColor changes it.
	 */
	public final static int COLOR_DEFAULT = 0x00000000;
	public final static int COLOR_EDIT = 0x7FFF0000;
			
	private int mCurrentColor = COLOR_DEFAULT;
	private int mDefaultColor = COLOR_DEFAULT;
	/**
	 * Fractions of the screen: size and offset run along the edge, and thickness runs across it,
	 * kept separately for portrait and landscape.
	 */
	private float mSizeInPercent = 0f;
	private float mLocationOffset = 0f;
	private float mThicknessInLandscapeInPercent = 0f;
	private float mThicknessInPortraitInPercent = 0f;
	private int mLocation = 0;
	private boolean mKeyboardHasPrecedence = false;
	
	// Cached absolute size
	private int mAbsoluteSize;
	private int mAbsoluteLocation;
	private int mAbsoluteThickness;
	
	public GestureArea(Context context) {
		super(context);
		
		int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// Height starts at 0; the real size is set by updateLayoutParams when loadSizeAndLocation
		// runs below.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, flags, PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.BOTTOM;
		
		loadSizeAndLocation();
		loadKeyboardPrecedence();
	}

	/**
	 * Edit mode dims the windows behind by 0.2 and fills the area with COLOR_EDIT. Leaving it
	 * removes the dim and restores the default color.
	 */
	public void setEditMode(boolean inEditMode) {
		if (inEditMode) {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			mLayoutParams.dimAmount = 0.2f;
			setColor(COLOR_EDIT);				
		} else {
			mLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			setColor(mDefaultColor);	
		}
		updateLayoutParams();
	}
	
	/**
	 * Stores the color restored when edit mode ends; setNow also applies it immediately.
	 */
	public void setDefaultColor(int color, boolean setNow) {
		mDefaultColor = color;
		
		if (setNow)
			setColor(color);
	}
	
	private void setColor(int color) {
		mCurrentColor = color;
		invalidate();
	}
	
	@Override
	protected void onScreenDimensionsChanged(int newWidth, int newHeight) {
	}
	
	@Override
	protected void onPositionChanged(int x, int y) {
	}

	public float getSizeInPercent() {
		return mSizeInPercent;
	}
	
	public int getAbsoluteSize() {
		return mAbsoluteSize;
	}
	
	public void setLocationInPercent(float value) {
		mLocationOffset = value;
		invalidateLayoutParams();
	}
	
	/**
	 * Thickness is stored only for the current orientation, judged by width < height. The other
	 * orientation keeps its old value.
	 */
	public void setLocation(int location, float sizeInPercent, float locationInPercent, float thickness) {
		mLocation = location;
		mSizeInPercent = sizeInPercent;
		mLocationOffset = locationInPercent;
		
		final boolean isPortrait = mScreenWidth < mScreenHeight;
		
		if (isPortrait)
			mThicknessInPortraitInPercent = thickness;
		else
			mThicknessInLandscapeInPercent = thickness;
		
		invalidateLayoutParams();
	}
	
	@Override
	public void updateLayoutParams() {
		// Top and bottom areas run along x with thickness in y, while left and right areas swap
		// the two. A vertical area's offset counts from the bottom and is turned into a top-based
		// y: a screen 1280 high with offset 256 and size 384 gives y = 1280 - 256 - 384 = 640.
		final boolean isHorizontal = mLocation == GestureAreaLocation.BOTTOM || mLocation == GestureAreaLocation.TOP;
		
		if (isHorizontal) {
			mLayoutParams.x = mAbsoluteLocation;
			mLayoutParams.y = 0;
			mLayoutParams.width = mAbsoluteSize;
			mLayoutParams.height = mAbsoluteThickness;
		} else {
			mLayoutParams.x = 0;
			mLayoutParams.y = mScreenHeight - mAbsoluteLocation - mAbsoluteSize;
			mLayoutParams.height = mAbsoluteSize;
			mLayoutParams.width = mAbsoluteThickness;
		}
		
		final boolean onTop = mLocation == GestureAreaLocation.TOP;
		final KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
		final boolean isLocked = keyguardManager.isKeyguardLocked();
		
		final int type;
		
		// The area stays TYPE_SYSTEM_ERROR without FLAG_ALT_FOCUSABLE_IM when it is on the top
		// edge, the keyguard is locked or keyboard precedence is off. Otherwise it becomes
		// TYPE_SYSTEM_ALERT with that flag, which places it behind the input method.
		if (onTop || isLocked || !mKeyboardHasPrecedence) {
			mLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;		
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		} else {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}

		// A changed window type only takes effect when the window is re-added
		if (type != mLayoutParams.type) {
			mLayoutParams.type = type;
			dismiss();
			show();
		} else
			super.updateLayoutParams();
	}
	
	public float getLocationInPercent() {
		return mLocationOffset;
	}

	public float getThickness() {
		final boolean isPortrait = mScreenWidth < mScreenHeight;
		return (isPortrait ? mThicknessInPortraitInPercent : mThicknessInLandscapeInPercent);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Fills the whole view with the current color on top of whatever the superclass drew.
		super.onDraw(canvas);
		canvas.drawColor(mCurrentColor);
	}
	
	public void loadSizeAndLocation() {
		mLocation = AppConfig.getGestureAreaLocation();
		mSizeInPercent = AppConfig.getGestureAreaSize();
		mLocationOffset = AppConfig.getGestureAreaOffset();
		mThicknessInLandscapeInPercent = AppConfig.getGestureAreaThicknessLandscape();
		mThicknessInPortraitInPercent = AppConfig.getGestureAreaThicknessPortrait();
		invalidateLayoutParams();
	}
	
	public int getLocation() {
		return mLocation;
	}
	
	/**
	 * An invalid location falls back to LEFT, a size out of range to 0.2, an offset outside 0 to
	 * MAX_OFFSET to 0, and a thickness out of range to the default. Size is then cut so that
	 * offset + size never exceeds 1, so offset 0.9 with size 0.2 gives size 0.1.
	 */
	private void ensureLocationParams() {
		if (mLocation < GestureAreaLocation.BOTTOM || mLocation > GestureAreaLocation.RIGHT)
			mLocation = GestureAreaLocation.LEFT;
		
		if (mSizeInPercent < Const.MIN_SIZE || mSizeInPercent > Const.MAX_SIZE)
			mSizeInPercent = 0.2f;

		if (mLocationOffset < 0f || mLocationOffset > Const.MAX_OFFSET)
			mLocationOffset = 0f;
		
		if (mLocationOffset + mSizeInPercent > 1f)
			mSizeInPercent = 1f - mLocationOffset;

		if (mThicknessInLandscapeInPercent < Const.MIN_THICKNESS ||
				mThicknessInLandscapeInPercent > Const.MAX_THICKNESS)
			mThicknessInLandscapeInPercent = Const.DEFAULT_THICKNESS;
		
		if (mThicknessInPortraitInPercent < Const.MIN_THICKNESS ||
				mThicknessInPortraitInPercent > Const.MAX_THICKNESS)
			mThicknessInPortraitInPercent = Const.DEFAULT_THICKNESS;
	}
	
	/**
	 * Example: a bottom area on a 720×1280 portrait screen with size 0.5, offset 0.25 and portrait
	 * thickness 0.05 gets width 360, x 180 and height 64.
	 */
	private void invalidateLayoutParams() {
		ensureLocationParams();

		final boolean isHorizontal = mLocation == GestureAreaLocation.BOTTOM || mLocation == GestureAreaLocation.TOP;
		final boolean isPortrait = mScreenWidth < mScreenHeight;
		
		final float sizeBasis = isHorizontal ? mScreenWidth : mScreenHeight;
		final float thicknessBasis = isHorizontal ? mScreenHeight : mScreenWidth;
		final float thicknessRatio = isPortrait ? mThicknessInPortraitInPercent : mThicknessInLandscapeInPercent; 
		
		mAbsoluteSize = (int) (mSizeInPercent * sizeBasis);
		mAbsoluteLocation = (int) (mLocationOffset * sizeBasis);
		mAbsoluteThickness = (int) (thicknessRatio * thicknessBasis);
		
		switch (mLocation) {
		// Bottom gravity makes y = 0 the lower screen edge. Left and right use TOP, so the y
		// computed in updateLayoutParams counts from the top.
		case GestureAreaLocation.BOTTOM:
			mLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case GestureAreaLocation.TOP:
			mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case GestureAreaLocation.LEFT:
			mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case GestureAreaLocation.RIGHT:
			mLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		default:
			break;
		}
		updateLayoutParams();
	}
	
	public void loadKeyboardPrecedence() {
		// A change in precedence can change the window type, which updateLayoutParams applies by
		// dismissing and showing the window again.
		mKeyboardHasPrecedence = AppConfig.getKeyboardPrecedence();
		updateLayoutParams();
	}
}
