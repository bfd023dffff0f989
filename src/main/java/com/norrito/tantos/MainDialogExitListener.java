package com.norrito.tantos;

import android.content.DialogInterface;

/**
 * Lets the exit dialog's "yes" button close the main screen.
 */
class MainDialogExitListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainDialogExitListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	/**
	 * Ignores which, so only the yes button may carry this listener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
