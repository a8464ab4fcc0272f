package com.zaldedor.cas.sysmsg;

/**
 * Decides from the message key alone; the value is not passed.
 */
public interface SystemMessageFilterIfc
{
    /**
     * Interface for implementing filtering of received system messages
     *
     * @param key - kind of system message, {@link SystemMessageMananger#KEY_SHOW_MESSAGE_TO_USER}, ...
     * @return - true if client application wants to block processing of this message
     */
    boolean blockMessage(int key);
}
