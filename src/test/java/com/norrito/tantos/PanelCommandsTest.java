/*
 * Exercises every per-panel screen's SMS commands against the panel "Home", saved before each test
 * with password 1234. Each test opens a screen with openPanel or follows a button's intent,
 * presses a button and checks the exact SMS text and destination. It then plays the radio's sent
 * result and checks what the screen stored, showed and toasted. A success must change the database
 * and a failure must leave it unchanged. A second send before the first is reported must be
 * refused. A result that arrives after the screen is paused must still be applied.
 */
package com.norrito.tantos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.telephony.SmsManager;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class PanelCommandsTest extends AppTestBase {

	/**
	 * The result code radio() plays in every failure case here.
	 */
	private static final int FAILURE = SmsManager.RESULT_ERROR_GENERIC_FAILURE;

	@Before
	public void savePanel() {
		saveHome();
	}

	/**
	 * The resource id the ImageView's drawable was created from, so images compare as R.drawable
	 * ids.
	 */
	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The destination must be the saved panel's number, not the admin number.
	 */
	private void assertSent(String text) {
		assertEquals("+79161234567", lastSms().getDestinationAddress());
		assertEquals(text, lastSms().getText());
	}

	@Test
	public void armDisarmAndStayStoreTheNewStateOnceSent() throws Exception {
		CurAccActivity panel = openPanel(CurAccActivity.class);
		// Each row holds a caption, the SMS (password, '#', code), the stored status after
		// success, then the image, status text and toast. Starting from stored status 1, the order
		// stay, disarm, arm makes every row a real change: 1 to 3, 3 to 1, then 1 to 2.
		Object[][] commands = {
			{"Stay arm", "1234#2", 3, R.drawable.armstay_big, R.string.armstay, R.string.armStaySuccess},
			{"Disarm", "1234#0", 1, R.drawable.unlock_big, R.string.disarmed, R.string.disarmSuccess},
			{"Arm", "1234#1", 2, R.drawable.loack_animation, R.string.armed, R.string.armSuccess},
		};
		for (Object[] c : commands) {
			press(panel, (String) c[0]);
			assertSent((String) c[1]);
			radio(Activity.RESULT_OK);
			assertEquals(c[2], db().getPanelStatus("Home"));
			assertEquals(c[3], imageOf(panel, R.id.armImageView));
			assertEquals(string((Integer) c[4]), text(panel, R.id.statusPanelText));
			assertEquals(string((Integer) c[5]), toast());
		}
		// After arming, the image is an animation drawable rather than a still picture.
		assertTrue(((ImageView) panel.findViewById(R.id.armImageView)).getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void failedArmCommandsKeepTheStoredState() throws Exception {
		CurAccActivity panel = openPanel(CurAccActivity.class);
		Object[][] commands = {{"Arm", R.string.armFail}, {"Disarm", R.string.disarmFail}, {"Stay arm", R.string.armStayFail}};
		for (Object[] c : commands) {
			press(panel, (String) c[0]);
			radio(FAILURE);
			assertEquals(string((Integer) c[1]), toast());
			// The status stays at 1, the value a new panel gets, after every failed press.
			assertEquals(1, db().getPanelStatus("Home"));
			assertEquals(string(R.string.disarmed), text(panel, R.id.statusPanelText));
		}
	}

	@Test
	public void infoScreenSendsStatusAndImeiQueries() throws Exception {
		CurAccActivity panel = openPanel(CurAccActivity.class);
		press(panel, "Info");
		CurAccInfoActivity info = follow(panel, CurAccInfoActivity.class);

		press(info, "Query status");
		// Info queries are bare codes, with no password prefix, unlike the arm commands.
		assertSent("31");
		radio(Activity.RESULT_OK);
		assertEquals(string(R.string.controlStatusSuccess), toast());
		press(info, "Query IMEI");
		assertSent("32");
		radio(Activity.RESULT_OK);
		assertEquals(string(R.string.imeiSuccess), toast());
	}

	@Test
	public void failedInfoQueriesShowTheirOwnFailure() throws Exception {
		CurAccInfoActivity info = openPanel(CurAccInfoActivity.class);
		press(info, "Query status");
		// Each query has its own failure toast.
		radio(FAILURE);
		assertEquals(string(R.string.controlStatusFail), toast());
		press(info, "Query IMEI");
		radio(FAILURE);
		assertEquals(string(R.string.imeiFail), toast());
	}

	@Test
	public void settingsTogglesSendTheCodePairedWithTheStoredStateAndFlipIt() throws Exception {
		CurAccActivity panel = openPanel(CurAccActivity.class);
		press(panel, "Settings");
		CurAccSetActivity settings = follow(panel, CurAccSetActivity.class);
		AccountDb db = db();
		// button, stored value, image; first press from the values a new panel gets, then back
		Object[][] toggles = {
			{"Alarm type", (ToIntFunction<String>) db::getAlarmType, R.id.alarmStatusImage,
				"72", R.drawable.localsirenoff, R.string.switchoffAlarmType, "71", R.drawable.localsirenon},
			{"Wired sensor", (ToIntFunction<String>) db::getWiredSensor, R.id.wsStatusImage,
				"73", R.drawable.wiredoff, R.string.switchoffWired, "74", R.drawable.wiredon},
			{"Keyfob SMS", (ToIntFunction<String>) db::getKeyfobSms, R.id.kStatusImage,
				"75", R.drawable.switchon, R.string.switchonKeyfob, "76", R.drawable.switchoff},
			{"Local siren", (ToIntFunction<String>) db::getLocalSiren, R.id.lsStatusImage,
				"41", R.drawable.switchon, R.string.switchonLocalSiren, "42", R.drawable.switchoff},
		};
		// Each setting has one code per direction, for example alarm type 72 to switch off and 71
		// to switch back on. The code sent therefore depends on the stored value, not on the
		// button alone.
		for (Object[] t : toggles) {
			@SuppressWarnings("unchecked")
			ToIntFunction<String> stored = (ToIntFunction<String>) t[1];
			int before = stored.applyAsInt("Home");
			press(settings, (String) t[0]);
			assertSent((String) t[3]);
			radio(Activity.RESULT_OK);
			assertEquals(t[0] + " image", t[4], imageOf(settings, (Integer) t[2]));
			assertEquals(string((Integer) t[5]), toast());
			// Stored values are 0 or 1, so 1 - before is the flipped value: before 1 gives 0, and
			// the second press restores 1.
			assertEquals(1 - before, stored.applyAsInt("Home"));
			press(settings, (String) t[0]);
			assertSent((String) t[6]);
			radio(Activity.RESULT_OK);
			assertEquals(t[0] + " image", t[7], imageOf(settings, (Integer) t[2]));
			assertEquals(before, stored.applyAsInt("Home"));
		}
	}

	@Test
	public void settingsImagesFollowStoredValuesAndFailureStoresNothing() throws Exception {
		// Stores the opposite of each new-panel default before opening, so the images checked next
		// must follow the database.
		db().setAlarmType("Home", 0);
		db().setWiredSensor("Home", 0);
		db().setKeyfobSms("Home", 1);
		db().setLocalSiren("Home", 1);
		CurAccSetActivity settings = openPanel(CurAccSetActivity.class);
		assertEquals(R.drawable.localsirenoff, imageOf(settings, R.id.alarmStatusImage));
		assertEquals(R.drawable.wiredoff, imageOf(settings, R.id.wsStatusImage));
		assertEquals(R.drawable.switchon, imageOf(settings, R.id.kStatusImage));
		assertEquals(R.drawable.switchon, imageOf(settings, R.id.lsStatusImage));

		// With the siren stored as on, this press switches it off, hence the switch-off failure
		// toast. Both the stored value and the image stay on.
		press(settings, "Local siren");
		radio(FAILURE);
		assertEquals(string(R.string.switchoffLocalSirenFail), toast());
		assertEquals(1, db().getLocalSiren("Home"));
		assertEquals(R.drawable.switchon, imageOf(settings, R.id.lsStatusImage));
	}

	@Test
	public void eachScreenRefusesASecondSendUntilTheFirstIsReported() throws Exception {
		// Each row holds a screen, a first and a second button, and the success toast for the
		// first. The second press must be refused with the wait toast and send nothing. The first
		// command's result must still give its own toast and leave no progress dialog showing.
		Object[][] screens = {
			{CurAccActivity.class, "Arm", "Disarm", R.string.armSuccess},
			{CurAccInfoActivity.class, "Query status", "Query IMEI", R.string.controlStatusSuccess},
			{CurAccSetActivity.class, "Wired sensor", "Keyfob SMS", R.string.switchoffWired},
			{CurAccPasswordActivity.class, "Save", "Save", R.string.changePasswordSuccess},
			{CurAccPhoneActivity.class, "Send to panel", "Send to panel", R.string.changePhonesSuccess},
			{CurAccZoneActivity.class, "Send to panel", "Send to panel", R.string.changeZonesSuccess},
		};
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity screen = openPanel((Class<Activity>) s[0]);
			press(screen, (String) s[1]);
			ShadowSmsManager.TextSmsParams first = lastSms();
			press(screen, (String) s[2]);
			assertSame(s[2] + " sent", first, lastSms());
			assertEquals(string(R.string.waitWhileSmsSent), toast());
			radio(Activity.RESULT_OK);
			assertEquals(string((Integer) s[3]), toast());
			// Checks every dialog shown so far, so progress dialogs from this screen and from
			// earlier rows must all be closed.
			assertNoDialogShows();
		}
	}

	@Test
	public void aResultThatArrivesWhileTheScreenIsPausedIsStillApplied() throws Exception {
		Object[][] screens = {
			{CurAccActivity.class, "Arm", R.string.armSuccess},
			{CurAccSetActivity.class, "Local siren", R.string.switchonLocalSiren},
			{CurAccPasswordActivity.class, "Save", R.string.changePasswordSuccess},
			{CurAccPhoneActivity.class, "Send to panel", R.string.changePhonesSuccess},
			{CurAccZoneActivity.class, "Send to panel", R.string.changeZonesSuccess},
		};
		// Each screen is paused between its send and its result, and the result must still produce
		// the success toast.
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity screen = openPanel((Class<Activity>) s[0]);
			press(screen, (String) s[1]);
			pause(screen);
			radio(Activity.RESULT_OK);
			assertEquals(string((Integer) s[2]), toast());
		}
		// The Arm result stored status 2. The password screen's Save, sent with both fields left
		// empty, stored an empty password.
		assertEquals(2, db().getPanelStatus("Home"));
		assertEquals("", db().getPanelPassword("Home"));
	}

	@Test
	public void aSendThatCannotStartIsReportedAsFailedAndFreesTheScreen() {
		// With an empty phone number the send cannot start, so each screen must show its failure
		// toast at once, without any radio() call.
		db().insertPanel("NoPhone", "", 1, "+79990001122", "1234");
		Object[][] screens = {
			{CurAccSetActivity.class, "Keyfob SMS", R.string.switchonKeyfobFail},
			{CurAccPasswordActivity.class, "Save", R.string.changePasswordFail},
			{CurAccPhoneActivity.class, "Send to panel", R.string.changePhonesFail},
		};
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity screen = openPanel((Class<Activity>) s[0], "NoPhone");
			// The second press must give the same failure toast and not the wait toast, which
			// shows that the failed start cleared the pending send.
			for (int attempt = 0; attempt < 2; attempt++) {
				press(screen, (String) s[1]);
				assertEquals(string((Integer) s[2]), toast());
				assertNoDialogShows();
			}
		}
	}

	/**
	 * Covers every dialog shown during the test; any of them still showing fails the check.
	 */
	private static void assertNoDialogShows() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void changesPasswordOnceSent() throws Exception {
		CurAccSetActivity settings = openPanel(CurAccSetActivity.class);
		press(settings, "Change password");
		CurAccPasswordActivity password = follow(settings, CurAccPasswordActivity.class);
		type(password, R.id.newPass, "5678");
		type(password, R.id.verPass, "5678");
		press(password, "Save");

		// The format is old password, 77 and new password, each followed by '#'.
		assertSent("1234#77#5678#");
		radio(Activity.RESULT_OK);
		assertEquals("5678", db().getPanelPassword("Home"));
		assertEquals(string(R.string.changePasswordSuccess), toast());
		// After success the password screen returns to the panel screen.
		follow(password, CurAccActivity.class);
	}

	@Test
	public void passwordMismatchOrFailedSendKeepsOldPassword() throws Exception {
		CurAccPasswordActivity password = openPanel(CurAccPasswordActivity.class);
		type(password, R.id.newPass, "5678");
		type(password, R.id.verPass, "5679");
		// Mismatched entries are refused before anything is sent.
		press(password, "Save");
		assertEquals(string(R.string.passInvalid), toast());
		assertNull(lastSms());

		type(password, R.id.verPass, "5678");
		press(password, "Save");
		radio(FAILURE);
		assertEquals(string(R.string.changePasswordFail), toast());
		// A failed send keeps the old password in the database.
		assertEquals("1234", db().getPanelPassword("Home"));
	}

	@Test
	public void storesPhoneNumbersOnceSent() throws Exception {
		CurAccSetActivity settings = openPanel(CurAccSetActivity.class);
		press(settings, "Phone numbers");
		CurAccPhoneActivity phones = follow(settings, CurAccPhoneActivity.class);
		// The phone screen opens with the stored admin number in the first field.
		assertEquals("+79990001122", text(phones, R.id.editPerson1));
		type(phones, R.id.editPerson2, "89161112233");
		type(phones, R.id.editPerson4, "+79164445566");
		type(phones, R.id.editPerson8, "89168889900");
		press(phones, "Send to panel");

		// Numbers are sent as typed, 8-prefix included. Fields 1 to 3 fill the SMS list and fields
		// 4 to 8 fill TEL entries 1 to 5.
		assertSent("SMS:\n1:+79990001122\n2:89161112233\n3:\nTEL:\n1:+79164445566\n2:\n3:\n4:\n5:89168889900");
		radio(Activity.RESULT_OK);
		assertEquals(string(R.string.changePhonesSuccess), toast());
		// Numbers are stored in +7 form. Fields left blank become empty strings, unlike the nulls
		// of a fresh panel.
		assertEquals(Arrays.asList("+79990001122", "+79161112233", "", "+79164445566", "", "", "", "+79168889900"),
				db().getSmsPhones("Home"));
		// A new instance reads the stored numbers back into its fields.
		CurAccPhoneActivity reopened = openPanel(CurAccPhoneActivity.class);
		assertEquals("+79168889900", text(reopened, R.id.editPerson8));
	}

	@Test
	public void failedPhoneSendStoresNothing() throws Exception {
		CurAccPhoneActivity phones = openPanel(CurAccPhoneActivity.class);
		type(phones, R.id.editPerson2, "89161112233");
		press(phones, "Send to panel");
		radio(FAILURE);
		assertEquals(string(R.string.changePhonesFail), toast());
		// Slot 2 is still null, so nothing from the failed send was stored.
		assertNull(db().getSmsPhones("Home").get(1));
	}

	@Test
	public void storesZoneNamesOnceSent() throws Exception {
		CurAccSetActivity settings = openPanel(CurAccSetActivity.class);
		press(settings, "Zone names");
		CurAccZoneActivity zones = follow(settings, CurAccZoneActivity.class);
		type(zones, R.id.editZone1, "Door");
		type(zones, R.id.editZone8, "Garage");
		press(zones, "Send to panel");

		// Each zone goes out as its number, a colon and the name, one line per zone, with blanks
		// kept.
		assertSent("1:Door\n2:\n3:\n4:\n5:\n6:\n7:\n8:Garage");
		radio(Activity.RESULT_OK);
		assertEquals(string(R.string.changeZonesSuccess), toast());
		assertEquals(Arrays.asList("Door", "", "", "", "", "", "", "Garage"), db().getZones("Home"));
		assertEquals("Garage", text(openPanel(CurAccZoneActivity.class), R.id.editZone8));
	}

	@Test
	public void zoneNameOverEightCharactersOrFailedSendStoresNothing() throws Exception {
		CurAccZoneActivity zones = openPanel(CurAccZoneActivity.class);
		// Nine characters are refused with the zoneNameFull toast and nothing is sent; the
		// eight-character name below is accepted and sent.
		type(zones, R.id.editZone3, "Backyard9");
		press(zones, "Send to panel");
		assertEquals(string(R.string.zoneNameFull), toast());
		assertNull(lastSms());

		type(zones, R.id.editZone3, "Backyard");
		press(zones, "Send to panel");
		radio(FAILURE);
		assertEquals(string(R.string.changeZonesFail), toast());
		// Zone 3 is still null after the failed send.
		assertNull(db().getZones("Home").get(2));
	}

	@Test
	public void backAndChangePanelNavigateWithThePanelName() {
		// Each row maps a screen to the screen its back press must start.
		Object[][] routes = {
			{CurAccActivity.class, MainActivity.class},
			{CurAccInfoActivity.class, CurAccActivity.class},
			{CurAccSetActivity.class, CurAccActivity.class},
			{CurAccPasswordActivity.class, CurAccSetActivity.class},
			{CurAccPhoneActivity.class, CurAccSetActivity.class},
			{CurAccZoneActivity.class, CurAccSetActivity.class},
			{AddAccActivity.class, MainActivity.class},
		};
		for (Object[] r : routes) {
			@SuppressWarnings("unchecked")
			Activity from = openPanel((Class<Activity>) r[0]);
			from.onBackPressed();
			Activity to = follow(from, (Class<Activity>) r[1]);
			// MainActivity needs no panelName, so only the other targets are checked for the
			// extra.
			if (to instanceof MainActivity) {
				continue;
			}
			assertEquals("Home", to.getIntent().getStringExtra("panelName"));
		}
		CurAccSetActivity settings = openPanel(CurAccSetActivity.class);
		// The settings screen's "Change panel" also returns to the main screen.
		press(settings, "Change panel");
		follow(settings, MainActivity.class);
	}
}
