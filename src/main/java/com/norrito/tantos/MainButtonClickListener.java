/*
 * Forwards every click on a view it is attached to into MainActivity.btn_click, passing the
 * clicked view along.
 */
package com.norrito.tantos;

import android.view.View;

class MainButtonClickListener implements View.OnClickListener {

	final MainActivity activity;

	MainButtonClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(View v) {

		activity.btn_click(v);
	}

}
