/*
 * Dialog button handler that asks MainActivity to remove the long-clicked button; the dialog and
 * button index are ignored.
 */
package com.norrito.tantos;

import android.content.DialogInterface;

class MainDialogDeleteListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogDeleteListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.removeLongClickedButton();
	}

}
