package com.zaldedor.cas.sysmsg;

/**
 * Decides from the message ID alone; no arguments or text are passed.
 */
public interface SystemMessageFilterIfc
{
    /**
     * Interface for implementing filtering of received system messages
     *
     * @param what - message ID, as specified in SyncMessage
     * @return - true if client application wants to block processing of this message
     */
    boolean blockMessage(int what);
}
