/*
 * Lets the user edit eight zone names for one panel, send them to the panel's phone number as a
 * single SMS, and write them to AccountDb only once a send result is reported to saveZones. The
 * flow runs btn_cloudClick (checks lengths and builds the text), then sendSms (checks the flags,
 * shows the progress dialog, registers the sent receiver and sends), then saveZones (stores or
 * reports failure, then clears the flags). The static sendState and pendingZoneSend are shared by
 * every instance and block a second send while one is in flight. The static current is set only
 * while the screen is created or resumed, so MainActivity.refreshOpenScreens can reload the fields
 * from the database.
 */
package com.norrito.tantos;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CurAccZoneActivity extends Activity {
	
	/**
	 * Taken from the "panelName" intent extra in onCreate and used as the key for every AccountDb
	 * lookup and write on this screen.
	 */
	String panelName = null;
	/**
	 * Set in onCreate and onResume and cleared in onPause and onStop, so other code sees it as
	 * non-null only while this screen is in the foreground.
	 */
	public static CurAccZoneActivity current = null;
	public ProgressDialog progressDialog = null;
	public static int sendState = -1; // -1 while no SMS is being sent
	/**
	 * Set to 1 by btn_cloudClick just before sendSms; sendSms refuses to send while it is -1, and
	 * saveZones puts it back to -1.
	 */
	public static int pendingZoneSend = -1;
	
	//Sends needed SMS to panel
	public void sendSms(String phoneNumber, String message, Context cntx)
	{ 
		CurAccZoneSentReceiver sentReceiver = null;
		try {
			// Both flags are static, so a second tap while a send is outstanding (sendState 1)
			// gets the wait toast instead of a second SMS.
			if(sendState == -1 && pendingZoneSend != -1)
			{
				if(progressDialog != null)  progressDialog.show(); //Shows Progress Dialog
				// Marks a send in flight until saveZones resets it.
				sendState = 1;
				// Broadcasts the "SMS_SENT" action when the platform reports the outcome of the
				// send; request code and flags are both 0.
				PendingIntent pi = PendingIntent.getBroadcast(cntx, 0, new Intent("SMS_SENT"), 0);
				// The receiver is registered before sendTextMessage so the result broadcast has a
				// listener when it arrives.
				sentReceiver = new CurAccZoneSentReceiver(this);
				registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
		        SmsManager sms = SmsManager.getDefault();
		        // No delivery intent is passed, so only the sent status is tracked, not delivery
		        // to the panel.
		        sms.sendTextMessage(phoneNumber, null, message, pi, null);
			}
			else
			{
				MainActivity.showToast(this,this.getResources().getString(R.string.waitWhileSmsSent), Toast.LENGTH_LONG);
			}
		} catch (Exception e)
		{
			// A failure here is reported like a failed send, which also clears both flags.
			e.printStackTrace();
			// Unregisters only if registration got that far, so no receiver is left behind for a
			// later send.
			if(sentReceiver != null) unregisterReceiver(sentReceiver);
			saveZones(-1);
		}
	} 
	
	//Saves zones to DB (on successful SMS send)
	//Any other resultValue shows an error
	public void saveZones(int resultValue)
	{
		// Only 1 counts as success; -1 from the catch in sendSms, or any other value, takes the
		// failure branch.
		if(resultValue == 1)
		{
			// 1. Collect all EditText data    
			EditText editZone1 = (EditText) findViewById(R.id.editZone1);
			EditText editZone2  =(EditText) findViewById(R.id.editZone2);
			EditText editZone3 = (EditText) findViewById(R.id.editZone3);
			EditText editZone4 = (EditText) findViewById(R.id.editZone4);
			EditText editZone5 = (EditText) findViewById(R.id.editZone5);
			EditText editZone6 = (EditText) findViewById(R.id.editZone6);
			EditText editZone7 = (EditText) findViewById(R.id.editZone7);
			EditText editZone8 = (EditText) findViewById(R.id.editZone8);
			
			//2. Put zones to the list
	        List<String> zones = new ArrayList<String>();
	        // Added in order 1 to 8, so list index i holds zone i+1, the same order loadZones
	        // reads back with get(0) to get(7).
	        zones.add(editZone1.getText().toString());
	        zones.add(editZone2.getText().toString());
	        zones.add(editZone3.getText().toString());
	        zones.add(editZone4.getText().toString());
	        zones.add(editZone5.getText().toString());
	        zones.add(editZone6.getText().toString());
	        zones.add(editZone7.getText().toString());
	        zones.add(editZone8.getText().toString());
	        
	        // 3. Send list to the database
	        AccountDb.getInstance(this).setZones(zones, panelName);
	        
			// The fields are made focusable again on both outcomes.
			makeZonesFocusable();
			MainActivity.showToast(this,this.getResources().getString(R.string.changeZonesSuccess), Toast.LENGTH_LONG);
		}
		else
		{
			makeZonesFocusable();
			MainActivity.showToast(this,this.getResources().getString(R.string.changeZonesFail), Toast.LENGTH_LONG);
		}
		
		// Dismissed on success and on failure, pairing with the show in sendSms.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		// Clearing both flags lets the next btn_cloudClick send again.
		sendState = -1;
		pendingZoneSend = -1;
	}
	
	//Sends the zone names to the panel by SMS
	public void btn_cloudClick(View v)		
	{
		EditText editZone1 = (EditText) findViewById(R.id.editZone1);
		EditText editZone2  =(EditText) findViewById(R.id.editZone2);
		EditText editZone3 = (EditText) findViewById(R.id.editZone3);
		EditText editZone4 = (EditText) findViewById(R.id.editZone4);
		EditText editZone5 = (EditText) findViewById(R.id.editZone5);
		EditText editZone6 = (EditText) findViewById(R.id.editZone6);
		EditText editZone7 = (EditText) findViewById(R.id.editZone7);
		EditText editZone8 = (EditText) findViewById(R.id.editZone8);
		
		// Every field must be at most 8 characters; empty fields are allowed and are still sent.
		if(editZone1.getText().toString().length() <=8 && editZone2.getText().toString().length() <=8
				&& editZone3.getText().toString().length() <=8 &&  editZone4.getText().toString().length() <=8
				&& editZone5.getText().toString().length() <=8 && editZone6.getText().toString().length() <=8
				&& editZone7.getText().toString().length() <=8 && editZone8.getText().toString().length() <=8)
		{
			// The destination number is looked up in the database by panel name at the moment of
			// sending.
			String phoneNumber = AccountDb.getInstance(this).getPanelPhone(panelName);
	        // One line per zone, e.g. "Door" in zone 1 and "Hall" in zone 2 with the rest empty
	        // gives "1:Door\n2:Hall\n3:\n…\n8:"; with eight 8-character names the text is 8×10+7 =
	        // 87 characters.
	        String message = "1:"+editZone1.getText().toString()+"\n2:"+editZone2.getText().toString()+"\n3:"
	        					+editZone3.getText().toString()+"\n4:"+editZone4.getText().toString()+"\n5:"
	        					+editZone5.getText().toString()+"\n6:"+editZone6.getText().toString()+"\n7:"
	        					+editZone7.getText().toString()+"\n8:"+editZone8.getText().toString();
	        pendingZoneSend = 1;
	        sendSms(phoneNumber, message, this);
		}
		else
		{
			// Shown when any one field exceeds 8 characters; nothing is sent and no flag changes.
			MainActivity.showToast(this,this.getResources().getString(R.string.zoneNameFull), Toast.LENGTH_LONG);
		}
		
	}
	
	//Makes all zones focusable
	public void makeZonesFocusable()
	{
		EditText editZone1 = (EditText) findViewById(R.id.editZone1);
		EditText editZone2  =(EditText) findViewById(R.id.editZone2);
		EditText editZone3 = (EditText) findViewById(R.id.editZone3);
		EditText editZone4 = (EditText) findViewById(R.id.editZone4);
		EditText editZone5 = (EditText) findViewById(R.id.editZone5);
		EditText editZone6 = (EditText) findViewById(R.id.editZone6);
		EditText editZone7 = (EditText) findViewById(R.id.editZone7);
		EditText editZone8 = (EditText) findViewById(R.id.editZone8);
		
		// Both touch-mode focus and regular focus are enabled on all eight fields.
		editZone1.setFocusableInTouchMode(true);
		editZone2.setFocusableInTouchMode(true);
		editZone3.setFocusableInTouchMode(true);
		editZone4.setFocusableInTouchMode(true);
		editZone5.setFocusableInTouchMode(true);
		editZone6.setFocusableInTouchMode(true);
		editZone7.setFocusableInTouchMode(true);
		editZone8.setFocusableInTouchMode(true);
		
		editZone1.setFocusable(true);
		editZone2.setFocusable(true);
		editZone3.setFocusable(true);
		editZone4.setFocusable(true);
		editZone5.setFocusable(true);
		editZone6.setFocusable(true);
		editZone7.setFocusable(true);
		editZone8.setFocusable(true);
	}
	
	//Loads zones from DB to the screen
	public void loadZones()
	{
		//Fetch zones from DB
		List<String> zoneNames = AccountDb.getInstance(this).getZones(panelName);
		
		EditText editZone1 = (EditText) findViewById(R.id.editZone1);
		EditText editZone2  =(EditText) findViewById(R.id.editZone2);
		EditText editZone3 = (EditText) findViewById(R.id.editZone3);
		EditText editZone4 = (EditText) findViewById(R.id.editZone4);
		EditText editZone5 = (EditText) findViewById(R.id.editZone5);
		EditText editZone6 = (EditText) findViewById(R.id.editZone6);
		EditText editZone7 = (EditText) findViewById(R.id.editZone7);
		EditText editZone8 = (EditText) findViewById(R.id.editZone8);
		
		// getZones must return at least eight entries; a shorter list throws
		// IndexOutOfBoundsException here.
		editZone1.setText(zoneNames.get(0));
		editZone2.setText(zoneNames.get(1));
		editZone3.setText(zoneNames.get(2));
		editZone4.setText(zoneNames.get(3));
		editZone5.setText(zoneNames.get(4));
		editZone6.setText(zoneNames.get(5));
		editZone7.setText(zoneNames.get(6));
		editZone8.setText(zoneNames.get(7));
		
		
	}
	
	//Triggered when back button pressed
	@Override
	public void onBackPressed() {
		// Returns to CurAccSetActivity for the same panel and finishes this screen, so it does not
		// remain on the back stack.
		Intent intent = new Intent(this, CurAccSetActivity.class);
		intent.putExtra("panelName", panelName);
		startActivity(intent);
		finish();
	}
	
	//Triggered when the activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.curacczone);
		// Registers this instance for MainActivity.refreshOpenScreens.
		current = this;
		
		//Create the progressDialog
		if(progressDialog == null)
		{
			// Created once per instance; its message is set on every onCreate.
			progressDialog = new ProgressDialog(this);
		}
		
		progressDialog.setMessage(this.getResources().getString(R.string.progressDialogText));
		
		//Retrieves the name of the account
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			// The panel name must be read before loadZones, which uses it as the database key.
			panelName = extras.getString("panelName");
		}
		
		// Fills the fields from the database, then enables focus on them.
		loadZones();
		makeZonesFocusable();
	}
	
	//Consumes the menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed by returning true; all other keys go to the default handling.
		switch (keyCode) {
			// Menu key
			case KeyEvent.KEYCODE_MENU:
				return true;		
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	//Triggered when activity is paused
	@Override
	protected void onPause() {
		super.onPause();
		// After this, refreshOpenScreens no longer reloads this screen.
		current = null;
	}
	
	//Triggered when the activity is resumed
	@Override
	protected void onResume() {
		super.onResume();
		makeZonesFocusable();
		current = this;
		// Reloading on every resume replaces any text typed but not yet saved with the stored zone
		// names.
		loadZones();
		makeZonesFocusable();
	}
	
	//Triggered when the activity is stopped
	@Override
	protected void onStop() {
		super.onStop();
		// Also cleared here in case onStop runs without a later resume.
		current = null;
	}
}
