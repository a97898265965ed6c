/*
 * The app's main screen: it shows a wave of items with a status line, starts PelleTecService, and
 * opens the other screens, menu and dialogs. Each resume checks the configured language, refreshes
 * the wave from AppModel and AppConfig, and shows help on first launch. When the configured
 * language differs from the current locale, the activity updates the resources and relaunches
 * itself with an extra so the new instance skips the check once. The exit dialog gets a Message
 * bound to mHandler, and handleMessage then stops the service and finishes.
 */
package com.pelletec;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelletec.activities.BaseActivity;
import com.pelletec.activities.CalibrateActivity;
import com.pelletec.activities.EditColorsActivity;
import com.pelletec.activities.EditWaveActivity;
import com.pelletec.activities.HelpActivity;
import com.pelletec.activities.SettingsActivity;
import com.pelletec.dialogs.AboutDialog;
import com.pelletec.dialogs.ExitDialog;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.ui.WaveView;

import java.util.Locale;

public class Main extends BaseActivity implements Handler.Callback
{
	/* ******************************************************************************
	 * public
	 * ****************************************************************************** */
	public static boolean sLanguageChanged = false;
	
	/* ******************************************************************************
	 * private
	 * ****************************************************************************** */
	private static final String TAG = "PelleTec";
	
	/**
	 * These ids are matched in onMenuItemSelected; any other id is passed to the superclass.
	 */
	private static final int MENU_SHARE = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_EXIT = Menu.FIRST + 2;
	
	/**
	 * Ids given to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_EXIT = 2;
	
	/**
	 * The what value of the Message handed to ExitDialog; handleMessage acts only on this value.
	 */
	private static final int MESSAGE_EXIT = 1;
	
	/**
	 * onCreate checks only whether this extra is present, not its value.
	 */
	private static final String EXTRA_SKIP_LANGUAGE_VERIFICATION = "skipLanguageCheck";
	
	/**
	 * Built with this activity as its callback, so messages sent to it reach handleMessage.
	 */
	private Handler mHandler; 
	private WaveView mWaveView;
	private TextView mStatusLine;
	
	/**
	 * Set by onCreate when the extra is present; onResume clears it after skipping one check, so
	 * later resumes verify the language again.
	 */
	private boolean mSkipLanguageVerification = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHandler = new Handler(this);
		Log.i(TAG, "onCreate");
		
		setContentView(R.layout.main);
		
		// The service is started on every create; in this class it is stopped only in
		// handleMessage.
		startService(new Intent(this, PelleTecService.class));
		
