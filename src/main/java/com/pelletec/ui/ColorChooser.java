/*
 * The constructor inflates the slider layout into this view and becomes the change listener of all
 * four bars. On every bar change, getColor rebuilds the colour from the four progress values and
 * repaints the swatch. The listener is told only when the change came from the user, so setColor
 * and other changes made in code stay silent.
 */
package com.pelletec.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelletec.R;

/**
 * Alpha, red, green and blue sliders with a swatch. Only the user's moves are reported to the
 * listener; setColor is silent.
 */
public class ColorChooser extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	public interface IColorChangeListener {
		void onColorChanged(int newColor);
	}

	private IColorChangeListener mListener = null;
	private SeekBar mAlpha;
	private SeekBar mRed;
	private SeekBar mGreen;
	private SeekBar mBlue;
	private View mSwatch;

	public ColorChooser(Context context) {
		this(context, null);
	}

	public ColorChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.color_chooser, this, true);

		mSwatch = findViewById(R.id.color);
		mAlpha = (SeekBar) findViewById(R.id.alpha);
		mRed = (SeekBar) findViewById(R.id.color_red);
		mGreen = (SeekBar) findViewById(R.id.color_green);
		mBlue = (SeekBar) findViewById(R.id.color_blue);

		mAlpha.setOnSeekBarChangeListener(this);
		mRed.setOnSeekBarChangeListener(this);
		mGreen.setOnSeekBarChangeListener(this);
		mBlue.setOnSeekBarChangeListener(this);
	}

	public void setListener(IColorChangeListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		// Each setProgress that changes a value calls onProgressChanged with fromUser false. The
		// swatch may briefly show a mix of new and old channels, and the last line then sets the
		// final colour.
		mAlpha.setProgress(Color.alpha(color));
		mRed.setProgress(Color.red(color));
		mGreen.setProgress(Color.green(color));
		mBlue.setProgress(Color.blue(color));
		mSwatch.setBackgroundColor(color);
	}

	public int getColor() {
		// For example, progresses 255, 255, 0, 0 give opaque red, 0xFFFF0000.
		return Color.argb(mAlpha.getProgress(), mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int color = getColor();
		mSwatch.setBackgroundColor(color);
		// fromUser is false for changes made by setProgress, which keeps setColor from echoing
		// back to the listener.
		if (fromUser && mListener != null) {
			mListener.onColorChanged(color);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
