/*
 * Lets the user preview and edit three colors (the wave, its label and the label background) on a
 * one-item sample WaveView, then saves them to AppConfig and asks PelleTecService to refresh. Each
 * color is wrapped in a ColorTarget whose subclass reads and writes the matching WaveView
 * property. The spinner picks the current target, and ColorChooser changes are routed to it. The
 * WaveView holds the edited colors, while each target keeps the color it started with so the
 * exit-without-saving menu can write those back. onPause saves only when mNeedSave was set by a
 * change.
 */
package com.pelletec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.WaveItem;
import com.pelletec.ui.ColorChooser;
import com.pelletec.ui.WaveView;
import com.pelletec.utils.GraphUtils;

/**
 * Activity for editing wave and label colors.
 */
public class EditColorsActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, ColorChooser.IColorChangeListener {
	
	private static final String TAG = "PelleTec.EditColorsActivity";
	
	/**
	 * Spinner positions that onItemSelected maps to the three targets, so they must match the
	 * order of the spinner's entries.
	 */
	private static final int TARGET_WAVE = 0;
	private static final int TARGET_LABEL = 1;
	private static final int TARGET_LABEL_BACKGROUND = 2;
	
	/** Identifies menu item for setting default color. */
	private static final int MENU_DEFAULT_COLOR = 0;
	
	/** Identifies menu item for exiting the activity without saving changes. */
	private static final int MENU_EXIT_NO_SAVE = 1;
	
	/**
	 * Holds the colors being edited: targets read their current color back from this view rather
	 * than keeping their own copy.
	 */
	private WaveView mWaveView;
	
	/** Indicates whether the user has actually made any changes. */
	private boolean mNeedSave = false;

	private Spinner mTargetSpinner;
	private ColorChooser mColorChooser;
	/**
	 * Target that ColorChooser changes are applied to; it is set at the end of onCreate.
	 */
	private ColorTarget mCurrentColorTarget;
	
	private ColorTarget mWaveColorTarget;
	private ColorTarget mLabelColorTarget;
	private ColorTarget mLabelBackgroundColorTarget;
	
	/**
	 * Base class for objects that represent something to be colored.
	 * Subclasses override methods that read and write the current color.
	 */
	private abstract class ColorTarget {
		/**
		 * Color read from AppConfig when the activity opened, written back by saveChanges(false).
		 */
		private int mInitialColor;
		
		/**
		 * Pushes the starting color into the WaveView at once, so the preview shows the saved
		 * colors; this requires mWaveView to be assigned before any target is built.
		 */
		public ColorTarget(int initialColor) {
			mInitialColor = initialColor;
			setColor(initialColor);
		}
		
		/** Returns the initial color set during construction. */
		public int getInitialColor() {
			return mInitialColor;
		}
		
		public abstract int getCurrentColor();
		public abstract void setColor(int color);
		/**
		 * Supplies the value applied by the default-color menu item for this target.
		 */
		public abstract int getDefaultColor();
	}
	
	private class WaveColorTarget extends ColorTarget {

		public WaveColorTarget(int initialColor) {
			super(initialColor);
		}
		
		@Override
		public int getCurrentColor() {
			return mWaveView.getColor();
		}
		
		@Override
		public void setColor(int color) {
			mWaveView.setColor(color);
		}
		
		@Override
		public int getDefaultColor() {
			return 0xBB555555;
		}
	}
	
	private class LabelColorTarget extends ColorTarget {

		public LabelColorTarget(int initialColor) {
			super(initialColor);
		}
		
		@Override
		public int getCurrentColor() {
			return mWaveView.getLabelColor();
		}
		
		@Override
		public void setColor(int color) {
			mWaveView.setLabelColor(color);
		}
		
		@Override
		public int getDefaultColor() {
			return 0xFFFFFFFF;
		}
	}
	
	private class LabelBackgroundColorTarget extends ColorTarget {

		public LabelBackgroundColorTarget(int initialColor) {
			super(initialColor);
		}
		
		@Override
		public int getCurrentColor() {
			return mWaveView.getLabelBackgroundColor();
		}
		
		@Override
		public void setColor(int color) {
			mWaveView.setLabelBackgroundColor(color);
		}
		
		@Override
		public int getDefaultColor() {
			return 0x55333333;
		}
	}
	
	private class SelectionColorTarget extends ColorTarget {

		public SelectionColorTarget(int initialColor) {
			super(initialColor);
		}
		
		@Override
		public int getCurrentColor() {
			return 0;
		}
		
		@Override
		public void setColor(int color) {
			mWaveView.setLabelColor(color);
		}
		
		@Override
		public int getDefaultColor() {
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_colors_activity);
		
