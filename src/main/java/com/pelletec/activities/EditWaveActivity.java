/*
 * Lets the user fill the slots of a wave of launcher items: touching the WaveView selects a slot,
 * and picking an entry from the filterable list puts an app, plugin, shortcut or widget into that
 * slot or into a folder there. Shortcuts and widgets go through startActivityForResult round trips
 * (pick, then an optional widget configure step) that end in addWaveItem. addWaveItem writes into
 * the AppModel singleton, redraws the wave and sends a refresh command to PelleTecService.
 * mSelectedIndex is the slot every edit targets, and mWaveDirty records unsaved changes that
 * onPause saves. A long press on the selected slot opens a reordering editor that moves, removes
 * or re-icons the selected item.
 */
package com.pelletec.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppConfig;
import com.pelletec.model.AppModel;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.PluginsConst;
import com.pelletec.model.RemoteWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.model.WidgetWaveItem;
import com.pelletec.model.WidgetsManager;
import com.pelletec.model.apps.ApplicationListAdapter;
import com.pelletec.model.apps.ApplicationListItem;
import com.pelletec.plugins.PluginQueryReceiver;
import com.pelletec.ui.WaveItemEditorView;
import com.pelletec.ui.WaveView;
import com.pelletec.utils.AnimationUtils;
import com.pelletec.utils.GraphUtils;
import com.pelletec.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Listens for three things: clicks on list rows, the folder button inside a row, and the buttons
 * of the reordering editor (change icon, move left, move right, remove).
 */
