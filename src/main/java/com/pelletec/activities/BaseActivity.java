package com.pelletec.activities;

import android.app.Activity;

/**
 * The common base of the application's screens.
 */
public class BaseActivity extends Activity {
}
