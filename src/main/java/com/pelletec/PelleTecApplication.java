/*
 * Application subclass that, when the app process starts, stores itself in a static field and then
 * initializes a fixed series of singletons, handing itself to each one that takes a context.
 * getInstance returns that stored object and throws if onCreate has not yet run. sharePelleTec
 * builds a plain-text send intent from string resources and opens a chooser, logging any failure
 * instead of throwing it.
 */
package com.pelletec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.pelletec.model.AppConfig;
import com.pelletec.model.AppDrawerConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.WidgetsManager;
import com.pelletec.model.apps.ApplicationProvider;
import com.pelletec.ui.DrawableCache;
import com.pelletec.ui.StringCache;
import com.pelletec.utils.GraphUtils;

/**
 *
 * Wave Launcher applications.<br/><br/>
 * This performs some singleton initialization.
 *
 */
public class PelleTecApplication extends Application {

    private static final String TAG = "PelleTecApplication";

    private static PelleTecApplication sInstance = null;

    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls, so code reached from any of them can already use
        // getInstance.
        sInstance = this;

        AppConfig.init(this);
        GraphUtils.init(this);
        AppModel.init(this);
        DrawableCache.init();
        StringCache.init();
        ApplicationProvider.init(this);
        AppDrawerConfig.init(this);
        WidgetsManager.init(this);
    }

    /**
     *
     * Gets an instance to the application.
     *
     */
    public static PelleTecApplication getInstance() {
        // Only null before onCreate has run, since nothing in this class ever clears the field.
        if (sInstance == null) {
            throw new IllegalStateException("Application instance not initialized.");
        }
        return sInstance;
    }

    /**
     * Shares Wave Launcher.
     */
    public static void sharePelleTec(Activity context) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
            // An Activity context is passed in, so the chooser starts without a new-task flag.
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_using)));
        } catch (Exception e) {
            // Any failure while sharing is logged and swallowed, so a share attempt never throws
            // back to the caller.
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

}
