/*
 * Dialog button handler that sets the static MainActivity.longClickedId to -1, the same reset
 * MainDialogCancelResetListener performs.
 */
package com.norrito.tantos;

import android.content.DialogInterface;

class MainDialogResetListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogResetListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.longClickedId = -1;
	}

}
