package com.zaldedor.cas.sysmsg;

/**
 * Unlike the filter, this gets the sent time and the value too; returning false falls through to
 * the global default handler.
 */
public interface SystemMessageHandlerIfc
{
    /**
     * Interface for implementing default handling of received system messages
     *
     * @param key       - kind of system message, {@link SystemMessageMananger#KEY_SHOW_MESSAGE_TO_USER}, ...
     * @param timestamp - time the server sent the message, in milliseconds
     * @param value     - main parameter of the message
     * @return <p/>
     * true  - message was handled by custom message handler, should NOT be handled by default
     * false - no default handler is defined, message should be handled by global default handler
     */
    boolean handleMessage(int key, long timestamp, String value);
}
