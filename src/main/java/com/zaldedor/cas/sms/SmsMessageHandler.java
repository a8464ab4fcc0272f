/*
 * Contract for code that processes a received SMS from a sender and reports whether it consumed
 * the message.
 */
package com.zaldedor.cas.sms;

import android.content.Context;

public interface SmsMessageHandler 
{
    /**
     * 
     * @param context
     * @param sender
     * @param message
     * @return true if message was handeled
     */
    public boolean handleMessage(Context context, String sender, String message);
}
