/*
 * Cancel listener that does nothing; it only holds the activity reference, so canceling leaves all
 * state as it was.
 */
package com.norrito.tantos;

import android.content.DialogInterface;

class MainDialogCancelNoOpListener implements DialogInterface.OnCancelListener {

	final MainActivity activity;

	MainDialogCancelNoOpListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// no-op
	}

}
