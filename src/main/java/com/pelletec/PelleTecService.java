/*
 * Long-running Android service that shows a gesture-area view and sends each touch on it to a
 * long-press detector and to the current controller, either the standard one or the edit-mode one.
 * Settings changes arrive as startService intents that carry a command code in their extras, and
 * onStartCommand applies them; the static helpers at the bottom build those intents. Two
 * registered receivers feed events back in: one handles enable, disable and remote plugin
 * responses, the other turns screen events into commands. mDisabled, mIsLandscape and
 * mDisableInLandscape are shared state that refreshGestureAreaVisibility combines to show or hide
 * the gesture area. Wave items load on a background thread, and the standard controller is marked
 * not ready until that load finishes.
 */
package com.pelletec;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.pelletec.controllers.AbstractServiceController;
import com.pelletec.controllers.EditModeController;
import com.pelletec.controllers.StandardController;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.Const;
import com.pelletec.model.PluginsConst;
import com.pelletec.model.RemoteWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.apps.ApplicationProvider;
import com.pelletec.ui.GestureArea;
import com.pelletec.ui.LongPressDetector;
import com.pelletec.ui.WaveView;
import com.pelletec.ui.notification.WaveNotificationManager;
import com.pelletec.utils.ToastUtils;

/**
 *
 * The main Wave Launcher service.<br/><br/>
 *
 * The main logic over Wave Launcher is implemented here, via several controller classes
 * which make it easier to switch between several service modes.
 *
 * @see AbstractServiceController
 * @see StandardController
 *
 */
public class PelleTecService extends Service implements View.OnTouchListener, LongPressDetector.ILongPressListener {

    private static final String TAG = "PelleTecService";

    /**
     * Extra keys read by onStartCommand. EXTRA_PARAM holds an int for enable/disable and a float
     * for launch distance and maximum icon size.
     */
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_PARAM = "param";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_OFFSET = "offset";
    public static final String EXTRA_THICKNESS = "thickness";

    /**
     * Command codes carried in EXTRA_COMMAND. A code that matches no case, including the -1 used
     * when the extra is absent, is ignored. COMMAND_REFRESH_GESTURE_AREA_LOCATION is private, so
     * outside callers reach it only through updateGestureAreaLocation.
     */
    public static final int COMMAND_REFRESH_WAVE_ITEMS = 0x01;
    private static final int COMMAND_REFRESH_GESTURE_AREA_LOCATION = 0x02;
    public static final int COMMAND_REFRESH_VIBRATE_ON_GESTURE = 0x03;
    public static final int COMMAND_REFRESH_DISABLE_IN_LANDSCAPE = 0x04;
    public static final int COMMAND_REFRESH_KEYBOARD_PRECEDENCE = 0x05;
    public static final int COMMAND_REFRESH_GESTURE_AREA_LAYOUT_PARAMS = 0x06;
    public static final int COMMAND_REFRESH_LONG_PRESS_TIME = 0x07;
    public static final int COMMAND_REFRESH_LAUNCH_DISTANCE = 0x08;
    public static final int COMMAND_REFRESH_FOREGROUND_NOTIFICATION = 0x09;
    public static final int COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL = 0x0A;
    public static final int COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS = 0x0B;
    public static final int COMMAND_REFRESH_WAVE_COLORS = 0x0C;
    public static final int COMMAND_REFRESH_LONG_PRESS_ACTION = 0x0D;
    public static final int COMMAND_REFRESH_WAVE_ANIMATION = 0x0E;
    public static final int COMMAND_SET_GESTURE_AREA_COLOR_NORMAL = 0x0F;
    public static final int COMMAND_SET_GESTURE_AREA_COLOR_EDIT = 0x10;
    public static final int COMMAND_SET_WAVE_MAX_ICON_SIZE = 0x32;
    public static final int COMMAND_ENABLE_DISABLE = 0x64;
    public static final int COMMAND_BRING_GESTURE_AREA_TO_FRONT = 0xC8;

    public static final int SERVICE_MODE_STANDARD = 0x00;
    public static final int SERVICE_MODE_EDIT = 0x01;

