/*
 * Turns SMS from the server into system messages and acts on them. handleAllSmses drains the
 * stored SMS notifications and offers each one from the server number to an optional SMS handler.
 * If that handler does not claim it, handleMessage decrypts the content (unless SMS test mode is
 * on), checks the app ID, drops duplicates by server id, stores the message as received, and
 * passes key and value to proceedShortMsg. proceedShortMsg runs the filter, observer and custom
 * handler, then the built-in actions, which update users, API settings or config and notify the
 * service. All state is static, so the setters must run before messages arrive or those hooks are
 * skipped.
 */
package com.zaldedor.cas.sysmsg;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSmsNotification;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.sms.SmsMessageHandler;
import com.zaldedor.cas.sms.SmsReceiver;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public class SystemMessageMananger {
	/**
	 * Key codes read from the third field of a decrypted message; codes 9 and 10 take the same
	 * path as 1.
	 */
	public static final int KEY_SHOW_MESSAGE_TO_USER = 1;
	public static final int KEY_BLACKLIST_USER = 2;
	public static final int KEY_WHITELIST_USER = 3;
	public static final int KEY_BLACKLIST_DEVICE = 4;
	public static final int KEY_WHITELIST_DEVICE = 5;
	public static final int KEY_CHANGE_CONFIG = 6;
	public static final int KEY_SYSTEM_UPDATE = 7;
	public static final int KEY_LOCK_DEVICE = 8;
	public static final int KEY_SHOW_MESSAGE_TO_ANY = 9;
	public static final int KEY_SHOW_MESSAGE_TO_ALL = 10;

	/**
	 * Held weakly so the service can be collected; once it is cleared, outgoing service messages
	 * are only logged and dropped.
	 */
	private static WeakReference<WorkerToServiceIfc> serviceMessangerWeak;

	/**
	 * Offered every SMS from the server number first; when null, every such SMS goes to
	 * handleMessage.
	 */
	private static SmsMessageHandler smsHandler;

	/**
	 * Called for every message the filter lets through, before the custom handler and the built-in
	 * actions.
	 */
	private static SystemMessageObserverIfc observer;
	/**
	 * A true result from blockMessage drops the message before the observer sees it.
	 */
	private static SystemMessageFilterIfc messageFilter;
	/**
	 * A true result from handleMessage skips the built-in switch in proceedShortMsg.
	 */
	private static SystemMessageHandlerIfc messageHandler;

	private SystemMessageMananger() {
	}

	public static void setWorkerToServiceIfc(WorkerToServiceIfc workerToServiceIfc) {
		serviceMessangerWeak = new WeakReference<WorkerToServiceIfc>(workerToServiceIfc);
	}

	public static void setSmsHandler(SmsMessageHandler smsHandler) {
		SystemMessageMananger.smsHandler = smsHandler;
	}

	/**
	 * Returns null both when no service was ever set and when the referent has been collected.
	 */
	private static WorkerToServiceIfc getWorkerToServiceIfc() {
		if (serviceMessangerWeak != null) {
			return serviceMessangerWeak.get();
		}
		return null;
	}

	/**
	 * The three overloads differ only in how many int arguments they forward; all of them log
	 * instead of failing when no service is present.
	 */
	private static void messageToService(int messageType, int arg) {
		WorkerToServiceIfc msgToService = getWorkerToServiceIfc();
		if (msgToService != null) {
			msgToService.message(messageType, arg);
		} else {
			SLog.e("Service is disconnedted but it was attempt to send message: " + messageType + " arg:" + arg);
		}
	}

	private static void messageToService(int messageType) {
		WorkerToServiceIfc msgToService = getWorkerToServiceIfc();
		if (msgToService != null) {
			msgToService.message(messageType);
		} else {
			SLog.e("Service is disconnedted but it was attempt to send message: " + messageType);
		}
	}

	private static void messageToService(int messageType, int arg, int arg2) {
		WorkerToServiceIfc msgToService = getWorkerToServiceIfc();
		if (msgToService != null) {
			msgToService.message(messageType, arg, arg2);
		} else {
			SLog.e("Service is disconnedted but it was attempt to send message: " + messageType + " arg:" + arg + " arg2: " + arg2);
		}
	}

	/**
	 * Processes every stored notification. A failure on one SMS does not stop the loop, and each
	 * row is deleted in finally, so a failing SMS is never retried. Only the last throwable is
	 * rethrown after the loop, wrapped unless it is already a TechnicalException; earlier ones are
	 * only logged.
	 */
	public static void handleAllSmses(Context context) throws TechnicalException {
		Throwable t = null;
		try {
			SLog.i("Processing recieved smses");
			@SuppressWarnings("deprecation")
			List<CasSmsNotification> list = CASConf.getDbHelper().getSimpleDao(CasSmsNotification.class).queryForAll();
			if (list == null) {
				return;
			}
			for (CasSmsNotification smsNotification : list) {
				// Sensitive content is logged only when both the info level and the display
				// property are enabled.
				if (SLog.serenityInfoEnabled && CASConf.getPropertyBoolean("smopa.display.sensitiveinformation", false)) {
					SLog.i("Processing: " + smsNotification.getId() + " content: " + smsNotification.getContent());
				}
				try {
					if (SmsReceiver.isServerNumber(smsNotification.getFrom())) {
						boolean smsHandled = false;
						// A handler that throws is logged and counted as not handled, so the SMS
						// falls through to handleMessage.
						try {
							smsHandled = smsHandler != null &&
								smsHandler.handleMessage(context, smsNotification.getFrom(), smsNotification.getContent());
						} catch (Throwable e) {
							SLog.e(e);
						}
						if (!smsHandled) {
							handleMessage(smsNotification.getContent());
						} else {
							SLog.i("SMS was handled by: " + smsHandler);
						}
					} else {
						// SMS from other senders are not acted on, but they are still deleted in
						// finally.
						SLog.e("Handled SMS Sender is incorrect: " + smsNotification.getFrom() + " should be: "
								+ SConf.getString("SERVER_MOBILENUMBER"));
					}
				} catch (Throwable e) {
					t = e;
					SLog.e("Sms contnet: " + smsNotification.getContent(), e);
				} finally {
					CASConf.getDbHelper().getSimpleDao(CasSmsNotification.class).delete(smsNotification);
				}
			}
		} catch (Throwable e) {
			t = e;
			SLog.e(e);
		}
		// Rethrown only after all notifications have been processed and deleted.
		if (t != null) {
			if (t instanceof TechnicalException) {
				throw (TechnicalException) t;
			} else {
				throw new TechnicalException(t);
			}
		}
	}

	/**
	 * Expects decrypted content whose fields 0 to 3 are the server id, sent timestamp, key and
	 * value, as read by CacSystemMessage.getMessage.
	 */
	public static void handleMessage(String origContent) throws TechnicalException {

		String appID = LicenseUtils.getValueFromLicense(CASConf.getAppContext(), "APPID");

		String content;

		// In SMS test mode the content is used as plain text and no decryption is done.
		if (!SyncWorker.getSmsTest()) {
			byte[] encodedMsg2 = EncryptionManager.base64UrlDecode(origContent);
			content = new String(EncryptionManager.decryptWithLicenceMSGKey(encodedMsg2));
		} else
			content = origContent;


		SLog.i("decrypted message: " + content);


		// The app ID may appear anywhere in the content; a null app ID accepts every message.
		if (appID != null && !content.contains(appID)) {
			SLog.i("ignoring system message");
			return;
		}

		String id = CacSystemMessage.getMessage(0, content);
		SLog.i("decrypted message id: " + id);

		List<CacSystemMessage> list = null;
		try {
			list = CASConf.getHelper().getSimpleDao(CacSystemMessage.class).queryForEq("serverid", id);

			// A message whose server id is already stored is dropped, so the same SMS delivered
			// twice acts only once.
			if (list != null && list.size() > 0) {
				SLog.e("SysMessage already exists in database: " + list.get(0).getServerId() + " = " + list.get(0).getMessage());
				return;
			}

			String timestamp = CacSystemMessage.getMessage(1, content);
			SLog.i("decrypted message timestamp: " + timestamp + " current: " + SmopaDate.serverCurrentTimeMillis());
			// A timestamp that is not numeric throws NumberFormatException, which is not caught
			// here and reaches the caller unwrapped.
			Date sentDate = new ServerDate(Long.valueOf(timestamp));
			Date recvDate = new ServerDate();

			String key = CacSystemMessage.getMessage(2, content);
			String value = CacSystemMessage.getMessage(3, content);
			SLog.i("decrypted message key: " + key);
			SLog.i("decrypted message value: " + value);

			CacSystemMessage sysMessage = new CacSystemMessage(sentDate, recvDate, content, false, false);
			sysMessage.setServerId(id);

			// Stored through the sync DAO, then re-read through the client DAO by the id on
			// sysMessage, so that the received flag is written with the current user.
			CASConf.getHelper().getSyncDao(CacSystemMessage.class).mergeServer(sysMessage);

			ClientDaoIfc<CacSystemMessage> systemMessageDao = CASConf.getDbHelper().getClientDao(CacSystemMessage.class);
			CacSystemMessage msg = systemMessageDao.get(sysMessage.getId());

			msg.setIsReceived(true);

			systemMessageDao.update(msg, UserManager.getUser());

			// The key must be numeric. The sent time, not the receive time, is passed on as the
			// timestamp.
			proceedShortMsg(Integer.valueOf(key), sentDate.getTime(), value, content);

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Order matters: the filter can block, the observer is told of every unblocked message, and
	 * the custom handler can claim it. Unknown keys reach the empty default case and do nothing.
	 */
	private static void proceedShortMsg( int key, long timestamp, String value, String content) throws TechnicalException{

		SimpleDaoIfc<CasApiSetting> apiSettingDao=CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
		if(messageFilter != null && messageFilter.blockMessage(key)) {
			return;
		}
		if (observer != null) {
			observer.messageReceived(key, value);
		}
		if(messageHandler != null && messageHandler.handleMessage(key, timestamp, value)) {
			return;
		}

		try {
			switch (key) {
				// All three show keys send one service message without the value.
				case KEY_SHOW_MESSAGE_TO_USER:
				case KEY_SHOW_MESSAGE_TO_ANY:
				case KEY_SHOW_MESSAGE_TO_ALL:
					messageToService(SyncMessage.KEY_SHOW_MESSAGE);
					return;
				case KEY_BLACKLIST_USER: {
					// Here value is the user's server id, and the matching local user's blacklist
					// flag is set.
					CasUser blacklisted = (CasUser) CASConf.getDbHelper().getSyncDao(CasUser.class).queryForServerId(value);
					blacklisted.setIsBlacklisted(true);

					CASConf.getDbHelper().getSimpleDao(CasUser.class).update(blacklisted);
					messageToService(SyncMessage.BLACKLISTED_USER, blacklisted.getId());
					SLog.i("user blacklisted:" + blacklisted.getFirstName() + ", " + blacklisted.getId());
				}
				return;
				case KEY_WHITELIST_USER: {
					// Unlike blacklisting, whitelisting does not notify the service.
					CasUser whitelisted = (CasUser) CASConf.getDbHelper().getSyncDao(CasUser.class).queryForServerId(value);
					whitelisted.setIsBlacklisted(false);

					CASConf.getDbHelper().getSimpleDao(CasUser.class).update(whitelisted);
					SLog.i("user whitelisted:" + whitelisted.getFirstName() + ", " + whitelisted.getId());
				}
				return;
				case KEY_BLACKLIST_DEVICE: {
					// Device black- and whitelisting both toggle the single ID_DEVICE_BLACKLISTED
					// setting.
					CasApiSetting blacklistedSetting = apiSettingDao.queryForId(CasApiSetting.ID_DEVICE_BLACKLISTED);
					blacklistedSetting.setValue(Boolean.valueOf(true));
					apiSettingDao.update(blacklistedSetting);
					messageToService(SyncMessage.BLACKLISTED_DEVICE);

				}
				return;
				case KEY_WHITELIST_DEVICE: {
					CasApiSetting whitelistedSetting = apiSettingDao.queryForId(CasApiSetting.ID_DEVICE_BLACKLISTED);
					whitelistedSetting.setValue(Boolean.valueOf(false));
					apiSettingDao.update(whitelistedSetting);
					messageToService(SyncMessage.DEVICE_WHITELISTED);

				}
				return;
				case KEY_CHANGE_CONFIG: {
					// value holds "id=value" pairs separated by ';'
					String rest = value;
					// i is the offset of rest inside value. pairEnd is relative to rest, hence i +
					// pairEnd + 1. For "a=1;b=2": a=1 is set and i becomes 4, so rest is "b=2". No
					// ';' remains, so b=2 is set and the method returns. For "a=1;" the loop ends
					// when i reaches 4. A segment without '=' ends parsing.
					int i = 0;
					while ( i < value.length() ) {
						int keyEnd = rest.indexOf('=');
						if ( keyEnd == -1) return;
						int pairEnd = rest.indexOf(';');
						if ( pairEnd == -1 ) {

							String cfgId = rest.substring( 0, keyEnd );
							String cfgVal = rest.substring( keyEnd + 1 );
							SLog.i("conf update id=" + cfgId + " value=" + cfgVal );
							SConf.set(cfgId, cfgVal, SConf.ACCESS_SERVER);
							return;
						}

						String cfgId = rest.substring( 0, keyEnd );
						String cfgVal = rest.substring( keyEnd + 1, pairEnd );
						SConf.set(cfgId, cfgVal, SConf.ACCESS_SERVER);

						i = i + pairEnd + 1;
						rest = value.substring( i );
						SLog.i("conf update tmp=" + rest );
					}

				}
				return;
				case KEY_SYSTEM_UPDATE: {
					CasApiSetting version = apiSettingDao.queryForId(CasApiSetting.ID_API_VERSION);
					SLog.e("Upgrade system message value=" + value + ", content=" + content + " sentDate=" + timestamp);

					// Stores the sent time under ID_UPDATE_SENT_DATE. That setting must exist,
					// while the perform flag below is optional.
					CasApiSetting upgradeExpirationDate = DbAccess.getEntityOrThrow(CasApiSetting.class, CasApiSetting.ID_UPDATE_SENT_DATE);
					upgradeExpirationDate.setLongValue(timestamp);
					DbAccess.update(upgradeExpirationDate);

					CasApiSetting perform = DbAccess.getEntity(CasApiSetting.class, CasApiSetting.ID_UPDATE_PERFORM_UPDATE);
					if (perform != null) {
						SLog.i("Perform is not null" + perform.getValue());
						perform.setValue(true);
						DbAccess.updateSimple(CasApiSetting.class, perform);
						SLog.i("Perform is not null" + perform.getValue());
					}
					// The notification is shown only when no sync is running or the flag is unset.
					// The service is notified either way.
					if (SyncWorker.getIsSynronizing() == null || !SyncWorker.getIsSynronizing()) {
						SmopaNotificationManager.getInst().showOrReplace("Now update available", "Please perform sync and update.", 2);
					}
					messageToService(SyncMessage.UPDATE_AVAILABLE);

				}
				return;
				case KEY_LOCK_DEVICE: {
					// Sets the lock flag, then tells the service.
					CasApiSetting lock = apiSettingDao.queryForId(CasApiSetting.ID_LOCK_DEVICE);
					lock.setValue(Boolean.valueOf(true));

					apiSettingDao.update(lock);
					messageToService(SyncMessage.LOCK_DEVICE);

				}
				return;
				default:
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Creates an unread message for the user with the given server id and sends the service both
	 * the user's local id and the new message id.
	 */
	private static void addUserMessage(String userServerId, String message) throws TechnicalException {
		try {
			SyncDaoIfc<CasUser, CasUser> userDao = CASConf.getDbHelper().getSyncDao(CasUser.class);
			CasUser user = userDao.queryForServerId(userServerId);

			CacUserMessage userMessage = new CacUserMessage(user, message, Boolean.valueOf(false));
			CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).create(userMessage);
			messageToService(SyncMessage.USER_MESSAGE, user.getId(), userMessage.getId());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Returns whatever setMessageHandler last stored, possibly null.
	 */
	public static SystemMessageHandlerIfc getMessageHandler() {
		return messageHandler;
	}

	public static void setObserver(SystemMessageObserverIfc observer) {
		SystemMessageMananger.observer = observer;
	}

	public static void setMessageFilter(SystemMessageFilterIfc messageFilter) {
		SystemMessageMananger.messageFilter = messageFilter;
	}

	public static void setMessageHandler(SystemMessageHandlerIfc messageHandler) {
		SystemMessageMananger.messageHandler = messageHandler;
	}
}
