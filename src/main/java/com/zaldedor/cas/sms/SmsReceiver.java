/*
 * Handles incoming SMS broadcasts. It splits the PDUs into messages from the configured server
 * number and all others. The broadcast is aborted only when every part came from the server, so
 * other apps still receive ordinary SMS. Server messages become CasSmsNotification rows, and a
 * one-shot service binding then asks the sync service to process system messages. If the app is
 * not initialised or an insert fails, the messages are appended to internal storage under
 * SMS_RECIEVER_KEY. SmsRecieverAction later saves them and re-broadcasts with
 * EXTRA_START_SYNC_ONLY, which makes this receiver only bind the service.
 */
package com.zaldedor.cas.sms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.internal.CasSmsNotification;
import com.zaldedor.cas.synchronization.service.ServiceBinder;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.sdcard.InternalDataManager;

import java.util.ArrayList;

public class SmsReceiver extends BroadcastReceiver
{
    public static final String SMSID            = "smsid";
    public static final String SMS_SENDER       = "smopa.sms.sender";
    /**
     * When true, onReceive skips all SMS parsing and only binds the sync service.
     */
    public static final String EXTRA_START_SYNC_ONLY    = "sync_only";

    private static final String TAG             = "smopa.SmsReceiver";
    public static final String SMS_RECIEVER_KEY = "cas_sms_reciever_key";
    
    /**
     * One-shot binding: on connect it sends START_SYSTEMMESSAGE and unbinds at once, so replies
     * from the service are never awaited, and onMsgFromService ignores them.
     */
    private ServiceBinder binder = new ServiceBinder()
    {

        @Override
        public void onMsgFromService(final Message msg)
        {
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            super.onServiceConnected(className, service);
            this.sendMsgToService(SyncMessage.START_SYSTEMMESSAGE, 0, 0, null);
            this.unregisterService();
        }
    };
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if(intent == null)
            return;

        // Intents carrying SMS_SENDER are dropped before any initialisation takes place.
        if(intent.hasExtra(SmsReceiver.SMS_SENDER) == true)
            return;


        // Runs before the sync-only branch, so both paths start from an initialised app; the
        // result decides below whether messages go to the database or to internal storage.
        boolean smopaworking = CASConf.initSmopaInBackground(context);
        SmopaNotificationManager.getInst().init(context);
        
        if(intent.getBooleanExtra(SmsReceiver.EXTRA_START_SYNC_ONLY, false) == true)
        {
            SLog.i("Starting only sync service for smses");
            this.binder.bindService(context);
            
            return;
        }

