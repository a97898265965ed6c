package com.pelletec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelletec.R;
import com.pelletec.model.WaveItem;

/**
 * The wave: the items' icons in equal slots across the width, over a band in the wave color.
 * Icons within about two slots of the position x grow up to the max icon size, and the item under
 * x is selected; its label can be drawn above it. In a layout the view draws from its own top; as
 * the service's overlay its window is moved so that the icon row sits at the finger's y.
 */
public class WaveView extends AbstractOverlayView {

	private WaveItem[] mItems = new WaveItem[0];
	private int mSelectedIndex = 0;
	private float mMaxIconSize = 1f;
	private int mColor = 0xBB555555;
	private int mLabelColor = 0xFFFFFFFF;
	private int mLabelBackgroundColor = 0x55333333;
	private boolean mSelectedItemLabelEnabled = false;
	private boolean mAlphaEffectsEnabled = false;
	private int mCurrentY = 0;

	private int mIconSize, mViewHeight, mPadding;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public WaveView(Context context) {
		super(context);
		initialize();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		Resources res = getResources();
		mIconSize = res.getDimensionPixelSize(R.dimen.wave_icon_size);
		mViewHeight = res.getDimensionPixelSize(R.dimen.wave_view_height);
		mPadding = mIconSize / 8;
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				res.getDisplayMetrics()));

		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		// A full-width window of the wave's height, moved vertically by onPositionChanged.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				mViewHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
	}

	public void setItems(WaveItem[] items) {
		mItems = items;
	}

	public void setMaxIconSize(float maxIconSize) {
		mMaxIconSize = maxIconSize;
		invalidate();
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	public void refreshSelectedIndex() {
		mSelectedIndex = getIndexAt(mPositionX);
	}

	public float getMidScreenPosition(int index) {
		return (index + 0.5f) * getSlotWidth();
	}

	public int getCurrentY() {
		return mCurrentY;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getLabelColor() {
		return mLabelColor;
	}

	public void setLabelColor(int color) {
		mLabelColor = color;
		invalidate();
	}

	public int getLabelBackgroundColor() {
		return mLabelBackgroundColor;
	}

	public void setLabelBackgroundColor(int color) {
		mLabelBackgroundColor = color;
		invalidate();
	}

	public void setSelectedItemLabelEnabled(boolean enabled) {
		mSelectedItemLabelEnabled = enabled;
		invalidate();
	}

	public void setAlphaEffectsEnabled(boolean enabled) {
		mAlphaEffectsEnabled = enabled;
		invalidate();
	}

	public void setWaveAnimation(int style) {
		mLayoutParams.windowAnimations = style;
	}

	private float getWaveWidth() {
		return getWidth() > 0 ? getWidth() : mScreenWidth;
	}

	private float getSlotWidth() {
		return getWaveWidth() / Math.max(mItems.length, 1);
	}

	private int getIndexAt(int x) {
		int index = (int) (x / getSlotWidth());
		return Math.max(0, Math.min(mItems.length - 1, index));
	}

	@Override
	protected void onScreenDimensionsChanged(int newWidth, int newHeight) {
	}

	@Override
	protected void onPositionChanged(int x, int y) {
		mSelectedIndex = getIndexAt(x);

		// The window top is placed so the middle of the icon row is at y, inside the screen.
		int rowCenter = mViewHeight - mPadding - mIconSize / 2;
		mCurrentY = Math.max(0, Math.min(mScreenHeight - mViewHeight, y - rowCenter));
		mLayoutParams.y = mCurrentY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : mViewHeight;
		setMeasuredDimension(resolveSize(mScreenWidth, widthMeasureSpec), height);
	}

	/**
	 * 1 for an item whose centre is within half a slot of x, falling linearly to 0 at two slots.
	 */
	private float getGrowth(int index, float slotWidth) {
		float distance = Math.abs(mPositionX - (index + 0.5f) * slotWidth) / slotWidth;
		return Math.max(0f, Math.min(1f, (2f - distance) / 1.5f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = mItems.length;
		final float width = getWaveWidth();
		final float slotWidth = getSlotWidth();
		final float rowBottom = mViewHeight - mPadding;
		// The icon under x is drawn at the max icon size (the setting times the icon size, within
		// the view); icons further away shrink to a resting size of half that, within a slot.
		final float maxSize = Math.min(mIconSize * mMaxIconSize, rowBottom - mPadding);
		final float restSize = Math.min(maxSize / 2f, slotWidth);
		final float[] sizes = new float[count];

		// The band's top follows the icons, one padding above each of them; flat with no items.
		float top = rowBottom - restSize - mPadding;
		mPath.reset();
		mPath.moveTo(0, mViewHeight);
		for (int i = 0; i < count; i++) {
			sizes[i] = restSize + (maxSize - restSize) * getGrowth(i, slotWidth);
			top = rowBottom - sizes[i] - mPadding;
			if (i == 0)
				mPath.lineTo(0, top);
			mPath.lineTo((i + 0.5f) * slotWidth, top);
		}
		if (count == 0)
			mPath.lineTo(0, top);
		mPath.lineTo(width, top);
		mPath.lineTo(width, mViewHeight);
		mPath.close();
		mPaint.setColor(mColor);
		canvas.drawPath(mPath, mPaint);

		for (int i = 0; i < count; i++) {
			Bitmap icon = mItems[i].getIcon();
			if (icon == null)
				continue;

			float center = (i + 0.5f) * slotWidth;
			mRect.set(center - sizes[i] / 2, rowBottom - sizes[i], center + sizes[i] / 2, rowBottom);
			mPaint.setAlpha(mAlphaEffectsEnabled
					? (int) (255 * (0.3f + 0.7f * getGrowth(i, slotWidth))) : 255);
			canvas.drawBitmap(icon, null, mRect, mPaint);
		}

		if (mSelectedItemLabelEnabled && mSelectedIndex >= 0 && mSelectedIndex < count)
			drawLabel(canvas, mItems[mSelectedIndex].getLabel(), (mSelectedIndex + 0.5f) * slotWidth,
					rowBottom - sizes[mSelectedIndex] - mPadding, width);
	}

	/**
	 * Draws the label centred above x with its bottom at the given y, kept inside the width.
	 */
	private void drawLabel(Canvas canvas, String label, float x, float bottom, float width) {
		if (label == null)
			return;

		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		float labelWidth = mPaint.measureText(label) + 2 * mPadding;
		float left = Math.max(0, Math.min(width - labelWidth, x - labelWidth / 2));
		float top = bottom - (metrics.descent - metrics.ascent) - mPadding;

		mRect.set(left, top, left + labelWidth, bottom);
		mPaint.setColor(mLabelBackgroundColor);
		canvas.drawRoundRect(mRect, mPadding, mPadding, mPaint);
		mPaint.setColor(mLabelColor);
		canvas.drawText(label, left + mPadding, bottom - mPadding / 2f - metrics.descent, mPaint);
	}
}
