package com.zaldedor.cas.synchronization;

/**
 * Interface for handling synchronization progress information.
 * Implementing classes should use it as a callbacks of 
 * {@link CustomSyncWorker} object provided by 
 * {@link CustomSyncWorker#registerSyncProgressActivity(ISyncProgressActivity)}
 * method. 
 * 
 * @see CustomSyncWorker
 * @see CustomSyncWorker#registerSyncProgressActivity(ISyncProgressActivity)
 *
 */
public interface ISyncProgressActivity {
	
	/**
	 * This method is called when synchronization findings without free space, etc. 
	 * 
	 * @param reqSize the space needed to free up amount of storage space
	 * @param batLevel the level of battery required to work properly
	 */
	void showRequrementDialog(long reqSize, int batLevel);
	
	/**
	 * Called when synchronization task timeout.
	 */
	void onCustomSyncWorkerTimeout();
	
	/**
	 * This method send message to the calling Activity
	 * 
	 * @param arg
	 *            message
	 */
	void onCustomSyncWorkerMsg(final int arg);
}
