/*
 * Lets the user pick the wave color with a live preview: a WaveView strip sits above a
 * ColorChooser, and the chooser's change callback recolors the strip. Each time the dialog starts
 * it loads the saved color. OK stores the chosen color and sends PelleTecService the
 * refresh-wave-colors command, Cancel stores nothing, and Default resets the chooser while the
 * dialog stays up.
 */
package com.pelletec.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.ui.ColorChooser;
import com.pelletec.ui.WaveView;

public class WaveColorChooserDialog extends AlertDialog implements
		DialogInterface.OnClickListener, ColorChooser.IColorChangeListener {
	private ColorChooser mColorChooser;

	private WaveView mWaveView;
	/**
	 * Set by the Default button so that the single dismiss following its click is skipped;
	 * dismiss() clears it again.
	 */
	private boolean mIgnoreDismissOnce = false;

	public WaveColorChooserDialog(Context context) {
		super(context);
		mColorChooser = new ColorChooser(context);
		mColorChooser.setListener(this);
		mWaveView = new WaveView(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The preview height comes from a dimension resource, and the chooser takes the remaining
		// space.
		int waveViewHeight = (int) context.getResources().getDimension(
				R.dimen.wave_view_height);

		layout.addView(mWaveView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, waveViewHeight));
		layout.addView(mColorChooser, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		setTitle(R.string.wave_color);
		setIcon(R.drawable.icon_colors);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.button_default),
				this);
		setView(layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading the color here rather than in onCreate makes every showing start from the stored
		// color, which discards a choice left by an earlier cancel.
		mColorChooser.setColor(AppConfig.getWaveColor());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_POSITIVE: {
			AppConfig.setWaveColor(mColorChooser.getColor());
			PelleTecService.sendCommand(getContext(), PelleTecService.COMMAND_REFRESH_WAVE_COLORS);
			break;
		}

		case BUTTON_NEUTRAL: {
			// Restore the default wave color and keep the dialog open
			mColorChooser.setColor(0xBB555555);
			mIgnoreDismissOnce = true;

			break;
		}
		}
	}

	@Override
	public void dismiss() {
		if (mIgnoreDismissOnce)
			mIgnoreDismissOnce = false;
		else
			super.dismiss();
	}

	@Override
	public void onColorChanged(int newColor) {
		// Only the preview changes here; nothing is persisted until OK is pressed.
		mWaveView.setColor(newColor);
	}
}
