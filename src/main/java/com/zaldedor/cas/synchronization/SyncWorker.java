/*
 * Runs as a worker thread that takes SyncRequest objects from a blocking queue and dispatches each
 * by request type. The jobs are full synchronization, blacklist-only sync, provisioning,
 * license-only sync, timestamp refresh, connection test, user registration and system-message
 * registration. Results go back to the service as SyncMessage codes and exceptions through
 * WorkerToServiceIfc. A full sync first refreshes the request from settings, picks a server and
 * measures the server time offset. It then exchanges system information, binaries, core and master
 * tables, logs and a batch file, and records the server start time as the user's last-sync date.
 * The syncRequest field holds the request in progress and is shared by every step, including the
 * error handlers.
 */
package com.zaldedor.cas.synchronization;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseCheckoutReply;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.DeviceIsAlreadyProvisionedException;
import com.zaldedor.cas.log.app.exception.DeviceIsNotProperlyProvisionedException;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.CasBinaryDaoIfc;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.dao.VersionDaoImpl;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasConfiguration;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.orm.entity.virtual.BlacklistedDevice;
import com.zaldedor.cas.orm.entity.virtual.BlacklistedUser;
import com.zaldedor.cas.orm.entity.virtual.SoftwareVersion;
import com.zaldedor.cas.orm.entity.virtual.TransactionLog;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.security.code.TramperDetector;
import com.zaldedor.cas.security.db.DatabaseEncryptionManager;
import com.zaldedor.cas.security.timechangeprotection.DeviceTimestampChangeProtectionReceiver;
import com.zaldedor.cas.synchronization.batch.BatchManager;
import com.zaldedor.cas.synchronization.mapper.BlacklistedDeviceMapper;
import com.zaldedor.cas.synchronization.mapper.BlacklistedUserMapper;
import com.zaldedor.cas.synchronization.mapper.CacSystemMessageMapper;
import com.zaldedor.cas.synchronization.mapper.CasUserMapper;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.mapper.SoftwareVersionMapper;
import com.zaldedor.cas.synchronization.mapping.AbstractServerToDeviceMapper;
import com.zaldedor.cas.synchronization.rest.ProvisioningManager;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.sysmsg.SystemMessageFilterIfc;
import com.zaldedor.cas.sysmsg.SystemMessageHandlerIfc;
import com.zaldedor.cas.sysmsg.SystemMessageMananger;
import com.zaldedor.cas.sysmsg.SystemMessageObserverIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.InternetUtils;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.XmlMatch;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.date.SmopaDateFormat;
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.cas.utils.scheduler.SchedulerManager;
import com.zaldedor.cas.utils.update.UpdateManager;
import com.zaldedor.cas.utils.update.UpdateMetaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements Runnable so that run() can drive the queue loop on its own thread; every method below
 * works on the request that run() last took from the queue.
 */
public class SyncWorker implements Runnable {

	/**
	 * Hooks obtained from SynchronizationManager; run() calls onCreate, onPreSync, onPostSync,
	 * onFinish and onBlacklistedSync around the standard flow, and a false return from a pre or
	 * post hook aborts with SYNC_FAILED.
	 */
	private CustomSyncWorker mCustomSyncWorker = null;
	/**
	 * Shared with the producer; run() blocks on take() for the next request, and isForceQuit()
	 * peeks at its head without removing it.
	 */
	private LinkedBlockingQueue<SyncRequest> syncRequestQ;
	public WorkerToServiceIfc serviceMessanger;
	private RestManager restM;
	private BatchManager batchM;

	/**
	 * Set by run() before each dispatch and read by nearly every method, so the error handlers in
	 * run() report the request type of the job that failed.
	 */
	private SyncRequest syncRequest;
	private SftpManager sftpManger;
	private CasBinaryDaoIfc<CasBinary> binDao;

	/**
	 * Static, so getIsSynronizing() can report it to other code; the sync branches set it to true
	 * on entry, and each exit path of those branches, normal or exceptional, sets it back to
	 * false.
	 */
	private static Boolean isSynronizing = false;
	/**
	 * Three states: null after resetLastSyncSuccessed() or before any full sync, true after a full
	 * or custom-action sync ends normally, false when the full sync flow throws.
	 */
	private static Boolean isLasSyncSuccessed = null;

	/**
	 * Used for log output and for the LAST_SYNCHRONISED_DATE setting written by updateOnSuccess
	 * and updateAdminOnSuccess.
	 */
	private static SmopaDateFormat sdf = new SmopaDateFormat("yyyy MM dd HH:mm:ss");
	private static SmopaDateFormat sdf2 = new SmopaDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Stays null if the PowerManager lookup fails; every later use sits in a catch of Throwable,
	 * so a null lock only produces a warning.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private Context mAppContext;

	/**
	 * Decides whether startSynchronization calls logFileSync; changeLogFile() toggles it for all
	 * instances.
	 */
	private static boolean logFile = true;

	private static boolean smsTest = false;

	/**
	 * Builds the REST, batch and SFTP helpers once for the lifetime of the worker; the DAOs and
	 * managers are built from getHelper(), which reads the helper from CASConf, and not from the
	 * dbHelper argument.
	 */
	public SyncWorker(LinkedBlockingQueue<SyncRequest> syncRequestQ,
			DatabaseHelper dbHelper, WorkerToServiceIfc serviceMessanger,
			Context appContext) {
		mAppContext = appContext;
		this.syncRequestQ = syncRequestQ;
		this.serviceMessanger = serviceMessanger;
		sftpManger = SftpManager.newInstance();
		restM = new RestManager(appContext, getHelper(), serviceMessanger);
		batchM = new BatchManager(getHelper(), serviceMessanger, sftpManger);
		binDao = getHelper().getBinaryDao();
		mCustomSyncWorker = SynchronizationManager.getCustomSyncWorker(appContext);
		// Gives the static system message manager the same messenger, so messages it handles
		// report through the same channel as this worker.
		SystemMessageMananger.setWorkerToServiceIfc(serviceMessanger);
		
		
		try {
			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			// The lock is only created here; it is acquired in the standard full-sync branch and
			// released after every request in run().
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Smopa Wake Lock Tag");
		} catch (Throwable t) {
			SLog.w("Cannot access to Android Power Manager. Check if you have permission: android.permission.WAKE_LOCK enabled", t);
		}
	}