        try
        {
            Log.i(TAG, "onRecieve: " + intent.toString());
            ArrayList<SmsMessageInternal> systemMessages = new ArrayList<SmsMessageInternal>();
            ArrayList<byte[]>otherMessages = new ArrayList<byte[]>();

            findSystemMessages(intent, systemMessages, otherMessages);
            
            // A batch with no server messages is left entirely untouched for the other receivers.
            if(systemMessages.size() > 0)
            {
                // abortBroadcast keeps lower-priority receivers from seeing the ordered SMS
                // broadcast, so it is used only when nothing in the batch is meant for the user.
                if(otherMessages.size() == 0)
                    this.abortBroadcast();
                else
                {
                    SLog.n("SMS broadcast wasn't aborted due to there are other messages then SystemMessages.");
                }
                
                if(smopaworking == true)
                {
                    int[] ids = saveSmsToDatabase(systemMessages);
                    
                    // A null result means an insert threw, so the messages are kept in internal
                    // storage instead and the service is not started.
                    if( ids == null)
                        saveSmsToInternalMemory(context, systemMessages);
                    else
                    {
                        SLog.i("Process Messages");
                        this.binder.bindService(context);
                    }
                }
                else
                {
                    saveSmsToInternalMemory(context, systemMessages);
                }

            }
            
        }
        finally
        {
            // Closes the log on every path through the try, including when an exception escapes;
            // the sync-only path returns before the try.
            SLog.close();
        }                
    }

    private void findSystemMessages(final Intent intent, final ArrayList<SmsMessageInternal> systemMessages, final ArrayList<byte[]> otherMessages)
    {
        // The SMS_RECEIVED extras hold a "pdus" array with one raw PDU for each received part.
        Bundle bundle = intent.getExtras();

        if(bundle != null)
        {
            //cast to array for access
            Object[] pdus = (Object[]) bundle.get("pdus");

            for(int i = 0 ; i < pdus.length ; i++)
            {
            	byte[] pdu = (byte[]) pdus[i];
            	
                SmsMessage msg = SmsMessage.createFromPdu(pdu);
                // a PDU that cannot be parsed gives null: it is left to the other receivers
                if(msg == null)
                {
                    otherMessages.add(pdu);
                    continue;
                }
                boolean fromServer = false;
                Throwable cannotDetermine = null;

                // Any throwable from the server check, such as a failing configuration lookup, is
                // recorded rather than propagated, so the remaining PDUs are still processed.
                try
                {
                    fromServer = this.checkIfSenderIsSmopaServer(msg);
                }
                catch(Throwable e)
                {
                    cannotDetermine = e;
                }
                
                
                // When the sender cannot be classified, the message is added both for the sync
                // service to check and to the list passed on, so the user still sees it.
                if( cannotDetermine != null )
                {
                    SmsMessageInternal smsMessage = new SmsMessageInternal();
                    smsMessage.sender  = msg.getOriginatingAddress();
                    smsMessage.message = msg.getMessageBody();
                    
                    systemMessages.add( smsMessage );
                    otherMessages.add( pdu );
                    SLog.w( "We cannot determine if server is sender. We are showing message for user and puting to check by sync service." );  
                }
                 
                // This is the most recently collected message, which a following server part may
                // extend.
                SmsMessageInternal last = systemMessages.isEmpty() ? null : systemMessages.get(systemMessages.size() - 1);
                
                // the parts of a long SMS come in one broadcast: they make one message
                if( fromServer == true && last != null && msg.getOriginatingAddress().equals(last.sender) )
                {
                    // Any server part whose sender matches the last collected entry is appended:
                    // for example, parts "ABC" and "DEF" from the server become one message
                    // "ABCDEF".
                    last.message += msg.getMessageBody();
                }
                else if( fromServer == true )
                {
                    SmsMessageInternal smsMessage = new SmsMessageInternal();
                    smsMessage.sender  = msg.getOriginatingAddress();
                    smsMessage.message = msg.getMessageBody();
                    
                    systemMessages.add( smsMessage );
                    SLog.n("Recieved SMS message is from Smopa Server Txt: " + msg.getMessageBody() + " sender: " + msg.getOriginatingAddress());
                }
                else
                {
                    otherMessages.add(pdu);
                    SLog.i("Recieved SMS message is not from Smopa Server Txt: " + msg.getMessageBody() + " sender: " + msg.getOriginatingAddress());
                }
            }
        }
    }
    


     /**
      * Inserts the messages in list order and returns their ids in the same order; an empty list
      * gives an empty array. Any throwable is logged and gives null. Package-private so that
      * SmsRecieverAction can reuse it.
      */
     static int[] saveSmsToDatabase(final ArrayList<SmsMessageInternal> list)
    {
        
        try
        {
            int[] msgIDs = new int[list.size()];
            
            for(int i = 0 ; i < list.size(); i++)
            {
                SmsMessageInternal msg = list.get(i);
                // Each row is stamped with the server time at saving, so messages replayed from
                // internal storage carry the replay time, not the time they were received.
                CasSmsNotification newSms = new CasSmsNotification(msg.sender, msg.message, new ServerDate());
                
                CASConf.getDbHelper().getSimpleDao(CasSmsNotification.class).create(newSms);
                
                msgIDs[i] = newSms.getId();
            }
            
            return msgIDs;
        }
        catch (Throwable e) 
        {
            SLog.e(e);
        }
        
        return null;
    }
    
    /**
     * Appends to any list already stored under the key and rewrites it; when nothing is stored
     * yet, the given list itself is saved.
     */
    private void saveSmsToInternalMemory(Context context, ArrayList<SmsMessageInternal> list)
    {
        ArrayList<SmsMessageInternal> internalList = (ArrayList<SmsMessageInternal>)InternalDataManager.loadData(context, SMS_RECIEVER_KEY);

        if(internalList != null)
            internalList.addAll(list);
        else
            internalList = list;

        InternalDataManager.saveData(context, SMS_RECIEVER_KEY, internalList);
    }

    private boolean checkIfSenderIsSmopaServer(SmsMessage msg)
    {
        // A message without an originating address is never treated as coming from the server.
        if(msg.getOriginatingAddress() == null)
            return false;

        SLog.i("Sent from: " + msg.getOriginatingAddress()  );
        return isServerNumber(msg.getOriginatingAddress());
    }

    /** Whether the number is the server's own; the stored SMS are checked the same way. */
    public static boolean isServerNumber(String from)
    {
        // For example, a setting of "123" matches "123" and "+123", but a setting of "+123"
        // matches only "+123".
        String server = SConf.getString("SERVER_MOBILENUMBER");
        // the network gives the number with its leading '+', the setting may have it or not
        return server.equals(from) || ("+" + server).equals(from);
    }
}
