/*
 * Holds no state, so every instance behaves the same.
 */
package com.sewoo.request.android;

/**
 * Stand-in for the Sewoo printer SDK's response reader thread (the SDK is not served). The
 * printer stand-in answers at once, so there are no responses to wait for and run() ends
 * immediately.
 */
public class RequestHandler implements Runnable {

	@Override
	public void run() {
	}
}
