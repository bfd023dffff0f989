/*
 * Dialog button handler that does nothing beyond what the dialog does itself, so no state changes.
 */
package com.norrito.tantos;

import android.content.DialogInterface;

class MainDialogNoOpListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogNoOpListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}

}
