/*
 * Shows one stored panel's arm state and sends it arm, disarm and arm-stay commands by SMS, each
 * made of the panel password, "#" and a command code from MainActivity. A button handler looks up
 * the panel's phone, password and type in AccountDb by the name on screen, records the command in
 * commandType and calls sendSms, which shows the dialog, registers a CurAccSentReceiver for
 * "SMS_SENT" and sends the text. onSmsResult writes the new state to AccountDb and updates the
 * image and label, or shows the matching failure toast, then clears both flags. The info and
 * settings buttons open other screens for the same panel.
 */
package com.norrito.tantos;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CurAccActivity extends Activity {

	/**
	 * Static, so the last panel shown outlives a single instance; onCreate overwrites it from the
	 * "panelName" extra and onResume uses it to reload the state.
	 */
	static public String panelName = null;
	/**
	 * Refers to this activity from onCreate until onPause or onStop, and is null while the
	 * activity is paused or stopped.
	 */
	static public CurAccActivity instance = null;
    /**
     * Here smsPending is the busy flag: -1 means idle and 1 means a send is waiting for its
     * result.
     */
    static public int smsPending = -1; 
    /**
     * The command in flight: 1 arm, 2 disarm, 3 arm-stay, -1 none. Set by the button handlers and
     * read by onSmsResult to choose what to store and show.
     */
    static public int commandType = -1;
	
	public ProgressDialog progressDialog = null;
	
	/**
	 * Sends only when nothing is waiting and a command has been chosen; otherwise it shows the
	 * wait toast. On an exception the receiver is unregistered if it was registered, and
	 * onSmsResult(-1) reports the failure and resets the flags.
	 */
	public void sendSms(String phoneNum, String message, Context context)
	{
		CurAccSentReceiver sentReceiver = null;
		try
		{
			if ((smsPending == -1) && (commandType != -1))
			{
				if (progressDialog != null)
					progressDialog.show();
				smsPending = 1;
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		        sentReceiver = new CurAccSentReceiver(this);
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
	 * The panel name is read from the on-screen label, not from the static field. Command codes
	 * and stored status codes differ: arm (1) stores status 2, disarm (2) stores 1 and arm-stay
	 * (3) stores 3, the numbering updateArmState uses. Any result other than 1 leaves the database
	 * unchanged.
	 */
	public void onSmsResult(int result)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		
		if (result == 1)
		{
			if (commandType == 1)
			{
				AccountDb accountDb = AccountDb.getInstance(this);
				accountDb.setPanelStatus(panelName, 2);
				
				ImageView image = (ImageView)findViewById(R.id.armImageView);
				TextView status = (TextView)findViewById(R.id.statusPanelText);
				image.setImageDrawable(getResources().getDrawable(R.drawable.loack_animation));
				// The cast requires the drawable resource to be an animation list; start() then
				// runs its frames.
				AnimationDrawable frameAnimation = (AnimationDrawable)image.getDrawable();
				frameAnimation.start();
				status.setText(getResources().getString(R.string.armed));
				MainActivity.showToast(this, getResources().getString(R.string.armSuccess), Toast.LENGTH_LONG);
			}
			else if (commandType == 2)
			{
				AccountDb accountDb = AccountDb.getInstance(this);
				accountDb.setPanelStatus(panelName, 1);
				
				ImageView image = (ImageView)findViewById(R.id.armImageView);
				TextView status = (TextView)findViewById(R.id.statusPanelText);
				image.setImageDrawable(getResources().getDrawable(R.drawable.unlock_big));
				status.setText(getResources().getString(R.string.disarmed));
				MainActivity.showToast(this, getResources().getString(R.string.disarmSuccess), Toast.LENGTH_LONG);
			}
			else if (commandType == 3)
			{
				AccountDb accountDb = AccountDb.getInstance(this);
				accountDb.setPanelStatus(panelName, 3);
				
				ImageView image = (ImageView)findViewById(R.id.armImageView);
				TextView status = (TextView)findViewById(R.id.statusPanelText);
				image.setImageDrawable(getResources().getDrawable(R.drawable.armstay_big));
				status.setText(getResources().getString(R.string.armstay));
				MainActivity.showToast(this, getResources().getString(R.string.armStaySuccess), Toast.LENGTH_LONG);
			}
		}
		else
		{
			if (commandType == 1)
			{
				MainActivity.showToast(this, getResources().getString(R.string.armFail), Toast.LENGTH_LONG);
			}
			else if (commandType == 2)
			{
				MainActivity.showToast(this, getResources().getString(R.string.disarmFail), Toast.LENGTH_LONG);
			}
			else if (commandType == 3)
			{
				MainActivity.showToast(this, getResources().getString(R.string.armStayFail), Toast.LENGTH_LONG);
			}
		}
		
		// Runs for every result, so the dialog closes and the next command is accepted even when
		// commandType matched none of the branches.
		if (progressDialog != null)
			progressDialog.dismiss();
		commandType = -1;
		smsPending = -1;
	}
	
	public void setPanelName(String name)
	{
		TextView textPanelName = (TextView)findViewById(R.id.panelName);
		textPanelName.setText(name);
	}
	
	/**
	 * Each of the three command buttons sends "password#code"; for example, password 1234 gives
	 * "1234#" followed by MainActivity.codeStayArm. Nothing happens for panels whose type id is
	 * not 1.
	 */
	public void btn_armStayClick(View v)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		
		AccountDb accountDb = AccountDb.getInstance(this);
		String panelPhoneNo = accountDb.getPanelPhone(panelName);
		String panelPassword = accountDb.getPanelPassword(panelName);
		int panelTypeId = accountDb.getPaneltypeId(panelName);
		
		if (panelTypeId == 1)
		{
			String smsText = panelPassword + "#" + MainActivity.codeStayArm;
			// commandType changes only while no send is waiting, so a second tap cannot relabel
			// the command in flight; sendSms then just shows the wait toast.
			if (smsPending == -1)
				commandType = 3;
			sendSms(panelPhoneNo, smsText, this);
		}
	}
	
	public void btn_armedClick(View v)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		
		AccountDb accountDb = AccountDb.getInstance(this);
		String panelPhoneNo = accountDb.getPanelPhone(panelName);
		String panelPassword = accountDb.getPanelPassword(panelName);
		int panelTypeId = accountDb.getPaneltypeId(panelName);
		
		if (panelTypeId == 1)
		{
			String smsText = panelPassword + "#" + MainActivity.codeArm;
			if (smsPending == -1)
				commandType = 1;
			sendSms(panelPhoneNo, smsText, this);
		}
	}
	
	public void btn_diarmedClick(View v)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		
		AccountDb accountDb = AccountDb.getInstance(this);
		String panelPhoneNo = accountDb.getPanelPhone(panelName);
		String panelPassword = accountDb.getPanelPassword(panelName);
		int panelTypeId = accountDb.getPaneltypeId(panelName);
		
		if (panelTypeId == 1)
		{
			String smsText = panelPassword + "#" + MainActivity.codeDisarm;
			if (smsPending == -1)
				commandType = 2;
			sendSms(panelPhoneNo, smsText, this);		
		}
	}
	
	/**
	 * Passes the name as the "panelName" extra that CurAccInfoActivity reads, and finishes this
	 * screen; only for type id 1.
	 */
	public void btn_infoClick(View v)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		
		AccountDb accountDb = AccountDb.getInstance(this);
		int panelTypeId = accountDb.getPaneltypeId(panelName);
		
		if (panelTypeId == 1)
		{			
			Intent curAccInfoIntent = new Intent(this, CurAccInfoActivity.class);
			curAccInfoIntent.putExtra("panelName", panelName);
			startActivity(curAccInfoIntent);
			finish();
		}
	}
	
	public void btn_settingsClick(View v)
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
				
		AccountDb accountDb = AccountDb.getInstance(this);
		int panelTypeId = accountDb.getPaneltypeId(panelName);
		
		if (panelTypeId == 1)
		{
			Intent curAccSetIntent = new Intent(this, CurAccSetActivity.class);
			curAccSetIntent.putExtra("panelName", panelName);
			startActivity(curAccSetIntent);
			finish();	
		}
	}
	
	/**
	 * Maps a stored status to the image and label: 1 disarmed, 2 armed with its frame animation
	 * started, 3 arm-stay. Any other value leaves both views unchanged.
	 */
	public void updateArmState(int state)
	{
		ImageView iv = (ImageView)findViewById(R.id.armImageView);
		TextView status = (TextView)findViewById(R.id.statusPanelText);
		
		if (state == 1)
		{
			iv.setImageDrawable(getResources().getDrawable(R.drawable.unlock_big));
			status.setText(getResources().getString(R.string.disarmed));
		}
		else if (state == 2)
		{
			iv.setImageDrawable(getResources().getDrawable(R.drawable.loack_animation));
			AnimationDrawable frameAnimation = (AnimationDrawable)iv.getDrawable();
			frameAnimation.start();
			status.setText(getResources().getString(R.string.armed));
		} 
		else if (state == 3)
		{
			iv.setImageDrawable(getResources().getDrawable(R.drawable.armstay_big));
			status.setText(getResources().getString(R.string.armstay));
		}
	}
	
	/**
	 * Reloads the status from AccountDb for the name on screen and redraws, so the display follows
	 * whatever was last stored.
	 */
	public void refreshStatus()
	{
		TextView panelNameTextView = (TextView)findViewById(R.id.panelName);
		String panelName = panelNameTextView.getText().toString();
		AccountDb accountDb = AccountDb.getInstance(this);
		int armState = accountDb.getPanelStatus(panelName);
		updateArmState(armState);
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
        setContentView(R.layout.curacc);
        
        instance = this;
        
        //Инциализируем окно ожидания обмена СМС сообщений
        if (progressDialog == null)
        	progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
        
        // The same extra key is used by CurAccInfoActivity and CurAccPasswordActivity when they
        // return here.
        Intent curAccIntent = getIntent();
		if (curAccIntent != null)
			panelName = curAccIntent.getExtras().getString("panelName");
		
		// The label is filled first because the buttons and onSmsResult read the panel name back
		// from it.
		setPanelName(panelName);
        updateArmState(AccountDb.getInstance(this).getPanelStatus(panelName));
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
		
		instance = this;
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.progressDialogText));
		// Reloads the state on every return, so a status stored while away is shown.
		updateArmState(AccountDb.getInstance(instance).getPanelStatus(panelName));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		instance = null;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		instance = null;
		if (progressDialog != null)
			progressDialog.dismiss();
		// The dialog is dropped here and rebuilt in onResume.
		progressDialog = null;
	}
}