public class EditWaveActivity extends BaseActivity implements AdapterView.OnItemClickListener,
	ApplicationListAdapter.IFolderButtonListener, WaveItemEditorView.IWaveItemEditorListener 
{
	private static final String	TAG = "EditWaveActivity";
	
	public static final String	EXTRA_INDEX = "index";
	
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; a
	 * cancelled WIDGET or CONFIGURE request also releases the widget id allocated for it.
	 */
	private static final int REQUEST_COMPLETE_SHORTCUT	= 1;
	private static final int REQUEST_COMPLETE_WIDGET	= 2;
	private static final int REQUEST_CONFIGURE_WIDGET	= 3;
	private static final int REQUEST_CHOOSE_ICON		= 4;

	/**
	 * These ids double as positions, because onPrepareOptionsMenu looks items up with
	 * menu.getItem(id), which indexes by order of addition; they must stay 0 to 5 in the same
	 * order as the add calls in onCreateOptionsMenu.
	 */
	private static final int MENU_CHANGE_ICON		= 0;	
	private static final int MENU_CHANGE_COLORS 	= 1;
	private static final int MENU_CHANGE_ICON_SIZE  = 2;
	private static final int MENU_REORDER_ITEMS		= 3;
	private static final int MENU_CLEAR_ALL			= 4;
	private static final int MENU_EDIT_FOLDER		= 5;
		
	private WaveView			mWaveView;
	/**
	 * Slot that every add, remove, move and icon change acts on; setSelectedIndex wraps values at
	 * or past mWaveItemCount back to 0.
	 */
	private int					mSelectedIndex = 0;
	/**
	 * Starts at 0, which matches no Mode value, so the first setUIState call always applies its
	 * state.
	 */
	private int					mMode = 0;
	/**
	 * Set by every model change here; onPause saves only while it is true and clears it only when
	 * the save reports success, so a failed save is tried again at the next pause.
	 */
	private boolean				mWaveDirty = false;
	/**
	 * Slot count taken from getNumUserApps at each resume; it bounds selection and the move-right
	 * button.
	 */
	private int					mWaveItemCount;	
	private	int					mScreenWidth;
	
	private ImageButton			mAppsButton;
	private ImageButton			mShortcutsButton;
	private ImageButton			mWidgetsButton;
	private ImageButton 		mPluginsButton;
	
	private ListView 				mAppList;
	private ApplicationListAdapter 	mApplicationListAdapter;
	private PluginQueryReceiver		mPluginQueryReceiver;
	private EditText				mSearchBox;
	private ImageView				mSelectedItemPointer;

	private TextView 				mStatusLine;
	/**
	 * Remembers whether the shortcut was picked through a row's folder button, because the
	 * shortcut itself only arrives later in onActivityResult.
	 */
	private boolean					mAddShortcutToFolder = false;
	
	private boolean					mReorderingModeEnabled = false;
	private WaveItemEditorView		mWaveItemEditorView;
	private Animation				mWaveItemEditorFadeIn;
	private Animation				mWaveItemEditorFadeOut;
	private Animation				mPopupContainerFadeIn;
	private Animation				mPopupContainerFadeOut;
	
	private RelativeLayout			mPopupContainer;
	
	/**
	 * Read at each resume; when true, replacing a slot moves the selection on to the next slot.
	 */
	private boolean					mAutoAdvanceOnEdit;
	/**
	 * Selection at the moment of ACTION_DOWN; a long press enters reordering only if the selection
	 * is still this slot.
	 */
	private int						mSelectedIndexOnTouch;
	
	
	/**
	 * Values for mMode, chosen by the toolbar buttons; onItemSelected treats PLUGINS and APPS the
	 * same way.
	 */
	private static final class Mode
	{
		public static final int APPS 		= 1;
		public static final int SHORTCUTS 	= 2;
		public static final int WIDGETS		= 3;
		public static final int PLUGINS		= 4;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // Any failure while building the UI is logged and the activity closes instead of staying
	    // half built.
	    try
	    {
		    setContentView(R.layout.edit_wave_activity);
		    
		    mAppsButton					= (ImageButton)findViewById(R.id.button_apps);
		    mShortcutsButton			= (ImageButton)findViewById(R.id.button_shortcuts);
		    mWidgetsButton				= (ImageButton)findViewById(R.id.button_widgets);
		    mPluginsButton              = (ImageButton)findViewById(R.id.button_plugins);
		    mStatusLine					= (TextView)findViewById(R.id.status_line);

		    mPopupContainer = (RelativeLayout)findViewById(R.id.popup);
		    
		    mWaveItemEditorView = (WaveItemEditorView)findViewById(R.id.wave_item_editor_view);
		    mWaveItemEditorView.setListener(this);
		    
		    mApplicationListAdapter = new ApplicationListAdapter(this);
		    mApplicationListAdapter.setFolderButtonListener(this);
		    mAppList = (ListView)findViewById(R.id.app_list);
		    mAppList.setAdapter(mApplicationListAdapter);	    
		    mAppList.setOnItemClickListener(this);
		    
		    initSearchBox();		
	
		    mSelectedItemPointer = (ImageView)findViewById(R.id.selected_item_pointer);
		    mWaveView = (WaveView)findViewById(R.id.wave_view);	    
		    mWaveView.setOnTouchListener(new View.OnTouchListener() {	
				public boolean onTouch(View view, MotionEvent event) 
				{
					return onWaveViewTouch(event);
				}
			});
		    
		    mWaveView.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View v) 
		    	{
		    		return onWaveViewLongTouch();
		    	}
			});
		    
		    AppModel.getInstance();
		    
		    initAnimations();
		    
		    // Passing false runs the editor fade-out and the popup fade-in, so the screen opens in
		    // normal edit mode with the selection pointer visible.
		    setReorderingModeEnabled(false);
	    }
	    catch (Throwable e)
	    {	    	
	    	Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	    	finish();
	    }
	}
	
	private void initAnimations()
	{
		// Milliseconds, shared by all four show and hide animations.
		int duration = 250;
		
		mWaveItemEditorFadeIn = AnimationUtils.createViewShowHideAnimation(
									mWaveItemEditorView, true, duration);
		
		mWaveItemEditorFadeOut = AnimationUtils.createViewShowHideAnimation(
									mWaveItemEditorView, false, duration);		
		
		mPopupContainerFadeIn = AnimationUtils.createViewShowHideAnimation(
									mPopupContainer, true, duration);
		
		mPopupContainerFadeOut = AnimationUtils.createViewShowHideAnimation(
									mPopupContainer, false, duration);
		
	}
	
	/**
	 * Receives touches no child view consumed. In reordering mode a touch above the editor's top
	 * edge leaves that mode: with the editor's top at screen y 800, a touch at raw y 300 exits and
	 * is consumed, while one at 900 is left alone.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		
		if (mReorderingModeEnabled)
		{
			int[] editorOnScreen = new int[2];
			mWaveItemEditorView.getLocationOnScreen(editorOnScreen);
			if (event.getRawY() < editorOnScreen[1])
			{
				setReorderingModeEnabled(false);
				consumed = true;
			}
		}
		
		return consumed;
	}
	
	private void initSearchBox()
	{
	    mSearchBox = (EditText)findViewById(R.id.search_box);
	    // Each text change re-filters the list; an exception from filter is only logged, so typing
	    // never brings the activity down.
	    mSearchBox.addTextChangedListener(new TextWatcher() 
	    {
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				try
				{
					mApplicationListAdapter.filter(s);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});	    
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{		
	    menu.add(0, MENU_CHANGE_ICON, 0, R.string.menu_change_icon);
	    menu.add(0, MENU_CHANGE_COLORS, 0, R.string.menu_change_colors);
	    menu.add(0, MENU_CHANGE_ICON_SIZE, 0, R.string.menu_change_icon_size);
	    menu.add(0, MENU_REORDER_ITEMS, 0, R.string.menu_reorder_mode);
	    menu.add(0, MENU_CLEAR_ALL, 0, R.string.menu_remove_all);
	    menu.add(0, MENU_EDIT_FOLDER, 0, R.string.menu_edit_folder);
	    
	    return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enables "change icon" only for a non-empty slot and "edit folder" only for a local
		// folder, and switches the reorder item's title to match the current mode; an exception is
		// logged and the menu still opens.
		super.onPrepareOptionsMenu(menu);
		
		try
		{
			AppModel appModel = AppModel.getInstance();			
			WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);
			
			menu.getItem(MENU_CHANGE_ICON).setEnabled(!selectedWaveItem.isEmpty());
			menu.getItem(MENU_EDIT_FOLDER).setEnabled(
				selectedWaveItem.isFolder() && 
				!selectedWaveItem.isRemote());
			
			if (mReorderingModeEnabled)
			{
				menu.getItem(MENU_REORDER_ITEMS).setTitle(R.string.menu_edit_mode);
			}
			else
			{
				menu.getItem(MENU_REORDER_ITEMS).setTitle(R.string.menu_reorder_mode);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}

		return true;
	}

	/**
	 * Acts only when the mode really changes, so tapping the active button again keeps the search
	 * text and the list. Widgets mode gives the adapter a broadcast intent type; every other mode
	 * gives it an activity intent type.
	 */
	private void setUIState(
		int mode,
		boolean shortcutsButtonSelected,
		boolean appsButtonSelected,
		boolean widgetsButtonSelected,
		boolean pluginsButtonSelected,
		int searchBoxHintResId,
		Intent applicationListAdapterIntent)
	{
		if (mMode != mode)
		{
			mShortcutsButton.setSelected(shortcutsButtonSelected);
			mAppsButton.setSelected(appsButtonSelected);
			mWidgetsButton.setSelected(widgetsButtonSelected);
			mPluginsButton.setSelected(pluginsButtonSelected);
			
			String hintText = getString(searchBoxHintResId);
			mSearchBox.setHint(hintText);
			// Clearing the text fires the TextWatcher, so the list is filtered with an empty query
			// before the adapter gets the new intent.
			mSearchBox.setText("");
			
			mMode = mode;
						
			mApplicationListAdapter.setIntent(
				applicationListAdapterIntent, 
				(mode == Mode.WIDGETS ? 
					ApplicationListAdapter.IntentType.BROADCAST_INTENT : 
					ApplicationListAdapter.IntentType.ACTIVITY_INTENT));
		}
	}
	
	/**
	 * Lists activities that answer ACTION_CREATE_SHORTCUT; choosing one launches it for a result
	 * instead of adding it directly.
	 */
	public void onButtonShortcutsClicked(View view)
	{
		setUIState(
			Mode.SHORTCUTS, 
			true, 
			false, 
			false, 
			false, 
			R.string.search_shortcuts, 
			new Intent(Intent.ACTION_CREATE_SHORTCUT));
	}
	
	/**
	 * Lists launcher activities, which onItemSelected turns straight into wave items.
	 */
	public void onButtonAppsClicked(View view)
	{		
		setUIState(
			Mode.APPS, 
			false, 
			true, 
			false, 
			false, 
			R.string.search_apps, 
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}
  
	/**
	 * Reuses the widgets search hint. The plugin receiver exists only between onResume and
	 * onPause; any exception from the query is logged.
	 */
	public void onButtonPluginsClicked(View view)
	{
		try
		{
			setUIState(
				Mode.PLUGINS, 
				false, 
				false, 
				false, 
				true, 
				R.string.search_widgets, 
				new Intent(PluginsConst.PLUGIN_WIDGET).addCategory(Intent.CATEGORY_DEFAULT));
			
			mPluginQueryReceiver.queryRemotePlugins(this);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Leaves the list as it is: it reserves a widget id, then opens the system widget picker with
	 * empty custom info and extras lists. The result comes back as REQUEST_COMPLETE_WIDGET; on
	 * cancel, deleteLastAllocatedId frees the id, so no other allocation may happen in between.
	 */
	public void onButtonWidgetsClicked(View view)
	{
		int appWidgetId = WidgetsManager.getInstance().allocateAppWidgetId();
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
		
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
		
		startActivityForResult(pickIntent, REQUEST_COMPLETE_WIDGET);
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_CHANGE_ICON:
				// The chosen bitmap comes back through REQUEST_CHOOSE_ICON and is applied to the
				// selected slot.
				startActivityForResult(new Intent(this, IconSourceChooserActivity.class), REQUEST_CHOOSE_ICON);
				break;
				
			case MENU_CHANGE_COLORS:
				startActivity(new Intent(this, EditColorsActivity.class));
				overridePendingTransition(R.anim.fade, R.anim.hold);
				
				break;
				
			case MENU_CHANGE_ICON_SIZE:
				startActivity(new Intent(this, EditIconSizeActivity.class));
				overridePendingTransition(R.anim.fade, R.anim.hold);
				
				break;
				
			case MENU_REORDER_ITEMS:
				setReorderingModeEnabled(!mReorderingModeEnabled);
				break;
				
			case MENU_CLEAR_ALL:				
				new AlertDialog.Builder(this)
					.setTitle(R.string.title_clear_wave)
					.setIcon(R.drawable.icon_remove)
					.setMessage(R.string.clear_wave_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which)
						{
							// Marked dirty before clearing, so the next onPause saves the emptied
							// wave.
							mWaveDirty = true;
							AppModel appModel = AppModel.getInstance();
							appModel.clearWaveItems();
							refreshWave();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
				
				break;
						
			case MENU_EDIT_FOLDER:
				// The selected index tells EditFolderActivity which folder to open.
				Intent intent = new Intent(this, EditFolderActivity.class).putExtra(
					EditFolderActivity.EXTRA_SELECTED_FOLDER_INDEX, mSelectedIndex);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				
				break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Runs at every resume, so changes made in other activities (colors, icon size, folders) show
	 * when this screen returns.
	 */
	private void loadWaveItems()
	{
		AppModel appModel = AppModel.getInstance();
		mWaveItemCount = appModel.getNumUserApps();		
		mWaveView.setItems(appModel.getUserWaveItems());
		mWaveView.invalidate();
	}
	
	/**
	 * Every touch event's x becomes the wave position and is stored in the model, so onResume can
	 * restore it. Returns true only when the selected slot changed; returning false lets the
	 * view's own touch handling, which detects the long click, still see the event.
	 */
	private boolean onWaveViewTouch(MotionEvent event)
	{
		boolean indexChanged = false;
		
		int waveTouchPoint = (int)event.getX();
		AppModel.getInstance().setWaveTouchPoint(waveTouchPoint);
		
		int selectedIndexOld = mWaveView.getSelectedIndex();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{			
			mSelectedIndexOnTouch = selectedIndexOld;
		}
		
		mWaveView.setPosition(waveTouchPoint, 0);
		mWaveView.invalidate();

		int selectedIndex = mWaveView.getSelectedIndex();
		setSelectedIndex(selectedIndex);
		updateStatusLine();

		indexChanged = (selectedIndexOld != selectedIndex);

		return indexChanged;
	}
	
	/**
	 * Back leaves reordering mode first; only a second press closes the activity.
	 */
	public void onBackPressed()
	{
		if (mReorderingModeEnabled)
		{
			setReorderingModeEnabled(false);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Swaps the editor view and the list popup with fades; the pointer is hidden while the editor
	 * shows, because the editor is given its own pointer position in setSelectedIndex.
	 */
	private void setReorderingModeEnabled(boolean enabled)
	{
		mReorderingModeEnabled = enabled;
		
		if (mReorderingModeEnabled)
		{
			mWaveItemEditorView.startAnimation(mWaveItemEditorFadeIn);
			mPopupContainer.startAnimation(mPopupContainerFadeOut);
			mSelectedItemPointer.setVisibility(View.GONE);
		}
		else
		{
			mWaveItemEditorView.startAnimation(mWaveItemEditorFadeOut);
			mPopupContainer.startAnimation(mPopupContainerFadeIn);
			mSelectedItemPointer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sliding to another slot and then holding does not enter reordering, because the selection no
	 * longer equals the one at press time. Always returns true, so the long click is consumed in
	 * every mode.
	 */
	private boolean onWaveViewLongTouch()
	{
		if (!mReorderingModeEnabled)
		{
			if (mSelectedIndex == mSelectedIndexOnTouch)
			{
				setReorderingModeEnabled(true);
			}
		}
		
		return true;
	}
	
	private void setStatus(String text)
	{
		mStatusLine.setText(text);
	}
	
	/**
	 * A folder shows its item count against MAX_FOLDER_ITEMS through the folder_contains format;
	 * any other item clears the line.
	 */
	private void updateStatusLine()
	{
		AppModel appModel = AppModel.getInstance(); 
		WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);
		
		if (selectedWaveItem.isFolder())
		{
			FolderWaveItem folder = (FolderWaveItem)selectedWaveItem;
			String status = getString(
				R.string.folder_contains, 
				folder.getNumItems(), 
				AppConfig.Const.MAX_FOLDER_ITEMS);
			
			setStatus(status);
		}
		else
		{
			setStatus("");
		}
	}
	
	/**
	 * An index past the last slot wraps to 0: with 8 slots, auto-advance from index 7 gives 8,
	 * which becomes 0.
	 */
	private void setSelectedIndex(int selectedIndex)
	{
		if (selectedIndex >= mWaveItemCount)
		{
			selectedIndex = 0;
		}
		
		mSelectedIndex = selectedIndex;
		
		// Integer division happens before the float conversion, so a 41px pointer gives an offset
		// of 20.
		float pointerOffset = mSelectedItemPointer.getDrawable().getIntrinsicWidth() / 2;
		float margin = GraphUtils.dipToPixelsExact(10);
		
		float pos = mWaveView.getMidScreenPosition(selectedIndex);
		// Left padding is the slot's midpoint minus half the pointer, kept within [margin,
		// screenWidth - margin - pointerWidth]. With a 40px pointer, a 10px margin and a 480px
		// screen, midpoint 15 gives -5 and becomes 10, and midpoint 470 gives 450 and becomes 430.
		pos -= pointerOffset;
		
		if (pos < margin)
		{
			pos = margin;
		}
		
		int max = (int)(mScreenWidth - margin - (2.0f * pointerOffset));
		if (pos > max)
		{
			pos = max;
		}
		
		mSelectedItemPointer.setPadding((int)pos, 0, 0, 0);		
		mSelectedItemPointer.invalidate();

		// The editor gets the unclamped midpoint, unlike the pointer above.
		mWaveItemEditorView.setSelectedItemPointerPosition(
			(int)mWaveView.getMidScreenPosition(selectedIndex));
		
		refreshWaveItemEditorViewButtonState();
	}
	
	/**
	 * Move left is off at the first slot and move right at the last; on an empty slot all four
	 * buttons are off.
	 */
	private void refreshWaveItemEditorViewButtonState()
	{
		AppModel appModel = AppModel.getInstance();			
		WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);		
		boolean isSelectedIndexNotEmpty = !selectedWaveItem.isEmpty();
		
		mWaveItemEditorView.setButtonMoveLeftEnabled(
			mSelectedIndex > 0 && 
			isSelectedIndexNotEmpty);
		
		mWaveItemEditorView.setButtonMoveRightEnabled(
			mSelectedIndex < mWaveItemCount - 1 && 
			isSelectedIndexNotEmpty);
		
		mWaveItemEditorView.setButtonRemoveEnabled(isSelectedIndexNotEmpty);
		
		mWaveItemEditorView.setButtonChangeIconEnabled(isSelectedIndexNotEmpty);
	}

	/**
	 * Replacing a folder asks first, because the whole folder and its contents are lost; false
	 * means replace rather than add to a folder.
	 */
	public void onItemClick(AdapterView<?> adapter, final View view, int position, long id) 
	{
		AppModel appModel = AppModel.getInstance();			
		WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);
		
		if (selectedWaveItem.isFolder())
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.title_replace_folder)
				.setIcon(R.drawable.folder_closed)
				.setMessage(R.string.overwrite_folder_warning)
				.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog, int which)
					{
						ApplicationListItem listItem = (ApplicationListItem)view;
						onItemSelected(listItem, false);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();		
		}
		else
		{
			ApplicationListItem listItem = (ApplicationListItem)view;
			onItemSelected(listItem, false);
		}
	}
	
	/**
	 * The folder button adds the row's item into a folder at the selected slot, creating one if
	 * needed.
	 */
	public void onFolderButtonClicked(ApplicationListItem listItem)
	{
		onItemSelected(listItem, true);
	}
	
	/**
	 * The flag is stored first because the shortcut path completes later, in
	 * onActivityResultCompleteShortcut. Any exception shows a toast and is logged.
	 */
	private void onItemSelected(ApplicationListItem listItem, boolean convertToFolder)
	{
		try
		{
			mAddShortcutToFolder = convertToFolder;
			
			switch (mMode)
			{
				case Mode.PLUGINS:					
				case Mode.APPS:
					
					if (listItem.isRemotePlugin())
					{
						String pluginId = listItem.getAppDescriptor().id;
						AppModel appModel = AppModel.getInstance();
						if (appModel.getRemoteItem(pluginId) != null)
						{
							ToastUtils.show(
								this,
								R.string.plugin_already_on_wave,
								R.drawable.ic_launcher,
								Gravity.CENTER, true);
							
							// Leaves the switch, so a plugin already on the wave is not added
							// twice.
							break;
						}				
					}
					
					WaveItem waveItem = createWaveItemFromApplicationListItem(listItem);
					addWaveItem(waveItem, convertToFolder);					
					break;

				case Mode.SHORTCUTS:
					// Builds the row's creation intent from the adapter's base intent; its result
					// adds the shortcut.
					Intent baseIntent = mApplicationListAdapter.getBaseIntent();
					Intent selectedIntent = listItem.getIntent(baseIntent);
					startActivityForResult(selectedIntent, REQUEST_COMPLETE_SHORTCUT);
					break;
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Oops! Something went wrong..", Toast.LENGTH_LONG).show();
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * A remote plugin becomes a RemoteWaveItem built from the row's descriptor; any other row
	 * becomes a plain WaveItem holding the row's intent. addWaveItem calls loadInternalData again
	 * on either kind.
	 */
	private WaveItem createWaveItemFromApplicationListItem(ApplicationListItem listItem)
	{
		WaveItem waveItem;
		
		if (listItem.isRemotePlugin())			
		{
			RemoteWaveItem remoteWaveItem = new RemoteWaveItem();
			remoteWaveItem.setId(listItem.getItemId());
			remoteWaveItem.setIcon(listItem.getAppDescriptor().icon);		
			remoteWaveItem.setLabel(listItem.getLabel());		
			remoteWaveItem.loadInternalData(this);
			waveItem = remoteWaveItem;
		}
		else
		{
			waveItem = new WaveItem();
			
			Intent baseIntent = mApplicationListAdapter.getBaseIntent();
			Intent selectedIntent = listItem.getIntent(baseIntent);
			waveItem.setActionIntent(selectedIntent);
		}
		
		return waveItem;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		// A cancelled widget pick or configure step frees the id reserved in
		// onButtonWidgetsClicked; every non-OK result then stops here.
		if (resultCode == RESULT_CANCELED)
		{
			if (requestCode == REQUEST_COMPLETE_WIDGET ||
				requestCode == REQUEST_CONFIGURE_WIDGET)
			{
				WidgetsManager.getInstance().deleteLastAllocatedId();
			}
		}
		
		if (resultCode != RESULT_OK) 
	    {
           Log.i(TAG, "Action cancelled");	          
           return;
	    }	    
		
	    try
	    {
			if (requestCode == REQUEST_COMPLETE_SHORTCUT)
			{
				onActivityResultCompleteShortcut(data);
			}
			else if (requestCode == REQUEST_COMPLETE_WIDGET)
			{		
				onActivityResultCompleteWidget(data);
			}
			else if (requestCode == REQUEST_CONFIGURE_WIDGET)
			{
				onActivityResultConfigureWidget(data);
			}
			else if (requestCode == REQUEST_CHOOSE_ICON)
			{
				onActivityResultChooseIcon(data);
			}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	    }
	}
	
	/**
	 * The configure result carries no id here, so the last allocated id is used; INVALID_ID means
	 * nothing is added.
	 */
	private void onActivityResultConfigureWidget(Intent data)
	{
		WidgetsManager widgetsManager = WidgetsManager.getInstance();
		int appWidgetId = widgetsManager.getLastAllocatedId();
		
		if (appWidgetId != WidgetsManager.INVALID_ID)
		{
			addWidgetWaveItem(appWidgetId);				
		}
	}
	
	/**
	 * When the provider declares a configure activity it is launched with the widget id, and the
	 * widget is added only after that returns OK; otherwise it is added at once.
	 */
	private void onActivityResultCompleteWidget(Intent data)
	{
		int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID); 
		
		AppWidgetProviderInfo appWidgetInfo = 
			WidgetsManager.getInstance().getAppWidgetInfo(appWidgetId);
		
		if (appWidgetInfo.configure != null)
		{
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidgetInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET);
		}
		else
		{
			addWidgetWaveItem(appWidgetId);
		}
	}
	
	/**
	 * Changes the icon directly on the item in the model's array and asks the service to refresh;
	 * this method does not redraw the local WaveView.
	 */
	private void onActivityResultChooseIcon(Intent data)
	{
		AppModel appModel = AppModel.getInstance();
		WaveItem selectedItem = appModel.getUserWaveItems()[mSelectedIndex];
		Bitmap userIcon = data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON);
				
		mWaveDirty = true;
		selectedItem.setIcon(userIcon);
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ITEMS);
	}
	
	
	/**
	 * Takes the icon bitmap if given; if not, it resolves an icon resource from the shortcut's
	 * package, ignoring any failure, and finally falls back to the system default app icon. The
	 * item is added with the folder choice stored when the row was picked.
	 */
	private void onActivityResultCompleteShortcut(final Intent data)
	{
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		
		if (icon == null)
		{
			Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null)
			{
				if (extra instanceof Intent.ShortcutIconResource)
				{
					try
					{
						Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource)extra;
						PackageManager packageManager = getPackageManager();
						Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
						// The resource name passed in is fully qualified, so type and package are
						// given as null.
						int id = resources.getIdentifier(iconResource.resourceName, null, null);
						icon = GraphUtils.loadBitmap(resources, id);
					}
					catch (Throwable e)	{ }					
				}
			}
		}
		
		if (icon == null)
		{
			icon = GraphUtils.loadBitmap(
				getResources(), 
				android.R.drawable.sym_def_app_icon);
		}
		
		WaveItem waveItem = new WaveItem();
		waveItem.setActionIntent(intent);
		waveItem.setLabel(label);
		waveItem.setIcon(icon);
		
		addWaveItem(waveItem, mAddShortcutToFolder);
	}
	
	/**
	 * On a non-empty local slot, a folder receives the widget and a plain item prompts for "add to
	 * folder" or "replace". An empty or remote slot is always replaced.
	 */
	private void addWidgetWaveItem(final int appWidgetId)
	{
		AppModel appModel = AppModel.getInstance();			
		WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);

		if (!selectedWaveItem.isEmpty() && !selectedWaveItem.isRemote())
		{
			if (selectedWaveItem.isFolder())
			{
				doAddWidgetWaveItem(appWidgetId, true);
			}
			else
			{
				new AlertDialog.Builder(this)
					.setTitle(R.string.add_widget_action_title)
					.setMessage(R.string.add_widget_action_text)
					.setPositiveButton(R.string.add_widget_action_button_folder, new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which)
						{
							doAddWidgetWaveItem(appWidgetId, true);
						}
					})
					.setNegativeButton(R.string.add_widget_action_button_replace, new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which)
						{
							doAddWidgetWaveItem(appWidgetId, false);
						}
					})
					.create()
					.show();
			}
		}
		else
		{
			doAddWidgetWaveItem(appWidgetId, false);
		}
	}

	private void doAddWidgetWaveItem(int appWidgetId, boolean addToFolder)
	{
		try
		{
			WidgetsManager widgetsManager = WidgetsManager.getInstance();
			AppWidgetProviderInfo info = widgetsManager.getAppWidgetInfo(appWidgetId);
			Bitmap icon = null;
			// A zero icon id leaves the icon null; otherwise the drawable is loaded from the
			// provider's package and turned into a bitmap.
			if (info.icon != 0)
			{
				String packageName = info.provider.getPackageName();
				icon = GraphUtils.drawableToBitmap(getPackageManager().getDrawable(
					packageName, info.icon, null));
			}
			
			WidgetWaveItem widgetItem = new WidgetWaveItem();
			widgetItem.setAppWidgetId(appWidgetId);
			widgetItem.setIcon(icon);
			widgetItem.setLabel(info.label);		
			widgetItem.setMinSize(info.minWidth, info.minHeight);
			
			// Any exception above is logged and no item is added.
			addWaveItem(widgetItem, addToFolder);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Every add path ends here. In folder mode, an existing local folder takes the item and
	 * reports failures, a remote folder only shows a toast, and any other slot is replaced by a
	 * new folder. In replace mode the slot gets the item (the third setItem argument is true, as
	 * in removeSelectedItem, while the folder and swap paths pass false) and the selection may
	 * auto-advance.
	 */
	private void addWaveItem(WaveItem waveItem, boolean addToFolder)
	{
		mWaveDirty = true;
		
		waveItem.loadInternalData(this);
		
		AppModel appModel = AppModel.getInstance();
		
		if (addToFolder)
		{	
			WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);
			if (selectedWaveItem.isFolder())
			{
				if (selectedWaveItem.isRemote())
				{
					ToastUtils.show(
						this,
						R.string.cannot_add_items_to_plugin,
						R.drawable.ic_launcher,
						Gravity.CENTER, true);				
				}
				else
				{
					FolderWaveItem folderWaveItem = (FolderWaveItem)selectedWaveItem;
					int result = folderWaveItem.addItem(waveItem);
					
					if (result != FolderWaveItem.AddItemResult.SUCCESS)
					{
						notifyAddItemToFolderError(result);
					}
				}
			}
			else
			{
				FolderWaveItem folderWaveItem = new FolderWaveItem();
				// A slot holding app A plus new item B becomes folder [A, B]; an empty slot
				// becomes a folder holding only B. These addItem results are not checked.
				if (!selectedWaveItem.isEmpty())
				{
					folderWaveItem.addItem(selectedWaveItem);
				}
				folderWaveItem.addItem(waveItem);
				
				appModel.setItem(mSelectedIndex, folderWaveItem, false);
			}
		}
		else
		{
			appModel.setItem(mSelectedIndex, waveItem, true);
			
			if (mAutoAdvanceOnEdit)
			{
				setSelectedIndex(mSelectedIndex + 1);
			}
		}
		
		refreshWave();
		updateStatusLine();
	}
	
	/**
	 * Pushes the model's items to the view, re-resolves the selection, notifies the service and
	 * refreshes the editor buttons, since the selected slot's emptiness may have changed.
	 */
	private void refreshWave()
	{
		AppModel appModel = AppModel.getInstance();
		mWaveView.setItems(appModel.getUserWaveItems());
		mWaveView.refreshSelectedIndex();
		mWaveView.invalidate();
		
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ITEMS);

		refreshWaveItemEditorViewButtonState();
	}
	
	/**
	 * Only the two errors of FolderWaveItem.addItem show a message; any other code shows nothing.
	 */
	private void notifyAddItemToFolderError(int result)
	{
		int resId = 0;
		switch (result)
		{
			case FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL:
				resId = R.string.folder_full;
				break;
			case FolderWaveItem.AddItemResult.ERROR_ITEM_ALREADY_EXISTS:
				resId = R.string.item_already_in_folder;
				break;
		}
		
		if (resId != 0)
		{
			ToastUtils.show(this, resId, R.drawable.folder_closed, Gravity.CENTER, false);
		}
	}

	public void finish() 
	{
		super.finish();
		
		// Applied after super.finish so the exit animation replaces the default one.
		overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
	}
	
	protected void onPause() 
	{
		super.onPause();		
		
		try
		{
			// Saves only when something changed; the receiver is unregistered and dropped at every
			// pause and rebuilt in onResume.
			if (mWaveDirty)
			{
				AppModel appModel = AppModel.getInstance();
				boolean saved = appModel.saveAndNotify();
				if (saved)
				{
					mWaveDirty = false;
				}
			}
			
			mApplicationListAdapter.onPause();
			
			mPluginQueryReceiver.unregister(this);			
			mPluginQueryReceiver = null;
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	protected void onResume() 
	{
		super.onResume();		
		
		try
		{			
			// Screen width and the slot count from loadWaveItems must be set before
			// setSelectedIndex, which clamps with both.
			mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();		
			loadWaveItems();
			
			// Takes effect only when the mode is not already APPS, that is, on the first resume or
			// after another mode was chosen.
			onButtonAppsClicked(null);
			
			AppModel appModel = AppModel.getInstance();
			mWaveView.setPosition(appModel.getWaveTouchPoint(), 0);		
			mWaveView.setMaxIconSize(AppConfig.getWaveMaxIconSize());
	
			// The launching intent never changes, so when it carries EXTRA_INDEX, every resume
			// resets the selection to that slot; without the extra the current selection stays.
			int selectedIndex = getIntent().getIntExtra(
				EditWaveActivity.EXTRA_INDEX, mSelectedIndex);
			
			setSelectedIndex(selectedIndex);
			
			mAutoAdvanceOnEdit = AppConfig.getAutoAdvanceOnEdit();
			mApplicationListAdapter.onResume();
			
			mPluginQueryReceiver = new PluginQueryReceiver(mApplicationListAdapter);
			mPluginQueryReceiver.register(this);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	public void onButtonChangeIconClicked()
	{
		startActivityForResult(new Intent(this, IconSourceChooserActivity.class), REQUEST_CHOOSE_ICON);
	}

	/**
	 * The selection follows the moved item; the editor enables this button only when index 0 is
	 * not selected.
	 */
	public void onButtonMoveLeftClicked() 
	{
		swapWaveItems(mSelectedIndex, mSelectedIndex - 1);
		setSelectedIndex(mSelectedIndex - 1);
	}

	public void onButtonMoveRightClicked() 
	{
		swapWaveItems(mSelectedIndex, mSelectedIndex + 1);
		setSelectedIndex(mSelectedIndex + 1);
	}

	/**
	 * A folder is removed only after confirmation; other items go at once.
	 */
	public void onButtonRemoveClicked() 
	{
		AppModel appModel = AppModel.getInstance();			
		WaveItem selectedWaveItem = appModel.getUserWaveItemAt(mSelectedIndex);		
		boolean isFolder = selectedWaveItem.isFolder();
		
		if (isFolder)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.title_delete_folder)
				.setIcon(R.drawable.folder_closed)
				.setMessage(R.string.delete_folder_warning)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog, int which)
					{
						removeSelectedItem();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}
		else
		{
			removeSelectedItem();
		}
	}
	
	private void removeSelectedItem()
	{
		try
		{
			AppModel appModel = AppModel.getInstance();		
			// The slot is kept and filled with a fresh empty WaveItem, so the slot count does not
			// change.
			appModel.setItem(mSelectedIndex, new WaveItem(), true);
			
			mWaveDirty = true;
			
			refreshWave();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	private void swapWaveItems(int fromIndex, int toIndex)
	{
		AppModel appModel =  AppModel.getInstance();
		WaveItem[] items = appModel.getUserWaveItems();
		
		// The source item is held before either write, so it is not lost: for [A, B] swapped 0 to
		// 1, A is held, B goes to 0, then A goes to 1.
		WaveItem waveItem = items[fromIndex];
		appModel.setItem(fromIndex, items[toIndex], false);
		appModel.setItem(toIndex, waveItem, false);
		
		mWaveDirty = true;
		
		refreshWave();
	}
}
