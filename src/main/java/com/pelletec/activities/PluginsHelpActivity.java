/*
 * Builds the plugins help screen in code instead of from a layout: one padded text view holds the
 * intro and its summary, and a scroll view wraps it so long text can scroll.
 */
package com.pelletec.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.utils.GraphUtils;

/**
 * Explains what plugins are.
 */
public class PluginsHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.plugins_intro_category);

		TextView text = new TextView(this);
		// GraphUtils keeps a density of 1 until GraphUtils.init runs, so before that the 16 dip
		// padding is 16 pixels.
		int padding = GraphUtils.dipToPixels(16);
		text.setPadding(padding, padding, padding, padding);
		text.setText(getString(R.string.plugins_intro) + "\n\n" + getString(R.string.plugins_intro_summary));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		setContentView(scrollView);
	}
}
