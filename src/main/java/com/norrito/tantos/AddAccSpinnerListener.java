/*
 * Shows the admin phone field only while the first spinner entry is selected, and hides it for
 * every other choice.
 */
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
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		EditText adminPhoneField = (EditText) activity.findViewById(R.id.editAdminPhoneNo);
		// GONE rather than INVISIBLE, so the hidden field takes up no layout space.
		if (position == 0) {
			adminPhoneField.setVisibility(View.VISIBLE);
		} else {
			adminPhoneField.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
