/*
 * When a dialog is canceled, resets the static MainActivity.longClickedId to -1 and leaves the
 * dialog itself alone.
 */
package com.norrito.tantos;

import android.content.DialogInterface;

class MainDialogCancelResetListener implements DialogInterface.OnCancelListener {

	final MainActivity activity;

	MainDialogCancelResetListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		MainActivity.longClickedId = -1;
	}

}