		mWaveView = (WaveView)findViewById(R.id.wave_view);
		mWaveView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return onWaveViewTouch(event);
				}
			});
		
		mStatusLine = (TextView)findViewById(R.id.status_line);
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			if (intent.hasExtra(EXTRA_SKIP_LANGUAGE_VERIFICATION))
				mSkipLanguageVerification = true;
		}
	}
	
	private void updateStatusLine()
	{
		AppModel model = AppModel.getInstance();
		int appCount = model.getNumUserApps();
		String label = getString(R.string.user_apps);
		// For example, 12 user apps shows "12" followed by a space and the user_apps string.
		mStatusLine.setText(appCount + " " + label);
	}
	
	private void startEditing()
	{
		startActivity(new Intent(Main.this, EditWaveActivity.class));
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add menu items
		menu.add(0, MENU_SHARE, 0, R.string.menu_share);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case MENU_SHARE:
				
				PelleTecApplication.sharePelleTec(Main.this);
				
				break;
			
			case MENU_ABOUT:
				
				showDialog(DIALOG_ABOUT);
				
				break;
			
			case MENU_EXIT:
				
				showDialog(DIALOG_EXIT);
				
				break;
			
			default:
				
				result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_ABOUT:
				
				dialog = new AboutDialog(this);
				
				break;
			
			case DIALOG_EXIT:
				
				// Message.obtain ties the message to mHandler with MESSAGE_EXIT as its what value.
				dialog = new ExitDialog(this, Message.obtain(mHandler, MESSAGE_EXIT));
				
				break;
			
			default:
				// Only DIALOG_ABOUT and DIALOG_EXIT are passed to showDialog here, so any other id
				// ends up at this throw.
				throw new IllegalArgumentException("No dialog with id " + id);
		}
		
		return dialog;
	}
	
	public void onEditButtonClicked(View v)
	{
		startEditing();
	}
	
	public void onSettingsButtonClicked(View v)
	{
		startActivity(new Intent(Main.this, SettingsActivity.class));
	}
	
	public void onCalibrateButtonClicked(View v)
	{
		startActivity(new Intent(Main.this, CalibrateActivity.class));
	}
	
	public void onHelpButtonClicked(View v)
	{
		startActivity(new Intent(Main.this, HelpActivity.class));
	}
	
	public void onEditColorsButtonClicked(View v)
	{
		startActivity(new Intent(Main.this, EditColorsActivity.class));
	}
	
	public void onPluginsButtonClicked(View v)
	{
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.roundup&referrer=utm_source%3DWave%2520Launcher")));
	}
	
	@Override
	public void onAttachedToWindow()
	{
		Log.i(TAG, "onAttachedToWindow");
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		Log.i(TAG, "onDetachedFromWindow");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// A relaunch after a locale switch skips the check once, which keeps the new instance
			// from restarting again.
			if (mSkipLanguageVerification)
				mSkipLanguageVerification = false;
			else
				verifyLanguage();
			
			initializeWave();
			updateStatusLine();
			
			// The flag is cleared after help starts, so help opens automatically only on the first
			// launch.
			if (AppConfig.getIsFirstLaunch())
			{
				Log.i(TAG, "Detected first launch.");
				startActivity(new Intent(Main.this, HelpActivity.class));
				AppConfig.setIsFirstLaunch(false);
			}
		}
		catch (Throwable ex)
		{
			// Any error while resuming is logged, and the activity stays open.
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	private void verifyLanguage()
	{
		try
		{
			// A pending change in the public static flag relaunches the activity without comparing
			// locales. The flag is reset first so the new instance does not restart again.
			if (sLanguageChanged)
			{
				sLanguageChanged = false;
				finish();
				startActivity(new Intent(Main.this, Main.class));
				return;
			}
			
			String userDefinedLanguage = AppConfig.getLanguage();
			
			// The default setting follows the device locale, so it is replaced by the language of
			// Locale.getDefault().
			if (AppConfig.Const.DEFAULT_LANGUAGE.equals(userDefinedLanguage))
			{
				userDefinedLanguage = Locale.getDefault().getLanguage();
			}
			
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			String currentLanguage = config.locale.getLanguage();
			
			if (currentLanguage != null)
			{
				// A null or empty preferred language leaves the current locale unchanged.
				if (userDefinedLanguage != null && userDefinedLanguage.length() > 0)
				{
					if (!currentLanguage.equals(userDefinedLanguage))
					{
						Log.i(TAG, "currentLanguage=" + currentLanguage + ", userDefinedLanguage=" + userDefinedLanguage + ". Restarting");
						
						// The resources are updated before the relaunch so the new instance loads
						// strings in the chosen language. Its extra makes that instance skip this
						// check on its first resume.
						config.locale = new Locale(userDefinedLanguage);
						resources.updateConfiguration(config, resources.getDisplayMetrics());
						finish();
						
						startActivity(new Intent(Main.this, Main.class)
						.putExtra(EXTRA_SKIP_LANGUAGE_VERIFICATION, true));
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	private void initializeWave()
	{
		mWaveView.setItems(AppModel.getInstance().getUserWaveItems());
		// The wave is placed at the touch point stored in AppModel, with 0 as the second
		// coordinate.
		mWaveView.setPosition(AppModel.getInstance().getWaveTouchPoint(), 0);
		mWaveView.setMaxIconSize(AppConfig.getWaveMaxIconSize());
		mWaveView.invalidate();
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean result = false;
		
		switch (msg.what)
		{
			case MESSAGE_EXIT:
				
				// The service is stopped before the activity finishes, so exiting from the dialog
				// ends both.
				stopService(new Intent(Main.this, PelleTecService.class));
				
				result = true;
				
				finish();
		}
		
		return result;
	}
	
	private boolean onWaveViewTouch(MotionEvent event)
	{
		// Only the touch's x coordinate moves the wave. Returning true consumes every touch event
		// on the view.
		mWaveView.setPosition((int)event.getX(), 0);
		mWaveView.invalidate();
		return true;
	}
}
