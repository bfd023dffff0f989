/*
 * Drives the main screen and the add-panel form under Robolectric, then checks the database,
 * toasts and buttons they leave behind. Each test seeds panels through the base class's database
 * helpers. It opens MainActivity or follows the intent a screen started, and presses buttons by
 * their caption. Where an SMS goes out, radio() plays the sent result. Dialog answers go to the
 * latest AlertDialog, so a test must make the dialog appear before it answers.
 */
package com.norrito.tantos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class MainScreenTest extends AppTestBase {

	/**
	 * MainActivity reads no panelName extra, so it is started with a null intent.
	 */
	private MainActivity openMain() {
		return open(MainActivity.class, null);
	}

	/**
	 * Child i of this layout is the button for the i-th listed panel.
	 */
	private static LinearLayout panels(MainActivity main) {
		return (LinearLayout) main.findViewById(R.id.scrollViewLinear);
	}

	/**
	 * Clicks a button on the most recently shown AlertDialog and drains the main looper so the
	 * listener's effects land before the asserts; in these tests BUTTON_NEGATIVE is the confirming
	 * answer and BUTTON_POSITIVE the refusing one.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void listsOneButtonPerSavedPanel() {
		saveHome();
		db().insertPanel("Office", "+74950000000", 1, "+79990001122", "1");
		MainActivity main = openMain();

		assertEquals(2, panels(main).getChildCount());
		assertEquals("Home", ((Button) panels(main).getChildAt(0)).getText().toString());
		assertEquals("Office", ((Button) panels(main).getChildAt(1)).getText().toString());
		// With panels saved, the label for an empty list is hidden; StartTest checks the case with
		// no panels.
		assertEquals(View.GONE, main.findViewById(R.id.lblNewAccounts).getVisibility());
	}

	/**
	 * Reaches the form through the main screen's button, as a user would, and fills the four
	 * fields without saving, so each caller decides when to press Save.
	 */
	private AddAccActivity fillAddForm(String name, String phone, String admin, String password) {
		MainActivity main = openMain();
		press(main, "Add panel");
		AddAccActivity add = follow(main, AddAccActivity.class);
		type(add, R.id.editPanelName, name);
		type(add, R.id.editPanelPhoneNo, phone);
		type(add, R.id.editAdminPhoneNo, admin);
		type(add, R.id.editPassword, password);
		return add;
	}

	@Test
	public void addsPanelAfterSetupSmsIsSent() throws Exception {
		AddAccActivity add = fillAddForm("Home", "89161234567", "89990001122", "1234");
		press(add, "Save");

		// The 8-prefixed numbers typed in the form come out in +7 form. The setup SMS puts the
		// admin number in the first SMS slot and leaves the other seven slots blank.
		assertEquals("+79161234567", lastSms().getDestinationAddress());
		assertEquals("SMS:\n1:+79990001122\n2:\n3:\nTEL:\n1:\n2:\n3:\n4:\n5:", lastSms().getText());
		radio(Activity.RESULT_OK);

		assertEquals(string(R.string.addAccountSuccess), toast());
		assertEquals("+79161234567", db().getPanelPhone("Home"));
		assertEquals(1, db().getPaneltypeId("Home"));
		assertEquals(1, db().getPanelStatus("Home"));
		assertEquals("1234", db().getPanelPassword("Home"));
		// Slots never filled read back as null, not as empty strings.
		assertEquals(Arrays.asList("+79990001122", null, null, null, null, null, null, null), db().getSmsPhones("Home"));
		// These four values are the defaults a new panel gets, and the settings toggles in
		// PanelCommandsTest start from them.
		assertEquals(CurAccSetActivity.alarmOnState, db().getAlarmType("Home"));
		assertEquals(CurAccSetActivity.wiredOnState, db().getWiredSensor("Home"));
		assertEquals(CurAccSetActivity.keyfobOffState, db().getKeyfobSms("Home"));
		assertEquals(CurAccSetActivity.localSirenOffState, db().getLocalSiren("Home"));
		// On success the add screen starts the main screen, which now lists the new panel.
		MainActivity main = follow(add, MainActivity.class);
		assertEquals("Home", ((Button) panels(main).getChildAt(0)).getText().toString());
	}

	@Test
	public void failedSetupSmsSavesNothingAndKeepsTheForm() throws Exception {
		AddAccActivity add = fillAddForm("Home", "89161234567", "89990001122", "1234");
		press(add, "Save");
		radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

		assertEquals(string(R.string.addAccountFail), toast());
		// 0 means no panel row was written, because saving waits for a successful send.
		assertEquals(0, db().panelExists("Home"));
		// The form stays open with its input, so the user can retry.
		assertFalse(add.isFinishing());
		assertEquals("Home", text(add, R.id.editPanelName));
	}

	@Test
	public void setupSmsGoesOutOnceAndIsSavedWhenTheResultArrivesWhilePaused() throws Exception {
		AddAccActivity add = fillAddForm("Home", "89161234567", "89990001122", "1234");
		press(add, "Save");
		ShadowSmsManager.TextSmsParams first = lastSms();
		// A second Save while the first SMS is still unreported sends nothing. assertSame proves
		// that the last recorded SMS is still the first one.
		press(add, "Save");
		assertSame(first, lastSms());
		assertEquals(string(R.string.waitWhileSmsSent), toast());

		// The form is paused before the result arrives, and the panel must still be saved.
		pause(add);
		radio(Activity.RESULT_OK);
		assertEquals(Arrays.asList("Home"), db().getPanelNames());
	}

	@Test
	public void eachInvalidFieldIsRefusedWithoutSending() {
		saveHome();
		// Each row holds a name, a panel phone, an admin phone, a password and the string resource
		// name of the expected toast; only one field per row is invalid. The duplicate-phone rows
		// show that both the 8-prefixed and the +7 form of the saved number are caught.
		String tooLong = "123456789012345678901";
		String[][] cases = {
			{"", "89160000000", "8999", "1", "panelNameEmpty"},
			{new String(new char[101]).replace('\0', 'n'), "89160000000", "8999", "1", "panelNameTooLong"},
			{"Home", "89160000000", "8999", "1", "panelNameAlreadyExist"},
			{"Dacha", "", "8999", "1", "panelPhoneNoEmpty"},
			{"Dacha", tooLong, "8999", "1", "panelPhoneTooLong"},
			{"Dacha", "89161234567", "8999", "1", "panelPhoneAlreadyExist"},
			{"Dacha", "+79161234567", "8999", "1", "panelPhoneAlreadyExist"},
			{"Dacha", "89160000000", "", "1", "adminPhoneNoEmpty"},
			{"Dacha", "89160000000", tooLong, "1", "adminPhoneTooLong"},
			{"Dacha", "89160000000", "8999", "", "passwordEmpty"},
			{"Dacha", "89160000000", "8999", "12345678901", "passwordTooLong"},
		};
		for (String[] c : cases) {
			AddAccActivity add = fillAddForm(c[0], c[1], c[2], c[3]);
			press(add, "Save");
			// Resolves the resource name to its id at runtime, so the table can hold names, which
			// also serve as the assertion message.
			int id = add.getResources().getIdentifier(c[4], "string", add.getPackageName());
			assertEquals(c[4], string(id), toast());
			// Null means no SMS was recorded at all; the base class clears the last sent SMS
			// before each test.
			assertNull(c[4], lastSms());
		}
	}

	@Test
	public void longClickYesDeletesPanelAndItsButton() {
		saveHome();
		MainActivity main = openMain();
		// A long click opens the delete confirmation for that panel.
		panels(main).getChildAt(0).performLongClick();
		answer(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(0, db().panelExists("Home"));
		// Deleting also removes the panel's phone slots: an existing panel returns eight entries,
		// a deleted one an empty list.
		assertTrue(db().getSmsPhones("Home").isEmpty());
		assertEquals(0, panels(main).getChildCount());
	}

	@Test
	public void longClickNoOrCancelKeepsPanel() {
		saveHome();
		MainActivity main = openMain();
		panels(main).getChildAt(0).performLongClick();
		// The refusing answer, and below a cancel, must each leave the panel in place.
		answer(DialogInterface.BUTTON_POSITIVE);
		panels(main).getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		// After a refusal and a cancel, this direct call still leaves the button, so neither left
		// a button marked for removal.
		main.removeLongClickedButton();

		assertEquals(1, db().panelExists("Home"));
		assertEquals(1, panels(main).getChildCount());
	}

	@Test
	public void backAsksBeforeExiting() {
		MainActivity main = openMain();
		// Back opens the exit dialog; only the confirming answer finishes the activity, through
		// MainDialogExitListener.
		main.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void clickOnPanelOpensItWithStoredState() {
		saveHome();
		MainActivity main = openMain();
		// A click starts the panel screen for that name; saveHome stores status 1, which shows as
		// disarmed.
		panels(main).getChildAt(0).performClick();
		CurAccActivity panel = follow(main, CurAccActivity.class);

		assertEquals("Home", text(panel, R.id.panelName));
		assertEquals(string(R.string.disarmed), text(panel, R.id.statusPanelText));
		ImageView image = (ImageView) panel.findViewById(R.id.armImageView);
		// getCreatedFromResId gives the drawable resource the ImageView shows, so it compares as
		// an R.drawable id.
		assertEquals(R.drawable.unlock_big, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
