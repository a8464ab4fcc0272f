/*
 * settings and timeout are ignored, and any non-empty name opens a port. SENT gathers the writes
 * of every port, and nothing here resets it.
 */
package com.zaldedor.cas.print.sms200driver;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Star Micronics port SDK (not served). No device is driven: the bytes written
 * to a port are kept in SENT, and the name of the last port opened in PORT_NAME, so a run or
 * test can read back what reached the printer. A released port refuses further writes.
 */
public class StarIOPort {

	public static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

	public static String PORT_NAME = null;

	private boolean open = true;

	private StarIOPort() {
	}

	public static StarIOPort getPort(String portName, String settings, int timeout)
			throws StarIOPortException {
		if (portName == null || portName.length() == 0) {
			throw new StarIOPortException("No port name");
		}
		PORT_NAME = portName;
		return new StarIOPort();
	}

	public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
		if (!open) {
			throw new StarIOPortException("Port is released");
		}
		synchronized (SENT) {
			SENT.write(data, offset, size);
		}
	}

	public static void releasePort(StarIOPort port) throws StarIOPortException {
		port.open = false;
	}
}
