/*
 * Shows the app drawer preferences from an XML resource and handles the background color preset
 * itself. The chosen entry's string value is an index into COLORS, and the picked color is stored
 * through AppDrawerConfig.
 */
package com.pelletec.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.pelletec.R;
import com.pelletec.model.AppDrawerConfig;

public class AppManagerSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Indexed by the preset preference's value, which must parse to 0, 1 or 2; for example "1"
	 * selects the second entry.
	 */
	private int[] COLORS = new int[] { 0x7f000000, 0xff000000, 0x00000000 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		addPreferencesFromResource(R.xml.app_drawer_settings);

		Preference pref = findPreference(AppDrawerConfig.BACKGROUND_COLOR_PRESETS);
		pref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean persist = true;
		if (AppDrawerConfig.BACKGROUND_COLOR_PRESETS.equals(key)) {
			int id = Integer.valueOf((String) newValue);
			AppDrawerConfig.setBackgroundColor(COLORS[id]);
			// Returning false stops the preference framework from saving the raw index; the color
			// is kept by AppDrawerConfig instead.
			persist = false;
		}		
		return persist;
	}

}
