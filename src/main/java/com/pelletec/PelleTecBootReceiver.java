package com.pelletec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelletec.model.AppConfig;

/**
 *
 * A Broadcast Receiver which is notified after the devices's boot operation, so that Wave Launcher can
 * start automatically.
 *
 */
public class PelleTecBootReceiver extends BroadcastReceiver {

    private static final String TAG = "PelleTecBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        try {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                boolean enableOnStartup = AppConfig.getEnableOnStartup();
                if (enableOnStartup) {
                    //start Wave Launcher service
                    Intent serviceIntent = new Intent(context, PelleTecService.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }
}
