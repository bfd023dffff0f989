/*
 * Changes a stored panel's password by texting "old#code#new#" to it and, after a successful send,
 * saving the new password in AccountDb. btn_saveClick checks that both fields match, builds the
 * text, sets commandType and calls sendSms, which registers a CurAccPasswordSentReceiver for
 * "SMS_SENT" and sends. onSmsResult stores the password and returns to CurAccActivity, or shows a
 * failure toast and stays on this screen.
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

public class CurAccPasswordActivity extends Activity {
	
    static public int smsPending = -1; 
    static public int commandType = -1;
    
    String panelName = null;
    
    public ProgressDialog progressDialog = null;
	
	public void sendSms(String phoneNum, String message, Context context)
	{
		CurAccPasswordSentReceiver sentReceiver = null;
		try
		{
			if ((smsPending == -1) && (commandType != -1))
			{
				if (progressDialog != null)
					progressDialog.show();
				smsPending = 1;
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		        sentReceiver = new CurAccPasswordSentReceiver(this);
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
	 * On success the new password is read from the field again and saved with the panel name as
	 * the second argument. The dialog is dismissed and the flags are cleared before switching to
	 * CurAccActivity, whose commands read this password from AccountDb.
	 */
	public void onSmsResult(int result)
	{
		if (result == 1)
		{
			EditText newPass = (EditText)findViewById(R.id.newPass);
			String newPassTxt = newPass.getText().toString();
			AccountDb accountDb = AccountDb.getInstance(this);
			accountDb.setPanelPassword(newPassTxt, panelName);
			
			resetFocus();
			
			MainActivity.showToast(this, getResources().getString(R.string.changePasswordSuccess), Toast.LENGTH_LONG);
			
			if (progressDialog != null)
				progressDialog.dismiss();
			smsPending = -1;
			commandType = -1;
			
			Intent curAccIntent = new Intent(this, CurAccActivity.class);
			curAccIntent.putExtra("panelName", panelName);
			startActivity(curAccIntent);
			finish();
		}
		else
		{
			resetFocus();
			
			MainActivity.showToast(this, getResources().getString(R.string.changePasswordFail), Toast.LENGTH_LONG);
			if (progressDialog != null)
				progressDialog.dismiss();
			smsPending = -1;
			commandType = -1;
		}
	}
	
	public void btn_saveClick(View v)
	{		
		EditText newPass = (EditText)findViewById(R.id.newPass);
		EditText verPass = (EditText)findViewById(R.id.verPass);
		
		String newPassTxt = newPass.getText().toString();
		String verPassTxt = verPass.getText().toString();
		
		// Only equality is checked here; matching fields of any length go on to be sent.
		if (newPassTxt.equals(verPassTxt))
		{
			AccountDb accountDb = AccountDb.getInstance(this);
			String panelPhoneNo = accountDb.getPanelPhone(panelName);
			String panelPassword = accountDb.getPanelPassword(panelName);
			
			// With old password 1234 and new 5678 this gives "1234#", then
			// MainActivity.codeChangePassword, then "#5678#".
			String smsText = "";
			smsText += panelPassword + "#";
			smsText += MainActivity.codeChangePassword + "#";
			smsText += newPassTxt + "#";	
			
			// Set without checking smsPending; in this class it only lets sendSms proceed, and
			// onSmsResult resets it.
			commandType = 1;
			
			// Replaces the dialog made in onCreate with one that is already showing, unless a send
			// is still waiting for its result and its dialog is showing.
			if (smsPending == -1)
				progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progressDialogText), true);
			if (progressDialog != null)
				progressDialog.show();
			
			sendSms(panelPhoneNo, smsText, this);
		}
		else
		{
			MainActivity.showToast(this, getResources().getString(R.string.passInvalid), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Makes both password fields focusable again by touch and by keys; called on create, on resume
	 * and after each result.
	 */
	public void resetFocus()
	{
		EditText newPass = (EditText)findViewById(R.id.newPass);
		EditText verPass = (EditText)findViewById(R.id.verPass);
		newPass.setFocusableInTouchMode(true);
		newPass.setFocusable(true);
		verPass.setFocusableInTouchMode(true);
		verPass.setFocusable(true);
	}
	
	@Override
	public void onBackPressed()
	{
		// The dialog is closed first because it may still be showing when this activity finishes.
		if (progressDialog != null)
			progressDialog.dismiss();
		Intent curAccSetIntent = new Intent(this, CurAccSetActivity.class);
		curAccSetIntent.putExtra("panelName", panelName);
		startActivity(curAccSetIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curaccpassword);
        
        //Инциализируем окно ожидания обмена СМС сообщений
        if (progressDialog == null)
        	progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
		
		Intent curAccPasswordIntent = getIntent();
		if (curAccPasswordIntent != null)
			panelName = curAccPasswordIntent.getExtras().getString("panelName");
		
		resetFocus();
    }
	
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
		
		resetFocus();
	}
}
