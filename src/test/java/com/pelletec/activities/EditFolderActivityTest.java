/*
 * A Robolectric test drives EditFolderActivity over a three-app folder placed in wave slot 1,
 * using helpers from EditWaveActivityTest to build items and answer the icon chooser. Selection is
 * made by touching the FolderView, and the editor's buttons act on the selected item, whose label
 * and button states follow it. The menu changes the folder's icon and name, the rename tells the
 * service to refresh, and pausing writes everything so that re-initialising AppModel reads back
 * the edited folder.
 */
package com.pelletec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelletec.PelleTecService;
import com.pelletec.R;
import com.pelletec.model.AppModel;
import com.pelletec.model.FolderWaveItem;
import com.pelletec.model.WaveItem;
import com.pelletec.ui.FolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * EditFolderActivity selects, moves, removes, re-icons the items of a folder, re-icons and
 * renames the folder, and saves on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFolderActivityTest {

	/** Touches the folder over its item at the given index. */
	static void touchItem(FolderView folderView, int index) {
		View popup = folderView.findViewById(R.id.popup);
		View item = ((ViewGroup) folderView.findViewById(R.id.items)).getChildAt(index);
		// The popup is shifted by its translation, so the item's own left edge plus half its width
		// is offset by it to land on the item's centre in FolderView coordinates; y is 10, inside
		// the top of the view.
		float x = popup.getTranslationX() + item.getLeft() + item.getWidth() / 2;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0);
		folderView.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void editsTheFolderAndSavesOnLeaving() {
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(EditWaveActivityTest.app("org.alpha", "Alpha"));
		folder.addItem(EditWaveActivityTest.app("org.beta", "Beta"));
		folder.addItem(EditWaveActivityTest.app("org.gamma", "Gamma"));
		AppModel.getInstance().setItem(1, folder, false);
		// The extra names the wave slot that holds the folder; it must match the setItem index
		// above.
		ActivityController<EditFolderActivity> controller = Robolectric.buildActivity(EditFolderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditFolderActivity.class)
						.putExtra(EditFolderActivity.EXTRA_SELECTED_FOLDER_INDEX, 1)).setup();
		EditFolderActivity activity = controller.get();
		FolderView folderView = activity.findViewById(R.id.folder_view);
		View editor = activity.findViewById(R.id.wave_item_editor_view);
		TextView label = folderView.findViewById(R.id.selected_item_label);
		// The first item starts selected, so move-left is disabled.
		assertEquals("Alpha", label.getText().toString());
		assertFalse(editor.findViewById(R.id.button_move_left).isEnabled());
		View pointer = editor.findViewById(R.id.arrow);
		float pointerAtFirst = pointer.getTranslationX();

		touchItem(folderView, 2);
		// Selecting the third item must move the editor's arrow to the right of where it pointed
		// for the first.
		assertTrue(pointer.getTranslationX() > pointerAtFirst);
		assertEquals(2, folderView.getSelectedItemIndex());
		assertEquals("Gamma", label.getText().toString());
		assertTrue(editor.findViewById(R.id.button_move_left).isEnabled());
		assertFalse(editor.findViewById(R.id.button_move_right).isEnabled());

		// Gamma moves from index 2 to 1, and the selection moves with it.
		editor.findViewById(R.id.button_move_left).performClick();
		ArrayList<WaveItem> items = folder.getFolderItems();
		assertEquals("Gamma", items.get(1).getLabel());
		assertEquals(1, folderView.getSelectedItemIndex());
		// Removing Gamma leaves two items, and selection stays at index 1, which now holds Beta.
		editor.findViewById(R.id.button_remove).performClick();
		assertEquals(2, items.size());
		assertEquals("Beta", label.getText().toString());

		WaveItem beta = items.get(1);
		editor.findViewById(R.id.button_change_icon).performClick();
		// The chooser's answer is expected to become Beta's icon as the same bitmap, at Beta's
		// icon size.
		assertSame(EditWaveActivityTest.chooseIcon(activity, beta.getIconSize()), beta.getIcon());

		// Menu item 1 opens the chooser again, this time for the folder's own icon.
		activity.onMenuItemSelected(0, new RoboMenuItem(1));
		assertSame(EditWaveActivityTest.chooseIcon(activity, beta.getIconSize()), folder.getIcon());

		// Menu item 0 opens the rename dialog, which starts with the name "Folder".
		activity.onMenuItemSelected(0, new RoboMenuItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.folder_name);
		assertEquals("Folder", name.getText().toString());
		name.setText("Games");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work left by the dialog click before the label and the service
		// intent are checked.
		ShadowLooper.idleMainLooper();
		assertEquals("Games", folder.getLabel());
		Intent told = shadowOf(activity).getNextStartedService();
		assertEquals(PelleTecService.COMMAND_REFRESH_WAVE_ITEMS, told.getIntExtra(PelleTecService.EXTRA_COMMAND, -1));

		controller.pause();
		// Re-initialising AppModel reads storage again, so these checks prove that pause saved the
		// name, the icons and the new order. Alpha never got an icon, unlike Beta.
		AppModel.init(activity);
		FolderWaveItem loaded = (FolderWaveItem) AppModel.getInstance().getUserWaveItemAt(1);
		assertEquals("Games", loaded.getLabel());
		assertTrue(loaded.hasIcon());
		assertEquals(2, loaded.getNumItems());
		assertEquals("Alpha", loaded.getFolderItems().get(0).getLabel());
		assertEquals("Beta", loaded.getFolderItems().get(1).getLabel());
		assertTrue(loaded.getFolderItems().get(1).hasIcon());
		assertFalse(loaded.getFolderItems().get(0).hasIcon());
	}
}
