package com.zaldedor.cas.sysmsg;

/**
 * Interface observer for observing (obviously): SystemMessageMananger.class for all received messages
 */
public interface SystemMessageObserverIfc {

	/**
	 * All received system messages from the server side
	 * @param key a flag for system message from the server side {@link SystemMessageMananger#KEY_SHOW_MESSAGE_TO_USER}, ...
	 * @param value main parameter for received message
	 */
	 void messageReceived(int key, String value);
}
