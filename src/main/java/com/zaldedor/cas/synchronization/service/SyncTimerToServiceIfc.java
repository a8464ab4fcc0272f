package com.zaldedor.cas.synchronization.service;

/**
 * Sync timer calls back handler: Indicate different timer triggered events
 *
 */
interface SyncTimerToServiceIfc  {

	/**
	 * Called when the timer fires, for autosync support
	 */
	public abstract void startSync();
	
}
