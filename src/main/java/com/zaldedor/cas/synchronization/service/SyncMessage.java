/*
 * Holds the integer codes used both as Message.what values between the service binder and the
 * service, and as progress and error codes passed to WorkerToServiceIfc.message and
 * BusinessException. The values run from 1 to 75, skipping 3 and 57. The private constructor means
 * the class only serves as a namespace for these constants. Three of the codes are mutable statics
 * rather than final constants.
 */
package com.zaldedor.cas.synchronization.service;

public final class SyncMessage {

    /**
     * These codes share a single number space with the message, progress and error codes below, so
     * any new code needs an unused value.
     */
    public static final int SYNC_REST = 1;
    public static final int SYNC_BATCH = 2;

    /**
     * The value 3 is not assigned.
     */
    public static final int START_SYNC_BLACKLISTED = 4;

    public static final int BLACKLISTED_USER = 5;
    public static final int BLACKLISTED_DEVICE = 6;

    public static final int ERROR = 7;
    public static final int DEVICE_OFFLINE = 8;
    public static final int SYNC_FAILED = 9;
    public static final int SYNC_SUCEED = 10;
    public static final int SYNC_PROGRESS = 11;

    public static final int LOG = 12;
    public static final int TEST_CONNECTION = 13;
    public static final int CLOSE = 14;

    public static final int TIMEOUT_PRIMARY_SERVER = 15;
    public static final int TIMEOUT_SECONDARY_SERVER = 16;
    /**
     * Unlike the others, END, END_FORCE and SYNC_RESEND are not final. They can be reassigned at
     * runtime and cannot be used as switch case labels.
     */
    public static int END = 17;
    public static int END_FORCE = 18;
    public static int SYNC_RESEND = 19;

    public static final int SET_USER = 20;

    public static final int START_SYNC = 21;

    /**
     * ServiceBinder sends these with its own Messenger as replyTo, so the service knows where to
     * send replies.
     */
    public static final int REGISTER = 22;
    public static final int UNREGISTER = 23;

    public static final int START_PROVISIONING = 24;
    /**
     * ProvisioningManager posts these three codes in this order as it moves through generating,
     * uploading and downloading keys.
     */
    public static final int PROV_GENERATING_KEY = 25;
    public static final int PROV_UPLOADING_KEYS = 26;
    public static final int PROV_DOWNLOADING_KEY = 27;
    public static final int PROV_DOWNLOADING_LICENSE = 28;
    public static final int PROV_SUCCESS = 29;
    public static final int PROV_FAILED = 30;

    public static final int LICENSE_INVALID = 31;
    public static final int LICENSE_EXPIRED = 32;
    public static final int LICENSE_YELLOW = 33;
    public static final int LICENSE_GREEN = 34;
    public static final int LICENSE_RED = 35;

    public static final int USER_MESSAGE = 36;
    public static final int DEVICE_WHITELISTED = 37;

    public static final int UPDATE_AVAILABLE = 38;
    public static final int LOCK_DEVICE = 39;
    public static final int START_SYSTEMMESSAGE = 40;
    public static final int SETTING_CHANGED = 41;
    public static final int CHECK_TRANSACTION_NUMBER = 42;

    public static final int REGISTER_SYSTEM_MESSAGE_OBS = 43;
    public static final int REGISTER_SYSTEM_MESSAGE_HANDLER = 44;
    public static final int REGISTER_SYSTEM_MESSAGE_FILTER = 45;

    public static final int SYNC_NEW_USER_REGISTRATION = 46;

    public static final int NET_SOCKET_TIMEOUT_EXCEPTION = 47;
    public static final int NET_SOCKET_EXCEPTION = 48;
    public static final int NET_UNKNOWN_HOST_EXCEPTION = 49;

    public static final int MESSAGE_REPROVISIONING = 50;

    public static final int START_SYNC_LICENSE = 51;
    public static final int SYNC_LICENSE_HAS_NOT_CHANGED = 52;
    public static final int SYNC_LICENSE_SUCEED = 53;
    public static final int SYNC_LICENSE_INVALID = 54;
    public static final int SYNC_LICENSE_EXPIRED = 55;

    /**
     * RestHttpClientOld sends this code when a DeviceIsAlreadyProvisionedException occurs.
     */
    public static final int PROV_FAILED_ALREADY_PROVISIONED = 56;

    /**
     * The value 57 is not assigned.
     */
    public static final int USER_IS_UNAUTHORIZED = 58;

    public static final int NOT_ENOUGH_SPACE = 59;

    public static final int SYNC_UPDATE_TIMESTAMP = 60;


    /**
     * RestHttpClientOld sends these codes and also stores them as the type of the
     * BusinessException it throws.
     */
    public static final int ERROR_TRANSACTION_ID_ALREADY_EXISTS = 61;
    public static final int ERROR_DEVICE_IS_NOT_PROPERTY_PROVISIONED = 62;
    public static final int ERROR_VALID_DEVICE_COULD_NOT_BE_FOUND = 63;
    /**
     * Chosen only when a TechnicalException's message equals "Cannot connect to any server",
     * ignoring case.
     */
    public static final int ERROR_CANNOT_CONNECT_TO_ANY_SERVER = 64;
    public static final int ERROR_WEBSERVICE_INTERNAL = 65;
    public static final int ERROR_NO_ENOUGH_AVAILABLE_LICENCES = 66;


    public static final int KEY_SHOW_MESSAGE = 67;

    public static final int SOFTWARE_UPDATE = 68;
    public static final int SOFTWARE_UPDATE_WITH_SYNC_ONLY = 69;

    public final static int CANNOT_CONNECT_TO_SFTP_SERVER = 70;
    /**
     * Chosen when a TechnicalException's cause is an IOException, unless the message rule above
     * also matches.
     */
    public final static int CANNOT_CONNECT_TO_HTTP_SERVER = 71;
    /**
     * The fallback for any exception type that RestHttpClientOld does not map more specifically.
     */
    public final static int ERROR_ISSUE_WITH_HTTP_SERVICE = 72;
    public final static int ERROR_ISSUE_WITH_SFTP_SERVICE = 73;
    public final static int ERROR_NO_INTERNET = 74;

    public final static int ERROR_INVALID_APPLICATION_VERSION = 75;



    private SyncMessage() {
    }

}
