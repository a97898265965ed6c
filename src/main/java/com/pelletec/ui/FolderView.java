/*
 * A popup strip of icons for the items of a FolderWaveItem. It is shown either as a system overlay
 * window above a WaveView or, when inflated from XML, inside the normal view hierarchy.
 * setFolderItem sizes the icons from the screen width and rebuilds the child ImageViews, and
 * show() measures the view and centers the folder and arrow on the wave's selected item. Touch x
 * positions then pick the icon under the finger, which is tinted and unpadded; the label is set
 * and the selection listener is told. mSelectedItemIndex of -1 means nothing is selected.
 */
package com.pelletec.ui;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.model.Const;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.utils.GraphUtils;

import java.util.ArrayList;

/**
 * This class represent the folder overlay view. It can be used with WaveView
 * or without it - provided a linked WaveView as an ascendant in the hierarchy
 * when created with AttributeSet (such as in edit mode).
 * 
 */
public class FolderView extends AbstractOverlayViewGroup implements View.OnTouchListener {
	private static final String TAG = "FolderView";

	/**
	 * Receives the highlighted item's position in the folder's item list, the item itself and its
	 * ImageView.
	 */
	public interface IFolderSelectionListener {
		void onItemSelected(int index, WaveItem item, View view);
	}

	private WaveView mParentWave;
	private ViewGroup mFolder;
	private ImageView mArrow;
	private LinearLayout mItemsContainer;
	private TextView mSelectedItemLabel;

	/**
	 * Lets initializeChildViews rebuild the icons only once after each setFolderItem, which resets
	 * this to false.
	 */
	private boolean mViewsInitialized = false;
	/**
	 * mIconSize is each icon's square side in pixels, mFolderPosition the folder's clamped left
	 * edge in screen x, and mScopeThreshold the extra left margin allowed by isPointOutOfScope.
	 */
	private int mIconSize, mMaxIconSize, mItemPadding, mFolderPosition, mScopeThreshold;
	private ColorFilter mSelectedItemColorFilter;
	private FolderWaveItem mFolderItem;

	private int mSelectedItemIndex = -1;
	/**
	 * True only for views inflated from XML. Such a view computes its position after layout and
	 * restores a lost selection instead of clearing it.
	 */
	private boolean mHierarchyMode = false;
	private IFolderSelectionListener mFolderSelectionListener = null;

	public FolderView(Context context, WaveView parentWave) {
		super(context);
		mParentWave = parentWave;
		initialize(context);
	}	
	
	/**
	 * This constructor is used by inflation, it can work without a parent wave,
	 * provided the WaveView is an ascendant of the FolderView in the layout 
	 * hierarchy in edit mode.
	 * When this view is created with this constructor, it is in hierarchy
	 * mode, which is used to be more accurate in edit mode, rather than showing
	 * as an overlay.
	 */
	
