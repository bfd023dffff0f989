/*
 * Forwards long clicks to MainActivity.btn_longClick and returns true, so the long press counts as
 * consumed.
 */
package com.norrito.tantos;

import android.view.View;

class MainButtonLongClickListener implements View.OnLongClickListener {

	final MainActivity activity;

	MainButtonLongClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public boolean onLongClick(View v) {
		activity.btn_longClick(v);
		return true;
	}

}
