package com.norrito.tantos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CurAccPasswordSentReceiver extends BroadcastReceiver {

	final CurAccPasswordActivity activity;

	CurAccPasswordSentReceiver(CurAccPasswordActivity curAccPasswordActivity) {
		activity = curAccPasswordActivity;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Any result other than RESULT_OK is reported as -1, success as 1.
		int errorCode = -1;
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			errorCode = 1; /* SMS successfully sent */
			break;
		default:
			break;
		}

		// unregister the sent receiver object as it is a one-shot deal.
		activity.unregisterReceiver(this);

		// The activity that sent the SMS gets the result, even while it is paused or stopped.
		activity.onSmsResult(errorCode);
	}

}
