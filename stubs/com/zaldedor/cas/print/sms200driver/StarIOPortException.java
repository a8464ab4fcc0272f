/*
 * Carries a message only, with no cause.
 */
package com.zaldedor.cas.print.sms200driver;

/**
 * Stand-in for the Star Micronics port SDK's error (the SDK is not served): raised when the port
 * cannot be opened or written.
 */
public class StarIOPortException extends Exception {

	private static final long serialVersionUID = 1L;

	public StarIOPortException(String message) {
		super(message);
	}
}