    /**
     * Volatile because the loader thread clears it in a finally block that runs outside the
     * service lock, while loadWaveItems reads it on the calling thread.
     */
    private volatile boolean mIsLoading = false;
    private WaveNotificationManager mWaveNotificationManager;
    private StandardController mStandardController;
    private EditModeController mEditModeController;
    private GestureArea mGestureArea;
    private WaveView mWaveView;
    private int mMode = -1;
    private AbstractServiceController mCurrentController;
    private LongPressDetector mLongPressDetector;
    /**
     * Keeps MOVE until loadLongPressAction reads the setting. mLongPressAction is only read when
     * this code is ACTION.
     */
    private int mLongPressActionCode = LongPressActionCode.MOVE;
    private ComponentName mLongPressAction = null;
    private PelleTecReceiver mBroadcastReceiver = null;
    /**
     * Together with mDisableInLandscape and mIsLandscape, this decides visibility: the gesture
     * area is hidden when disabled, or when the device is in landscape and disable-in-landscape is
     * set.
     */
    private boolean mDisabled = false;
    private boolean mDisableInLandscape;
    private boolean mIsLandscape = false;
    private ScreenStateReceiver mScreenStateReceiver = null;


    /**
     *
     * An inner receiver listening to the following actions:<br/>
     * <ul>
     * <li>  com.pelletec.ENABLE: Enable Wave Launcher.</li>
     * <li>  com.pelletec.DISABLE: Disabled Wave Launcher.</li>
     * <li>  com.pelletec.plugin.remote.UPDATE_RESPONSE: Update data received
     *  back from remote plugins.</li>
     * </ul>
     *
     */
    private class PelleTecReceiver extends BroadcastReceiver {

        private static final String TAG = "PelleTecReceiver";

        /**
         *
         * Enable Wave launcher.
         *
         */
        public static final String ENABLE = "com.pelletec.ENABLE";

        /**
         *
         * Disable Wave Launcher.
         *
         */
        public static final String DISABLE = "com.pelletec.DISABLE";

        /**
         *
         * Handles the enable, disable and remote plugin update actions.
         *
         */
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                try {
                    String action = intent.getAction();
                    Log.i(TAG, "onReceive: " + action);
                    // ENABLE and DISABLE only change mDisabled and update the notification. The
                    // visibility refresh after the branches then shows or hides the gesture area.
                    if (ENABLE.equals(action)) {
                        mDisabled = false;
                        loadForegroundNotification();
                    } else if (DISABLE.equals(action)) {
                        mDisabled = true;
                        loadForegroundNotification();
                    } else if (PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE.equals(action)) {
                        // The response names its target item by ID. An unknown ID is logged and
                        // the broadcast is dropped with an early return, which also skips the
                        // visibility refresh.
                        String id = intent.getStringExtra(PluginsConst.Response.Item.ID);
                        RemoteWaveItem remoteItem = AppModel.getInstance().getRemoteItem(id);
                        if (remoteItem == null) {
                            Log.w(TAG, "Received " + PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE +
                                    " for non-existing item: " + id);
                            return;
                        }

                        //clearing items
                        remoteItem.clearFolderItems();

                        //extracting extras
                        Parcelable[] items = intent.getParcelableArrayExtra(PluginsConst.Response.ITEMS);
                        // The folder is cleared first, so a response replaces the old contents
                        // entirely. A missing items array leaves the folder empty, and each entry
                        // becomes a WaveItem built from its name, icon and pending action.
                        for (int i = 0; items != null && i < items.length; i++) {
                            // An entry that is not an Intent throws ClassCastException. The catch
                            // below logs it, and any items already added stay in place.
                            Intent itemIntent = (Intent)items[i];

                            String itemName = itemIntent.getStringExtra(PluginsConst.Response.Item.NAME);
                            Bitmap itemIcon = itemIntent.getParcelableExtra(PluginsConst.Response.Item.ICON);
                            PendingIntent actionIntent = itemIntent.getParcelableExtra(PluginsConst.Response.Item.ACTION);

                            WaveItem item = new WaveItem();
                            item.setIcon(itemIcon);
                            item.setLabel(itemName);
                            item.setActionIntent(actionIntent);

                            remoteItem.addItem(item);
                        }
                    }
                    // Runs after each branch above, so an ENABLE or DISABLE takes effect on the
                    // gesture area right away.
                    refreshGestureAreaVisibility();
                } catch (Exception e) {
                    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the service. It reaches the service only through
     * startService.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.i(TAG, "onReceive: " + action);
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Screen on, screen off and user present all send the same command, which
                    // recomputes the gesture area's layout parameters.
                    sendCommand(context, COMMAND_REFRESH_GESTURE_AREA_LAYOUT_PARAMS);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    sendCommand(context, COMMAND_REFRESH_GESTURE_AREA_LAYOUT_PARAMS);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    sendCommand(context, COMMAND_REFRESH_GESTURE_AREA_LAYOUT_PARAMS);
                }
            } catch (Throwable e) {
                // Catches Throwable, so nothing escapes from the receiver callback.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        //do nothing - we don't implement binding (for this service).
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        mWaveNotificationManager = new WaveNotificationManager();
        // This service implements ILongPressListener and is passed in here, so detected long
        // presses reach onLongPress. COMMAND_REFRESH_LONG_PRESS_TIME can reapply the time later.
        mLongPressDetector = new LongPressDetector(this, this);
        mLongPressDetector.setLongPressTime(AppConfig.getLongPressTime());
        mWaveView = new WaveView(this);
        // Both controllers are created before setMode so it has one to pick. Later mode switches
        // reuse these same instances.
        mStandardController = new StandardController(this);
        mEditModeController = new EditModeController(this);

        //starts the service in standard mode
        setMode(SERVICE_MODE_STANDARD);

        // Created after setMode, so by the time onTouch forwards events a current controller is
        // already set.
        mGestureArea = new GestureArea(this);
        mGestureArea.setOnTouchListener(this);

        mGestureArea.show();

        mBroadcastReceiver = new PelleTecReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PelleTecReceiver.ENABLE);
        filter.addAction(PelleTecReceiver.DISABLE);
        filter.addAction(PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE);
        // Listens for the enable, disable and plugin update-response actions. onDestroy
        // unregisters it.
        registerReceiver(mBroadcastReceiver, filter);

