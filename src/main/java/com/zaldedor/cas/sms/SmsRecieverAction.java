/*
 * Replays SMS saved to internal storage. It inserts them into the database, then broadcasts to
 * SmsReceiver with EXTRA_START_SYNC_ONLY so that the receiver only starts the sync service. The
 * broadcast is sent even when saveSmsToDatabase returns null.
 */
package com.zaldedor.cas.sms;

import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.utils.sdcard.InternalDataAction;

import java.util.ArrayList;

public class SmsRecieverAction implements InternalDataAction
{
    @Override
    public void onInternalDataFound(Context context, String key, Object data)
    {
        ArrayList<SmsMessageInternal> internalList = (ArrayList<SmsMessageInternal>)data;
        SmsReceiver.saveSmsToDatabase(internalList);
        
        Intent intent = new Intent(context, SmsReceiver.class);
        intent.putExtra(SmsReceiver.EXTRA_START_SYNC_ONLY, true);
        
        context.sendBroadcast(intent);
        
    }
}