	@Override
	public void run() {
		// Handles one request per pass until an END request arrives, then leaves the loop and
		// calls onDestroy().
		while (true) {
			try {
				syncRequest = syncRequestQ.take();

				// END is checked before the switch so it never reaches the default branch, which
				// would otherwise start a full sync.
				if (syncRequest.getReqType() == SyncMessage.END) {
					
					// A new Throwable is passed only so that the log records the current stack
					// trace.
					SLog.d("SynMessage.END",new Throwable());
					break;
				}

				switch (syncRequest.getReqType()) {
				case SyncMessage.START_SYNC_BLACKLISTED: {
					// Blacklist-only sync runs the system information step and sets the last-sync
					// date to the current server time; no table, binary, log or batch data is
					// exchanged.
					isSynronizing = true;
					updateSyncRequest();
					// A false return from the custom hook ends the request with onFinish,
					// SYNC_FAILED and the SFTP session closed, and the flags are left as they were
					// before the call.
					if (!mCustomSyncWorker.onBlacklistedSync(syncRequest,
							restM, sftpManger, serviceMessanger)) {
						SLog.i("Terminated synchronization by onPreSync");
						mCustomSyncWorker.onFinish(
								syncRequest, restM, sftpManger,
								serviceMessanger);
						serviceMessanger.message(SyncMessage.SYNC_FAILED);
						isSynronizing = false;
						sftpManger.close();
						break;
					}
					restM.setSyncRequest(syncRequest);
					// Choose server
					restM.autoChooseServer();
					// With this request type startSynchronization takes the admin/blacklisted
					// path, so updateAdminOnSuccess sets the date and the true flag has no effect.
					startSynchronization(true);
					serviceMessanger.message(SyncMessage.SYNC_SUCEED);
					isSynronizing = false;
					break;
				}
				// Runs without setting isSynronizing, so a connection test can be reported while
				// no sync is flagged.
				case SyncMessage.TEST_CONNECTION: {
					updateSyncRequest();
					if (InternetUtils.isConnectedToNetwork(mAppContext)) {
						boolean connectionOk = false;
						// The finally block makes sure the caller always gets TEST_CONNECTION, with 1
						// for success and 0 when the test failed or threw.
						try {
							connectionOk = restM.testConnection(syncRequest);
						} finally {
							serviceMessanger.message(
									SyncMessage.TEST_CONNECTION, connectionOk ? 1 : 0);
						}
					} else {
						serviceMessanger.message(SyncMessage.DEVICE_OFFLINE);
					}
					break;
				}
				// startProvisioning catches its own exceptions and maps them to PROV_* messages,
				// so the flag is reset even when provisioning fails.
				case SyncMessage.START_PROVISIONING: {
					isSynronizing = true;
					startProvisioning();
					isSynronizing = false;
					break;
				}
				case SyncMessage.SYNC_NEW_USER_REGISTRATION: {
					updateSyncRequest();
					// The NUT property is read from the license, base64url-decoded and decrypted
					// with the device's private RSA key; the decrypted text is what gets passed on
					// to newUserRegistration.
					String NUT = LicenseUtils.getPropertyFromLicense(mAppContext, "NUT");
					byte[] encodedNUT = EncryptionManager.base64UrlDecode(NUT);
					String encryptedNUT = new String(EncryptionManager.decryptRSADevicePrivate(encodedNUT));
					
					SLog.i("NUT decrypted");
					
					// The request object must be a Bundle carrying "username" and "pin"; any other
					// object throws ClassCastException, which reaches the generic handler at the
					// end of run().
					Bundle bundle = (Bundle) syncRequest.getReqObj();
					String username = bundle.getString("username");
					String PIN = bundle.getString("pin");
					
					newUserRegistration(encryptedNUT, username, PIN);
					serviceMessanger.message(SyncMessage.SYNC_SUCEED);
					break;
				}
				case SyncMessage.START_SYNC_LICENSE: {
					// Errors are handled locally, so the outer handlers send nothing more. LICENSE_EXPIRED
					// maps to SYNC_LICENSE_EXPIRED, and every other failure to SYNC_LICENSE_INVALID.
					try {
						SLog.i("start license-only synchronization");
						isSynronizing = true;
						updateSyncRequest();
						restM.setSyncRequest(syncRequest);
						//choose server
						restM.autoChooseServer();
						batchM.setSyncRequest(syncRequest);
						// The offset is refreshed here, and syncLicenseFile refreshes it once more
						// before it downloads the license.
						updateServerTimeStamp();
						// True when the downloaded license decrypts and matches this device, false
						// when decryption yields null; a mismatch or any failure is thrown
						// instead.
						boolean success = syncLicenseFile();
						if(success){
							SLog.i("license-only synchronization: SYNC_LICENSE_SUCEED");
							serviceMessanger.message(SyncMessage.SYNC_LICENSE_SUCEED);
						}else{
	
							SLog.i("license-only synchronization: SYNC_LICENSE_HAS_NOT_CHANGED");
							serviceMessanger.message(SyncMessage.SYNC_LICENSE_HAS_NOT_CHANGED);
						}
						isSynronizing = false;	
						SLog.i("end license-only synchronization");
					} catch (BusinessException e) {
						isSynronizing = false;	
						if(e.getType() == SyncMessage.LICENSE_EXPIRED){							
							serviceMessanger.message(SyncMessage.SYNC_LICENSE_EXPIRED);
						}else{
							serviceMessanger.message(SyncMessage.SYNC_LICENSE_INVALID);
						}										
					}
					catch (Exception e) {
						isSynronizing = false;	
						serviceMessanger.message(SyncMessage.SYNC_LICENSE_INVALID);					
					}
					
					
					break;
				}
				case SyncMessage.SYNC_UPDATE_TIMESTAMP: {
					updateSyncRequest();
					// Only re-reads the server time and stores the new offset; the caller gets
					// SYNC_SUCEED when that succeeds.
					updateTimestampAfterTimeChange();
					serviceMessanger.message(SyncMessage.SYNC_SUCEED);
					break;
				}
				case SyncMessage.CHECK_TRANSACTION_NUMBER: {
					// Counts a transaction and may run a full sync without setting isSynronizing
					// or sending SYNC_SUCEED; whether it syncs depends on the SYNC_FREQ_OPTION
					// setting.
					checkTransactionNumber();
					break;
				}
				case SyncMessage.REGISTER_SYSTEM_MESSAGE_OBS: {
					// The request object's toString() must be a fully qualified class name with a
					// public no-argument constructor; a missing class or a failed cast falls
					// through to the generic handler at the end of run().
					Class<?> handlerClass = Class.forName(syncRequest.getReqObj()
							.toString());
					Object handler = handlerClass.newInstance();
					SystemMessageMananger
							.setObserver((SystemMessageObserverIfc) handler);
					break;
				}
				case SyncMessage.REGISTER_SYSTEM_MESSAGE_FILTER: {
					Class<?> handlerClass = Class.forName(syncRequest.getReqObj()
							.toString());
					Object handler = handlerClass.newInstance();
					SystemMessageMananger
							.setMessageFilter((SystemMessageFilterIfc) handler);
					break;
				}
				case SyncMessage.REGISTER_SYSTEM_MESSAGE_HANDLER: {
					Class<?> handlerClass = Class.forName(syncRequest.getReqObj()
							.toString());
					Object handler = handlerClass.newInstance();
					SystemMessageMananger
							.setMessageHandler((SystemMessageHandlerIfc) handler);
					break;
				}
				case SyncMessage.START_SYSTEMMESSAGE: {
					// Takes the application context from CASConf, not the one given to the
					// constructor.
					SystemMessageMananger.handleAllSmses(CASConf.getAppContext());
					break;
				}
				default: {
					// Every request type not listed above arrives here, either for a custom action
					// registered with SynchronizationManager or for the standard full
					// synchronization.
					isSynronizing = true;

					// Runs before any network work, so a failure here goes to the handlers at the
					// end of run() before any data is exchanged.
					TramperDetector.checkTramper(mAppContext);

					// Sends the pending BugSense crash reports before the sync starts using the
					// network.
					BugSenseHandler.flush(mAppContext);
					SyncServiceAction action = SynchronizationManager
							.getSyncServiceAction(syncRequest.getReqType());

					// A registered action replaces the standard flow completely: no wake lock, no
					// custom worker hooks and no updateOnSuccess. Only the success flags and
					// SYNC_SUCEED with the request type are set here.
					if (action != null) {

						SLog.i("We are using seprate sync [" + action + "] for ReqType: "
								+ syncRequest.getReqType());

						updateSyncRequest();
						action.onExecute(CASConf.getAppContext(), syncRequest,
								restM, sftpManger, serviceMessanger, this);
						isLasSyncSuccessed = true;
						isSynronizing = false;
						serviceMessanger.message(SyncMessage.SYNC_SUCEED,
								syncRequest.getReqType());

						break;
					}

					try {
						// Held for the whole standard sync; the release after the switch runs
						// after every request, whether it succeeded or failed.
						mWakeLock.acquire();
					} catch (Throwable t) {
						SLog.w("Cannot access to Android Power Manager. Check if you have permission: android.permission.WAKE_LOCK enabled", t);
					}
					try {
						updateSyncRequest();
						restM.setSyncRequest(syncRequest);
						// choose server
						restM.autoChooseServer();
						// onCreate and onPreSync see the request type and settings as filled in by
						// updateSyncRequest, before the rewrite to SYNC_REST or SYNC_BATCH.
						mCustomSyncWorker.onCreate(syncRequest, restM,
								sftpManger, serviceMessanger);

						SLog.i("About to enter onpresync from Syncworker");
						// stop here if the custom worker declines the standard pre sync
						if (!mCustomSyncWorker.onPreSync(syncRequest, restM,
								sftpManger, serviceMessanger)) {
							SLog.i("Terminated synchronization by onPreSync");
							mCustomSyncWorker.onFinish(syncRequest, restM,
									sftpManger, serviceMessanger);
							serviceMessanger
									.message(SyncMessage.SYNC_FAILED);
							isSynronizing = false;
							sftpManger.close();
							break;
						}
						// The request type is rewritten to SYNC_REST or SYNC_BATCH only after onCreate and
						// onPreSync have seen the original type. From here on, isBatchSync() and
						// syncTableSend follow this value: SYNC_BATCH batches the entities, anything
						// else sends them over REST.
						if (syncRequest.getSyncOnlinePrimary()) {
							syncRequest.setReqType(SyncMessage.SYNC_REST);
						} else {
							syncRequest.setReqType(SyncMessage.SYNC_BATCH);
							// The batch transaction limit is fetched only for batch mode, before
							// any entity is batched.
							batchM.fetchBatchTransactionLimit();
						}

						// do sync
						startSynchronization(false);

						// stop here if the custom worker declines the standard post sync
						if (!mCustomSyncWorker.onPostSync(syncRequest, restM,
								sftpManger, serviceMessanger)) {
							SLog.i("Terminated synchronization by onPosSync");
							mCustomSyncWorker.onFinish(syncRequest, restM,
									sftpManger, serviceMessanger);
							serviceMessanger
									.message(SyncMessage.SYNC_FAILED);
							isSynronizing = false;
							sftpManger.close();
							break;
						}
						mCustomSyncWorker.onFinish(syncRequest, restM,
								sftpManger, serviceMessanger);
						// Saves the server start time as the user's last-sync date and resets the
						// transaction counter; the two early aborts above skip it.
						updateOnSuccess();

					} catch (Exception e) {
						// The flag is set to false and the exception rethrown, so the handlers
						// after the switch still report it and reset isSynronizing; the two early
						// aborts return before this and leave the flag as it was.
						isLasSyncSuccessed = false;
						throw e;
					}
					isLasSyncSuccessed = true;
					isSynronizing = false;
					serviceMessanger.message(SyncMessage.SYNC_SUCEED);
					sftpManger.close();
					break;
				}
				}

			} catch (DeviceIsNotProperlyProvisionedException e) {
				// Reports the failure for the current request type first, then asks the service to
				// start reprovisioning.
				isSynronizing = false;
				serviceMessanger
						.message(SyncMessage.SYNC_FAILED, syncRequest.getReqType());
				serviceMessanger.message(SyncMessage.MESSAGE_REPROVISIONING);

			} catch (BusinessException e) {
				// A BusinessException thrown directly is mapped by its type; one wrapped inside
				// another exception is found by the cause-chain walk in the generic handler.
				isSynronizing = false;
				parseBussinesExeception(e);
			} catch (Exception e) {
				isSynronizing = false;
				// Logged first, so the full stack is recorded even when only the wrapped business
				// cause is reported.
				SLog.e(e);
				// If no BusinessException is found in the cause chain, the exception is reported
				// as is, or wrapped in a TechnicalException, followed by SYNC_FAILED.
				if (!parseIfBusinessException(e)) {
					if (e instanceof SmopaException) {
						serviceMessanger.exception((SmopaException) e);
					} else {
						serviceMessanger.exception(new TechnicalException(e));
					}
					serviceMessanger.message(SyncMessage.SYNC_FAILED,
							syncRequest.getReqType());
				}
			}
			
			try {
				// Checked with isHeld() because only the standard full-sync branch acquires the
				// lock; with a null lock the NullPointerException is caught and logged.
				if (mWakeLock.isHeld()){
					mWakeLock.release();
				}
			} catch (Throwable t) {
				SLog.w("Cannot access to Android Power Manager. Check if you have permission: android.permission.WAKE_LOCK enabled", t);
			}
		}
		// Reached only through the END request; exceptions inside the loop never end it.
		onDestroy();
	}

