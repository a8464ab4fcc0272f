package com.zaldedor.cas.synchronization;

import android.content.Context;

import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.interfaces.SftpManager;

/**
 * This is interface that can be used to included custom action in synchronization
 * service.
 * Using this interface in combination with 
 * {@link SynchronizationManager#registerSyncServiceAction(int, SyncServiceAction)}
 * allow you to insert invocation of some of your method.
 * <p>
 * Message ids used for registration have to be above 1000.
 * <p>
 * Example:
 * SynchronizationManager.registerSyncServiceAction(1001, new SyncServiceAction(){
 * 		
 * 		@Override
 * 		public void onExecute(Context context, SyncRequest syncRequest, 
 * 			RestManager restM, SftpManager sftpManger, 
 * 			WorkerToServiceIfc serviceMessanger, SyncWorker syncWorker) throws SmopaException{
 * 				
 * 		}
 * 
 * }
 *  
 * @see SynchronizationManager
 *
 */
public interface SyncServiceAction {

	/**
	 * Action to be executed when SyncWorker reaches proper point of synchronisation.
	 * 
	 * This should be as fast as possible.
	 * @param context the application context
	 * @param syncRequest a request
	 * @param restM the manager for synchronization via http
	 * @param sftpManger the manager for synchronization via file manager (ftp, sftp)
	 * @param serviceMessanger
	 * @param syncWorker a synchronization worker 
	 * @throws SmopaException if any fatal exception occurs
	 */
	void onExecute(Context context, SyncRequest syncRequest, RestManager restM,
			SftpManager sftpManger, WorkerToServiceIfc serviceMessanger,
			SyncWorker syncWorker) throws SmopaException;

}
