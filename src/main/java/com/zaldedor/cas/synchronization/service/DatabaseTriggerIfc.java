/*
 * Declares a single no-argument callback, transactionSignal, for implementers to provide.
 */
package com.zaldedor.cas.synchronization.service;

public interface DatabaseTriggerIfc {

	public void transactionSignal();

}
