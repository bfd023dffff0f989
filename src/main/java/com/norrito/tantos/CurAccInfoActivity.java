/*
 * Sends two queries to the current panel by SMS, a status request and an IMEI request, and reports
 * by toast whether each send succeeded. A button sets commandType (1 status, 2 IMEI) and calls
 * sendSms, which shows the dialog, registers a CurAccInfoSentReceiver for "SMS_SENT" and sends
 * MainActivity's query text unchanged to the panel phone taken from AccountDb. onSmsResult only
 * shows a toast and clears the flags; it stores nothing.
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
import android.widget.Toast;

public class CurAccInfoActivity extends Activity {
	
    /**
     * -1 when idle, 1 while a send waits for its result; sendSms refuses to send unless it is -1.
     */
    static public int smsPending = -1; 
    static public int commandType = -1;
    
    /**
     * Filled from the "panelName" extra in onCreate and used both to look up the phone and to
     * return to CurAccActivity.
     */
    String panelName = null;
    
    public ProgressDialog progressDialog = null;
    
    public void sendSms(String phoneNum, String message, Context context)
	{
		CurAccInfoSentReceiver sentReceiver = null;
		try
		{
			if ((smsPending == -1) && (commandType != -1))
			{
				if (progressDialog != null)
					progressDialog.show();
				smsPending = 1;
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		        sentReceiver = new CurAccInfoSentReceiver(this);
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
	 * Picks the toast from commandType, success or failure for the status query (1) or the IMEI
	 * query (2), then always dismisses the dialog and resets both flags so another query can be
	 * sent.
	 */
	public void onSmsResult(int result)
	{
		if (result == 1)
		{
			if (commandType == 1)
			{
				MainActivity.showToast(this, getResources().getString(R.string.controlStatusSuccess), Toast.LENGTH_LONG);
			}
			else if (commandType == 2)
			{
				MainActivity.showToast(this, getResources().getString(R.string.imeiSuccess), Toast.LENGTH_LONG);	
			}
		}
		else
		{
			if (commandType == 1)
			{
				MainActivity.showToast(this, getResources().getString(R.string.controlStatusFail), Toast.LENGTH_LONG);
			}
			else if (commandType == 2)
			{
				MainActivity.showToast(this, getResources().getString(R.string.imeiFail), Toast.LENGTH_LONG);	
			}
		}
		
		if (progressDialog != null)
			progressDialog.dismiss();
		smsPending = -1;
		commandType = -1;
	}
    
	public void btn_imeiClick(View v)
	{		
		AccountDb accountDb = AccountDb.getInstance(this);
		String panelPhoneNo = accountDb.getPanelPhone(panelName);
		
		// The command is set only while idle, so a tap during a send keeps the pending type.
		// Unlike the arm commands, the query text carries no password.
		if (smsPending == -1)
			commandType = 2;
		sendSms(panelPhoneNo, MainActivity.codeImeiQuery, this);
	}
	
	public void btn_statusClick(View v)
	{		
		AccountDb accountDb = AccountDb.getInstance(this);
		String panelPhoneNo = accountDb.getPanelPhone(panelName);
		
		if (smsPending == -1)
			commandType = 1;
		sendSms(panelPhoneNo, MainActivity.codeStatusQuery, this);
	}
	
	@Override
	public void onBackPressed()
	{
		// CurAccActivity reads the panel name from this extra, so it reopens on the same panel.
		Intent curAccIntent = new Intent(this, CurAccActivity.class);
		curAccIntent.putExtra("panelName", panelName);
		startActivity(curAccIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curaccinfo);
        
        //Инциализируем окно ожидания обмена СМС сообщений
        if (progressDialog == null)
        	progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
		
		Intent curAccInfoIntent = getIntent();
		if (curAccInfoIntent != null)
			panelName = curAccInfoIntent.getExtras().getString("panelName");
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
}
