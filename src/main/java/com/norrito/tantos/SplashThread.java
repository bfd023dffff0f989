/*
 * Waits up to the activity's delayMillis on its own monitor, where a touch's notifyAll can end the
 * wait early, then opens MainActivity unless Back has set skipped.
 */
package com.norrito.tantos;

import android.content.Intent;

class SplashThread extends Thread {

	final SplashActivity splashActivity;

	SplashThread(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				wait(splashActivity.delayMillis);
				if (!splashActivity.skipped) {
					Intent mainIntent = new Intent();
					mainIntent.setClass(splashActivity, MainActivity.class);
					splashActivity.startActivity(mainIntent);
					splashActivity.finish();
				}
			}
		} catch (InterruptedException ex) {
			return;
		} finally {
			// Runs on every exit path, including interruption, so the splash screen always closes.
			splashActivity.finish();
		}
	}

}
