/*
 * Sends SMS through the platform SmsManager and attaches status PendingIntents that carry the
 * caller's id, the message, the number and the server time. The sent and delivered broadcasts go
 * to SmsSentReciever, which looks up a callback in the static map filled by register. When a
 * mockup is set, it receives the prepared intents and nothing goes to the radio. A message longer
 * than one SMS is split, and the status intents are attached only to its final part.
 */
package com.zaldedor.cas.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.date.ServerDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmopaSmsManager 
{
    public static final int MAX_SMS_MESSAGE_LENGTH              = 160;
    /**
     * Keyed by the id passed to sendSms. Registering the same id again replaces the earlier
     * callback. Entries stay until unregisterAll, since nothing removes them one at a time.
     */
    private static HashMap<String,SentSmsInterface> callbacks   = new HashMap<String,SentSmsInterface>();
    private static SmopaSmsMockup mockup                        = null;
    /**
     * Gives every send its own request code. PendingIntent matching ignores extras, so with
     * FLAG_UPDATE_CURRENT a reused code and action would overwrite the extras of an earlier send
     * that is still pending.
     */
    private static final AtomicInteger requestCode              = new AtomicInteger();
    
    private SmopaSmsManager()
    {
        
    }
    
    public static void register(final String id, final SentSmsInterface callback)
    {
        SmopaSmsManager.callbacks.put(id, callback);
    }
    
    public static void unregisterAll()
    {
        SmopaSmsManager.callbacks.clear();
    }
    
    
    /**
     * Package-private lookup for SmsSentReciever; an unknown id gives null, and the status is then
     * ignored.
     */
    static SentSmsInterface getCallback(final String id)
    {
        return SmopaSmsManager.callbacks.get(id);
    }
    
    
    /**
     * Setting null switches back to real sending.
     */
    public static void setMockup(SmopaSmsMockup mockup)
    {
        SmopaSmsManager.mockup = mockup;
    }
    
    
    public static void sendSms(final Context context, final String phonenumber, final String message) throws TechnicalException
    {
        // With a null id, the status broadcasts still arrive, but they find a callback only if one
        // was registered under the null key.
        SmopaSmsManager.sendSms(context, phonenumber, message, null);
    }
    
    
    public static void sendSms(final Context context, final String phonenumber, final String message, final String id) throws TechnicalException
    {
        // Checked before anything is built, so no intents or request code are used on a device
        // without telephony.
        if(DeviceInfo.isTelephonySupported() == false)
            throw new TechnicalException("Device doesn't have GSM modem!");
        
        SmsManager manager = SmsManager.getDefault();
        PendingIntent piSend = null;
        PendingIntent piDelivered = null;
        
        Intent sendIntent = new Intent(SmsSentReciever.SMS_SENT);
        Intent deliveryIntert = new Intent(SmsSentReciever.SMS_DELIVERED);
        
        // A single ServerDate is read for both intents, so the sent and delivered statuses carry
        // the same time.
        ServerDate servetDate = new ServerDate();
        
        sendIntent.putExtra(SentSmsInterface.EXTRA_ID, id);
        sendIntent.putExtra(SentSmsInterface.EXTRA_MESSAGE, message);
        sendIntent.putExtra(SentSmsInterface.EXTRA_PHONENUMBER, phonenumber);
        sendIntent.putExtra(SentSmsInterface.EXTRA_TIME, servetDate.getTime());
        
        deliveryIntert.putExtra(SentSmsInterface.EXTRA_ID, id);
        deliveryIntert.putExtra(SentSmsInterface.EXTRA_MESSAGE, message);
        deliveryIntert.putExtra(SentSmsInterface.EXTRA_PHONENUMBER, phonenumber);
        deliveryIntert.putExtra(SentSmsInterface.EXTRA_TIME, servetDate.getTime());
        
        // Both PendingIntents share this code and still stay distinct, because their actions
        // differ.
        int code = SmopaSmsManager.requestCode.incrementAndGet();
        piSend = PendingIntent.getBroadcast(context, code, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        piDelivered = PendingIntent.getBroadcast(context, code, deliveryIntert, PendingIntent.FLAG_UPDATE_CURRENT);
        
        
        SLog.i("SMS mockup: " + SmopaSmsManager.mockup);
        
        // The mockup gets fully built PendingIntents, so a test can fire them itself and drive
        // SmsSentReciever and the registered callbacks.
        if(SmopaSmsManager.mockup != null)
        {
            SmopaSmsManager.mockup.onSmsSend(context, phonenumber, message, id, piSend, piDelivered);
            return;
        }
        
        // divideMessage splits by the carrier's size limits; for example, a 200-character
        // plain-text message usually gives two parts and goes through the multipart branch.
        ArrayList<String> messagelist = manager.divideMessage(message);  
        
        if(messagelist.size() > 1)
        {
            ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>(messagelist.size());
            ArrayList<PendingIntent> deliveryIndents = new ArrayList<PendingIntent>(messagelist.size());
            
            // only the last part carries the status intents
            for(int i = 0 ; i < messagelist.size() - 1 ; i++)
            {
                sendIntents.add(null);
                deliveryIndents.add(null);
            }
            
            // With three parts the lists become [null, null, piSend] and [null, null,
            // piDelivered], so each callback method runs at most once per message.
            sendIntents.add(piSend);
            deliveryIndents.add(piDelivered);
            
            manager.sendMultipartTextMessage(phonenumber, null, messagelist, sendIntents, deliveryIndents); 
        }
        else
        {
            // A message that fits in one part is sent directly, with both status intents.
            manager.sendTextMessage(phonenumber, null, message, piSend, piDelivered);
        }
        
    }
    
    /**
     * Test hook that stands in for the radio; sendSms returns right after calling it.
     */
    public static interface SmopaSmsMockup
    {
        public void onSmsSend(final Context context, final String phonenumber, final String message, final String id,
                              PendingIntent piSend, PendingIntent piDelivered);
    }
}
