package com.zaldedor.cas.synchronization;

import android.content.Context;

import com.zaldedor.cas.log.app.SLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class SynchronizationManager {
	private static CustomSyncWorker mCustomSyncWorkInstance;
	private static Class<? extends CustomSyncWorker> mCustomSyncWorkerClass = null;
	private static HashMap<Integer, SyncServiceAction> syncServiceActions = new HashMap<Integer, SyncServiceAction>();

	/**
	 * Set clazz that implement {@link CustomSyncWorker}. Later on any
	 * synchronization this class will be loaded with engine to perform
	 * synchronization
	 * 
	 * @param clazz
	 */
	public static void setCustomSyncWorker(
			Class<? extends CustomSyncWorker> clazz) {
		mCustomSyncWorkerClass = clazz;
	}

	// returns the shared sync worker, creating it on first use
	public static CustomSyncWorker getCustomSyncWorker(Context appContext) {
		if (mCustomSyncWorkInstance == null) {
			if (mCustomSyncWorkerClass == null) {
				mCustomSyncWorkInstance = new CustomSyncWorker(
						appContext.getApplicationContext()) {
				};
			} else {
				try {
					// getConstructor finds only a public constructor taking a Context. Any failure
					// here is logged, and the default worker below is used instead.
					Constructor<? extends CustomSyncWorker> co = mCustomSyncWorkerClass
							.getConstructor(Context.class);
					mCustomSyncWorkInstance = co.newInstance(appContext
							.getApplicationContext());
				} catch (Exception e) {
					SLog.c("Connot init SyncWork interface, Cannot create constructor for ASyncWork",
							e);
				}
				if (mCustomSyncWorkInstance == null) {
					mCustomSyncWorkInstance = new CustomSyncWorker(
							appContext.getApplicationContext()) {
					};
				}
			}
		}
		return mCustomSyncWorkInstance;
	}

	/**
	 * If want to register your own implementation for service use this, see
	 * {@link SyncServiceAction}
	 * 
	 * @param syncMessageID
	 *            the identification of action
	 * @param action
	 *            the action that will be executed when SyncWorker standing on
	 *            appropriate stage
	 */
	public static void registerSyncServiceAction(int syncMessageID,
			SyncServiceAction action) {
		// Ids up to and including 1000 are rejected. Registering an id again replaces the earlier
		// action.
		if (syncMessageID <= 1000) {
			throw new IllegalArgumentException(
					"SyncMessageID has to be above 1000. Now it is: "
							+ syncMessageID);
		}

		if (action == null) {
			throw new IllegalArgumentException("Action cannot be null");
		}

		// The map itself is the lock for every read and write, so registration and lookup can run
		// on different threads.
		synchronized (syncServiceActions) {
			syncServiceActions.put(syncMessageID, action);
		}
	}

	/**
	 * Returns null for an id that has not been registered.
	 */
	static SyncServiceAction getSyncServiceAction(int syncMessageID) {
		SyncServiceAction action;
		synchronized (syncServiceActions) {
			action = syncServiceActions.get(syncMessageID);
		}
		return action;
	}
}
