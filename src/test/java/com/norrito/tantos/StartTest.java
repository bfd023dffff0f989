/*
 * Starts the app at the splash screen and checks that a touch leads to the main screen with no
 * panels and its empty-list label shown.
 */
package com.norrito.tantos;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

	@Test
	public void splashTouchedStartsMainScreenWithNoPanels() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread thread = ReflectionHelpers.getField(splash, "splashThread");
		// Waits until the splash thread is sleeping, so the touch arrives during its timed wait
		// rather than before it; join then bounds how long the test waits for the thread to end.
		while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(5);
		}
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		thread.join(2000);

		MainActivity main = follow(splash, MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lblNewAccounts).getVisibility());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.scrollViewLinear)).getChildCount());
	}
}
