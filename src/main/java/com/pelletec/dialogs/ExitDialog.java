/*
 * Confirmation dialog for exiting. The caller supplies a Message that the positive button sends
 * when tapped, while the negative button has no listener and only closes the dialog.
 */
package com.pelletec.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;

import com.pelletec.R;

public class ExitDialog extends AlertDialog {
	private Message mExitMessage;
	
	public ExitDialog(Context context, Message exitMessage) {
		super(context);
		mExitMessage = exitMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources resources = getContext().getResources();
		setTitle(R.string.menu_exit);
		setIcon(R.drawable.ic_launcher);
		setMessage(resources.getString(R.string.exit_message));		
		// Buttons and texts are set before super.onCreate so they are in place when AlertDialog
		// builds its layout.
		setButton(DialogInterface.BUTTON_POSITIVE, resources
				.getString(R.string.exit), mExitMessage);		
		setButton(DialogInterface.BUTTON_NEGATIVE, resources
				.getString(R.string.cancel), (OnClickListener) null);
		super.onCreate(savedInstanceState);
	}
}