	/**
	 * Handles every BusinessException in the cause chain of the given throwable.
	 */
	private boolean parseIfBusinessException(Throwable e) {

		// Goes on past the first match, so each BusinessException in the chain is reported; for a
		// TechnicalException wrapping BusinessException(LICENSE_EXPIRED) it sends
		// SYNC_LICENSE_EXPIRED and returns true, so the caller adds no SYNC_FAILED.
		boolean found = false;
		Throwable current = e;
		while (current != null) {

			if (current instanceof BusinessException) {
				parseBussinesExeception((BusinessException) current);
				found = true;
			}
			current = current.getCause();
		}

		return found;
	}

	/**
	 * Maps a business failure type to service messages, always using the type of the request in
	 * syncRequest; only the default case adds SYNC_FAILED.
	 */
	private void parseBussinesExeception(BusinessException e) {
		// USER_IS_UNAUTHORIZED hides the request's user and clears the last-sync result. If hiding
		// fails, that is only logged.
		if (e.getType() == SyncMessage.USER_IS_UNAUTHORIZED) {
			try {
				deleteUser(syncRequest.getUser());
			} catch (TechnicalException e1) {
				SLog.e(e1);
			}
			resetLastSyncSuccessed();
			serviceMessanger.message(SyncMessage.USER_IS_UNAUTHORIZED,
					syncRequest.getReqType());
		} else if (e.getType() == SyncMessage.LICENSE_EXPIRED) {
			serviceMessanger.message(
					SyncMessage.SYNC_LICENSE_EXPIRED,
					syncRequest.getReqType());
		} else if (e.getType() == SyncMessage.LICENSE_INVALID) {
			serviceMessanger.message(SyncMessage.SYNC_LICENSE_INVALID,
					syncRequest.getReqType());
		} else {
			SLog.e(e);
			// The business type itself is sent with two zero arguments and the message text, so
			// the service can show the specific error before the generic SYNC_FAILED.
			serviceMessanger.message(e.getType(), 0, 0, e.getMessage());
			serviceMessanger
					.message(SyncMessage.SYNC_FAILED, syncRequest.getReqType());
		}
	}

	/**
	 * Looks only at the head of the queue and leaves it there, so an END_FORCE queued behind
	 * another request returns false.
	 */
	public Boolean isForceQuit() {
		SyncRequest nextReq = syncRequestQ.peek();
		if (nextReq == null)
			return false;
		if (nextReq.getReqType() == SyncMessage.END_FORCE)
			return true;
		return false;
	}

	/**
	 * True only after run() has rewritten the request type to SYNC_BATCH; before that rewrite, and
	 * for every other request type, syncTableSend uses REST.
	 */
	private Boolean isBatchSync() {
		return syncRequest.getReqType() == SyncMessage.SYNC_BATCH;
	}

	public DatabaseHelper getHelper() {
		return CASConf.getDbHelper();
	}

	/**
	 * Static so that other code can fill a request from the same settings; it reloads server
	 * addresses, timeout, retries, user scope and last-sync date from SConf and the database on
	 * every call.
	 */
	public static void updateSysRequest(SyncRequest syncRequest)
			throws TechnicalException {
		try {

			syncRequest.setPrimaryIp(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
			syncRequest.setSecondaryIp(SConf.getString("SYNC_SECONDARY_SERVER_IP"));
			syncRequest.setConnectionTimeout(SConf.getInteger("SYNC_CONNECTION_TIMEOUT"));
			syncRequest.setSyncConnectionRetries(SConf.getInteger("SYNC_CONNECTION_RETRIES"));

			// SYNC_USERS true limits syncing to the request's user; false or a missing setting
			// passes null, which the send and batch calls receive as the user filter.
			Boolean syncUsers = SConf.getBoolean("SYNC_USERS");
			if (syncUsers == null) {
				SLog.e("CasSetting.SYNC_USERS == null in database");
				syncRequest.setOnlyCurrentUserSync(null);
			} else {
				syncRequest
				.setOnlyCurrentUserSync(syncUsers ? syncRequest
						.getUser() : null);
			}
			syncRequest.setPrimaryIp(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
			syncRequest
			.setSyncOnlinePrimary(SConf.getBoolean("SYNC_ONLINE_PRIMARY_SERVER"));
			syncRequest.setSyncUseSecondary(SConf.getBoolean("SYNC_USE_SECONDARY_SERVER"));

			// Without a user on the request, the current user from UserManager is used. Only if
			// that is also null does the last-sync date come from the ID_LAST_SYNCED setting.
			CasUser user = syncRequest.getUser();
			if(user==null){
				user = UserManager.getUser();
				syncRequest.setUser(user);
			}
			Date lastSyncDate;
			// The user's own last-sync date wins; for a user that has never synced it is whatever
			// the user row holds.
			if (user != null){
				lastSyncDate = syncRequest.getUser().getLastSynchronizationDate();
				if(SLog.serenityInfoEnabled)
					SLog.i("CasUser (syncRequest) IS NOT NULL. Last sync taken from user settings: "+sdf.format(lastSyncDate));
				syncRequest.setLastSynced(lastSyncDate);

			}else{
				// Falls back to the device-wide ID_LAST_SYNCED setting row from cas_apisettings
				// when no user is known at all.
				CasApiSetting lastSynced = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_LAST_SYNCED);
				lastSyncDate = lastSynced.getDateValue();
				if(SLog.serenityInfoEnabled)
					SLog.i("CasUser (syncRequest) IS NULL. Last sync taken from cas_apisettings: "+sdf.format(lastSyncDate));
				syncRequest.setLastSynced(lastSyncDate);
			}

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Keeps RestManager pointed at the same request object after the settings are reloaded into
	 * it.
	 */
	protected void updateSyncRequest() throws TechnicalException {
		updateSysRequest(syncRequest);
		restM.setSyncRequest(syncRequest);
	}

	/**
	 * Estimates the offset between server and device clocks and stores it, so that later
	 * ServerDate values can follow server time.
	 */
	public void updateServerTimeStamp() throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		long timestamp1 = System.currentTimeMillis();
		String serverTimestampStr = restM.queryForTimestamp();
		long timestamp2 = System.currentTimeMillis();
		// The server reply must be a decimal millisecond value; any other text throws
		// NumberFormatException, which reaches the generic handler in run().
		Long serverTimestamp = Long.valueOf(serverTimestampStr);
		syncRequest.setServerStartSynchronizationTime(new ServerDate(serverTimestamp));
		Date curDate = new Date();

		Long curTimestamp = curDate.getTime();
		// The device time is taken as the midpoint of the request to cancel half the round trip;
		// with timestamp1 1000, timestamp2 1400 and a server value of 5000, the midpoint is 1200
		// and the delta is 3800.
		Long delta = serverTimestamp
				- ((timestamp1 + timestamp2) / 2);
		CasApiSetting deltaApiSetting;
		try {
			deltaApiSetting = getHelper()
			.getSimpleDao(CasApiSetting.class)
			.queryForId(CasApiSetting.ID_SERVERTODEVICE_TIME_DELTA);
			deltaApiSetting.setLongValue(delta);
			getHelper().getSimpleDao(CasApiSetting.class).update(deltaApiSetting);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		// The static SmopaDate state is reset only after the new delta is written to the database.
		SmopaDate.resetStatic();


		if(SLog.serenityInfoEnabled){
			SLog.i("--------------------------");
			SLog.i("Server time: "+ sdf2.format(new ServerDate(serverTimestamp)));
			SLog.i("Device time: "+ sdf2.format(new Date(curTimestamp)));
			SLog.i("Server timestamp: "+ serverTimestamp);
			SLog.i("Server timestamp in GMT: "+ new ServerDate(serverTimestamp).getTime());
			SLog.i("Device timestamp: "+ curTimestamp);
			SLog.i("--------------------------");
			SLog.i("Difference (LONG): " + delta);
			SLog.i("--------------------------");
		}

		// Clears the time-changed marker and reschedules syncs, since the new server offset moves
		// the times they are based on.
		DeviceTimestampChangeProtectionReceiver.resetTimeHasBeenChanged(CASConf.getAppContext());
		SchedulerManager.updateScheduler(CASConf.getAppContext());


	}

	/**
	 * Runs the full exchange in a fixed order: time offset, services list, system information,
	 * then for ordinary users binary upload, core tables, master tables, logs, batch file and
	 * binary download. updateSuccess decides whether the last-sync date is saved here.
	 */
	protected void startSynchronization(boolean updateSuccess)
			throws BusinessException, TechnicalException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		// init synchronization
		SLog.i("start synchronization");
		restM.setSyncRequest(syncRequest);
		batchM.setSyncRequest(syncRequest);
		updateServerTimeStamp();
		Date serverStartTime = syncRequest.getServerStartSynchronizationTime();
		// Asked once per sync; core and master downloads only fetch tables whose service URL
		// appears in this list.
		List<String> updatedServicesList = restM.queryForServicesWithNewData();
		SLog.i(syncRequest.getPrimaryIp());
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
				20);
		// For START_SYNC_BLACKLISTED, blacklisting (BLACKLISTED_USER or BLACKLISTED_DEVICE from
		// systemInformationSync) ends the sync quietly with SYNC_FAILED instead of going to the error
		// handlers. Other types rethrow it.
		if (syncRequest.getReqType() == SyncMessage.START_SYNC_BLACKLISTED) {
			try {
				systemInformationSync();
			} catch (BusinessException e) {
				if (e.getType() == SyncMessage.BLACKLISTED_USER
						|| e.getType() == SyncMessage.BLACKLISTED_DEVICE) {
					serviceMessanger
					.message(SyncMessage.SYNC_FAILED);
					return;
				} else
					throw e;
			}
		} else {
			systemInformationSync();
		}
		// The licence sync took a newer server time. The data below is what the services list
		// above reported, so the last-sync date saved on success is the time taken before it.
		syncRequest.setServerStartSynchronizationTime(serverStartTime);
		// Admins and START_SYNC_BLACKLISTED only get system information. Their last-sync date is set to
		// the current server time, and no binary, core, master, log or batch data is exchanged.
		if (syncRequest.getReqType() == SyncMessage.START_SYNC_BLACKLISTED
				|| syncRequest.getUser().getIsAdmin()) { // Admin case
			updateAdminOnSuccess();
		} else {
			syncBinaryUpload();
			serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
					30);
			coreDataSync(updatedServicesList);
			serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
					50);

			// Seconds since the last 12 o'clock, since Calendar.HOUR runs 0 to 11; 3:05:10 pm
			// gives 10 + 300 + 10800 = 11110. The value only feeds the log lines below.
			Calendar c1 = Calendar.getInstance();
			long time1 = c1.get(Calendar.SECOND) + 60 * c1.get(Calendar.MINUTE)
					+ 3600 * c1.get(Calendar.HOUR);

			masterDataSync(updatedServicesList);

			serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
					70);

