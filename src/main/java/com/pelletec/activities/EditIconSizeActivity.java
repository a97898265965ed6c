package com.pelletec.activities;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.ui.WaveView;

/**
 * Seek bar progress p maps to a max icon size of 0.5 + p/100. Progress 0 gives 0.5, shown as 50%.
 */
public class EditIconSizeActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	
	private TextView mLabel;
	private SeekBar mMaxSizeSeekBar;
	private WaveView mWaveView;
	
	/** Value of zero for the seek bar maps to this minimum icon size. */
	private static final float MIN_ICON_SIZE_VALUE = 0.5f;
	
	/** Minimum icon size percentage, shown for a seek bar value of zero. */
	private static final int MIN_ICON_SIZE_PERCENT = 50;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_icon_size_activity);
		
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		mLabel = (TextView) findViewById(R.id.size_label);
		mMaxSizeSeekBar = (SeekBar) findViewById(R.id.max_size_seekbar);
		mMaxSizeSeekBar.setOnSeekBarChangeListener(this);
		// mWaveView is found before the listener is set and the progress is assigned, because
		// setProgress can call onProgressChanged, which uses the wave.
		mMaxSizeSeekBar.setProgress(maxSizeToProgress(AppConfig.getWaveMaxIconSize()));
		
		updateLabel();
		
		initializeWave();
	}
	
	private void updateLabel() {
		// Percent shown is progress + 50. Example: progress 70 shows 120, matching a size of 1.2.
		mLabel.setText(getString(R.string.wave_max_icon_size, mMaxSizeSeekBar.getProgress()+MIN_ICON_SIZE_PERCENT));
	}
	
	private void initializeWave() {
		AppModel appModel = AppModel.getInstance();
		mWaveView.setItems(appModel.getUserWaveItems());
		mWaveView.setPosition(AppModel.getInstance().getWaveTouchPoint(), 0);
		mWaveView.invalidate();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mWaveView.setMaxIconSize(progressToMaxSize(progress));
		updateLabel();
	}
	
	/** Converts a SeekBar progress value to a max icon size float. */
	private float progressToMaxSize(int progress) {
		// Example: progress 70 gives 0.7 + 0.5 = 1.2.
		return progress / 100f + MIN_ICON_SIZE_VALUE;
	}
	
	/** Converts a max icon size float to a SeekBar progress value. */
	private int maxSizeToProgress(float maxSize) {
		return Math.round((maxSize - MIN_ICON_SIZE_VALUE) * 100);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// No-op
	}
	
	/**
	 * The service gets the new size only when the drag ends. The preview updates on every change.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Send the new max icon size to the service
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_SET_WAVE_MAX_ICON_SIZE, progressToMaxSize(mMaxSizeSeekBar.getProgress()));
	}
	
	@Override
	protected void onPause() {
		// The size is stored on every pause, whether or not it changed.
		super.onPause();
		
		// Save max icon size to app config
		AppConfig.setWaveMaxIconSize(progressToMaxSize(mMaxSizeSeekBar.getProgress()));
	}
	
	@Override
    public void finish() {
        super.finish();
      
        // Custom exit transition
        overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
    }
}
