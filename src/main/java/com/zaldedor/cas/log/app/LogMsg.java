/*
 * An immutable pair of a log code and a user-facing message, both fixed at construction and only
 * read afterwards.
 */
package com.zaldedor.cas.log.app;

/**
 * The log code and the message for the user that a logger gives an entry.
 */
public class LogMsg {

    private final int errorCode;
    private final String userMsg;

    public LogMsg(int errorCode, String userMsg) {
        this.errorCode = errorCode;
        this.userMsg = userMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getUserMsg() {
        return userMsg;
    }
}