		mTargetSpinner = (Spinner) findViewById(R.id.color_target_spinner);
		mTargetSpinner.setOnItemSelectedListener(this);
		
		mColorChooser = (ColorChooser) findViewById(R.id.color_chooser);
		mColorChooser.setListener(this);
		
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		mWaveView.setSelectedItemLabelEnabled(true);
		
		// A single sample item, selected with its label enabled, so the preview shows the wave,
		// label and label background together.
		WaveItem item = new WaveItem();
		item.setLabel(getString(R.string.app_name));
		item.setIcon(GraphUtils.loadBitmap(this, R.drawable.ic_launcher));
		item.setActionIntent(new Intent());

		mWaveView.setItems(new WaveItem[] {item});
		mWaveView.setSelectedIndex(0);
		mWaveView.setMaxIconSize(2.0f);
		
		mWaveView.setSelectedItemLabelEnabled(true);
		
		// Built only after mWaveView is found, since each constructor paints its color onto the
		// view.
		mWaveColorTarget = new WaveColorTarget(AppConfig.getWaveColor());
		mLabelColorTarget = new LabelColorTarget(AppConfig.getLabelColor());
		mLabelBackgroundColorTarget = new LabelBackgroundColorTarget(AppConfig.getLabelBackgroundColor());
		
		// Starts on the wave color, matching spinner position 0.
		selectColorTarget(mWaveColorTarget);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position,
			long id) {
		// Positions other than the three targets leave the current target unchanged.
		switch (position) {
			case TARGET_WAVE:
				selectColorTarget(mWaveColorTarget);
				break;

			case TARGET_LABEL:
				selectColorTarget(mLabelColorTarget);
				break;
				
			case TARGET_LABEL_BACKGROUND:
				selectColorTarget(mLabelBackgroundColorTarget);
				break;
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// No-op
	}

	private void selectColorTarget(ColorTarget colorTarget) {
		mCurrentColorTarget = colorTarget;
		// Loads the target's color into the chooser so editing starts from the value now shown in
		// the preview.
		mColorChooser.setColor(mCurrentColorTarget.getCurrentColor());
	}
	
	@Override
	public void onColorChanged(int newColor) {
		mCurrentColorTarget.setColor(newColor);
		// Marks the edit so the next onPause saves it.
		mNeedSave = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen counts as saving; if exit-without-saving already ran, mNeedSave is
		// false and this call writes nothing.
		saveChanges(true);
	}

	private void saveChanges(boolean useCurrent) {
		Log.i(TAG, "saveChanges, useCurrent="+useCurrent);
		
		// Only a save of current colors can be skipped; writing the initial colors always goes
		// ahead, even when nothing was edited.
		if (useCurrent && !mNeedSave) {
			Log.i(TAG, "No changes to save");
			return;
		}
		
		// Cleared before writing so the onPause that follows finish() does not save the current
		// colors over the initial ones just restored.
		mNeedSave = false;
		
		// Save current or initial colors
		if (useCurrent) {
			AppConfig.setWaveColor(mWaveColorTarget.getCurrentColor());
			AppConfig.setLabelColor(mLabelColorTarget.getCurrentColor());
			AppConfig.setLabelBackgroundColor(mLabelBackgroundColorTarget.getCurrentColor());
		}
		else {
			AppConfig.setWaveColor(mWaveColorTarget.getInitialColor());
			AppConfig.setLabelColor(mLabelColorTarget.getInitialColor());
			AppConfig.setLabelBackgroundColor(mLabelBackgroundColorTarget.getInitialColor());
		}
		
		// Send command to service to update colors
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_COLORS);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		menu.add(Menu.NONE, MENU_DEFAULT_COLOR, Menu.NONE, R.string.menu_default_color);
		menu.add(Menu.NONE, MENU_EXIT_NO_SAVE, Menu.NONE, R.string.menu_exit_no_save);
		
        return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
		try {
			switch (item.getItemId()) {
			case MENU_DEFAULT_COLOR:
				// Applies the default to both the preview and the chooser so they stay in step,
				// then flags a save.
				int defaultColor = mCurrentColorTarget.getDefaultColor();
				mCurrentColorTarget.setColor(defaultColor);
				mColorChooser.setColor(defaultColor);
				mNeedSave = true;
				break;
				
			case MENU_EXIT_NO_SAVE:
				// Restores the colors read at start and closes; the following onPause then finds
				// nothing to save.
				saveChanges(false);
				finish();
				break;
				
			default:
				break;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString()+" "+Log.getStackTraceString(e));
		}

		// The superclass result is returned for every item, handled or not.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
    public void finish() {
        super.finish();
      
        // Custom exit transition
        overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
    }
}
