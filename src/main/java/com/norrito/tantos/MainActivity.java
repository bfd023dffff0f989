/*
 * The start screen lists each saved panel account as a button built from AccountDb's panel names:
 * a tap opens CurAccActivity for that panel, and a long-press asks whether to delete it. The
 * static longClickedId carries the long-pressed button's id from btn_longClick to
 * removeLongClickedButton. The back key asks for confirmation through a dialog before exiting. The
 * class also holds public static code and text strings in English and Russian, plus static helpers
 * that other screens call: showToast and refreshOpenScreens.
 */
package com.norrito.tantos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity 
{
    //Defaults
	public static String codeDisarm = "0";
	public static String codeArm = "1";
	public static String codeStayArm = "2";
	public static String codeLocalSirenOn = "41";
	public static String codeLocalSirenOff = "42";
	public static String codeKeyfobOn = "75";
	public static String codeKeyfobOff = "76";
	public static String codeWiredOn = "74";
	public static String codeWiredOff = "73";
	public static String codeAlarmTypeOn = "71";
	public static String codeAlarmTypeOff = "72";
	public static String codeChangePassword = "77";
	public static String smsPrefix = "SMS:";
	public static String telPrefix = "TEL:";
	public static String codeStatusQuery = "31";
	public static String codeImeiQuery = "32";
	public static int zeroValue = 0;
	public static int oneValue = 1;
	public static int zeroFlag = 0;
	public static int oneFlag = 1;
	/**
	 * English texts, each followed by its Russian counterpart; several alternates hold "-1".
	 */
	public static String msgDisarmed = "System Disarmed.";
	public static String msgDisarmedRu = "снята с охраны";
	public static String msgAwayMode = "Away Mode.";
	public static String msgAwayModeRu = "ПОЛНАЯ ОХРАНА.";
	public static String msgStayMode = "Stay Mode.";
	public static String msgStayModeRu = "ЧАСТИЧНАЯ ОХРАНА.";
	public static String statusLabel = "System Status:";
	public static String statusLabelRu = "Статус ситсемы";
	public static String statusLabelAltRu = "Статус системы";
	public static String stateDisarmed = "Disarmed";
	public static String stateDisarmedRu = "СНЯТО С ОХР";
	public static String stateAwayArmed = "Away Armed";
	public static String stateAwayArmedRu = "ПОЛН.ОХРАНА";
	public static String stateStayArmed = "Stay Armed";
	public static String stateStayArmedRu = "ЧАСТИЧ.ОХРАНА";
	public static String alarmAudible = "Audible";
	public static String alarmAudibleRu = "ГРОМ";
	public static String alarmSilent = "Silent";
	public static String alarmSilentRu = "ТИХ";
	public static String operationOn = "Operation: On";
	public static String operationOnRu = "Использ.брелка:ВКЛ";
	public static String operationOff = "Operation: Off";
	public static String operationOffRu = "Использ.брелка:ВЫКЛ";
	public static String contactNc = "N.C.";
	public static String contactNcAlt = "-1";
	public static String contactNo = "N.O.";
	public static String contactNoAlt = "-1";
	public static String sirenOn = "Local Srien is On";
	public static String sirenOnRu = "Встр.сир:ВКЛ";
	public static String sirenOff = "Local Srien is Off";
	public static String sirenOffRu = "Встр.сир:ВЫКЛ";
	public static String alarmTypeAudible = "Audible";
	public static String alarmTypeAudibleRu = "Тип тревоги: Громкая";
	public static String alarmTypeSilent = "Silent";
	public static String alarmTypeSilentRu = "Тип тревоги: Тихая";
	public static String operationOnLabel = "Operation: On";
	public static String enabledText = "Включено";
	public static String operationOffLabel = "Operation: Off";
	public static String disabledText = "Выключено";
	public static String contactNcLabel = "N.C.";
	public static String contactNcLabelAlt = "-1";
	public static String contactNoLabel = "N.O.";
	public static String contactNoLabelAlt = "-1";
	public static String smsLabel = "SMS:";
	public static String smsLabelAlt = "-1";
	public static String zoneOnePrefix = "1:";
	public static String zoneOnePrefixAlt = "-1";
	public static String sirenOnLabel = "Local Siren: On";
	public static String sirenOnLabelAlt = "-1";
	public static String sirenOffLabel = "Local Siren: Off";
	public static String sirenOffLabelAlt = "-1";
	public static String unsetCodeE = "-1";
	public static String msgPowerRestored = "Питание 220 В в контрольной панели восстановлено.";
	public static String unsetCodeF = "-1";
	public static String msgPowerMissing = "Питание 220 В в контрольной панели отсутствует.";
	
	//Id when long-click is activated on main menu
	static int longClickedId = -1;
	
	//Displays a toast message
	public static void showToast(Context cntx, String message, int msgLength)
	{
		// msgLength goes straight to Toast: Toast.LENGTH_LONG or Toast.LENGTH_SHORT.
		Toast.makeText(cntx, message, msgLength).show();
	}
	
	//Refreshes all open screens after a status change
	public static void refreshOpenScreens()
	{
		// Each screen is refreshed only when its static instance field is non-null, for the zone
		// screen only between its onCreate or onResume and its onPause or onStop. These calls
		// touch views, so this belongs on the main thread.
		if(CurAccActivity.instance != null)
		{
			CurAccActivity.instance.refreshStatus();
		}
		if(CurAccPhoneActivity.activeInstance != null)
		{
			CurAccPhoneActivity.activeInstance.loadPhones();
		}
		if(CurAccSetActivity.activeInstance != null)
		{
			CurAccSetActivity.activeInstance.updateAllStatuses();
		}
		if(CurAccZoneActivity.current != null)
		{
			CurAccZoneActivity.current.loadZones();
		}
	}
	
	//Starts AddAccount activity
	public void btn_AddAccClick(View v)
	{
		Intent intent = new Intent(this, AddAccActivity.class);
		startActivity(intent);
		// Finishing means this screen is not kept under AddAccActivity.
		finish();
	}
	
	//Opens the clicked account
	public void btn_click(View v) 
	{
		Button clickedButton = (Button)v;
		
		// The button label is the panel name, because loadAccountButtons sets each button's text
		// from the database list.
		String panelName = (String) clickedButton.getText();
		
		Intent intent = new Intent(this, CurAccActivity.class);
		intent.putExtra("panelName", panelName);
		startActivity(intent);
		finish();
	}
	
	//Asks whether to delete the long-clicked account
	public void btn_longClick(View v)
	{
		// Kept in the static field until removeLongClickedButton uses it or it is reset.
		longClickedId = v.getId();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The "no" label is on the positive button and "yes" on the negative one, so the delete
		// listener sits on the button shown as yes.
		builder.setMessage(this.getResources().getString(R.string.deleteDialogMsg))
			   .setPositiveButton(this.getResources().getString(R.string.no), new MainDialogResetListener(this ))
			   .setNegativeButton(this.getResources().getString(R.string.yes), new MainDialogDeleteListener(this ));
		builder.setCancelable(true);
		// Cancelling the dialog, for example with back, goes to the cancel listener.
		builder.setOnCancelListener(new MainDialogCancelResetListener(this ));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	//Deletes pressed button
	public void removeLongClickedButton()
	{
		// -1 means no button is selected, so there is nothing to delete.
		if(longClickedId == -1)return;
		
		Button tmpButton = (Button)findViewById(longClickedId);
		String panelName = (String) tmpButton.getText();
		// The row is deleted from the database by the button's text before the button is removed
		// from the layout.
		AccountDb.getInstance(this).deletePanel(panelName);
		LinearLayout accountsView = (LinearLayout) findViewById(R.id.scrollViewLinear);
		accountsView.removeView(tmpButton);
		// Reset so a repeated call cannot delete a second time.
		longClickedId = -1;
	}
	
	//Adds saved accounts from db to the screen
	public void loadAccountButtons()
	{
		//Fetch accounts from db
		AccountDb acctDb = AccountDb.getInstance(this);
		List<String> panelNames = acctDb.getPanelNames();
		
		//Take scrollViewLinear to which we need to add accounts
		LinearLayout accountsView = (LinearLayout) findViewById(R.id.scrollViewLinear);
		Button dynPanelButton;
		
		//Go through the list of panels and add them to the screen
		for(int i=0;i<panelNames.size();i++)
		{
			// One button per panel name, added in list order.
			dynPanelButton = new Button(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, 15, 0, 0);
		    dynPanelButton.setLayoutParams(params);
		    dynPanelButton.setBackgroundResource(R.drawable.button_round_gray);
		    dynPanelButton.setText(panelNames.get(i));
		    // The id is the list position, e.g. three panels get ids 0, 1 and 2;
		    // removeLongClickedButton finds a button by this id.
		    dynPanelButton.setId(i);
		    dynPanelButton.setOnClickListener(new MainButtonClickListener(this ));
		    dynPanelButton.setOnLongClickListener(new MainButtonLongClickListener(this ));
		    accountsView.addView(dynPanelButton);
		}
		
		// The "no accounts" label stays visible only when the database returns no panel names.
		if(panelNames.size() != 0)
		{
			TextView lblNoAccounts = (TextView) findViewById(R.id.lblNewAccounts);
			lblNoAccounts.setVisibility(View.GONE);
		}
	}
	
	//Triggered when back button clicked
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.exitDialogMsg))
			   .setPositiveButton(this.getResources().getString(R.string.no), new MainDialogNoOpListener(this))
			   .setNegativeButton(this.getResources().getString(R.string.yes), new MainDialogExitListener(this));
		builder.setCancelable(true);
		builder.setOnCancelListener(new MainDialogCancelNoOpListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	//Triggered when the activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The field is static and outlives earlier instances, so it is cleared on each create.
		longClickedId = -1;
		
		// Buttons are built only here; onResume does not rebuild them.
		loadAccountButtons();
	}
	
	//Consumes the menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Menu key
			case KeyEvent.KEYCODE_MENU:
				// The menu key is consumed; every other key gets the default handling.
				return true;		
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	//Triggered when the activity is resumed
	@Override
	protected void onResume() {
		super.onResume();
	}
}
