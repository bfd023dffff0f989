package com.norrito.tantos;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class AddAccSpinnerListener implements AdapterView.OnItemSelectedListener {

	final AddAccActivity activity;

	AddAccSpinnerListener(AddAccActivity addAccActivity) {
		activity = addAccActivity;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		EditText ke = (EditText) activity.findViewById(R.id.editAdminPhoneNo);
		// Item 0 is the only one that shows the admin phone field; every other item hides it.
		if (arg2 == 0) {
			ke.setVisibility(View.VISIBLE);
		} else {
			ke.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
