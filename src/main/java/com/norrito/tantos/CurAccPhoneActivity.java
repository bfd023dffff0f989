/*
 * Lets the user edit eight contact phone numbers for one panel, send them to the panel by SMS, and
 * save them locally only after the send is reported. btn_cloudClick builds the message from the
 * eight fields and calls sendSms. sendSms marks a send as in progress through static flags,
 * registers a receiver for the SMS_SENT broadcast and hands the text to SmsManager.
 * handleSaveResult then stores the numbers through AccountDb on success, shows a toast either way
 * and clears both flags. loadPhones fills the fields from AccountDb on create and resume, and
 * resetFocus makes the fields focusable after each of these steps.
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

public class CurAccPhoneActivity extends Activity {
    /**
     * Set to this screen in onCreate and onResume and cleared in onPause and onStop, so it is null
     * whenever the screen is not in the foreground.
     */
    public static CurAccPhoneActivity activeInstance = null;
    /**
     * Panel whose numbers are shown, read from the panelName extra in onCreate; it is the key for
     * every AccountDb read and write here and is passed back when leaving the screen.
     */
    String panelName = null;
    /**
     * Created in onCreate with the progress text, shown when a send starts and dismissed in
     * handleSaveResult.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Set to 1 by sendSms when a send starts, and back to -1 by handleSaveResult. While it is 1,
     * sendSms only shows the "wait" toast.
     */
    public static int smsSentState = -1;
    /**
     * Action the next send is for: btn_cloudClick sets it to 1 just before calling sendSms, and
     * handleSaveResult sets it back to -1. While it is -1, sendSms shows the wait toast instead of
     * sending.
     */
    public static int smsAction = -1;

    /**
     * Sends only when smsAction has been set and no send is marked in progress. Otherwise it shows
     * a "wait" toast. Any exception is printed and reported as a failed send.
     */
    public void sendSms (String phoneNumber, String message, Context applicationContext)
    {
        // Declared outside the try so the catch can unregister it if registration succeeded and a
        // later step threw.
        CurAccPhoneSentReceiver broadCastReceiverSent = null;
        try
        {
            if (smsSentState == -1 && smsAction != -1)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                // Set before sending, so any tap until the result arrives gets the wait toast; if
                // a later step throws, the catch resets it through handleSaveResult.
                smsSentState = 1;

                Intent sentIntent = new Intent("SMS_SENT");
                // Request code 0 and flags 0 on a fixed action string; the platform broadcasts
                // this intent once the radio reports the send, and the receiver below listens for
                // the same action.
                PendingIntent sentPI = PendingIntent.getBroadcast(applicationContext, 0, sentIntent, 0);

                // A new receiver, constructed with this activity, is registered for each send
                // under the same SMS_SENT action as the pending intent.
                broadCastReceiverSent = new CurAccPhoneSentReceiver(this);
                registerReceiver(broadCastReceiverSent, new IntentFilter("SMS_SENT"));

                // A null service center means the default is used; a null delivery intent means
                // only the sent status is reported, not delivery.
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
            // Reporting -1 runs the failure branch, which shows the fail toast, dismisses the
            // dialog and frees both flags so the user can try again.
            handleSaveResult(-1);
        }
    }

    /**
     * Applies the outcome of a send: 1 means success and any other value is treated as failure. On
     * success it reads the eight fields as they are now, rewrites each leading '8', and stores the
     * numbers in field order under panelName. Both branches restore focusability, show a toast,
     * dismiss the dialog and reset smsSentState and smsAction to -1.
     */
    public void handleSaveResult(int result)
    {
        if (result == 1)
        {
            EditText person1 = (EditText)findViewById(R.id.editPerson1);
            EditText person2 = (EditText)findViewById(R.id.editPerson2);
            EditText person3 = (EditText)findViewById(R.id.editPerson3);
            EditText person4 = (EditText)findViewById(R.id.editPerson4);
            EditText person5 = (EditText)findViewById(R.id.editPerson5);
            EditText person6 = (EditText)findViewById(R.id.editPerson6);
            EditText person7 = (EditText)findViewById(R.id.editPerson7);
            EditText person8 = (EditText)findViewById(R.id.editPerson8);

            List<String> phoneList = new ArrayList<String>();
            String phone1 = person1.getText().toString();
            String phone2 = person2.getText().toString();
            String phone3 = person3.getText().toString();
            String phone4 = person4.getText().toString();
            String phone5 = person5.getText().toString();
            String phone6 = person6.getText().toString();
            String phone7 = person7.getText().toString();
            String phone8 = person8.getText().toString();

            // Numbers starting with the local '8' prefix are stored with '+7' instead
            if (phone1.length() > 0 && phone1.charAt(0) == '8')
            {
                // Example: "8123" becomes "+7123", because the loop copies every character after
                // index 0. The length check skips an empty field, and a field that does not start
                // with '8' is stored unchanged.
                String correctedPhone = "+7";
                for (int i = 1; i < phone1.length(); i++)
                {
                    correctedPhone += phone1.charAt(i);
                }

                phone1 = correctedPhone;
            }

            // The same rewrite is repeated for each remaining field in its own block, so changing
            // the rule means editing all eight blocks.
            if (phone2.length() > 0 && phone2.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone2.length(); i++)
                {
                    correctedPhone += phone2.charAt(i);
                }

                phone2 = correctedPhone;
            }

            if (phone3.length() > 0 && phone3.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone3.length(); i++)
                {
                    correctedPhone += phone3.charAt(i);
                }

                phone3 = correctedPhone;
            }

            if (phone4.length() > 0 && phone4.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone4.length(); i++)
                {
                    correctedPhone += phone4.charAt(i);
                }

                phone4 = correctedPhone;
            }

            if (phone5.length() > 0 && phone5.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone5.length(); i++)
                {
                    correctedPhone += phone5.charAt(i);
                }

                phone5 = correctedPhone;
            }

            if (phone6.length() > 0 && phone6.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone6.length(); i++)
                {
                    correctedPhone += phone6.charAt(i);
                }

                phone6 = correctedPhone;
            }

            if (phone7.length() > 0 && phone7.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone7.length(); i++)
                {
                    correctedPhone += phone7.charAt(i);
                }

                phone7 = correctedPhone;
            }

            if (phone8.length() > 0 && phone8.charAt(0) == '8')
            {
                String correctedPhone = "+7";
                for (int i = 1; i < phone8.length(); i++)
                {
                    correctedPhone += phone8.charAt(i);
                }

                phone8 = correctedPhone;
            }

            // Indexes 0 to 7 follow fields 1 to 8, the same order that loadPhones reads back with
            // get(0) to get(7).
            phoneList.add(phone1);
            phoneList.add(phone2);
            phoneList.add(phone3);
            phoneList.add(phone4);
            phoneList.add(phone5);
            phoneList.add(phone6);
            phoneList.add(phone7);
            phoneList.add(phone8);

            // Reached only after a send is reported successful; the '8' rewrite is applied here to
            // the stored list, not to the SMS text that btn_cloudClick sent.
            AccountDb.getInstance(this).setSmsPhones(phoneList, panelName);
            resetFocus();
            MainActivity.showToast(this, getResources().getString(R.string.changePhonesSuccess), Toast.LENGTH_LONG);
        }
        else
        {
            resetFocus();
            MainActivity.showToast(this, getResources().getString(R.string.changePhonesFail), Toast.LENGTH_LONG);
        }

        // Runs on both branches, so the dialog is dismissed after every result.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // Clearing both flags lets the next btn_cloudClick send again.
        smsSentState = -1;
        smsAction = -1;
    }

    /**
     * Builds the message as smsPrefix, then fields 1 to 3 numbered 1: to 3:, then telPrefix, then
     * fields 4 to 8 numbered 1: to 5:, one per line, using the raw field text. Example with only
     * field 1 set to 8123: the second line is 1:8123, and every other numbered line ends right
     * after its colon.
     */
    public void btn_cloudClick(View view)
    {
        EditText person1 = (EditText)findViewById(R.id.editPerson1);
        EditText person2 = (EditText)findViewById(R.id.editPerson2);
        EditText person3 = (EditText)findViewById(R.id.editPerson3);
        EditText person4 = (EditText)findViewById(R.id.editPerson4);
        EditText person5 = (EditText)findViewById(R.id.editPerson5);
        EditText person6 = (EditText)findViewById(R.id.editPerson6);
        EditText person7 = (EditText)findViewById(R.id.editPerson7);
        EditText person8 = (EditText)findViewById(R.id.editPerson8);

        // The destination is the panel's own number stored for panelName.
        String phoneNumber = AccountDb.getInstance(this).getPanelPhone(panelName);
        String smsText = MainActivity.smsPrefix + "\n" +
                         "1:" +
                         person1.getText().toString() +
                         "\n" +
                         "2:" +
                         person2.getText().toString() +
                         "\n" +
                         "3:" +
                         person3.getText().toString() +
                         "\n" +
                         MainActivity.telPrefix +
                         "\n" +
                         "1:" +
                         person4.getText().toString() +
                         "\n" +
                         "2:" +
                         person5.getText().toString() +
                         "\n" +
                         "3:" +
                         person6.getText().toString() +
                         "\n" +
                         "4:" +
                         person7.getText().toString() +
                         "\n" +
                         "5:" +
                         person8.getText().toString();

        // Must be set before sendSms, which only shows the wait toast while smsAction is -1; if a
        // send is already in progress, this writes the same value 1 again and sendSms still shows
        // the wait toast.
        smsAction = 1;
        sendSms(phoneNumber, smsText, this);
    }

    /**
     * Makes every field focusable, including in touch mode; it is called after loading, after each
     * result and on pause, and it does not change any text.
     */
    public void resetFocus()
    {
        EditText person1 = (EditText)findViewById(R.id.editPerson1);
        EditText person2 = (EditText)findViewById(R.id.editPerson2);
        EditText person3 = (EditText)findViewById(R.id.editPerson3);
        EditText person4 = (EditText)findViewById(R.id.editPerson4);
        EditText person5 = (EditText)findViewById(R.id.editPerson5);
        EditText person6 = (EditText)findViewById(R.id.editPerson6);
        EditText person7 = (EditText)findViewById(R.id.editPerson7);
        EditText person8 = (EditText)findViewById(R.id.editPerson8);

        person1.setFocusableInTouchMode(true);
        person2.setFocusableInTouchMode(true);
        person3.setFocusableInTouchMode(true);
        person4.setFocusableInTouchMode(true);
        person5.setFocusableInTouchMode(true);
        person6.setFocusableInTouchMode(true);
        person7.setFocusableInTouchMode(true);
        person8.setFocusableInTouchMode(true);

        person1.setFocusable(true);
        person2.setFocusable(true);
        person3.setFocusable(true);
        person4.setFocusable(true);
        person5.setFocusable(true);
        person6.setFocusable(true);
        person7.setFocusable(true);
        person8.setFocusable(true);
    }

    /**
     * Expects getSmsPhones to return at least eight entries for panelName, since get would throw
     * on a shorter list. It fills the fields in list order and overwrites any text typed since the
     * last save.
     */
    public void loadPhones()
    {
        List<String> phones = AccountDb.getInstance(this).getSmsPhones(panelName);
        EditText person1 = (EditText)findViewById(R.id.editPerson1);
        EditText person2 = (EditText)findViewById(R.id.editPerson2);
        EditText person3 = (EditText)findViewById(R.id.editPerson3);
        EditText person4 = (EditText)findViewById(R.id.editPerson4);
        EditText person5 = (EditText)findViewById(R.id.editPerson5);
        EditText person6 = (EditText)findViewById(R.id.editPerson6);
        EditText person7 = (EditText)findViewById(R.id.editPerson7);
        EditText person8 = (EditText)findViewById(R.id.editPerson8);

        person1.setText(phones.get(0));
        person2.setText(phones.get(1));
        person3.setText(phones.get(2));
        person4.setText(phones.get(3));
        person5.setText(phones.get(4));
        person6.setText(phones.get(5));
        person7.setText(phones.get(6));
        person8.setText(phones.get(7));
    }

    /**
     * Returns to the settings screen for the same panel and finishes this one, so it is not left
     * on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CurAccSetActivity.class);
        intent.putExtra("panelName", panelName);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curaccphone);
        activeInstance = this;

        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(getResources().getString(R.string.progressDialogText));

        Intent intent = getIntent();
        if (intent != null)
        {
            // loadPhones below needs panelName as its AccountDb key, so it must be read before
            // loadPhones runs.
            panelName = getIntent().getExtras().getString("panelName");
        }

        loadPhones();
        resetFocus();
    }

    /**
     * Consumes the menu key by returning true without calling super; every other key gets the
     * default handling.
     */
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

    /**
     * Clears activeInstance as soon as the screen leaves the foreground; onStop clears it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resetFocus();
        activeInstance = null;
    }

    /**
     * Reloading here means that when the screen returns from the background, the fields show the
     * values from AccountDb and any unsaved edits are replaced.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
        loadPhones();
        resetFocus();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        activeInstance = null;
    }
}
