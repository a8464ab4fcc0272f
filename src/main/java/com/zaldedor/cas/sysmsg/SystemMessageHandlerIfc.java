package com.zaldedor.cas.sysmsg;

/**
 * Unlike the filter, this gets arg1 as a long plus debug text; returning false falls through to
 * the global default handler.
 */
public interface SystemMessageHandlerIfc
{
    /**
     * Interface for implementing default handling of received system messages
     *
     * @param what         - message ID, as specified in SyncMessage
     * @param arg1         - first argument for handling the event
     * @param debugMessage - message description, for debugging purposes
     * @return <p/>
     * true  - message was handled by custom message handler, should NOT be handled by default
     * false - no default handler is defined, message should be handled by global default handler
     */
    boolean handleMessage(int what, long arg1, String debugMessage);
}