	public FolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHierarchyMode = true;
		initialize(context);
	}
	
	/**
	 * Unlike AbstractOverlayView, show() measures this view first
	 * to place the folder correctly.
	 */
	
	@Override
	public synchronized void show() {
		// Width is bounded by the screen and height is unbounded, so the folder and arrow have
		// measured widths before initFolderPosition reads them.
		measure(MeasureSpec.makeMeasureSpec(mScreenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		initFolderPosition();
		super.show();
	}
	
	public void setParentWave(WaveView parentWaveView) {
		mParentWave = parentWaveView;
		invalidate();
		requestLayout();
	}
	
	private void initialize(Context context) {
		// Inflated with attachToRoot true, so the ids below are found among this view's own
		// children.
		LayoutInflater.from(context).inflate(R.layout.folder_view, this, true);
		mArrow = (ImageView) findViewById(R.id.arrow);
		mItemsContainer = (LinearLayout) findViewById(R.id.items);
		mFolder = (ViewGroup) findViewById(R.id.popup);
		mSelectedItemLabel = (TextView) findViewById(R.id.selected_item_label);
		mItemPadding = GraphUtils.dipToPixels(2);

		if (!isInEditMode())
			mItemsContainer.setPadding(mItemPadding, 0, mItemPadding, mItemPadding);
		
		// Upper bound for the icon cell: 38dp of icon plus the item padding on both sides.
		mMaxIconSize = GraphUtils.dipToPixels(38) + mItemPadding * 2;
		mScopeThreshold = GraphUtils.dipToPixels(32);

		// Drawn only over the icon's own pixels (SRC_ATOP).
		mSelectedItemColorFilter = new PorterDuffColorFilter(Const.FOLDER_SELECTION_COLOR,
				PorterDuff.Mode.SRC_ATOP);

		// The window never takes focus and lets touches outside it reach windows below. It may
		// also extend over the whole screen, including decor areas.
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

		// The overlay is full width with a height that wraps the folder, and it is anchored at the
		// top-left, so later x and y values are screen coordinates.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, flags, PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
	}

	/**
	 * Centers the folder on the wave's selected item, then clamps it to the screen; the arrow is
	 * not clamped and stays over the item. Example: midPos 40 and folder width 200 give -60,
	 * clamped to 0, while an arrow of width 20 sits at 30. With midPos 700 on a 720-wide screen,
	 * 600 + 200 > 720, so the folder moves to 520.
	 */
	private void initFolderPosition() {
		int midPos = (int) mParentWave.getMidScreenPosition(mParentWave.getSelectedIndex());

		int measuredWidth = mFolder.getMeasuredWidth();
		int arrowWidth = mArrow.getMeasuredWidth();
		mFolderPosition = midPos - measuredWidth / 2;
		int arrowPosition = midPos - arrowWidth / 2;

		if (mFolderPosition < 0)
			mFolderPosition = 0;

		if (mFolderPosition + measuredWidth > mScreenWidth)
			mFolderPosition = mScreenWidth - measuredWidth;

		mArrow.setTranslationX(arrowPosition);
		mFolder.setTranslationX(mFolderPosition);

		invalidate();
		requestLayout();
	}
	
	/**
	 * Adds one ImageView per folder item, all sharing one square params object. The posted work
	 * runs after the pending layout, so in hierarchy mode initFolderPosition sees measured widths.
	 */
	private void initializeChildViews() {
		if (!mViewsInitialized) {
			mViewsInitialized = true;

			mItemsContainer.removeAllViews();

			ArrayList<WaveItem> items = mFolderItem.getFolderItems();

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mIconSize,
					mIconSize);

			ImageView image = null;
			for (WaveItem item : items) {
				image = new ImageView(getContext());
				image.setImageBitmap(item.getIcon());
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setPadding(mItemPadding, mItemPadding, mItemPadding, mItemPadding);

				mItemsContainer.addView(image, params);
			}
		}

		invalidate();
		requestLayout();
		
		post(new Runnable() {
			@Override
			public void run() {
				if (mHierarchyMode)
					initFolderPosition();

				// The saved selection is restored only if a listener is set and the index still
				// fits the current item count. setSelected then notifies that listener again.
				if (mFolderSelectionListener != null && mSelectedItemIndex != -1
						&& mSelectedItemIndex < mFolderItem.getNumItems())
					setSelected(mSelectedItemIndex, true);
			}
		});
	}

	public void setSelectionListener(IFolderSelectionListener listener) {
		mFolderSelectionListener = listener;
		setOnTouchListener(this);
	}

	/**
	 * DOWN and MOVE pass view-relative coordinates to setPosition, and other actions are ignored.
	 * It returns true so the rest of the gesture keeps arriving here, and an exception is logged
	 * rather than thrown.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			final int action = event.getAction();

			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
				setPosition((int) event.getX(), (int) event.getY());
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
		return true;
	}

	private ImageView getSelectedItemView() {
		return getItemViewAtIndex(mSelectedItemIndex);
	}
	
	private ImageView getItemViewAtIndex(int index) {
		return (ImageView) mItemsContainer.getChildAt(index);
	}

	/**
	 * Tests x only. The item's left and right edges are relative to its parent, so mFolderPosition
	 * is added to turn them into screen x; the right edge is exclusive.
	 */
	private boolean isPointInBounds(int x, ImageView itemView) {
		return x >= mFolderPosition + itemView.getLeft() && 
				x < mFolderPosition + itemView.getRight();
	}

	/**
	 * Passing the current index does nothing. An out-of-range index clears the old highlight and
	 * selects nothing.
	 */
	public void setSelectedIndex(int index) {
		int numItems = mFolderItem.getNumItems();

		if (mSelectedItemIndex != index) {
			if (mSelectedItemIndex != -1 && mSelectedItemIndex < numItems)
				setSelected(mSelectedItemIndex, false);

			if (index >= 0 && index < numItems)
				setSelected(index, true);
		}
	}

	/**
	 * The index must name an existing child view. Selecting removes the padding so the tint covers
	 * the whole cell, sets the label and notifies the listener; deselecting reverses the tint and
	 * padding.
	 */
	private void setSelected(int selectedIndex, boolean isSelected) {
		ImageView itemView = getItemViewAtIndex(selectedIndex);

		if (isSelected) {
			mSelectedItemIndex = selectedIndex;

			itemView.setColorFilter(mSelectedItemColorFilter);
			itemView.setPadding(0, 0, 0, 0);
			mSelectedItemLabel.setText(mFolderItem.getFolderItems().get(selectedIndex).getLabel());

			notifySelectionChanged();

		} else {
			mSelectedItemIndex = -1;
			
			itemView.setColorFilter(null);			
			itemView.setPadding(mItemPadding, mItemPadding, mItemPadding, mItemPadding);
		}
	}
	
	private void notifySelectionChanged() {
		if (mFolderSelectionListener != null)
			mFolderSelectionListener.onItemSelected(mSelectedItemIndex,
					mFolderItem.getFolderItems().get(mSelectedItemIndex), 
					getItemViewAtIndex(mSelectedItemIndex));
		
	}
	
	public WaveItem getSelectedItem() {
		return mSelectedItemIndex != -1 && mFolderItem != null ? 
				mFolderItem.getFolderItems().get(mSelectedItemIndex) : null;
	}
	
	public int getSelectedItemIndex() {
		return mSelectedItemIndex;
	}
	
	/**
	 * Keeps the selection while x stays inside its icon; otherwise it deselects that icon and
	 * selects whichever icon contains x. If no icon does, hierarchy mode restores the earlier
	 * selection and overlay mode blanks the label. The window's y is then set one icon height
	 * above the wave's current y.
	 */
	@Override
	protected void onPositionChanged(int x, int y) {
		int numItems = mItemsContainer.getChildCount();
		boolean sameItemSelected = false;
		int currentSelectedItemIndex = mSelectedItemIndex;

		if (mSelectedItemIndex != -1) {
			ImageView selectedView = getSelectedItemView();
			
			if (isPointInBounds(x, selectedView))
				sameItemSelected = true;
			else {
				setSelected(mSelectedItemIndex, false);				
			}
		}
		
		if (!sameItemSelected) {
			for (int n = 0; n < numItems; n++) {
				ImageView itemView = getItemViewAtIndex(n);
				
				if (isPointInBounds(x, itemView)) 
						setSelected(n, true);					
			}

			// In hierarchy mode the previous selection is restored when nothing is hit
			if (mSelectedItemIndex == -1) {
				if (mHierarchyMode && currentSelectedItemIndex != -1)
					setSelected(currentSelectedItemIndex, true);
				else
					mSelectedItemLabel.setText("");
			}
		}
		
		mLayoutParams.y = mParentWave.getCurrentY() - mIconSize;
	}

	/**
	 * A different folder, or an index past the new item count, clears the selection. The width
	 * left after subtracting ARROW_PADDING from both sides is then split evenly among the items
	 * and capped at mMaxIconSize; 680 pixels over 4 items gives 170. folderItem must be non-null
	 * and have at least one item, because its count is a divisor.
	 */
	public void setFolderItem(FolderWaveItem folderItem) {
		// Keep selected item if item was not changed
		if (folderItem != mFolderItem || mSelectedItemIndex >= folderItem.getNumItems())
			mSelectedItemIndex = -1;

		mFolderItem = folderItem;
		mViewsInitialized = false;
		mIconSize = (mScreenWidth - Const.ARROW_PADDING * 2) / folderItem.getNumItems();

		if (mIconSize > mMaxIconSize)
			mIconSize = mMaxIconSize;

		initializeChildViews();
	}
	
	/**
	 * Rebuilds the icons for the same folder, which keeps the index, and selects it again at once.
	 * The label and listener are therefore updated before the posted restore runs.
	 */
	public void refresh() {
		setFolderItem(mFolderItem);
		
		if (mSelectedItemIndex != -1)
			setSelected(mSelectedItemIndex, true);
	}
	
	/**
	 * The left edge allows mScopeThreshold extra pixels and the right edge uses the view's
	 * measured width (set by show() before the window is laid out). Vertical position is ignored.
	 */
	public boolean isPointOutOfScope(int px, int py) {
		return px < mFolderPosition - mScopeThreshold || 
				px > mFolderPosition + getMeasuredWidth();
	}
}
