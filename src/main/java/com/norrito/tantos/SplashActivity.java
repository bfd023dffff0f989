package com.norrito.tantos;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SplashActivity extends Activity {

	/* Time in milliseconds the splash screen is shown. */
	protected int delayMillis = 5000;

	private Thread splashThread;
	volatile boolean skipped = false; /* gets set to true when the BACK key is pressed */

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		splashThread = new SplashThread(this);
		splashThread.start();
	}

	/**
	 * Processes key events.
	 * 
	 * The Back key finishes the activity and thus skips the splash screen; the Menu key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// There is no break, so the event also reaches the superclass after finish().
			skipped = true;
			finish();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Processes touch events.
	 * 
	 * A touch down wakes the splash thread, which ends the splash screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			/*
			 * note that this will not succeed at waking the SplashThread if is has not yet entered
			 * its wait state.
			 */
			synchronized (splashThread) {
				splashThread.notifyAll();
			}
		}
		return true;
	}
}
