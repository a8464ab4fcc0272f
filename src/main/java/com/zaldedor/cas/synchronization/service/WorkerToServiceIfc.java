/*
 * Callbacks through which the sync worker reports progress codes and failures. In SyncService, the
 * shorter overloads send missing args as 0 and missing text as null.
 */
package com.zaldedor.cas.synchronization.service;

import com.zaldedor.cas.log.app.exception.SmopaException;

/**
 * Used by SyncWorker to indicate progress in started task
 *
 */
public interface WorkerToServiceIfc  {
	public void message(int what, int arg1, int arg2, String text);

	public void message(int what, int arg1, int arg2);

	public void message(int what, int arg1);

	public void message(int what, String text);

	public void message(int what);
	
	public void exception(SmopaException e);

}
