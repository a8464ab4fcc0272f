/*
 * Callback contract for the status of an outgoing SMS, together with the extra keys
 * SmopaSmsManager puts on both status intents; SmsSentReciever calls one method per status
 * broadcast and passes the broadcast's result code.
 */
package com.zaldedor.cas.sms;

import android.content.Context;
import android.content.Intent;

public interface SentSmsInterface 
{
    public static final String EXTRA_ID             = "id";
    public static final String EXTRA_MESSAGE        = "message";
    public static final String EXTRA_PHONENUMBER    = "destination_address";
    public static final String EXTRA_TIME           = "time";
    
    public void onSmsSent(final Context context, int resultCode, final Intent intent);
    
    public void onSmsDelivered(final Context context, int resultCode, final Intent intent);
}
