/*
 * Inflates the editor layout into this vertical bar and becomes the click listener of the four
 * buttons. Each click is mapped to one listener method. The enable setters let the owner disable
 * the moves and actions that do not apply to the selected item. The pointer is shifted sideways so
 * that it sits under the item the owner names.
 */
package com.pelletec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelletec.R;

/**
 * The editor bar under the wave: move left, move right, change icon and remove buttons, with a
 * pointer under the selected item.
 */
public class WaveItemEditorView extends LinearLayout implements View.OnClickListener {

	public interface IWaveItemEditorListener {
		void onButtonChangeIconClicked();

		void onButtonMoveLeftClicked();

		void onButtonMoveRightClicked();

		void onButtonRemoveClicked();
	}

	/**
	 * Null until setListener is called; clicks are ignored while it is null.
	 */
	private IWaveItemEditorListener mListener = null;
	private ImageView mPointer;
	private View mButtonMoveLeft;
	private View mButtonMoveRight;
	private View mButtonChangeIcon;
	private View mButtonRemove;

	public WaveItemEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// attachToRoot is true, so the inflated views become children of this bar and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.wave_item_editor_view, this, true);

		mPointer = (ImageView) findViewById(R.id.arrow);
		mButtonMoveLeft = findViewById(R.id.button_move_left);
		mButtonMoveRight = findViewById(R.id.button_move_right);
		mButtonChangeIcon = findViewById(R.id.button_change_icon);
		mButtonRemove = findViewById(R.id.button_remove);

		mButtonMoveLeft.setOnClickListener(this);
		mButtonMoveRight.setOnClickListener(this);
		mButtonChangeIcon.setOnClickListener(this);
		mButtonRemove.setOnClickListener(this);
	}

	public void setListener(IWaveItemEditorListener listener) {
		mListener = listener;
	}

	public void setButtonMoveLeftEnabled(boolean enabled) {
		mButtonMoveLeft.setEnabled(enabled);
	}

	public void setButtonMoveRightEnabled(boolean enabled) {
		mButtonMoveRight.setEnabled(enabled);
	}

	public void setButtonRemoveEnabled(boolean enabled) {
		mButtonRemove.setEnabled(enabled);
	}

	public void setButtonChangeIconEnabled(boolean enabled) {
		mButtonChangeIcon.setEnabled(enabled);
	}

	/**
	 * Centres the pointer on the given x.
	 */
	public void setSelectedItemPointerPosition(int x) {
		// The translation is relative to where the layout placed the pointer. For example, x 200
		// and a 48 pixel wide drawable give 176, so the pointer's centre lands at 200.
		mPointer.setTranslationX(x - mPointer.getDrawable().getIntrinsicWidth() / 2);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		// Buttons are matched by identity with the stored views, so a click from any other view
		// does nothing.
		if (v == mButtonMoveLeft) {
			mListener.onButtonMoveLeftClicked();
		} else if (v == mButtonMoveRight) {
			mListener.onButtonMoveRightClicked();
		} else if (v == mButtonChangeIcon) {
			mListener.onButtonChangeIconClicked();
		} else if (v == mButtonRemove) {
			mListener.onButtonRemoveClicked();
		}
	}
}
