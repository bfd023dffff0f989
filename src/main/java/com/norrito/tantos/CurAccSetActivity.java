/*
 * Shows and toggles four on/off settings of one panel by SMS: alarm type, wired sensor, keyfob and
 * local siren. It also opens related screens. Each toggle button reads the stored state from
 * AccountDb, picks an action number from 1 to 8 through choosePendingAction, and sends the
 * matching code through sendSms, which allows one send at a time using the static smsSentState
 * flag. handleActionResult then applies the result for pendingAction: on success it updates the
 * status image, stores the new state and shows a toast, and on failure it only shows a toast. The
 * update methods redraw the four images from AccountDb on create and resume.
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
import android.widget.ImageView;
import android.widget.Toast;

public class CurAccSetActivity extends Activity {

    /**
     * Stored values for the four settings, where 1 means on and 0 means off for each.
     * handleActionResult writes these values, and the buttons and update methods compare against
     * the off values.
     */
    public static int alarmOnState = 1;
    public static int alarmOffState = 0;
    public static int keyfobOnState = 1;
    public static int keyfobOffState = 0;
    public static int wiredOnState = 1;
    public static int wiredOffState = 0;
    public static int localSirenOnState = 1;
    public static int localSirenOffState = 0;
    /**
     * Static, so it keeps the panel read in the latest onCreate. It is the AccountDb key here and
     * is passed to every screen opened from this one except MainActivity.
     */
    public static String panelName = null;
    /**
     * Set in onCreate and onResume and cleared in onPause and onStop.
     */
    public static CurAccSetActivity activeInstance = null;
    // 1..8: switch alarm type / wired / keyfob / local siren on (odd) or off (even)
    public static int pendingAction = -1;
    public ProgressDialog progressDialog = null;

    /**
     * 1 while a send waits for its result and -1 otherwise; sendSms sets it and handleActionResult
     * resets it, and choosePendingAction checks it before changing the action.
     */
    public static int smsSentState = -1;

    /**
     * Sends only when no send is in progress and an action has been chosen. If anything throws,
     * the action is reported as failed, which frees the screen for the next press.
     */
    public void sendSms (String phoneNumber, String message, Context applicationContext)
    {
        // Declared before the try so the catch can unregister it.
        CurAccSetSentReceiver broadCastReceiverSent = null;
        try
        {
            if (smsSentState == -1 && pendingAction != -1)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }

                // Marked before sending, so any toggle tapped until the result arrives gets the
                // wait toast and its action is not recorded.
                smsSentState = 1;

                Intent sentIntent = new Intent("SMS_SENT");
                // Same fixed SMS_SENT action as the receiver below, with request code 0 and flags
                // 0.
                PendingIntent sentPI = PendingIntent.getBroadcast(applicationContext, 0, sentIntent, 0);

                // A new receiver, constructed with this activity, is registered for each send.
                broadCastReceiverSent = new CurAccSetSentReceiver(this);
                registerReceiver(broadCastReceiverSent, new IntentFilter("SMS_SENT"));

                // The null delivery intent means only the sent status is reported.
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentPI, null);
            }
            else
            {
                MainActivity.showToast(this, getResources().getString(R.string.waitWhileSmsSent), Toast.LENGTH_LONG);
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
            if (broadCastReceiverSent != null)
            {
                unregisterReceiver(broadCastReceiverSent);
            }
            // -1 takes the failure branch: a fail toast for pendingAction, the dialog dismissed
            // and both flags freed.
            handleActionResult(-1);
        }
    }

    /**
     * 1 means success and any other value runs the failure branch. The branch is chosen by
     * pendingAction, so it must still hold the action that was sent. A value outside 1 to 8 gets
     * no toast and no update, but the dialog is still dismissed and the flags are reset.
     */
    public void handleActionResult (int result)
    {
        if (result == 1)
        {
            // Each success branch changes the image, the stored state and the toast together, so
            // the next press toggles from the new state. Example: stored keyfob 0, the button
            // sends action 5, success stores 1, and the next tap sends action 6.
            if (pendingAction == 1)
            {
                ImageView alarmViewLocal = (ImageView)findViewById(R.id.alarmStatusImage);
                alarmViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.localsirenon));
                AccountDb.getInstance(this).setAlarmType(panelName, alarmOnState);
                MainActivity.showToast(this, getResources().getString(R.string.switchonAlarmType), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 2)
            {
                ImageView alarmViewLocal = (ImageView)findViewById(R.id.alarmStatusImage);
                alarmViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.localsirenoff));
                AccountDb.getInstance(this).setAlarmType(panelName, alarmOffState);
                MainActivity.showToast(this, getResources().getString(R.string.switchoffAlarmType), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 3)
            {
                ImageView wiredViewLocal = (ImageView)findViewById(R.id.wsStatusImage);
                wiredViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.wiredon));
                AccountDb.getInstance(this).setWiredSensor(panelName, wiredOnState);
                MainActivity.showToast(this, getResources().getString(R.string.switchonWired), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 4)
            {
                ImageView wiredViewLocal = (ImageView)findViewById(R.id.wsStatusImage);
                wiredViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.wiredoff));
                AccountDb.getInstance(this).setWiredSensor(panelName, wiredOffState);
                MainActivity.showToast(this, getResources().getString(R.string.switchoffWired), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 5)
            {
                ImageView keyfobViewLocal = (ImageView)findViewById(R.id.kStatusImage);
                keyfobViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.switchon));
                AccountDb.getInstance(this).setKeyfobSms(panelName, keyfobOnState);
                MainActivity.showToast(this, getResources().getString(R.string.switchonKeyfob), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 6)
            {
                ImageView keyfobViewLocal = (ImageView)findViewById(R.id.kStatusImage);
                keyfobViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.switchoff));
                AccountDb.getInstance(this).setKeyfobSms(panelName, keyfobOffState);
                MainActivity.showToast(this, getResources().getString(R.string.switchoffKeyfob), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 7)
            {
                ImageView localSirenViewLocal = (ImageView)findViewById(R.id.lsStatusImage);
                localSirenViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.switchon));
                AccountDb.getInstance(this).setLocalSiren(panelName, localSirenOnState);
                MainActivity.showToast(this, getResources().getString(R.string.switchonLocalSiren), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 8)
            {
                ImageView localSirenViewLocal = (ImageView)findViewById(R.id.lsStatusImage);
                localSirenViewLocal.setImageDrawable(getResources().getDrawable(R.drawable.switchoff));
                AccountDb.getInstance(this).setLocalSiren(panelName, localSirenOffState);
                MainActivity.showToast(this, getResources().getString(R.string.switchoffLocalSiren), Toast.LENGTH_LONG);
            }
        }
        else
        {
            // Failure leaves the stored state and the image unchanged, so tapping again sends the
            // same code.
            if (pendingAction == 1)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchonAlarmTypeFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 2)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchoffAlarmTypeFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 3)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchonWiredFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 4)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchoffWiredFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 5)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchonKeyfobFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 6)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchoffKeyfobFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 7)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchonLocalSirenFail), Toast.LENGTH_LONG);
            }
            else if (pendingAction == 8)
            {
                MainActivity.showToast(this, getResources().getString(R.string.switchoffLocalSirenFail), Toast.LENGTH_LONG);
            }
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // Both are reset last, after the branches that read pendingAction.
        pendingAction = -1;
        smsSentState = -1;
    }

    /**
     * Sets the action for the next send. While a send still waits for its result, its action is
     * kept, so that result is applied to the setting that was sent.
     */
    private void choosePendingAction(int action)
    {
        // Example: with action 5 waiting for its result, a tap on the alarm button calls this with
        // 1, which is ignored, and sendSms then shows the wait toast.
        if (smsSentState == -1)
        {
            pendingAction = action;
        }
    }

    /**
     * Toggles based on the stored state, not on the panel: off sends codeAlarmTypeOn as action 1,
     * anything else sends codeAlarmTypeOff as action 2.
     */
    public void btn_alarmTypeClick(View view)
    {
        String phone = AccountDb.getInstance(this).getPanelPhone(panelName);
        int storedState = AccountDb.getInstance(this).getAlarmType(panelName);

        if (storedState == CurAccSetActivity.alarmOffState)
        {
            choosePendingAction(1);
            sendSms(phone, MainActivity.codeAlarmTypeOn, this);
        }
        else
        {
            choosePendingAction(2);
            sendSms(phone, MainActivity.codeAlarmTypeOff, this);
        }
    }

    /**
     * Opens the main screen without a panel name and finishes this one.
     */
    public void btn_changePanelClick(View view)
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This and the other screen-changing buttons pass panelName on and finish this screen, so it
     * is not left on the back stack.
     */
    public void btn_changePasswordClick(View view)
    {
        Intent intent = new Intent(this, CurAccPasswordActivity.class);
        intent.putExtra("panelName", panelName);
        startActivity(intent);
        finish();
    }

    public void btn_keyfobClick (View view)
    {
        String phone = AccountDb.getInstance(this).getPanelPhone(panelName);
        int storedState = AccountDb.getInstance(this).getKeyfobSms(panelName);

        // A stored 0 sends codeKeyfobOn as action 5; any other stored value sends codeKeyfobOff as
        // action 6.
        if (storedState == keyfobOffState)
        {
            choosePendingAction(5);
            sendSms(phone, MainActivity.codeKeyfobOn, this);
        }
        else
        {
            choosePendingAction(6);
            sendSms(phone, MainActivity.codeKeyfobOff, this);
        }
    }

    public void btn_localSirenClick (View view)
    {
        String phone = AccountDb.getInstance(this).getPanelPhone(panelName);
        int storedState = AccountDb.getInstance(this).getLocalSiren(panelName);

        // A stored 0 sends codeLocalSirenOn as action 7; any other stored value sends
        // codeLocalSirenOff as action 8.
        if (storedState == localSirenOffState)
        {
            choosePendingAction(7);
            sendSms(phone, MainActivity.codeLocalSirenOn, this);
        }
        else
        {
            choosePendingAction(8);
            sendSms(phone, MainActivity.codeLocalSirenOff, this);
        }
    }

    public void btn_storePhoneClick(View view)
    {
        Intent intent = new Intent(this, CurAccPhoneActivity.class);
        intent.putExtra("panelName", panelName);
        startActivity(intent);
        finish();
    }

    /**
     * Off sends codeWiredOn (74) and on sends codeWiredOff (73). Unlike the other toggles, the on
     * code is the higher number, so keep this pairing if you change it.
     */
    public void btn_wiredClick (View view)
    {
        String phone = AccountDb.getInstance(this).getPanelPhone(panelName);
        int storedState = AccountDb.getInstance(this).getWiredSensor(panelName);

        // Action 3 means on and 4 means off, following the odd-on, even-off numbering that
        // handleActionResult expects.
        if (storedState == wiredOffState)
        {
            choosePendingAction(3);
            sendSms(phone, MainActivity.codeWiredOn, this);
        }
        else
        {
            choosePendingAction(4);
            sendSms(phone, MainActivity.codeWiredOff, this);
        }
    }

    public void btn_zoneClick(View view)
    {
        Intent intent = new Intent(this, CurAccZoneActivity.class);
        intent.putExtra("panelName", panelName);
        startActivity(intent);
        finish();
    }

    public void updateLocalSirenStatus()
    {
        int localSirenStatus = AccountDb.getInstance(this).getLocalSiren(panelName);
        // Any stored value other than 0 or 1 is drawn as 0, so -1 or 2 both show the switchoff
        // image.
        if (localSirenStatus < 0 || localSirenStatus > 1)
        {
            localSirenStatus = 0;
        }

        ImageView siren = (ImageView)findViewById(R.id.lsStatusImage);
        if (localSirenStatus == CurAccSetActivity.localSirenOffState)
        {
            siren.setImageDrawable(getResources().getDrawable(R.drawable.switchoff));
        }
        else
        {
            siren.setImageDrawable(getResources().getDrawable(R.drawable.switchon));
        }
    }

    public void updateKeyfobStatus()
    {
        int keyfobStatus = AccountDb.getInstance(this).getKeyfobSms(panelName);
        // Same clamping: an out-of-range keyfob value is drawn as off.
        if (keyfobStatus < 0 || keyfobStatus > 1)
        {
            keyfobStatus = 0;
        }

        ImageView keyfob = (ImageView)findViewById(R.id.kStatusImage);
        if (keyfobStatus == CurAccSetActivity.keyfobOffState)
        {
            keyfob.setImageDrawable(getResources().getDrawable(R.drawable.switchoff));
        }
        else
        {
            keyfob.setImageDrawable(getResources().getDrawable(R.drawable.switchon));
        }
    }

    public void updateWiredStatus()
    {
        int wiredStatus = AccountDb.getInstance(this).getWiredSensor(panelName);
        // Same clamping: an out-of-range wired value shows the wiredoff image.
        if (wiredStatus < 0 || wiredStatus > 1)
        {
            wiredStatus = 0;
        }

        ImageView wired = (ImageView)findViewById(R.id.wsStatusImage);
        if (wiredStatus == CurAccSetActivity.wiredOffState)
        {
            wired.setImageDrawable(getResources().getDrawable(R.drawable.wiredoff));
        }
        else
        {
            wired.setImageDrawable(getResources().getDrawable(R.drawable.wiredon));
        }
    }

    public void updateAlarmStatus()
    {
        int alarmStatus = AccountDb.getInstance(this).getAlarmType(panelName);
        // Same clamping. The alarm type uses the localsirenon and localsirenoff images, the same
        // pair that actions 1 and 2 set in handleActionResult.
        if (alarmStatus < 0 || alarmStatus > 1)
        {
            alarmStatus = 0;
        }

        ImageView alarm = (ImageView)findViewById(R.id.alarmStatusImage);
        if (alarmStatus == CurAccSetActivity.alarmOffState)
        {
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.localsirenoff));
        }
        else
        {
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.localsirenon));
        }
    }

    /**
     * Called from onResume. onCreate calls the same four methods itself, so on first start the
     * images are drawn twice.
     */
    public void updateAllStatuses()
    {
        updateLocalSirenStatus();
        updateKeyfobStatus();
        updateWiredStatus();
        updateAlarmStatus();
    }

    /**
     * Goes back to the panel screen for the same panel and finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CurAccActivity.class);
        intent.putExtra("panelName", panelName);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curaccset);
        activeInstance = this;

        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(getResources().getString(R.string.progressDialogText));

        Intent intent = getIntent();
        if (intent != null)
        {
            // The status updates below read AccountDb by panelName, so it must be set before they
            // run.
            panelName = getIntent().getExtras().getString("panelName");
        }

        updateLocalSirenStatus();
        updateKeyfobStatus();
        updateWiredStatus();
        updateAlarmStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // Only clears activeInstance; nothing is saved here, because each result is stored when it
        // arrives.
        super.onPause();
        activeInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
        // Redraws all four images from AccountDb, picking up changes stored while the screen was
        // hidden.
        updateAllStatuses();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        activeInstance = null;
    }
}
