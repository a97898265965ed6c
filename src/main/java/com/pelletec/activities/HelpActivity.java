package com.pelletec.activities;

import android.os.Bundle;

import com.pelletec.R;

/**
 * Shows how to use the application.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
	}
}
