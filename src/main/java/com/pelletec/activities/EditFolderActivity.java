/*
 * Edits one folder from the user's wave by reordering, removing, renaming and changing icons of
 * its items, with the whole wave shown for context. onCreate looks up the folder by the index
 * passed in the launching intent, then fills the WaveView from the model and gives the folder to
 * the FolderView. Selecting an item in the FolderView places the editor's pointer and enables its
 * buttons. The button callbacks change the folder's item list and set mFolderDirty. Icon choices
 * go through IconSourceChooserActivity and return in onActivityResult. Edits stay in memory and
 * are written through AppModel.saveAndNotify in onPause, only when mFolderDirty is set.
 */
package com.pelletec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pelletec.R;
import com.pelletec.PelleTecService;
import com.pelletec.model.AppModel;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.ui.FolderView;
import com.pelletec.ui.WaveItemEditorView;
import com.pelletec.ui.WaveView;

import java.util.ArrayList;

public class EditFolderActivity extends BaseActivity implements FolderView.IFolderSelectionListener,
		WaveItemEditorView.IWaveItemEditorListener {
	
	/** The request code that identifies a request to choose an icon for a folder item. */
	private static final int REQUEST_CHOOSE_ITEM_ICON = 1;

	private static final String TAG = "EditFolderActivity";
	
	private static final int MENU_RENAME_FOLDER = 0;
	private static final int MENU_CHANGE_ICON = 1;

	/** Request code for folder icon selection. */
	private static final int REQUEST_CHOOSE_FOLDER_ICON = 2;

	/** Identifies extra that holds the index of the folder to edit. */
	public static final String EXTRA_SELECTED_FOLDER_INDEX = "selectedFolderIndex";
	
	private FolderView mFolderView;
	
	private WaveItemEditorView mWaveItemEditorView;
	private WaveView mWaveView;
	
	/**
	 * Index of the edited folder among the user's wave items, from EXTRA_SELECTED_FOLDER_INDEX.
	 */
	private int mSelectedFolderIndex;
	private FolderWaveItem mEditedFolder = null;
	/**
	 * Set by every edit and cleared only after a successful save, so a failed save is tried again
	 * on the next pause.
	 */
	private boolean mFolderDirty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_folder_activity);
		
		// -1 is the default for an absent extra, so launching without the extra fails at once.
		mSelectedFolderIndex = getIntent().getIntExtra(EXTRA_SELECTED_FOLDER_INDEX, -1);		
		if (mSelectedFolderIndex == -1) {
			throw new IllegalStateException("Missing extra: EXTRA_SELECTED_FOLDER_INDEX");
		}
		
		// Cast to FolderWaveItem: an exception will be thrown if not a folder
		mEditedFolder = (FolderWaveItem) AppModel.getInstance().getUserWaveItemAt(mSelectedFolderIndex);
		
		mFolderView = (FolderView) findViewById(R.id.folder_view);
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		
		mWaveItemEditorView = (WaveItemEditorView) findViewById(R.id.wave_item_editor_view);
		mWaveItemEditorView.setListener(this);
		
		mFolderView.setParentWave(mWaveView);
		
		initializeWave();
		initializeFolderState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			if (mFolderDirty) {
				// The model is saved and its listeners notified only when something changed.
				boolean savedSuccessfully = AppModel.getInstance().saveAndNotify();
				if (savedSuccessfully) {
					mFolderDirty = false;
				}
			}
		}
		catch (Exception e) {
			Log.d(TAG, e.toString()+" "+Log.getStackTraceString(e));
		}
	}
	
	@Override
    public void finish() {
        super.finish();
      
        // Custom exit transition
        overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
    }
	
	private void initializeWave() {
		AppModel appModel = AppModel.getInstance();
		mWaveView.setItems(appModel.getUserWaveItems());
		mWaveView.setPosition(AppModel.getInstance().getWaveTouchPoint(), 0);
		// Highlights the folder being edited within the wave.
		mWaveView.setSelectedIndex(mSelectedFolderIndex);
		mWaveView.invalidate();
	}
	
	private void initializeFolderState() {
		mFolderView.setFolderItem(mEditedFolder);
		mFolderView.setSelectionListener(this);
		// Selecting index 0 needs the folder to hold at least one item; the remove button is
		// disabled when only one is left.
		mFolderView.setSelectedIndex(0);
	}
	
	@Override
	public void onItemSelected(int index, WaveItem item, View containingView) {
		// Centers the editor's pointer under the selected item: folder padding plus the item's
		// left edge plus half its width, e.g. padding 8, left 100, width 40 gives 128.
		mWaveItemEditorView.setSelectedItemPointerPosition(mFolderView.getPaddingLeft() + containingView.getLeft() + containingView.getWidth() / 2);		
		// Moves are offered only when a neighbour exists, and removal only while more than one
		// item remains; e.g. with 3 items, index 0 disables left and index 2 disables right.
		mWaveItemEditorView.setButtonMoveLeftEnabled(index > 0);
		mWaveItemEditorView.setButtonMoveRightEnabled(index < mEditedFolder.getNumItems()-1);
		mWaveItemEditorView.setButtonRemoveEnabled(mEditedFolder.getNumItems() > 1);
	}
	
	private void swapFolderItems(int fromIndex, int toIndex) {
		
		ArrayList<WaveItem> items = mEditedFolder.getFolderItems();
		
		// Swaps the two entries of the list returned by getFolderItems; both indices must be in
		// range, which the move buttons' enabled states ensure.
		WaveItem temp = items.get(fromIndex);
		items.set(fromIndex, items.get(toIndex));
		items.set(toIndex, temp);
		
		mFolderView.refresh();
		// The selection follows the moved item to its new slot.
		mFolderView.setSelectedIndex(toIndex);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled or failed choice changes nothing, whatever the request code.
		if (resultCode != RESULT_OK) {
			Log.i(TAG, "Action cancelled");
			return;
		}
		
		try {
			switch (requestCode) {
			// Item icon requests change one item inside the folder; folder icon requests change
			// the folder's own icon in the wave.
			case REQUEST_CHOOSE_ITEM_ICON:
				onActivityResultChooseIcon(data);
				break;
				
			case REQUEST_CHOOSE_FOLDER_ICON:
				onActivityResultChooseFolderIcon(data);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString()+" "+Log.getStackTraceString(e));
		}
	}
	
	private void onActivityResultChooseFolderIcon(Intent data) {
		
		Bitmap icon = data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON);
		mEditedFolder.setIcon(icon);
		mFolderDirty = true;
		
		// The folder icon is drawn in the wave, so the wave is reloaded from the model and the
		// service is told to refresh.
		refreshWave();
	}
	
	/** Make the wave refresh to reflect changes, and send a command to the service. */
	private void refreshWave() {
		// Reset items from model
		mWaveView.setItems(AppModel.getInstance().getUserWaveItems());
		mWaveView.invalidate();
		
		// Notify service
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ITEMS);
	}
	
	private void onActivityResultChooseIcon(Intent data) {
		
		// Set new icon
		WaveItem item = mEditedFolder.getFolderItems().get(mFolderView.getSelectedItemIndex());
		// The icon goes to whichever item is selected in the folder view when the result arrives.
		Bitmap icon = data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON);
		mFolderDirty = true;
		
		// Only the folder view is redrawn here, not the wave, but the service is still notified.
		item.setIcon(icon);
		mFolderView.refresh();
		
		// Notify service
		PelleTecService.sendCommand(this, PelleTecService.COMMAND_REFRESH_WAVE_ITEMS);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		menu.add(Menu.NONE, MENU_CHANGE_ICON, Menu.NONE, R.string.menu_change_folder_icon);
		menu.add(Menu.NONE, MENU_RENAME_FOLDER, Menu.NONE, R.string.menu_rename_folder);
		
        return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
		try {
			switch (item.getItemId()) {
			case MENU_CHANGE_ICON:
				// The result returns as REQUEST_CHOOSE_FOLDER_ICON in onActivityResult.
				startActivityForResult(new Intent(this, IconSourceChooserActivity.class), REQUEST_CHOOSE_FOLDER_ICON);
				break;
				
			case MENU_RENAME_FOLDER:
				showRenameFolderDialog();
				break;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString()+" "+Log.getStackTraceString(e));
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/** Shows a dialog that allows the user to rename the folder. */
	private void showRenameFolderDialog() {
		
		LayoutInflater factory = LayoutInflater.from(this);
		View dialogLayout = factory.inflate(R.layout.rename_folder_dialog, null);		
		final EditText folderNameEdit = (EditText) dialogLayout.findViewById(R.id.folder_name);
		// Filled with the current label and fully selected on focus, so typing replaces it.
		folderNameEdit.setText(mEditedFolder.getLabel());
		folderNameEdit.setSelectAllOnFocus(true);
		
		new AlertDialog.Builder(this)
			.setView(dialogLayout)
			.setTitle(R.string.menu_rename_folder)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try {
						// The text is stored as entered, with no check for an empty name.
						String folderName = folderNameEdit.getText().toString();
						mEditedFolder.setLabel(folderName);
						mFolderDirty = true;
						// Reloads the wave so the new label shows, and notifies the service.
						refreshWave();
					} catch (Exception e) {
						Log.e(TAG, e.toString()+" "+Log.getStackTraceString(e));
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create()
			.show();
	}

	@Override
	public void onButtonChangeIconClicked() {
		// Handled by onActivityResultChooseIcon, which reads the selection when the result comes
		// back.
		startActivityForResult(new Intent(this, IconSourceChooserActivity.class), REQUEST_CHOOSE_ITEM_ICON);
	}

	@Override
	public void onButtonMoveLeftClicked() {
		int selectedIndex = mFolderView.getSelectedItemIndex();
		// The left button is enabled only when the index is above 0, which keeps selectedIndex-1
		// in range.
		swapFolderItems(selectedIndex, selectedIndex-1);
		mFolderDirty = true;
	}

	@Override
	public void onButtonMoveRightClicked() {
		int selectedIndex = mFolderView.getSelectedItemIndex();
		// The right button is enabled only below the last index, which keeps selectedIndex+1 in
		// range.
		swapFolderItems(selectedIndex, selectedIndex+1);
		mFolderDirty = true;
	}

	@Override
	public void onButtonRemoveClicked() {
		try {
			ArrayList<WaveItem> items = mEditedFolder.getFolderItems();
			int selectedIndex = mFolderView.getSelectedItemIndex();

			// The item is told before it leaves the list.
			items.get(selectedIndex).onBeforeDelete();
			items.remove(selectedIndex);
			
			mFolderView.refresh();
			// If the last item was removed, selection moves back one; e.g. removing index 2 of 3
			// leaves 2 items and selects index 1. Otherwise the next item slides into the same
			// index.
			mFolderView.setSelectedIndex(selectedIndex >= items.size() ? selectedIndex-1 : selectedIndex);
			
			mFolderDirty = true;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString()+" "+Log.getStackTraceString(e));
		}
	}
}