			Calendar c2 = Calendar.getInstance();
			long time2 = c2.get(Calendar.SECOND) + 60 * c2.get(Calendar.MINUTE)
					+ 3600 * c2.get(Calendar.HOUR);

			SLog.i("--------------------------");
			SLog.i("Time start: " + time1);
			SLog.i("Time end: " + time2);
			SLog.i("--------------------------");
			SLog.i("Difference: (seconds) " + (time2 - time1));
			SLog.i("Difference: (minutes) " + ((float)(time2 - time1) / 60));
			SLog.i("--------------------------");

			// Controlled by the static logFile switch; logFileSync also checks the SYNC_COPY_LOG
			// setting before uploading anything.
			if (logFile)
				logFileSync();

			serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 90);
			
			// The batch file is sent when the connection test passes, or when the secondary server
			// is enabled even if the test failed.
			if(restM.testConnection(syncRequest)||syncRequest.getSyncUseSecondary()){
				batchM.sendBatchFile();
			}
			serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 95);		
			// Runs after the batch file is sent, so downloads happen last; its progress messages
			// reuse 85 and 95.
			syncBinaryDownload();

			if (updateSuccess) {
				updateOnSuccess();
			}
			SLog.i("clearing memory...");
			// Requests garbage collection after the large table and binary transfers; the JVM may
			// ignore it.
			System.gc();
			SLog.i("end synchronization");
		}
	}

	/**
	 * Re-reads the user by id before writing, so fields changed during the sync are kept and only
	 * the last-sync date changes; the request then holds the fresh copy.
	 */
	private void updateOnSuccess() throws TechnicalException {
		try {
			CasUser user = syncRequest.getUser();
			int userId = user.getId();
			ClientDaoIfc<CasUser> userDao = getHelper().getClientDao(CasUser.class);
			user = userDao.queryForId(userId);
			// The server time from the start of the sync, not the end, so data changed on the
			// server during the sync is fetched again next time.
			Date lastSyncDate = syncRequest.getServerStartSynchronizationTime();
			if(SLog.serenityInfoEnabled)
				SLog.i("UpdateOnSuccess - set lastSyncDate: "+sdf.format(lastSyncDate));

			user.setLastSynchronizationDate(lastSyncDate);

			getHelper().getSimpleDao(CasUser.class).update(user);
			syncRequest.setUser(user);
			SConf.set(
					"LAST_SYNCHRONISED_DATE",
					sdf.format(lastSyncDate), 1);

			CasApiSetting transCounter = getHelper()
					.getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_TRANSACTION_COUNTER);
			// Resets the counter that checkTransactionNumber increments, so transaction-driven
			// syncs count again from zero.
			transCounter.setIntValue(0);
			getHelper().getSimpleDao(CasApiSetting.class).update(transCounter);
		}
		catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Same as updateOnSuccess, except the date is the current server time and the transaction
	 * counter is left unchanged.
	 */
	private void updateAdminOnSuccess() throws TechnicalException {
		try {
			CasUser user = syncRequest.getUser();
			int userId = user.getId();
			ClientDaoIfc<CasUser> userDao = getHelper().getClientDao(CasUser.class);
			user = userDao.queryForId(userId);
			Date lastSyncDate = new ServerDate();
			if(SLog.serenityInfoEnabled)
				SLog.i("UpdateAdminOnSuccess - set lastSyncDate: "+sdf.format(lastSyncDate));
			user.setLastSynchronizationDate(lastSyncDate);
			getHelper().getSimpleDao(CasUser.class).update(user);
			syncRequest.setUser(user);
			SConf.set(
					"LAST_SYNCHRONISED_DATE",
					sdf.format(lastSyncDate), 1);

		}
		catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * The order matters: outgoing messages and blacklists come first, and a blacklisted user or
	 * device stops the sync before messages, updates, users, configuration or the license are
	 * fetched.
	 */
	private void systemInformationSync() throws BusinessException,
	TechnicalException, 
	DeviceIsNotProperlyProvisionedException,
	DeviceIsAlreadyProvisionedException 
	{
		// Info about last transactions
		restM.updateLastTransactions();
		// Send messages to server
		syncSystemMessagesSend();
		// sync blacklisted user
		syncBlacklistedUsers();

		// Reads the flag from the local user row that syncBlacklistedUsers has just updated, not
		// from the server response.
		if (isBlacklisted(syncRequest.getUser().getId()))
			throw new BusinessException(SyncMessage.BLACKLISTED_USER);
		// sync blacklisted device
		syncBlacklistedDevices();

		if (isBlacklistedDevice())
			throw new BusinessException(SyncMessage.BLACKLISTED_DEVICE);

		// Get system messages
		syncSystemMessagesGet();

		// Get Software Update
		syncSoftwareUpdate();
		syncTransactionReport();
		//Sync Users
		syncUsers();
		// sync configuration
		syncConfiguration();
		syncLicenseFile();

		// Called after the user, configuration and license data has been written during this step.
		DatabaseEncryptionManager.normalizeEncryptedTables();
	}


	/**
	 * Each downloaded message is passed to the system message manager in list order; with an empty
	 * list nothing is handled.
	 */
	private void syncSystemMessagesGet()
			throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		List<CacSystemMessage> entities = restM.getEntities(
				SyncTableId.SYSTEMMESSAGE_ID, new CacSystemMessageMapper(
						getHelper()), null);

		for (CacSystemMessage entity : entities) {
			SystemMessageMananger.handleMessage(entity.getMessage());
		}
	}

	/**
	 * Chooses a server itself, so it works with a request that has only been filled in by
	 * updateSyncRequest.
	 */
	public void newUserRegistration(String NUT, String username, String PIN) throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		restM.setSyncRequest(syncRequest);
		restM.autoChooseServer();
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
				20);
		restM.newUserRegistration(NUT, username, PIN);
	}
	
	/**
	 * Chooses a server and refreshes the stored offset; no data is exchanged.
	 */
	public void updateTimestampAfterTimeChange() throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		restM.setSyncRequest(syncRequest);
		restM.autoChooseServer();
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS,
				20);
		updateServerTimeStamp();
	}
	
	
	
	/**
	 * The same mapper and DAO are used in both modes; only the transport differs, chosen by the
	 * request type that run() rewrote.
	 */
	private void syncTableSend(Integer syncTableId) throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		if (isBatchSync()) {
			batchM.batchEntities(getHelper()
					.getSyncDao(syncTableId), syncTableId,
					getHelper().getMapper(syncTableId),
					syncRequest.getOnlyCurrentUserSync());
		} else {
			restM.sendEntities(getHelper().getSyncDao(syncTableId),
					syncTableId, getHelper().getMapper(syncTableId),
					syncRequest.getOnlyCurrentUserSync());
		}
	}


	/**
	 * Downloads a table only when its service URL is in the list from the server. A table without
	 * an STD mapper uses the old MapperIfc download if it allows GET; one with an STD mapper
	 * merges into the core or version database, depending on isCoreTable. An STD mapper that
	 * refuses GET means no download.
	 */
	private void syncTableGetIfUpdated(Integer syncTableId,
			List<String> updatedServices, Boolean isCoreTable) throws TechnicalException,
			BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		try {
			CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class)
					.queryForId(syncTableId);
			String url = sync.getUrl();

			SLog.d("Url: "+ url);

			// A table row without a URL is treated as broken configuration and aborts the sync
			// with a TechnicalException.
			if (url != null) {
				Boolean isAtList = false;
				for (String updatedURL : updatedServices) {
					if (url.equals(updatedURL)) {
						isAtList = true;
						break;
					}
				}
				if (isAtList) {
					AbstractServerToDeviceMapper mapperSTD = getHelper().getSTDMapper(syncTableId);
					if(mapperSTD == null)
					{
						MapperIfc mapper = getHelper().getMapper(syncTableId);
						if(mapper.allowGET()){
							SLog.e("NONE >> Download using OLD implementation.  SyncTableID=" + syncTableId + " TableName="+sync.getName());
							restM.downloadSyncEntities(getHelper().getSyncDao(syncTableId), syncTableId, getHelper().getMapper(syncTableId));
						}
					}else if(mapperSTD.allowGET()){
						if(isCoreTable)//CORE
						{
							SLog.i("CORE >> Download using NEW implementation. TableName=" + mapperSTD.getTableName() + " SyncTableID=" + syncTableId);
							restM.downloadFromServerAndMergeIntoDevice(
									syncTableId, DatabaseAccessManager.getCoreDatabaseAccess(), mapperSTD);
						}
						else//MASTER
						{
							SLog.i("MASTER >> Download using NEW implementation. TableName=" + mapperSTD.getTableName() + " SyncTableID=" + syncTableId);
							restM.downloadFromServerAndMergeIntoDevice(
									syncTableId, DatabaseAccessManager.getVersionDatabaseAccess(), mapperSTD);
						}
					}
				} else {
					SLog.i("No found url " + url + " for table " + sync.getName() + " in services list");
				}
			} else {
				throw new TechnicalException("URL of service is null. SyncTableId=" + syncTableId);
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Same mapper choice as syncTableGetIfUpdated, but without the services-list check, so the
	 * table is downloaded on every call.
	 */
	private void syncTableGet(Integer syncTableId, Boolean isCoreTable)
			throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		AbstractServerToDeviceMapper mapperSTD = getHelper().getSTDMapper(syncTableId);
		if(mapperSTD == null)
		{
			MapperIfc mapper = getHelper().getMapper(syncTableId);
			if(mapper.allowGET()){
				SLog.i("NONE >> Download using OLD implementation.  SyncTableID=" + syncTableId);
				restM.downloadSyncEntities(getHelper().getSyncDao(syncTableId), syncTableId, getHelper().getMapper(syncTableId));
			}
		}else if(mapperSTD.allowGET()){
			if(isCoreTable)//CORE
			{
				SLog.i("CORE >> Download using NEW implementation. TableName=" + mapperSTD.getTableName() + " SyncTableID=" + syncTableId);
				restM.downloadFromServerAndMergeIntoDevice(
						syncTableId, DatabaseAccessManager.getCoreDatabaseAccess(), mapperSTD);
			}
			else//MASTER
			{
				SLog.i("MASTER >> Download using NEW implementation. TableName=" + mapperSTD.getTableName() + " SyncTableID=" + syncTableId);
				restM.downloadFromServerAndMergeIntoDevice(
						syncTableId, DatabaseAccessManager.getVersionDatabaseAccess(), mapperSTD);
			}
		}
	}

	private void syncSystemMessagesSend()
			throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		syncTableSend(SyncTableId.SYSTEMMESSAGE_ID);
	}

	/**
	 * A user row with no blacklist flag counts as not blacklisted.
	 */
	private Boolean isBlacklisted(Integer userId) throws TechnicalException {
		try {
			CasUser user = getHelper().getSimpleDao(CasUser.class)
					.queryForId(userId);
			if (user.getIsBlacklisted() == null)
				return false;
			else
				return user.getIsBlacklisted();
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	private Boolean isBlacklistedDevice() throws TechnicalException {

		Boolean blacklisted = false;
		try {
			// The setting's text goes through Boolean.valueOf, so only "true" in any case counts
			// as blacklisted, and null counts as false.
			blacklisted = Boolean.valueOf(getHelper().getSimpleDao(CasApiSetting.class)
					.queryForId(CasApiSetting.ID_DEVICE_BLACKLISTED).getValue());

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		return blacklisted;
	}

	/**
	 * For admins the full CAS_USER table is downloaded first, then the server's user list is
	 * compared with local non-admin users. For other users the list is only used to check that the
	 * current user still exists on the server.
	 */
	private void syncUsers() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		if(syncRequest.getUser().getIsAdmin())
			syncTableGet(SyncTableId.CAS_USER, true);
		List<CasUser> entities = restM.getEntities(SyncTableId.CAS_USER, new CasUserMapper(
				getHelper()), null);
		if(syncRequest.getUser().getIsAdmin()){
			//check if user does not exist delete it
			HashMap<String,CasUser> curUsers = new HashMap<String,CasUser>();
			try {
				List<CasUser> currentUsers = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForAll();
				for (CasUser u : currentUsers) {
					if(!u.getIsAdmin()){
						curUsers.put(u.getServerId(),u);
					}
				}
			} catch (SQLException e) {
				throw new TechnicalException(e);
			}
			// Each server user found locally is removed from the map, and hidden users are
			// restored; with local A, B and C and server A and C, where C is hidden, C is restored
			// and B is left to be hidden below.
			for (CasUser user : entities) {				
				CasUser dbUser = curUsers.get(user.getServerId());
				if (dbUser == null) {
					SLog.w("User " + user.getServerId() + " not found on device");
				} else {
					if(dbUser.getIsVisible() != null && !dbUser.getIsVisible()) {
						SLog.i("Restoring user " + user.getServerId());
						restoreUser(dbUser, user);
					}
					curUsers.remove(user.getServerId());
				}
			}

			// Local non-admin users the server no longer lists are hidden, not deleted.
			for (CasUser user : curUsers.values()) {
				deleteUser(user);
			}
		}else{
			// The user counts as removed unless its server id appears in the server list, compared
			// ignoring case. An empty list therefore also throws USER_IS_UNAUTHORIZED.
			String userId = syncRequest.getUser().getServerId();
			boolean userDeleted = true;
			for (CasUser user : entities) {
				if (user.getServerId().equalsIgnoreCase(userId)) {
					userDeleted = false;
				}
			}
			if(userDeleted){
				throw new BusinessException(SyncMessage.USER_IS_UNAUTHORIZED);
			}
		}
	}

	/**
	 * Only sets isVisible to false and saves, so the row and its data stay on the device and
	 * restoreUser can bring it back.
	 */
	private void deleteUser(CasUser user) throws TechnicalException{
		user.setIsVisible(false);
		DbAccess.update(user);
	}
	/**
	 * A restored user must sync again and set a new local PIN; the server PIN is replaced only
	 * when the server sent one.
	 */
	private void restoreUser(CasUser user, CasUser newUser) throws TechnicalException{
		user.setLastSynchronizationDate(null);
		user.setPin(null);
		if(newUser.getServerPin() != null)
			user.setServerPin(newUser.getServerPin());
		user.setIsVisible(true);
		DbAccess.update(user);
	}

	/**
	 * Makes the local blacklist flags match the server list: listed users are flagged, listed
	 * users not yet on the device get a new CasUser row, and flagged users the server no longer
	 * lists are unflagged.
	 */
	private void syncBlacklistedUsers() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		List<BlacklistedUser> blacklisted;
		blacklisted = restM.getEntities(
				SyncTableId.BLACKLISTED_USER,
				new BlacklistedUserMapper(getHelper()), null);

		SyncDaoIfc<CasUser, CasUser> daoUser = getHelper().getSyncDao(CasUser.class);
		try {
			HashSet<String> blacklistedIds = new HashSet<String>();
			for (BlacklistedUser bUser : blacklisted) {
				blacklistedIds.add(bUser.getServerId());
				CasUser userFound = daoUser.queryForServerId(bUser.getServerId());

				if (userFound != null) {
					userFound.setIsBlacklisted(true);
					getHelper().getSimpleDao(CasUser.class).update(userFound);
				} else {
					// The placeholder row uses the blacklist entry's id, an empty string and the
					// three flags true, false, false, and takes its server id from the entry.
					CasUser newUser = new CasUser(bUser.getId(), "",
							Boolean.valueOf(true), Boolean.valueOf(false),
							Boolean.valueOf(false));
					newUser.setServerId(bUser.getServerId());
					SimpleDaoIfc<CasUser> userDao = getHelper().getSimpleDao(
							CasUser.class);
					userDao.create(newUser);
				}
			}

			// Runs after the loop, so a user flagged in this pass is found again but kept, because
			// its server id is in blacklistedIds.
			QueryBuilder<CasUser, Integer> query = getHelper().getSimpleDao(
					CasUser.class).queryBuilder();
			query.where().eq("isblacklisted", Boolean.TRUE);

			for (CasUser user : daoUser.query(query.prepare())) {
				if (!blacklistedIds.contains(user.getServerId())) {
					user.setIsBlacklisted(false);
					getHelper().getSimpleDao(CasUser.class).update(user);
				}
			}
			blacklistedIds.clear();
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}


	private void syncBlacklistedDevices() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		List<BlacklistedDevice> blacklisted;
		blacklisted = restM.getEntities(
				SyncTableId.BLACKLISTED_DEVICE,
				new BlacklistedDeviceMapper(getHelper()), null);

		CasApiSetting settingBlacklited;
		try {
			Dao<CasApiSetting, Integer> daoSync = getHelper().getSimpleDao(CasApiSetting.class);

			settingBlacklited = daoSync.queryForId(CasApiSetting.ID_DEVICE_BLACKLISTED);
			// An empty list clears the device flag. Otherwise only the first entry is read, and
			// the device counts as blacklisted unless that entry is marked removed.
			if (blacklisted.isEmpty()) {
				settingBlacklited.setValue(Boolean.valueOf(false));
			} else {
				BlacklistedDevice bd = blacklisted.get(0);
				settingBlacklited.setValue(Boolean.valueOf(!bd
						.getIsRemoved()));
			}
			daoSync.update(settingBlacklited);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}


	/**
	 * All send steps for master tables finish before any download starts, so pending local changes
	 * reach the server before server data is merged in. Tables come in the order given by their
	 * sort field.
	 */
	private void masterDataSync(List<String> updatedServices)
			throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		// Send
		List<CasSyncTable> masters = getCasSyncTableType(CasSyncTable.TYPE_MASTER);
		for (CasSyncTable master : masters) {
			SLog.d("Table1: "+ master.getName());
			String tableNameTxt = master.getName() + "version";
			// Master tables are sent only when their "<name>version" table holds rows with
			// transactionstatus_id TO_BE_SYNCED or TRANSACTION_STARTED. The CasUser DAO serves only
			// to run the raw query.
			String querryTxt = "SELECT * FROM " + tableNameTxt + " WHERE "
					+ "transactionstatus_id" + "=" + CasTransactionStatus.TO_BE_SYNCED
					+ " OR " + "transactionstatus_id"
					+ "=" + CasTransactionStatus.TRANSACTION_STARTED;
			try {
				List<String[]> sentListArr = getHelper()
						.getSyncDao(CasUser.class).queryRaw(querryTxt)
						.getResults();
				// Any matching row triggers a send of the whole table through syncTableSend, which
				// picks its own rows.
				if (sentListArr.size() > 0) { // master data to send to server
					syncTableSend(master.getId());
				}
			}

			catch (SQLException e) {
				throw new TechnicalException(e);
			}
		}

		// Get
		for (CasSyncTable master : masters) {
			SLog.d("Table2: "+ master.getName());
			syncTableGetIfUpdated(master.getId(), updatedServices,false);
		}
	}

	/**
	 * Same two-phase order as masterDataSync: pending core rows are sent first, then tables listed
	 * as updated are downloaded into the core database.
	 */
	private void coreDataSync(List<String> updatedServices)
			throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {

		// Send
		List<CasSyncTable> coress = getCasSyncTableType(CasSyncTable.TYPE_CORE);
		for (CasSyncTable core : coress) {
			String tableNameTxt = core.getName();
			// Core tables use the same status check as master tables, but on the base
			// table rather than the version table.
			String querryTxt = "SELECT * FROM " + tableNameTxt + " WHERE "
					+ "transactionstatus_id" + "=" + CasTransactionStatus.TO_BE_SYNCED
					+ " OR " + "transactionstatus_id"
					+ "=" + CasTransactionStatus.TRANSACTION_STARTED;
			try {
				List<String[]> sentListArr = getHelper()
						.getSyncDao(CasUser.class).queryRaw(querryTxt)
						.getResults();
				if (sentListArr.size() > 0) { // core data to send to server
					syncTableSend(core.getId());
				}
			}

			catch (SQLException e) {
				throw new TechnicalException(e);
			}
		}

		// Get
		for (CasSyncTable core : coress) {
			syncTableGetIfUpdated(core.getId(), updatedServices, true);
		}
	}

	/**
	 * Uploads the packed log files over SFTP to the location stored in ID_LOGFILES_LOCATION. Each
	 * file is deleted right after its own upload, so a failure midway leaves only files not yet
	 * sent.
	 */
	private void logFileSync() throws TechnicalException {

		Boolean logSync = SConf.getBoolean("SYNC_COPY_LOG");
		// A missing setting is treated the same as false, and logs stay on the device.
		if (logSync == null || logSync == Boolean.FALSE) {
			SLog.i("Sending logs to server is disabled");
			return;
		}

		String logLocation;
		try {
			logLocation = getHelper()
					.getSimpleDao(CasApiSetting.class)
					.queryForId(CasApiSetting.ID_LOGFILES_LOCATION).getValue();
		} catch (SQLException e1) {
			throw new TechnicalException(e1);
		}
		// Logs are packed before listing, so getLogs() sees the packed files; a null list ends the
		// step without touching the SFTP session.
		SLog.packLogIfNeeded(true);
		File[] logs = SLog.getLogs();
		if (logs == null) {
			SLog.i("No Log to upload");
			return;
		}
		SLog.i("upload log file start");
		try {
			for(File log : logs){
				sftpManger.upload(log.getName(), logLocation, log.getAbsolutePath());
				log.delete();
			}

		} catch (Throwable e) {
			throw new TechnicalException(e);
		}
		SLog.i("upload log file finish");

	}

	/**
	 * Continues when the user is an admin, when no ID_UPDATE_PERFORM_UPDATE setting exists, or
	 * when that setting is true; only a non-admin with the setting present and not true returns at
	 * once.
	 */
	private void syncSoftwareUpdate() throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		CasApiSetting perform = DbAccess.getEntity(CasApiSetting.class,
				CasApiSetting.ID_UPDATE_PERFORM_UPDATE);
		// For Admin User simply perform it.
		if (!(syncRequest.getUser().getIsAdmin() != null && syncRequest.getUser().getIsAdmin())
				&& perform != null
				&& !(perform.getBoolValue() != null
				&& perform.getBoolValue()))
			return;

		List<SoftwareVersion> entities = restM.getEntities(
				SyncTableId.SOFTWARE_VERSION, new SoftwareVersionMapper(
						getHelper()), null);
				
				if(SLog.serenityInfoEnabled)
					for(SoftwareVersion soft : entities) 
						SLog.i("Available update: "+ soft.getVersion()+" - "+soft.getUrl());

				if(entities.size() == 0)
				{
					SLog.i("Nothing to update. Application is up to date");
					return;
				}
				// The last entry of the server list is taken as the newest version, so the server
				// must return versions in ascending order.
				SoftwareVersion last = entities.get( entities.size() - 1 );
				
				if ( !UpdateManager.isUpdateRequired(last.getVersion(), SmopaVersion.getAppVersion()))
				{
					SLog.i("Nothing to update. Application is up to date");
					return;
				}
				
				SLog.i("Downloading update for " + last.getVersion() + " from " + last.getUrl());
				UpdateMetaInfo metainfo = UpdateManager.downloadUpdateAndVerify(last.getUrl());
				// The perform flag is set to true only when the download was verified and the
				// setting row exists.
				if ( metainfo != null && perform != null )
				{
					perform.setValue(Boolean.valueOf(true));
					DbAccess.update(perform);
			}
	}

	/**
	 * Batch results are processed first, then the batch state of each master version table is
	 * updated, and only then are master tables with SENT rows asked for their transaction results.
	 */
	private void syncTransactionReport() throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		restM.processTransactions(this, getHelper()
				.getBatchDao(), SyncTableId.CAS_BATCH);
		List<CasSyncTable> masters = getCasSyncTableType(CasSyncTable.TYPE_MASTER);
		for (CasSyncTable master : masters) {
			batchM.updateBatchEntities(master.getName() + "version");
		}
		for (CasSyncTable master : masters) {
			String tableNameTxt = null;
			try {
				
				tableNameTxt = master.getName() + "version";
				String querryTxt = "SELECT * FROM " + tableNameTxt + " WHERE "
						+ "transactionstatus_id" + "="
						+ CasTransactionStatus.SENT;
				List<String[]> sentListArr = getHelper()
						.getSyncDao(CasUser.class).queryRaw(querryTxt)
						.getResults();
				// Only tables with rows in status SENT are queried for transaction results. An SQL
				// error is logged, and the remaining tables are still checked.
				if (sentListArr.size() > 0) {

					SLog.i("Check table " + tableNameTxt + " for past transactions ..... TRUE = There was transactions.");
					restM.processTransactions(this, getHelper()
							.getSyncDao(master.getId()), master.getId());

				} else
					SLog.i("Check table " + tableNameTxt + " for past transactions ..... FALSE = No transactions, skipping.");
				
			}catch(SQLException e){
				SLog.e(e);	
			}
		}

	}

	/**
	 * Only logs the server status of each transaction that was part of the batch whose server id
	 * matches the log entry; no local rows are changed. It returns quietly when no batch or no
	 * batch rows are found.
	 */
	public void batchProcessingError(TransactionLog t) throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		SLog.i("batchProcessingError");
		Integer batchTransactionID = null;
		try {
			// When several batches share the server id, only the first one returned is used.
			List<CasBatch> list = getHelper().getBatchDao().queryForEq("serverid", t.getServerId());
			if(list!=null && list.size()>0){
				batchTransactionID = list.get(0).getId() ; 
			}
		}catch(SQLException e){
			throw new TechnicalException(e);
		}
		if(batchTransactionID == null)
			return;//no transaction
		SLog.i("batchProcessingError STEP1: batchTransactionID=" + batchTransactionID);

		LinkedList<Object> transactionsSentInBatch = new LinkedList<Object>();
		List<CasSyncTable> coress = getCasSyncTableType(CasSyncTable.TYPE_CORE);
		for (CasSyncTable core : coress) {
			try {
				List<Object> list = getHelper().getSyncDao(core.getId()).queryForEq("batch_id", batchTransactionID);
				if(list!=null && list.size()>0){
					transactionsSentInBatch.addAll(list);
				}
			}catch(SQLException e){
				throw new TechnicalException(e);
			}
		}
		List<CasSyncTable> masters = getCasSyncTableType(CasSyncTable.TYPE_MASTER);
		for (CasSyncTable master : masters) {
			try {
				// Master rows are looked up in the version table behind VersionDaoImpl, so master
				// sync DAOs must be of that type here.
				List<Object> list = ((VersionDaoImpl) getHelper().getSyncDao(master.getId())).getVersionDao().
						queryForEq("batch_id", batchTransactionID);
				if(list!=null && list.size()>0){
					transactionsSentInBatch.addAll(list);
				}
			}catch(SQLException e){
				throw new TechnicalException(e);
			}
		}

		if(transactionsSentInBatch.size()==0){
			//no transactions
			return;
		}
		SLog.i("batchProcessingError STEP2: transactionsSentInBatch.size()=" + transactionsSentInBatch.size());
		List<SyncEntity> filterList = new LinkedList<SyncEntity>();
		// Every collected row must be a SyncEntity, as the transaction query expects.
		for(Object o : transactionsSentInBatch){
			SyncEntity se = (SyncEntity)o;
			filterList.add(se);
		}
		List<TransactionLog> transactions = restM.querryTransactions(filterList);
		SLog.i("batchProcessingError STEP3: transactions.size()=" + transactions.size());
		for(TransactionLog transaction : transactions){
			switch (transaction.getStatusId()){
			case CasTransactionStatus.BATCH_VALIDATION_ERROR:
				SLog.i("Transaction " + transaction + "  status=BATCH_VALIDATION_ERROR");
				break;
			case CasTransactionStatus.BATCH_XML_ERROR:
				SLog.i("Transaction " + transaction + "  status=BATCH_XML_ERROR");
				break;
			case CasTransactionStatus.BATCH_DECRYPTION_ERROR:
				SLog.i("Transaction " + transaction + "  status=BATCH_DECRYPTION_ERROR");
				break;
			case CasTransactionStatus.BATCH_PROCESSED:
				SLog.i("Transaction " + transaction + "  status=BATCH_PROCESSED");
				break;
			case CasTransactionStatus.BATCH_PROCESSING_ERROR:
				SLog.i("Transaction " + transaction + "  status=BATCH_PROCESSING_ERROR");
				break;
			case CasTransactionStatus.DUPLICATE:
				SLog.i("Transaction " + transaction + "  status=DUPLICATE");
				break;
			case CasTransactionStatus.ERROR:
				SLog.i("Transaction " + transaction + "  status=ERROR");
				break;
			case CasTransactionStatus.INCOMPLETE:
				SLog.i("Transaction " + transaction + "  status=INCOMPLETE");
				break;
			case CasTransactionStatus.SUCCESS:
				SLog.i("Transaction " + transaction + "  status=SUCCESS");
				break;
			default:
				SLog.i("Transaction " + transaction + "  status= UNKNOWN (" + transaction.getStatusId()+")");
			}
		}
	}

	/**
	 * Local configuration is sent before the server copy is downloaded, and the download runs
	 * whether or not the services list names it.
	 */
	private void syncConfiguration() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		syncTableSend(SyncTableId.CONFIGURATION);
		syncTableGet(SyncTableId.CONFIGURATION, true);
	}

	/**
	 * Returns true when the downloaded license decrypts and its DEVICE-ID matches the request's
	 * device serial number, and false when decryption gives null. A mismatch or any other failure
	 * throws BusinessException type 31; a BusinessException from the inner steps is rethrown with
	 * its own type kept.
	 */
	private boolean syncLicenseFile() throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException {
		try{
		 // This refreshes the server time offset and the server start time. Within a full sync,
		 // startSynchronization puts its own start time back afterwards for updateOnSuccess.
		 updateServerTimeStamp();
		restM.updateLicenseFile();
		
		String license = LicenseUtils.decryptLicense(getHelper());
		SLog.i("License: "+ license);
		if(license == null){
			return false;
		}else{

			String deviceSerialNumber = XmlMatch.getTag("DEVICE-ID", license);
			SLog.i("dev deviceSerialNumber: "+ syncRequest.getDeviceSerialNumber());
			SLog.i("lic deviceSerialNumber: "+ deviceSerialNumber);
			if(!syncRequest.getDeviceSerialNumber().equals(deviceSerialNumber)){
				throw new BusinessException(31);
			}
			// Reply states 1, 2 and 3 send messages 34, 33 and 35; any other state sends nothing
			// and still counts as success.
			LicenseCheckoutReply reply = LicenseUtils.isLicenceValid(getHelper(),true);
			if(reply.getState() == 1){
				serviceMessanger.message(34);
			}else if(reply.getState() == 2){
				serviceMessanger.message(33);
			}else if(reply.getState() == 3){
				serviceMessanger.message(35);
			}
			return true;
		}
		}catch(BusinessException e){
			throw new BusinessException(e.getType(),e);
		}catch(Exception e){
			SLog.i(e);
			throw new BusinessException(31,e);
		}

	}

	/**
	 * Called once, after the run loop has ended on an END request.
	 */
	protected void onDestroy() {
		SLog.i("SyncWorker onDestroy");
		restM.onDestroy();
	}

	/**
	 * Downloads each pending binary over SFTP and saves its content; a failure on one file is
	 * reported and the loop goes on with the next. Streams are closed in finally even when saving
	 * fails.
	 */
	void syncBinaryDownload() throws TechnicalException {
		SLog.i("start sync cas_binary download");
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 85);
		List<CasBinary> downloadList = binDao.getToBeDownload();
		SLog.i("files to be download: " + downloadList.size());
		// With nothing to download it returns before reading the location setting, and only
		// progress 85 is sent.
		if (downloadList.size() == 0)
			return;
		String binaryLocation;
		try {
			binaryLocation = getHelper()
					.getSimpleDao(CasApiSetting.class)
					.queryForId(CasApiSetting.ID_BINARY_LOCATION).getValue();
		} catch (SQLException e1) {
			throw new TechnicalException(e1);
		}
		for (CasBinary bin : downloadList) {
			InputStream is = null;
			try {
				// With DISABLE_SFTP set, nothing is downloaded and the file stays in the
				// to-be-downloaded list.
				if (!SLog.DISABLE_SFTP) {
					is = sftpManger.download(bin.getServerLocation(),
							binaryLocation);
					bin.setContentSourceStream(is);
					binDao.saveContentFromServer(bin);
					SLog.i("downloading" + bin.getServerLocation() + ", finished.");
				} else {
					SLog.i("downloading " + bin.getServerLocation() + " not started because DISABLE_SFTP=true ");
				}
			} catch (TechnicalException e) {
				serviceMessanger.exception(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						serviceMessanger.exception( new TechnicalException(e) );
					}
				}
			}

		}

		serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 95);
		SLog.i("end sync cas_binary download");

	}

	/**
	 * Uploads each pending binary and marks it uploaded only after the upload and the stream close
	 * succeed. Any failure ends the whole sync, so later files wait for the next run.
	 */
	void syncBinaryUpload() throws TechnicalException {
		SLog.i("start cas_binary upload");
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 10);
		List<CasBinary> uploadList = binDao.getToBeUpload();
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 15);
		SLog.i("files to upload: " + uploadList.size());
		// With nothing to upload it returns before the location lookup and before progress 20 is
		// sent.
		if (uploadList.size() == 0)
			return;

		String binaryLocation;
		try {
			binaryLocation = getHelper()
					.getSimpleDao(CasApiSetting.class)
					.queryForId(CasApiSetting.ID_BINARY_LOCATION).getValue();
		} catch (SQLException e1) {
			throw new TechnicalException(e1);
		}
		for (CasBinary bin : uploadList) {
			InputStream is = binDao.openContentInput(bin);
			try {
				sftpManger.upload(bin.getName(), binaryLocation, is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					throw new TechnicalException(e);
				}
			}
			binDao.setUploaded(bin);
			SLog.i("signature of" + bin.getName() + " " + bin.getSignature());
		}
		SLog.i("end cas_binary upload");
		serviceMessanger.message(SyncMessage.SYNC_PROGRESS, 20);
	}

	/**
	 * Registers the device, downloads the license, marks the device as provisioned and reports the
	 * provisioning status, mapping each exception type to a PROV_* message so none reach run().
	 */
	private void startProvisioning() {

		try {
			updateSyncRequest();
			restM.setSyncRequest(syncRequest);
			restM.autoChooseServer();

			SLog.i("Start provisioning.");
			ProvisioningManager provisioningM = new ProvisioningManager(getHelper(), serviceMessanger, restM);
			provisioningM.startProvisioning();
			serviceMessanger.message(SyncMessage.PROV_DOWNLOADING_LICENSE);
			
			SLog.i("Synchronizing licence file.");
			
			syncLicenseFile();

		
			try{

				// The ID_PROVISIONING_STATUS flag is written only after provisioning and the license sync
				// have both succeeded.
				CasApiSetting prov = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_PROVISIONING_STATUS);
				prov.setValue("1");
				CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).update(prov);
			}catch(SQLException e){
				throw new TechnicalException(e);
			}
			
			// Sending the status can be turned off with the disable.prov.status property, which
			// defaults to false.
			if(!CASConf.getPropertyBoolean("disable.prov.status",false)){
				SLog.i("Provisioning: send provisioning status");
				restM.sendProvisioningStatus();
			}
			// Sent only after the status flag is saved and, unless disabled, the status has been
			// reported to the server.
			serviceMessanger.message(SyncMessage.PROV_SUCCESS);
	
		}
		catch (DeviceIsAlreadyProvisionedException e)
		{
			serviceMessanger.message(SyncMessage.PROV_FAILED_ALREADY_PROVISIONED);
		}
		catch (DeviceIsNotProperlyProvisionedException e)
		{
			serviceMessanger.message(SyncMessage.PROV_FAILED);
		}
		catch (TechnicalException e)
		{
			SLog.e(e);
			serviceMessanger.exception(e);
			serviceMessanger.message(SyncMessage.PROV_FAILED);
		}
		catch (BusinessException e)
		{
			SLog.e(e);
			serviceMessanger.message(SyncMessage.PROV_FAILED);
		}

	}

	/**
	 * Increments the transaction counter on every call. With SYNC_FREQ_OPTION set to ALWAYS it
	 * syncs each time; with TRANSACTION it syncs once the counter reaches SYNC_FREQ_VALUE. With a
	 * value of 5, calls one to four only count, and the fifth syncs, after which updateOnSuccess
	 * resets the counter to 0.
	 */
	private void checkTransactionNumber() throws TechnicalException,
	BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
		try {

			SLog.i("checking transaction number");
			SimpleDaoIfc<CasApiSetting> apiDao = getHelper()
					.getSimpleDao(CasApiSetting.class);
			CasApiSetting transCounter = apiDao.queryForId(CasApiSetting.ID_TRANSACTION_COUNTER);

			getHelper().getSimpleDao(CasConfiguration.class);

			String freqOption = SConf.getString("SYNC_FREQ_OPTION");

			SLog.i("freqOption: "+ freqOption);
			SLog.i("current counter: "+ transCounter.getIntValue());

			transCounter.setIntValue(transCounter.getIntValue() + 1);
			// The increment is saved before any sync starts, so a failed sync still counts the
			// transaction.
			apiDao.update(transCounter);

			SLog.i("changed counter: "+ transCounter.getIntValue());

			if (SyncFrequencyValues.ALWAYS.equalsTo(freqOption)) {
				updateSyncRequest();
				restM.setSyncRequest(syncRequest);
				// Choose server
				restM.autoChooseServer();
				serviceMessanger.message(SyncMessage.START_SYNC);
				startSynchronization(true);

			} else if (SyncFrequencyValues.TRANSACTION.equalsTo(freqOption)) {
				Integer freqValue = SConf.getInteger("SYNC_FREQ_VALUE");
				SLog.i("freqValue: "+ freqValue);
				// Uses greater-or-equal, so a counter already past the threshold, for example
				// after a failed sync, triggers a sync on every later call until one succeeds.
				if (transCounter.getIntValue() >= freqValue) {
					updateSyncRequest();
					restM.setSyncRequest(syncRequest);
					// Choose server
					restM.autoChooseServer();
					serviceMessanger.message(SyncMessage.START_SYNC);
					startSynchronization(true);
				}
			}
		} catch (SQLException e) {
			// Database errors here are reported and logged, not rethrown, so run() sends no
			// SYNC_FAILED for them.
			serviceMessanger.exception(new TechnicalException(e));
			SLog.e(e);
		}
	}

	/**
	 * Reads the list of all syncable CasSyncTable entities with the given type,
	 * ordered by field 'sort'.
	 * @param type (master, core)
	 * @return List<CasSyncTable>
	 * @throws TechnicalException 
	 */
	private List<CasSyncTable> getCasSyncTableType(int type)
			throws TechnicalException {
		try {
			// Filters on the type column and the "is syncable" column, so tables marked not
			// syncable are skipped by both send and get.
			QueryBuilder<CasSyncTable, Integer> builder = getHelper()
					.getSimpleDao(CasSyncTable.class).queryBuilder();
			builder.where().eq("type", type).and()
					.eq("is syncable", Boolean.TRUE);
			// Ascending sort order decides the order in which tables are sent and downloaded.
			builder.orderBy("sort", true);

			return getHelper().getSimpleDao(CasSyncTable.class).query(
					builder.prepare());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}


	/**
	 * Reads the static flag, so it reflects whichever worker instance ran last.
	 */
	public static Boolean getIsSynronizing() {
		return isSynronizing;
	}
	
	/**
	 * Applies to every worker, since the flag is static, and takes effect at the next full sync.
	 */
	public static void changeLogFile(boolean state)
	{
		logFile = state;
    }

    public static Boolean isLasSyncSuccessed() {
        return isLasSyncSuccessed;
    }
    
    /**
     * Sets the last-sync result back to unknown; the worker calls it when the server reports
     * USER_IS_UNAUTHORIZED.
     */
    public static void resetLastSyncSuccessed() {
        isLasSyncSuccessed = null;
    }

     
    /**
     * Static switch read through getSmsTest(); nothing else in this class reads it.
     */
    public static void setSmsTest(boolean state)
    {
    	smsTest = state;
    }
    
    public static boolean getSmsTest()
    {
    	return smsTest;
    }

}