        //initializing Application Provider
        ApplicationProvider.getInstance().onCreate(this);

        // loadWaveItems returns at once and finishes on its own thread. The remaining calls copy
        // AppConfig settings into the wave view and fields before the controller is initialized.
        loadWaveItems();
        loadDisableInLandscape();
        loadForegroundNotification();
        loadDisplaySelectedItemLabel();
        loadEnableAlphaEffects();
        loadWaveColors();
        loadWaveMaxIconSize();
        loadLongPressAction();
        loadWaveAnimation();

        //initializing controllers
        mCurrentController.initialize();

        // Screen on, screen off and user present events are turned into layout refresh commands.
        // onDestroy unregisters this receiver.
        mScreenStateReceiver = new ScreenStateReceiver();
        IntentFilter screenActionFilter = new IntentFilter();
        screenActionFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenActionFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenActionFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenStateReceiver, screenActionFilter);

    }

    /**
     * Maps the stored string to a code: "none", "move", or "action:" followed by a flattened
     * component name. For example "action:pkg/.Cls" sets ACTION and parses "pkg/.Cls" with
     * unflattenFromString. Any other string leaves the previous code and component unchanged.
     */
    private void loadLongPressAction() {
        String longPressAction = AppConfig.getLongPressAction();
        if (longPressAction.equals(LongPressAction.NONE)) {
            mLongPressActionCode = LongPressActionCode.NONE;
        } else if (longPressAction.equals(LongPressAction.MOVE)) {
            mLongPressActionCode = LongPressActionCode.MOVE;
        } else if (longPressAction.startsWith(LongPressAction.ACTION)) {
            mLongPressActionCode = LongPressActionCode.ACTION;
            mLongPressAction = ComponentName.unflattenFromString(longPressAction.substring(LongPressAction.ACTION.length()));
        }
    }

    private void loadWaveColors() {
        mWaveView.setColor(AppConfig.getWaveColor());
        mWaveView.setLabelColor(AppConfig.getLabelColor());
        mWaveView.setLabelBackgroundColor(AppConfig.getLabelBackgroundColor());
    }

    /**
     * This overload reads the size from AppConfig, while COMMAND_SET_WAVE_MAX_ICON_SIZE passes its
     * value straight to the float overload.
     */
    private void loadWaveMaxIconSize() {
        loadWaveMaxIconSize(AppConfig.getWaveMaxIconSize());
    }

    private void loadWaveMaxIconSize(float waveMaxIconSize) {
        mWaveView.setMaxIconSize(waveMaxIconSize);
    }

    private void loadWaveAnimation() {
        mWaveView.setWaveAnimation(AppConfig.getWaveAnimation());
    }

    private void loadEnableAlphaEffects() {
        mWaveView.setAlphaEffectsEnabled(AppConfig.getEnableAlphaEffects());
    }

    private void loadDisplaySelectedItemLabel() {
        mWaveView.setSelectedItemLabelEnabled(AppConfig.getDisplaySelectedItemLabel());
    }

    /**
     *
     * Updates the foreground notification according to the current setting.
     *
     */
    public void loadForegroundNotification() {
        mWaveNotificationManager.updateNotification(this);
    }

    public void loadDisableInLandscape() {
        mDisableInLandscape = AppConfig.getDisableInLandscape();
    }

    /**
     * Stops the current controller, if there is one, and then starts the controller for the given
     * mode. onLongPress uses this to enter edit mode.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            if (mCurrentController != null) {
                mCurrentController.stop();
            }
            switch(mode) {
                case SERVICE_MODE_STANDARD:
                    mCurrentController = mStandardController;
                    break;
                case SERVICE_MODE_EDIT:
                    mCurrentController = mEditModeController;
                    break;
            }
            mCurrentController.start();
        }
    }

    /**
     * Refreshes the items right away on the calling thread for COMMAND_REFRESH_WAVE_ITEMS. Unlike
     * loadWaveItems, it does not update plugins or touch controller state. Being synchronized, it
     * shares the service lock with loadWaveItems.
     */
    private synchronized void reapplyWaveItems() {
        WaveItem[] items = AppModel.getInstance().getAllWaveItemsCopy();
        mWaveView.setItems(items);
    }

    private void bringGestureAreaToFront() {
        //hiding the gesture area, and then showing it again (to bring it in front)
        mGestureArea.dismiss();
        mGestureArea.show();
    }

    /**
     * mIsLoading makes a second call during a running load be ignored, not queued.
     */
    private synchronized void loadWaveItems() {
        Log.d(TAG, "loadWaveItems isLoading=" + mIsLoading);
        if (!mIsLoading) {
            // On the worker thread, sets a copy of the items on the wave view and then updates
            // plugins. The finally block always clears the flag and returns the standard
            // controller to idle, even after an error.
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        AppModel model = AppModel.getInstance();

                        WaveItem[] items = model.getAllWaveItemsCopy();
                        mWaveView.setItems(items);
                        model.updatePlugins();
                    } catch (Throwable e) {
                        Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
                    } finally {
                        mIsLoading = false;
                        mStandardController.setStateIdle();
                    }
                }
            };
            // The controller state and the flag are set before the thread starts, so the worker's
            // finally block can never run before them.
            mStandardController.setStateNotReady();
            mIsLoading = true;
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            //updating screen dimensions for the window manager & wave view
            mGestureArea.updateScreenDimensions();
            mWaveView.updateScreenDimensions();
            // Any orientation other than landscape counts as not landscape. The visibility refresh
            // below then applies disable-in-landscape.
            mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            Log.i(TAG, "onConfigurationChanged isLandscape=" + mIsLandscape);
            refreshGestureAreaVisibility();
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the shown state from whether the view has a parent, and acts only on a change, so
     * repeated calls never add or remove the view twice. Example: in landscape with
     * disable-in-landscape on, shouldBeShown is false, so an attached area is dismissed; rotating
     * to portrait makes it true and shows the area again.
     */
    private void refreshGestureAreaVisibility() {
        boolean isShown = mGestureArea.getParent() != null;
        boolean shouldBeShown = !((mIsLandscape && mDisableInLandscape) || mDisabled);
        if (isShown && !shouldBeShown) {
            Log.i(TAG, "Hiding gesture area");
            mGestureArea.dismiss();
        }
        if (!isShown && shouldBeShown) {
            Log.i(TAG, "Showing gesture area");
            mGestureArea.show();
        }
    }

    /**
     * notify only controls the toast. This method does not update the notification, which is why
     * COMMAND_ENABLE_DISABLE calls loadForegroundNotification after it.
     */
    public void setEnabled(boolean enabled, boolean notify) {
        mDisabled = !enabled;
        refreshGestureAreaVisibility();
        int message = enabled ? R.string.wave_launcher_enabled : R.string.wave_launcher_disabled;
        if (notify) ToastUtils.show(this, message, R.drawable.ic_launcher, Gravity.CENTER, false);
    }

    public boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * Teardown runs inside one try block, so the first step that throws skips the rest. For
     * example, a failure in unregisterReceiver skips ApplicationProvider.onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Log.i(TAG, "onDestroy");
            mWaveView.dismiss();
            mGestureArea.dismiss();
            unregisterReceiver(mBroadcastReceiver);
            unregisterReceiver(mScreenStateReceiver);

            //freeing Application Provider resources
            ApplicationProvider.getInstance().onDestroy(this);
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    public WaveView getWaveView() {
        return mWaveView;
    }

    public GestureArea getGestureArea() {
        return mGestureArea;
    }

    /**
     * Int codes that loadLongPressAction sets from the string setting and that onLongPress
     * switches on.
     */
    public final static class LongPressActionCode {

        public static final int NONE = 0;
        public static final int MOVE = 1;
        public static final int ACTION = 2;
    }

    /**
     * String forms compared against AppConfig.getLongPressAction. ACTION is a prefix that a
     * flattened component name follows.
     */
    public final static class LongPressAction {
        public static final String NONE = "none";
        public static final String MOVE = "move";
        public static final String ACTION = "action:";
    }

    /**
     * Each touch event goes to the long-press detector first. The current controller's return
     * value then decides whether the event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //updating long press detector
        mLongPressDetector.onTouch(event);

        return mCurrentController.onTouch(v, event);
    }

    /**
     * NONE ignores the press, MOVE switches to edit mode, and ACTION launches the stored
     * component.
     */
    @Override
    public void onLongPress() {
        try {
            switch(mLongPressActionCode) {
            case LongPressActionCode.NONE:
                //does nothing
                break;
            case LongPressActionCode.MOVE:
                setMode(SERVICE_MODE_EDIT);
                break;
            case LongPressActionCode.ACTION:
                startLongPressAction();
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start an
     * activity in. A failure to start is only logged.
     */
    private void startLongPressAction() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(mLongPressAction)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * Intents from sendCommand and the other helpers arrive here. START_STICKY asks the system to
     * recreate the service after it is killed, and a later start can then bring a null intent,
     * which is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                int command = intent.getIntExtra(EXTRA_COMMAND, -1);
                Log.i(TAG, "onStartCommand command=" + command);
                switch(command) {
                case COMMAND_REFRESH_WAVE_ITEMS:
                    reapplyWaveItems();
                    break;
                case COMMAND_REFRESH_GESTURE_AREA_LOCATION:
                    // Missing extras fall back to location 0, size 1.0, offset 0.0 and thickness
                    // 0.04.
                    int location = intent.getIntExtra(EXTRA_LOCATION, 0);
                    float size = intent.getFloatExtra(EXTRA_SIZE, 1.0f);
                    float offset = intent.getFloatExtra(EXTRA_OFFSET, 0.0f);
                    float thickness = intent.getFloatExtra(EXTRA_THICKNESS, 0.04f);
                    mGestureArea.setLocation(location, size, offset, thickness);
                    break;
                case COMMAND_REFRESH_VIBRATE_ON_GESTURE:
                    mStandardController.loadVibrateOnGesture();
                    break;
                case COMMAND_REFRESH_DISABLE_IN_LANDSCAPE:
                    loadDisableInLandscape();
                    break;
                case COMMAND_REFRESH_KEYBOARD_PRECEDENCE:
                    mGestureArea.loadKeyboardPrecedence();
                    break;
                case COMMAND_ENABLE_DISABLE:
                    // A param of 1, or no param at all, enables; any other int disables. The value
                    // has to be sent as an Integer for getIntExtra to read it.
                    boolean enable = intent.getIntExtra(EXTRA_PARAM, 1) == 1;
                    setEnabled(enable, true);
                    loadForegroundNotification();
                    break;
                case COMMAND_REFRESH_GESTURE_AREA_LAYOUT_PARAMS:
                    mGestureArea.updateLayoutParams();
                    break;
                case COMMAND_BRING_GESTURE_AREA_TO_FRONT:
                    bringGestureAreaToFront();
                    break;
                case COMMAND_REFRESH_LONG_PRESS_TIME:
                    mLongPressDetector.setLongPressTime(AppConfig.getLongPressTime());
                    break;
                case COMMAND_REFRESH_LAUNCH_DISTANCE:
                    // A missing param falls back to Const.DEFAULT_LAUNCH_DISTANCE.
                    // updateLaunchDistance sends the value as a Float, so getFloatExtra finds it.
                    float maxDistance = intent.getFloatExtra(EXTRA_PARAM, Const.DEFAULT_LAUNCH_DISTANCE);
                    mStandardController.setLaunchDistance(maxDistance);
                    break;
                case COMMAND_REFRESH_FOREGROUND_NOTIFICATION:
                    loadForegroundNotification();
                    break;
                case COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL:
                    loadDisplaySelectedItemLabel();
                    break;
                case COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS:
                    loadEnableAlphaEffects();
                    break;
                case COMMAND_REFRESH_WAVE_COLORS:
                    loadWaveColors();
                    break;
                case COMMAND_SET_WAVE_MAX_ICON_SIZE:
                    // The size comes from the intent rather than AppConfig, and defaults to 1.0
                    // when absent.
                    loadWaveMaxIconSize(intent.getFloatExtra(EXTRA_PARAM, 1.0f));
                    break;
                case COMMAND_REFRESH_LONG_PRESS_ACTION:
                    loadLongPressAction();
                    break;
                case COMMAND_REFRESH_WAVE_ANIMATION:
                    loadWaveAnimation();
                    break;
                case COMMAND_SET_GESTURE_AREA_COLOR_NORMAL:
                    // The normal and edit commands differ only in which GestureArea color constant
                    // they apply.
                    mGestureArea.setDefaultColor(GestureArea.COLOR_DEFAULT, true);
                    break;
                case COMMAND_SET_GESTURE_AREA_COLOR_EDIT:
                    mGestureArea.setDefaultColor(GestureArea.COLOR_EDIT, true);
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
            }
        }
        return START_STICKY;
    }

    /**
     * Because param is a generic Number, putExtra resolves to its Serializable overload. The boxed
     * type is kept, so the handler has to use the getter that matches it, such as getFloatExtra
     * for a Float.
     */
    public static <T extends Number> void sendCommand(Context context, int command, T param) {
        context.startService(getCommandIntent(context, command, param));
    }

    public static <T extends Number> Intent getCommandIntent(Context context, int command, T param) {
        Intent intent = new Intent(context, PelleTecService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_PARAM, param);
        return intent;
    }

    /**
     * Command-only intent with no EXTRA_PARAM, so handlers use their defaults.
     */
    public static Intent getCommandIntent(Context context, int command) {
        Intent intent = new Intent(context, PelleTecService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        return intent;
    }

    public static void sendCommand(Context context, int command) {
        context.startService(getCommandIntent(context, command));
    }

    /**
     * Puts the private location command and its four extras into one intent and starts the service
     * with it.
     */
    public static void updateGestureAreaLocation(Context context, int location, float size,
            float offset, float thickness) {
        Intent intent = new Intent(context, PelleTecService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_REFRESH_GESTURE_AREA_LOCATION);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_SIZE, size);
        intent.putExtra(EXTRA_OFFSET, offset);
        intent.putExtra(EXTRA_THICKNESS, thickness);
        context.startService(intent);
    }

    /**
     * Boxes the value to Float, so onStartCommand's getFloatExtra reads it instead of the default.
     */
    public static void updateLaunchDistance(Context context, float launchDistance) {
        sendCommand(context, COMMAND_REFRESH_LAUNCH_DISTANCE, Float.valueOf(launchDistance));
    }

}
