/*
 * Numeric ids naming the tables that synchronisation handles, one constant per table, running
 * without gaps from 1 to 27. The class holds only constants, which code reads directly.
 */
package com.zaldedor.cas.orm.entity.internal;

/**
 * Ids of the tables handled by the synchronisation.
 */
public class SyncTableId {

    /**
     * The ids fall into three blocks, 1 to 7, then 8 to 21, then 22 to 27, separated by blank
     * lines, and each id value appears only once.
     */
    public static final int SYSTEMMESSAGE_ID = 1;
    public static final int BLACKLISTED_USER = 2;
    public static final int BLACKLISTED_DEVICE = 3;
    public static final int SOFTWARE_VERSION = 4;
    public static final int TRANSACTION_LOG = 5;
    public static final int LICENSE_FILE = 6;
    public static final int CONFIGURATION = 7;

    public static final int CAS_USER = 8;
    public static final int MESSAGE = 9;
    public static final int CAS_BINARY = 10;
    public static final int CAS_BATCH = 11;
    public static final int PROVISION = 12;
    public static final int CAC_LOCATION = 13;
    public static final int CAS_ROLE = 14;
    public static final int CAS_ROLE_USER = 15;
    public static final int CAC_COUNTRY = 16;
    public static final int CAC_COUNTRY_TRANSLATION = 17;
    public static final int CAC_COMMENT = 18;
    public static final int CAS_STATUS = 19;
    public static final int CAS_STATUS_TRANSLATION = 20;
    public static final int CAC_GPS = 21;

    /**
     * The last block continues the numbering at 22, right after CAC_GPS at 21.
     */
    public static final int CAC_ADDRESS = 22;
    public static final int CAC_PARTY = 23;
    public static final int CAC_MESSAGE   = 24;
    public static final int CAC_PHONENUMBER = 25;
    public static final int CAC_EMAILADDRESS = 26;
    public static final int CAC_BUSINESS_ACTIONS = 27;
}
