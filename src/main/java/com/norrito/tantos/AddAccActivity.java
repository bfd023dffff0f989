/*
 * Collects a new panel's name, panel phone, admin phone and password, checks them, and registers
 * the panel by texting it a setup SMS; the account is written to AccountDb only after a successful
 * send result. btn_saveClick validates the fields, builds the message, sets smsPending and calls
 * sendSms, which shows the progress dialog, registers an AddAccSentReceiver for the "SMS_SENT"
 * broadcast and hands the text to SmsManager. onSmsResult then either stores the account and
 * returns to MainActivity, or clears the flags and shows a failure toast. The dialog and both
 * flags are static, so they are shared across instances of the activity.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AddAccActivity extends Activity{
	
	/**
	 * Static, so it outlives a single instance. onStop dismisses and clears it, and onCreate or
	 * onResume builds a new one when it is null.
	 */
	static public ProgressDialog progressDialog = null;
	/**
	 * The value -1 means idle; sendSms sets 1 while a send waits for its result. sendSms only
	 * sends while this is still -1.
	 */
	static public int smsCommand = -1;
	/**
	 * Set to 1 by btn_saveClick just before sendSms and back to -1 by onSmsResult; sendSms refuses
	 * to send while it is -1, so a send has to be armed by btn_saveClick first.
	 */
	static public int smsPending = -1; 
	
	/**
	 * Sends only when nothing is waiting and a send has been requested; otherwise it just shows
	 * the wait toast. The PendingIntent is broadcast with action "SMS_SENT" once the platform
	 * knows whether the text went out, and the receiver for that action is registered just before
	 * sending. Any exception unregisters the receiver if it was registered and reports failure
	 * through onSmsResult(-1), which also clears both flags.
	 */
	public void sendSms(String phoneNum, String message, Context context)
	{
		AddAccSentReceiver sentReceiver = null;
		try
		{
			if ((smsCommand == -1) && (smsPending != -1))
			{
				if (progressDialog != null)
					progressDialog.show();
				smsCommand = 1;
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		        sentReceiver = new AddAccSentReceiver(this);
		        registerReceiver(sentReceiver , new IntentFilter("SMS_SENT"));
		        SmsManager manager = SmsManager.getDefault();
	            manager.sendTextMessage(phoneNum, null, message, pi, null);
	        }
			else
			{
	        	MainActivity.showToast(this, getResources().getString(R.string.waitWhileSmsSent), Toast.LENGTH_LONG);
	        }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (sentReceiver != null)
                unregisterReceiver(sentReceiver);
            onSmsResult(-1);
        }
	}
	
	/**
	 * A result of 1 means success and any other value means failure. Both branches dismiss the
	 * dialog and set smsCommand and smsPending back to -1, which lets sendSms accept the next
	 * send.
	 */
	public void onSmsResult(int result)
	{
		if (result == 1)
		{	
			// The fields are read again rather than reused from btn_saveClick, so what is stored
			// is their content when the result arrives; charAt(0) relies on btn_saveClick having
			// rejected an empty phone field.
			EditText editText = (EditText)findViewById(R.id.editPanelName);
			String panelName = editText.getText().toString();
			editText = (EditText)findViewById(R.id.editPanelPhoneNo);
			String panelPhoneNo = editText.getText().toString();
			editText = (EditText)findViewById(R.id.editAdminPhoneNo);
			String adminPhoneNo = editText.getText().toString();
			editText = (EditText)findViewById(R.id.editPassword);
			String panelPassword = editText.getText().toString();
			
			// Same rewrite as in btn_saveClick, so the stored number matches the one the duplicate
			// check used: "89161234567" becomes "+79161234567".
			if (panelPhoneNo.charAt(0) == '8')
			{
				String correctPhoneNo = "+7";
				for (int i=1; i<panelPhoneNo.length(); i++)
					correctPhoneNo+=panelPhoneNo.charAt(i);
				panelPhoneNo = correctPhoneNo;
			}
			
			if (adminPhoneNo.charAt(0) == '8')
			{
				String correctPhoneNo = "+7";
				for (int i=1; i<adminPhoneNo.length(); i++)
					correctPhoneNo+=adminPhoneNo.charAt(i);
				adminPhoneNo = correctPhoneNo;
			}
				
			//Сохраняем новый аккаунт в базе
			AccountDb.getInstance(this).insertPanel(panelName, panelPhoneNo, 1, adminPhoneNo, panelPassword);	
			
			//Выводим сообщение на экран
			MainActivity.showToast(this, getResources().getString(R.string.addAccountSuccess), Toast.LENGTH_LONG);
			if (progressDialog != null)
				progressDialog.dismiss();
			smsCommand = -1;
			smsPending = -1;
			
			//Переход на главное окно
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			// Opens MainActivity and finishes this screen, so the filled-in form is not left on
			// the back stack.
			startActivity(mainActivityIntent);
			finish();
		}
		else
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			smsCommand = -1;
			smsPending = -1;
			resetFocus();
			MainActivity.showToast(this, getResources().getString(R.string.addAccountFail), Toast.LENGTH_LONG);
		}
	}
	  	  
	/**
	 * Checks the name, the panel phone, the admin phone and the password in that order and stops
	 * at the first problem with a toast naming it; nothing is sent until every check passes. The
	 * SMS is built and sent only when the spinner is at position 0.
	 */
	public void btn_saveClick(View v)
	{
		//Получаем состояние спинера
		Spinner spinner = (Spinner) findViewById(R.id.Spinner);
		int spinnerPos = spinner.getSelectedItemPosition();
		
		//Анализ имени охранной панели 
		EditText editText = (EditText)findViewById(R.id.editPanelName);
		String panelName = editText.getText().toString();
		if (panelName.length() == 0)
		{
			MainActivity.showToast(this, getResources().getString(R.string.panelNameEmpty), Toast.LENGTH_LONG);
			return;
		}
		else
		{
			if (panelName.length() > 100)
			{
				MainActivity.showToast(this, getResources().getString(R.string.panelNameTooLong), Toast.LENGTH_LONG);
				return;
			}
			else
			{
				AccountDb accountDb = AccountDb.getInstance(this);
				// A status of 1 means the name is already stored, so the same name cannot be added
				// twice.
				int panelNameStatus = accountDb.panelExists(panelName);
				if (panelNameStatus == 1)
				{
					MainActivity.showToast(this, getResources().getString(R.string.panelNameAlreadyExist), Toast.LENGTH_LONG);
					return;
				}
			}
		}
		
		//Анализ телефона панели охраны
        editText = (EditText)findViewById(R.id.editPanelPhoneNo);
		String panelPhoneNo = editText.getText().toString();
		if (panelPhoneNo.length() == 0)
		{
			MainActivity.showToast(this, getResources().getString(R.string.panelPhoneNoEmpty), Toast.LENGTH_LONG);
			return;
		}
		else
		{
			// The 20-character limit is applied before the rewrite below, so a 20-character number
			// starting with 8 becomes 21 characters.
			if (panelPhoneNo.length() > 20)
			{
				MainActivity.showToast(this, getResources().getString(R.string.panelPhoneTooLong), Toast.LENGTH_LONG);
				return;
			}
			else
			{
				// A leading 8 becomes +7 before the duplicate check, so "89161234567" and
				// "+79161234567" count as the same panel; the loop copies characters 1 to 10 after
				// "+7".
				if (panelPhoneNo.charAt(0) == '8')
				{
					String correctPhoneNo = "+7";
					for (int i=1; i<panelPhoneNo.length(); i++)
					{
						correctPhoneNo+=panelPhoneNo.charAt(i);
					}
					panelPhoneNo = correctPhoneNo;
				}
				AccountDb accountDb = AccountDb.getInstance(this);
				int panelPhoneStatus = accountDb.panelPhoneExists(panelPhoneNo);
				if (panelPhoneStatus == 1)
				{
					MainActivity.showToast(this, getResources().getString(R.string.panelPhoneAlreadyExist), Toast.LENGTH_LONG);
					return;
				}
			}
		}	
		
		//Анализ телефона администратора для управления
        editText = (EditText)findViewById(R.id.editAdminPhoneNo);
        String adminPhoneNo = editText.getText().toString();
        // The admin number is checked only for spinner position 0, which is also the only position
        // that sends the setup SMS.
        if (spinnerPos == 0)
        {
        	if (adminPhoneNo.length() == 0)
        	{
        		MainActivity.showToast(this, getResources().getString(R.string.adminPhoneNoEmpty), Toast.LENGTH_LONG);
        		return;
        	}
        	else
        	{
        		if (adminPhoneNo.length() > 20)
        		{
        			MainActivity.showToast(this, getResources().getString(R.string.adminPhoneTooLong), Toast.LENGTH_LONG);
        			return;
        		}
        		else
        		{
        			if (adminPhoneNo.charAt(0) == '8')
    				{
    					String correctPhoneNo = "+7";
    					for (int i=1; i<adminPhoneNo.length(); i++)
    					{
    						correctPhoneNo+=adminPhoneNo.charAt(i);
    					}
    					adminPhoneNo = correctPhoneNo;
    				}
        		}
        	}
        }
		
		//Анализ пароля
		editText = (EditText)findViewById(R.id.editPassword);
		String panelPassword = editText.getText().toString();
		if (panelPassword.length() == 0)
		{
			MainActivity.showToast(this, getResources().getString(R.string.passwordEmpty), Toast.LENGTH_LONG);
			return;
		}
		else
		{
			if (panelPassword.length() > 10)
			{
				MainActivity.showToast(this, getResources().getString(R.string.passwordTooLong), Toast.LENGTH_LONG);
				return;
			}
		}
		
		if (spinnerPos == 0)
		{
			// Ten lines joined by newlines, the last without one: smsPrefix, then 1: with the
			// admin number and empty 2: and 3:, then telPrefix followed by empty slots 1: to 5:.
			String smsText = MainActivity.smsPrefix + "\n";
			smsText += ("1:" + adminPhoneNo) + "\n";
			smsText += "2:" + "\n";
			smsText += "3:" + "\n";
			smsText += MainActivity.telPrefix + "\n";
			smsText += "1:" + "\n";
			smsText += "2:" + "\n";
			smsText += "3:" + "\n";
			smsText += "4:" + "\n";
			smsText += "5:";
			
			// Must be set before sendSms, which refuses to send while smsPending is -1.
			smsPending = 1;
			sendSms(panelPhoneNo, smsText, this);
		}
	}
	
	/**
	 * Makes all four input fields focusable again, by touch and by keys; called on create, on
	 * resume and after a failed send.
	 */
	public void resetFocus()
	{
		EditText panelNameField = (EditText)findViewById(R.id.editPanelName);
		EditText panelPhoneField = (EditText)findViewById(R.id.editPanelPhoneNo);
		EditText adminPhoneField = (EditText)findViewById(R.id.editAdminPhoneNo);
		EditText passwordField = (EditText)findViewById(R.id.editPassword);
		panelNameField.setFocusableInTouchMode(true);
		panelNameField.setFocusable(true);
		panelPhoneField.setFocusableInTouchMode(true);
		panelPhoneField.setFocusable(true);
		adminPhoneField.setFocusableInTouchMode(true);
		adminPhoneField.setFocusable(true);
		passwordField.setFocusableInTouchMode(true);
		passwordField.setFocusable(true);
	}

	@Override
	public void onBackPressed()
	{
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		startActivity(mainActivityIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.addacc);
    	        
        // onCreate puts a single entry in the spinner, so position 0 is its only possible
        // selection.
        Spinner spinner = (Spinner) findViewById(R.id.Spinner);
        spinner.setOnItemSelectedListener(new AddAccSpinnerListener(this));
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.maxkin));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        
        //Инциализируем окно ожидания обмена СМС сообщений
        if (progressDialog == null)
        	progressDialog = new ProgressDialog(this);
		// The static dialog is only created when none exists, but its message is set on every
		// create.
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
		
		resetFocus();
    }
	
	/**
	 * Consumes the menu key so it has no effect on this screen; every other key goes to the
	 * default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onStop cleared the static dialog, so it is rebuilt here when the activity comes back.
		resetFocus();
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}
}
