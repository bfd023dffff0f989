/*
 * Handles incoming SMS broadcasts and, for messages from a known panel phone, turns the message
 * text into stored panel settings. onReceive rebuilds the message from its PDUs, checks the sender
 * with AccountDb and passes the joined text to processMessage only when the panel type id is 1.
 * processMessage picks a branch by searching the body for marker strings held on MainActivity. It
 * writes the parsed values through AccountDb under the panel name looked up by phone, then asks
 * MainActivity to refresh open screens.
 */
package com.norrito.tantos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

	final SmsManager smsManager = SmsManager.getDefault();

	/**
	 * Tests the body against marker pairs (each constant with its Ru or Alt variant) in a fixed
	 * else-if order, so only the first matching group is applied and a body holding two markers is
	 * handled by whichever comes first. Matching is a plain case-sensitive substring search. The
	 * panel name is looked up again in each branch.
	 */
	public void processMessage(Context context, String phoneNo, String body) {
		if (body.contains(MainActivity.msgDisarmed)
			|| body.contains(MainActivity.msgDisarmedRu)) {
			// Status codes 1, 2 and 3 are written for the three mode markers here and reused by
			// the status-report branch below.
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setPanelStatus(panelName, 1);
		} else if (body.contains(MainActivity.msgAwayMode)
			|| body.contains(MainActivity.msgAwayModeRu)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setPanelStatus(panelName, 2);
		} else if (body.contains(MainActivity.msgStayMode)
			|| body.contains(MainActivity.msgStayModeRu)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setPanelStatus(panelName, 3);
		} else if (body.contains(MainActivity.statusLabel)
			|| body.contains(MainActivity.statusLabelRu)) {
			// A status report can carry several settings at once, so each check below is
			// independent and more than one field may be written from the same message.
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			// If none of the three state markers is present, the stored panel status is left
			// unchanged.
			if (body.contains(MainActivity.stateDisarmed)
				|| body.contains(MainActivity.stateDisarmedRu)) {
				AccountDb.getInstance(context).setPanelStatus(
					panelName,
					1);
			} else if (body.contains(MainActivity.stateAwayArmed)
				|| body.contains(MainActivity.stateAwayArmedRu)) {
				AccountDb.getInstance(context).setPanelStatus(panelName, 2);
			} else if (body.contains(MainActivity.stateStayArmed)
				|| body.contains(MainActivity.stateStayArmedRu)) {
				AccountDb.getInstance(context).setPanelStatus(
					panelName,
					3);
			}

			// For each setting the on marker is tested first; when neither marker appears the
			// stored setting is not touched.
			if (body.contains(MainActivity.alarmAudible) || body.contains(MainActivity.alarmAudibleRu)) {
				AccountDb.getInstance(context).setAlarmType(panelName, CurAccSetActivity.alarmOnState);
			} else if (body.contains(MainActivity.alarmSilent) || body.contains(MainActivity.alarmSilentRu)) {
				AccountDb.getInstance(context).setAlarmType(panelName, CurAccSetActivity.alarmOffState);
			}

			if (body.contains(MainActivity.operationOn) || body.contains(MainActivity.operationOnRu)) {
				AccountDb.getInstance(context).setKeyfobSms(panelName, CurAccSetActivity.keyfobOnState);
			} else if (body.contains(MainActivity.operationOff) || body.contains(MainActivity.operationOffRu)) {
				AccountDb.getInstance(context).setKeyfobSms(panelName, CurAccSetActivity.keyfobOffState);
			}

			if (body.contains(MainActivity.contactNc) || body.contains(MainActivity.contactNcAlt)) {
				AccountDb.getInstance(context).setWiredSensor(panelName, CurAccSetActivity.wiredOnState);
			} else if (body.contains(MainActivity.contactNo) || body.contains(MainActivity.contactNoAlt)) {
				AccountDb.getInstance(context).setWiredSensor(panelName, CurAccSetActivity.wiredOffState);
			}

			if (body.contains(MainActivity.sirenOn) || body.contains(MainActivity.sirenOnRu)) {
				AccountDb.getInstance(context).setLocalSiren(panelName, CurAccSetActivity.localSirenOnState);
			} else if (body.contains(MainActivity.sirenOff) || body.contains(MainActivity.sirenOffRu)) {
				AccountDb.getInstance(context).setLocalSiren(panelName, CurAccSetActivity.localSirenOffState);
			}
		} else if (body.contains(MainActivity.alarmTypeAudible)
			|| body.contains(MainActivity.alarmTypeAudibleRu)) {
			// These single-setting branches are reached only when no status label was found, so a
			// full status report never falls through to them.
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setAlarmType(panelName, CurAccSetActivity.alarmOnState);
		} else if (body.contains(MainActivity.alarmTypeSilent)
			|| body.contains(MainActivity.alarmTypeSilentRu)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setAlarmType(panelName, CurAccSetActivity.alarmOffState);
		} else if (body.contains(MainActivity.operationOnLabel)
			|| body.contains(MainActivity.enabledText)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setKeyfobSms(panelName, CurAccSetActivity.keyfobOnState);
		} else if (body.contains(MainActivity.operationOffLabel)
			|| body.contains(MainActivity.disabledText)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setKeyfobSms(panelName, CurAccSetActivity.keyfobOffState);
		} else if (body.contains(MainActivity.contactNcLabel)
			|| body.contains(MainActivity.contactNcLabelAlt)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setWiredSensor(panelName, CurAccSetActivity.wiredOnState);
		} else if (body.contains(MainActivity.contactNoLabel)
			|| body.contains(MainActivity.contactNoLabelAlt)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setWiredSensor(panelName, CurAccSetActivity.wiredOffState);
		} else if (body.contains(MainActivity.sirenOnLabel)
			|| body.contains(MainActivity.sirenOnLabelAlt)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setLocalSiren(panelName, CurAccSetActivity.localSirenOnState);
		} else if (body.contains(MainActivity.sirenOffLabel)
			|| body.contains(MainActivity.sirenOffLabelAlt)) {
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			AccountDb.getInstance(context).setLocalSiren(panelName, CurAccSetActivity.localSirenOffState);
		} else if (body.contains(MainActivity.smsLabel)
			|| body.contains(MainActivity.smsLabelAlt)) {
			// Parses the phone list character by character: section records which numbered line is
			// being read (0 means none), and tel records whether a TEL: header has been passed.
			// Together they choose the field that each character is appended to.
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			int pos = 0;
			int section = 0;
			String p1 = "";
			String p2 = "";
			String p3 = "";
			String t1 = "";
			String t2 = "";
			String t3 = "";
			String t4 = "";
			String t5 = "";
			boolean tel = false;
			// Lines start with "1:".."5:"; entries 1-3 after "TEL:" go to the t fields
			while (pos < body.length()) {
				// TEL: needs four characters, hence the pos + 3 bound; advancing by 3 plus the
				// loop's own pos++ skips the whole header.
				if ((pos + 3 < body.length())
					&& (body.charAt(pos) == 'T') && (body.charAt(pos + 1) == 'E')
					&& (body.charAt(pos + 2) == 'L') && (body.charAt(pos + 3) == ':')) {
					pos += 3;
					tel = true;
				} else if (body.charAt(pos) == 0x0A || body.charAt(pos) == 0x00) {
					// A line feed or NUL ends the current line, so characters before the next
					// numbered prefix, such as the label line itself, are dropped.
					section = 0;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '1') && (body.charAt(pos + 1) == ':')) {
					// Any digit 1 to 5 followed by a colon starts that section, even mid-line; the
					// extra pos++ keeps the colon out of the value. Characters after the colon,
					// spaces included, are kept: 1: 555 gives p1 the value " 555".
					pos++;
					section = 1;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '2') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 2;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '3') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 3;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '4') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 4;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '5') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 5;
				} else {
					if (section == 1) {
						if (tel) {
							t1 = t1 + body.charAt(pos);
						} else {
							p1 = p1 + body.charAt(pos);
						}
					} else if (section == 2) {
						if (tel) {
							t2 = t2 + body.charAt(pos);
						} else {
							p2 = p2 + body.charAt(pos);
						}
					} else if (section == 3) {
						if (tel) {
							t3 = t3 + body.charAt(pos);
						} else {
							p3 = p3 + body.charAt(pos);
						}
					} else if (section == 4) {
						// Sections 4 and 5 always fill t4 and t5, whether or not TEL: has
						// appeared.
						t4 = t4 + body.charAt(pos);
					} else if (section == 5) {
						t5 = t5 + body.charAt(pos);
					}
				}
				pos++;
			}
			// The list order p1, p2, p3, t1, t2, t3, t4, t5 is fixed; setSmsPhones receives
			// positions, not labels. Entries never seen stay empty strings.
			List<String> smsPhones = new ArrayList<String>();
			smsPhones.add(p1);
			smsPhones.add(p2);
			smsPhones.add(p3);
			smsPhones.add(t1);
			smsPhones.add(t2);
			smsPhones.add(t3);
			smsPhones.add(t4);
			smsPhones.add(t5);
			AccountDb.getInstance(context).setSmsPhones(smsPhones, panelName);
		} else if (body.contains(MainActivity.zoneOnePrefix)
			|| body.contains(MainActivity.zoneOnePrefixAlt)) {
			// Parses zones the same way as the phone list, but with eight numbered lines and no
			// TEL: header; text outside a numbered line is dropped, and zones absent from the
			// message are stored as empty strings.
			String panelName = AccountDb.getInstance(context).getPanelNameByPhone(phoneNo);
			int pos = 0;
			int section = 0;
			String z1 = "";
			String z2 = "";
			String z3 = "";
			String z4 = "";
			String z5 = "";
			String z6 = "";
			String z7 = "";
			String z8 = "";
			// Lines start with "1:".."8:", one per zone
			while (pos < body.length()) {
				if (body.charAt(pos) == 0x0A || body.charAt(pos) == 0x00) {
					section = 0;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '1') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 1;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '2') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 2;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '3') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 3;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '4') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 4;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '5') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 5;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '6') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 6;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '7') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 7;
				} else if (((pos + 1) < body.length())
					&& (body.charAt(pos) == '8') && (body.charAt(pos + 1) == ':')) {
					pos++;
					section = 8;
				} else {
					if (section == 1) {
						z1 = z1 + body.charAt(pos);
					} else if (section == 2) {
						z2 = z2 + body.charAt(pos);
					} else if (section == 3) {
						z3 = z3 + body.charAt(pos);
					} else if (section == 4) {
						z4 = z4 + body.charAt(pos);
					} else if (section == 5) {
						z5 = z5 + body.charAt(pos);
					} else if (section == 6) {
						z6 = z6 + body.charAt(pos);
					} else if (section == 7) {
						z7 = z7 + body.charAt(pos);
					} else if (section == 8) {
						z8 = z8 + body.charAt(pos);
					}
				}
				pos++;
			}
			List<String> zones = new ArrayList<String>();
			zones.add(z1);
			zones.add(z2);
			zones.add(z3);
			zones.add(z4);
			zones.add(z5);
			zones.add(z6);
			zones.add(z7);
			zones.add(z8);
			// The values are passed by position, z1 first through z8 last.
			AccountDb.getInstance(context).setZones(zones, panelName);
		}
		// Runs after every branch, including when no marker matched, so open screens reload even
		// for messages that changed nothing.
		MainActivity.refreshOpenScreens();
	}

	/**
	 * A missing pdus extra or an empty PDU array throws inside the try and is only logged, so such
	 * a broadcast is skipped without any change.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String phoneNo = null;
		Bundle bundle = intent.getExtras();
		try {
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				// A long SMS arrives as several PDUs; each is decoded, and their bodies are joined
				// below in PDU order.
				SmsMessage[] msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				// The sender of the first part stands for the whole message.
				phoneNo = msgs[0].getDisplayOriginatingAddress();
				// Only an id above zero counts as a known panel; messages from any other number
				// are ignored.
				int panelId = AccountDb.getInstance(context).panelPhoneExists(phoneNo);
				if (panelId > 0) { //panel phone identified
					String message = "";
					for (int i = 0; i < msgs.length; i++) {
						message += msgs[i].getMessageBody();
					}
					int ptype =  AccountDb.getInstance(context).getPaneltypeIdByPhone(phoneNo);
					// Messages from panels with any other type id are read but not processed.
					if (ptype == 1) processMessage(context, phoneNo, message);
				}
			}
		} catch (Exception e) {
			// Any exception here, including one thrown by processMessage, is logged, and the rest
			// of the processing for that message is skipped.
			Log.e("SmsReceiver", "Exception smsReceiver" +e);
		}
	}

}
