/*
 * Feeds panel replies to the app as the system delivers SMS, built from raw PDUs, and checks which
 * stored panel values change. Replies come from the "Home" panel's number unless a test says
 * otherwise. They cover English and Russian wording, arm states, status reports, single settings,
 * and phone and zone lists. A multi-part reply is sent as several PDUs in one broadcast and must
 * be read as one text.
 */
package com.norrito.tantos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.ToIntFunction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmsReceiverTest extends AppTestBase {

	private static final String PANEL = "+79161234567";

	@Before
	public void savePanel() {
		saveHome();
	}

	/** A GSM SMS-DELIVER PDU from the given number with a UCS-2 body of at most 70 characters. */
	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Drops the leading '+'; the 0x91 type byte written below marks the number as
		// international instead.
		String digits = from.substring(1);
		out.write(0x00); // no SMSC address
		out.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		out.write(digits.length());
		out.write(0x91); // international number
		// Digits are packed two per byte, the second digit in the high nibble, and an odd count is
		// padded with F; for example "12345" becomes "12345F", written as 0x21, 0x43 and 0xF5.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		out.write(0x00); // protocol identifier
		out.write(0x08); // UCS-2
		byte[] timestamp = {0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00};
		out.write(timestamp, 0, timestamp.length);
		// In UCS-2 each character takes two bytes and the length byte counts bytes, so 70
		// characters fill 140 bytes.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** Delivers an SMS as the system does, one PDU a part. */
	private static void reply(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		// Built like the system's SMS_RECEIVED broadcast, with one PDU per part and the 3gpp
		// format.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// The broadcast is delivered through the main looper, so idle() runs the receiver before
		// the asserts.
		idle();
	}

	@Test
	public void panelReplyUpdatesStoredState() {
		// Starts at 2 so that the disarm reply is a visible change.
		db().setPanelStatus("Home", 2);
		reply(PANEL, "System Disarmed.");
		assertEquals(1, db().getPanelStatus("Home"));
	}

	@Test
	public void armStateRepliesInEnglishAndRussian() {
		Object[][] replies = {
			{"System Disarmed.", 1}, {"Система снята с охраны", 1},
			{"Away Mode.", 2}, {"ПОЛНАЯ ОХРАНА.", 2},
			{"Stay Mode.", 3}, {"ЧАСТИЧНАЯ ОХРАНА.", 3},
		};
		for (Object[] r : replies) {
			// Reset to 0 before each reply, so every row must set the status itself.
			db().setPanelStatus("Home", 0);
			reply(PANEL, (String) r[0]);
			assertEquals((String) r[0], r[1], db().getPanelStatus("Home"));
		}
	}

	/**
	 * Order: status, alarm type, keyfob SMS, wired sensor, local siren.
	 */
	private int[] settings() {
		return new int[] {db().getPanelStatus("Home"), db().getAlarmType("Home"), db().getKeyfobSms("Home"),
				db().getWiredSensor("Home"), db().getLocalSiren("Home")};
	}

	@Test
	public void statusReportSetsEachValueItNamesAndLeavesTheOthers() {
		// The two parts are read as one report, and each value it names is set: away armed 2,
		// silent alarm 0, keyfob on 1, wired N.O. 0, siren on 1.
		reply(PANEL, "System Status: Away Armed\nAlarm: Silent\nKeyfob Operation: On\n", "Wired: N.O.\nLocal Srien is On");
		assertEquals("[2, 0, 1, 0, 1]", Arrays.toString(settings()));

		reply(PANEL, "Статус ситсемы: СНЯТО С ОХР\nТревога: ГРОМ\n", "Использ.брелка:ВЫКЛ\nВстр.сир:ВЫКЛ");
		assertEquals("[1, 1, 0, 0, 0]", Arrays.toString(settings()));

		// A report that names only the status leaves the four settings as the previous report set
		// them.
		reply(PANEL, "System Status: Stay Armed");
		assertEquals("[3, 1, 0, 0, 0]", Arrays.toString(settings()));
	}

	@Test
	public void singleSettingRepliesSetThatSetting() {
		AccountDb db = db();
		ToIntFunction<String> alarm = db::getAlarmType, keyfob = db::getKeyfobSms;
		ToIntFunction<String> wired = db::getWiredSensor, siren = db::getLocalSiren;
		// Each row holds a reply, the getter for the setting it names, and the value it must
		// store.
		Object[][] replies = {
			{"Тип тревоги: Тихая", alarm, 0}, {"Alarm type: Audible", alarm, 1},
			{"Брелок: Включено", keyfob, 1}, {"Keyfob Operation: Off", keyfob, 0},
			{"Wired contact: N.O.", wired, 0}, {"Wired contact: N.C.", wired, 1},
			{"Local Siren: On", siren, 1}, {"Local Siren: Off", siren, 0},
		};
		for (Object[] r : replies) {
			reply(PANEL, (String) r[0]);
			@SuppressWarnings("unchecked")
			ToIntFunction<String> stored = (ToIntFunction<String>) r[1];
			assertEquals((String) r[0], r[2], stored.applyAsInt("Home"));
		}
	}

	@Test
	public void phoneListInTwoPartsIsJoinedAndStoredInOrder() {
		reply(PANEL, "SMS:\n1:+79990001122\n2:+79161112233\n3:\nTEL:\n1:+79164445566\n",
				"2:+79165556677\n3:\n4:\n5:+79168889900");
		assertEquals(Arrays.asList("+79990001122", "+79161112233", "", "+79164445566", "+79165556677", "", "",
				"+79168889900"), db().getSmsPhones("Home"));
	}

	@Test
	public void zoneListIsStoredInOrder() {
		reply(PANEL, "1:Door\n2:Hall\n3:Kitchen\n4:\n5:\n6:\n7:Attic\n8:Garage");
		assertEquals(Arrays.asList("Door", "Hall", "Kitchen", "", "", "", "Attic", "Garage"), db().getZones("Home"));
	}

	@Test
	public void replyFromUnknownNumberOrOtherPanelTypeChangesNothing() {
		// A panel of type 2 on its own number is left as it was by an arm-state reply, and so is
		// every panel when the reply comes from a number no panel has.
		db().insertPanel("Cottage", "+79165550000", 2, "", "1");
		reply("+79165550000", "Away Mode.");
		reply("+79160000000", "Away Mode.");
		assertEquals(1, db().getPanelStatus("Cottage"));
		assertEquals(1, db().getPanelStatus("Home"));
	}

	@Test
	public void openPanelScreenShowsTheReportedState() {
		CurAccActivity panel = openPanel(CurAccActivity.class);
		// An open panel screen updates its status text when the reply arrives.
		reply(PANEL, "Away Mode.");
		assertEquals(string(R.string.armed), text(panel, R.id.statusPanelText));
	}
}
