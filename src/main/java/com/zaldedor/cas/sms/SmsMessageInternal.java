/*
 * Serializable sender and body pair, so that received SMS can sit in internal storage until the
 * database is usable.
 */
package com.zaldedor.cas.sms;

import java.io.Serializable;

class SmsMessageInternal implements Serializable {

    private static final long serialVersionUID = 5753983670042719235L;

    String sender = null;
    
    String message = null;

}
