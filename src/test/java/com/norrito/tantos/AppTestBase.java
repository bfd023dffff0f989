package com.norrito.tantos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's activities in Robolectric; the test plays the radio. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetStaticState() {
		// Robolectric gives each test a fresh application but keeps the app's static fields.
		AccountDb.instance = null;
		// The shadow SmsManager is shared across tests too; without this, lastSms() could return
		// an earlier test's message and assertNull(lastSms()) would fail.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Every static field the app keeps needs a reset here, or one test's pending send leaks
		// into the next.
		MainActivity.longClickedId = -1;
		AddAccActivity.progressDialog = null;
		AddAccActivity.smsCommand = -1;
		AddAccActivity.smsPending = -1;
		CurAccActivity.instance = null;
		CurAccActivity.panelName = null;
		CurAccActivity.smsPending = -1;
		CurAccActivity.commandType = -1;
		CurAccInfoActivity.smsPending = -1;
		CurAccInfoActivity.commandType = -1;
		CurAccPasswordActivity.smsPending = -1;
		CurAccPasswordActivity.commandType = -1;
		CurAccPhoneActivity.activeInstance = null;
		CurAccPhoneActivity.smsSentState = -1;
		CurAccPhoneActivity.smsAction = -1;
		CurAccSetActivity.activeInstance = null;
		CurAccSetActivity.panelName = null;
		CurAccSetActivity.pendingAction = -1;
		CurAccSetActivity.smsSentState = -1;
		CurAccZoneActivity.current = null;
		CurAccZoneActivity.sendState = -1;
		CurAccZoneActivity.pendingZoneSend = -1;
	}

	AccountDb db() {
		return AccountDb.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Saves the type-1 panel "Home" (phone +79161234567, password 1234) as the add screen does. */
	void saveHome() {
		db().insertPanel("Home", "+79161234567", 1, "+79990001122", "1234");
	}

	/** Builds and sets up an activity, started with the given intent. */
	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, resume and makes the activity visible, so its views can be
		// found and clicked at once.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	<T extends Activity> T openPanel(Class<T> type) {
		return openPanel(type, "Home");
	}

	<T extends Activity> T openPanel(Class<T> type, String panelName) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("panelName", panelName));
	}

	/** The next activity the given one started, checked for its class, then set up. */
	<T extends Activity> T follow(Activity from, Class<T> type) {
		// This also takes the intent off the queue; if nothing was started, next is null and this
		// fails with a NullPointerException rather than an assertion.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return open(type, next);
	}

	ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Plays the radio: reports the last SMS as sent with the given result code. */
	void radio(int resultCode) throws Exception {
		// Fires the sent-status PendingIntent the app attached, with resultCode as the result;
		// this fails if the app sent without one.
		lastSms().getSentIntent().send(RuntimeEnvironment.getApplication(), resultCode, null);
		// Sending only queues the broadcast; idle delivers it.
		idle();
	}

	/** The user leaves the screen, e.g. turns the display off: the activity is paused. */
	static void pause(Activity activity) {
		// Pauses without stopping or destroying, so the same instance is still there when a result
		// arrives.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
	}

	/** Runs what is queued on the main thread, as the app's looper would. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Clicks the layout's button with this word on it, as a user would. */
	static void press(Activity activity, String word) {
		ArrayList<View> found = new ArrayList<>();
		// This matches substrings without regard to case, so "Arm" also finds "Stay arm" and
		// "Disarm"; the exact-text check below picks the right button.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
				view.performClick();
				// Runs whatever the click queued, such as dialogs and toasts, before the test
				// checks for them.
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + word);
	}
}
