/*
 * Receives the sent and delivered status broadcasts built by SmopaSmsManager. It logs their extras
 * and forwards the platform result code to the callback registered under the intent's id.
 */
package com.zaldedor.cas.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

public class SmsSentReciever extends BroadcastReceiver
{
    /**
     * SmopaSmsManager builds its status intents from these same fields, so the actions always
     * match the checks in onReceive.
     */
    public static String SMS_SENT      = "com.mavaince.cas.action.SMS_SENT";
    public static String SMS_DELIVERED = "com.mavaince.cas.action.SMS_DELIVERED";
    
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        // If background initialisation fails, the status is dropped and no callback runs.
        if(CASConf.initSmopaInBackground(context) == false)
            return;
        
        SLog.i(" ---------------------- SMS Receiver: " + intent.getAction() + " -----------------");
        // getResultCode is the value the telephony stack set when it fired the PendingIntent, for
        // example Activity.RESULT_OK when sending succeeded.
        SLog.i("SMS Result code: " + this.getResultCode());
        SLog.i("SMS ID: " + intent.getStringExtra(SentSmsInterface.EXTRA_ID));
        SLog.i("SMS Message: " + intent.getStringExtra(SentSmsInterface.EXTRA_MESSAGE));
        SLog.i("SMS PhoneNumber: " + intent.getStringExtra(SentSmsInterface.EXTRA_PHONENUMBER));
        SLog.i("SMS Time: " + intent.getLongExtra(SentSmsInterface.EXTRA_TIME, 0L));
        
        // Sends without an id, or with an id no one registered, find no callback and are only
        // logged.
        SentSmsInterface callback = SmopaSmsManager.getCallback(intent.getStringExtra(SentSmsInterface.EXTRA_ID));
        
        if(callback == null)
            return;
        
        // Any action other than SMS_SENT is treated as a delivery report.
        if(intent.getAction().equals(SMS_SENT))
            callback.onSmsSent(context, this.getResultCode(), intent);
        else
            callback.onSmsDelivered(context, this.getResultCode(), intent);
    }
}
