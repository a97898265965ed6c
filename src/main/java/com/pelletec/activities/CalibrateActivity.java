/*
 * Lets the user place and size the gesture area: four buttons pick the screen edge, and seek bars
 * set size, offset, thickness and launch distance. Values are read from AppConfig and turned into
 * seek bar positions. Each change is mapped back and sent straight to PelleTecService, so the area
 * updates live. While the activity is resumed the service draws the area in its edit color;
 * onPause saves all values to AppConfig and restores the normal color.
 */
package com.pelletec.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.Const;
import com.pelletec.model.Const.GestureAreaLocation;

/**
 * The activity displayed when the calibration mode is started.
 */
public class CalibrateActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "PelleTec.CalibrateActivity";

	private ImageButton mBottomButton;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	private ImageButton mTopButton;
	/**
	 * Order bottom, top, left, right: the location value indexes this array, so it must be 0 to 3
	 * and follow the GestureAreaLocation constants in this order.
	 */
	private ImageButton[] mButtons;
	private SeekBar mSize;
	private SeekBar mOffset;
	private SeekBar mThickness;
	private SeekBar mLaunchDistance;
	private TextView mLaunchDistanceLabel;

	/**
	 * Size and offset are fractions of the edge; updateSize keeps offset + size at most 1.
	 */
	private float mGestureAreaSize;
	private float mGestureAreaOffset = 0;
	private float mGestureAreaThickness = 3;
	/**
	 * A fraction; the label shows it times 100.
	 */
	private float mLaunchDistancePercent = Const.DEFAULT_LAUNCH_DISTANCE;
	private int mGestureAreaLocation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calibrate_activity);

		mLaunchDistanceLabel = (TextView) findViewById(R.id.launch_distance_label);

		mTopButton = (ImageButton) findViewById(R.id.button_top);
		mLeftButton = (ImageButton) findViewById(R.id.button_left);
		mRightButton = (ImageButton) findViewById(R.id.button_right);
		mBottomButton = (ImageButton) findViewById(R.id.button_bottom);

		mSize = (SeekBar) findViewById(R.id.size);
		mSize.setOnSeekBarChangeListener(this);

		mOffset = (SeekBar) findViewById(R.id.position);
		mOffset.setOnSeekBarChangeListener(this);

		mThickness = (SeekBar) findViewById(R.id.thickness);
		mThickness.setOnSeekBarChangeListener(this);

		mLaunchDistance = (SeekBar) findViewById(R.id.launch_distance);
		mLaunchDistance.setOnSeekBarChangeListener(this);

		mButtons = new ImageButton[] { mBottomButton, mTopButton, mLeftButton,
				mRightButton };

		mGestureAreaLocation = AppConfig.getGestureAreaLocation();
		mGestureAreaOffset = AppConfig.getGestureAreaOffset();
		mGestureAreaSize = AppConfig.getGestureAreaSize();
		mGestureAreaThickness = AppConfig.getGestureAreaThicknessPortrait();
		mLaunchDistancePercent = AppConfig.getLaunchDistance();
		set(mSize, Const.MIN_SIZE, Const.SIZE_RANGE, mGestureAreaSize);
		set(mOffset, 0f, Const.MAX_OFFSET, mGestureAreaOffset);
		set(mThickness, Const.MIN_THICKNESS, Const.THICKNESS_RANGE, mGestureAreaThickness);
		set(mLaunchDistance, 0, Const.MAX_LAUNCH_DISTANCE, mLaunchDistancePercent);

		// The listeners are attached before the seek bars are set, so each progress that changes
		// also runs onProgressChanged. That recomputes the fields from the truncated progress and
		// pushes them to the service.
		invalidateSizeAndLocation();
	}
	
	private void updateLaunchDistanceLabel() {
		// Truncates, e.g. 0.357 shows 35.
		mLaunchDistanceLabel.setText(getString(R.string.swipe_distance, (int) (mLaunchDistancePercent * 100)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause keeps whatever the seek bars set once the activity leaves the screen.
		AppConfig.setGestureAreaLocation(mGestureAreaLocation, mGestureAreaSize,
				mGestureAreaOffset, mGestureAreaThickness);
		AppConfig.setLaunchDistance(mLaunchDistancePercent);
		// Leave calibration mode
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Enter calibration mode
			PelleTecService.sendCommand(this, PelleTecService.COMMAND_SET_GESTURE_AREA_COLOR_EDIT);

			// Reloads size, offset, location and launch distance from AppConfig; thickness and the
			// seek bar positions stay as they are.
			mGestureAreaSize = AppConfig.getGestureAreaSize();
			mGestureAreaOffset = AppConfig.getGestureAreaOffset();
			mGestureAreaLocation = AppConfig.getGestureAreaLocation();
			mLaunchDistancePercent = AppConfig.getLaunchDistance();
			updateLaunchDistanceLabel();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	public void onRightButtonClicked(View v) {
		setLocation(GestureAreaLocation.RIGHT);
	}

	public void onLeftButtonClicked(View v) {
		setLocation(GestureAreaLocation.LEFT);
	}

	public void onTopButtonClicked(View v) {
		setLocation(GestureAreaLocation.TOP);
	}

	public void onBottomButtonClicked(View v) {
		setLocation(GestureAreaLocation.BOTTOM);
	}

	/**
	 * Only selects the button and updates the service; the location is saved in onPause.
	 */
	private void setLocation(int location) {
		mGestureAreaLocation = location;
		invalidateSizeAndLocation();
	}

	/**
	 * Highlights the button for the current location and sends location, size, offset and
	 * thickness to the service.
	 */
	private void invalidateSizeAndLocation() {
		setSelected(mButtons[mGestureAreaLocation]);
		PelleTecService.updateGestureAreaLocation(this, mGestureAreaLocation,
				mGestureAreaSize, mGestureAreaOffset, mGestureAreaThickness);
	}

	private void setSelected(View selectedView) {
		for (ImageButton b : mButtons) {
			b.setSelected(b == selectedView);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		final int id = seekBar.getId();
		// Launch distance does not change the area's shape, so it skips invalidateSizeAndLocation
		// and updates the service on its own.
		switch (id) {
		case R.id.size:
			updateSize();
			invalidateSizeAndLocation();
			break;
		case R.id.position:
			updatePosition();
			invalidateSizeAndLocation();
			break;
		case R.id.thickness:
			updateThickness();
			invalidateSizeAndLocation();
			break;
		case R.id.launch_distance:
			updateLaunchDistance();
			break;
		}
	}

	private void updateLaunchDistance() {
		mLaunchDistancePercent = interpolate(0, Const.MAX_LAUNCH_DISTANCE, mLaunchDistance);
		updateLaunchDistanceLabel();
		PelleTecService.updateLaunchDistance(this,
				mLaunchDistancePercent);
	}

	private void updateSize() {
		// Clamps size to the space left past the offset, e.g. offset 0.7 and slider size 0.5 sum
		// to 1.2, so size becomes 0.3.
		mGestureAreaSize = interpolate(Const.MIN_SIZE, Const.SIZE_RANGE, mSize);
		if (mGestureAreaOffset + mGestureAreaSize > 1) {
			mGestureAreaSize = 1 - mGestureAreaOffset;
		}
	}

	private void updatePosition() {
		mGestureAreaOffset = interpolate(0, Const.MAX_OFFSET, mOffset);
		// Size is worked out again from its slider, so a larger offset shrinks it and a smaller
		// one can restore it.
		updateSize();
	}

	/**
	 * Maps progress linearly onto minValue to minValue + interval, e.g. progress 25 of 100 with
	 * min 0.2 and interval 0.8 gives 0.4.
	 */
	private float interpolate(float minValue, float interval, SeekBar seekBar) {
		return (seekBar.getProgress() / (float) seekBar.getMax()) * interval
				+ minValue;
	}

	/**
	 * Inverse of interpolate, truncated to an int, e.g. value 0.6 with min 0.2, interval 0.8 and
	 * max 100 gives progress 50.
	 */
	private void set(SeekBar seekBar, float minValue, float interval, float value) {
		seekBar.setProgress((int) (((value - minValue) / interval) * seekBar
				.getMax()));
	}

	private void updateThickness() {
		mGestureAreaThickness = interpolate(Const.MIN_THICKNESS, Const.THICKNESS_RANGE, mThickness);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
