/*
 * Declares the library's tables and seeds their fixed rows. delcareStructure registers each entity
 * class with SQLiteDbCreator. fillDatabase then inserts the static arrays of column values and the
 * admin user, so it relies on those tables already existing. Each array row lines up by position
 * with the placeholders of its INSERT, so changing a table's columns means changing both the SQL
 * and the array. The rows go in with explicit ids taken from the entity classes' constants, not
 * with generated ones.
 */
package com.zaldedor.cas.orm;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.creator.SQLiteDbCreator;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasConfiguration;
import com.zaldedor.cas.orm.entity.core.CasLog;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalSystemMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSmsNotification;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.orm.entity.versioned.CacAddress;
import com.zaldedor.cas.orm.entity.versioned.CacAddressVersion;
import com.zaldedor.cas.orm.entity.versioned.CacBusinessActions;
import com.zaldedor.cas.orm.entity.versioned.CacBusinessActionsVersion;
import com.zaldedor.cas.orm.entity.versioned.CacComment;
import com.zaldedor.cas.orm.entity.versioned.CacCommentVersion;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacCountryTranslation;
import com.zaldedor.cas.orm.entity.versioned.CacCountryTranslationVersion;
import com.zaldedor.cas.orm.entity.versioned.CacCountryVersion;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddressVersion;
import com.zaldedor.cas.orm.entity.versioned.CacGps;
import com.zaldedor.cas.orm.entity.versioned.CacGpsVersion;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.CacLocationVersion;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacMessageVersion;
import com.zaldedor.cas.orm.entity.versioned.CacOccupation;
import com.zaldedor.cas.orm.entity.versioned.CacOccupationVersion;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPartyVersion;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumberVersion;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplates;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplatesVersion;
import com.zaldedor.cas.orm.entity.versioned.CasRole;
import com.zaldedor.cas.orm.entity.versioned.CasRoleUser;
import com.zaldedor.cas.orm.entity.versioned.CasRoleUserVersion;
import com.zaldedor.cas.orm.entity.versioned.CasRoleVersion;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.orm.entity.versioned.CasStatusTranslation;
import com.zaldedor.cas.orm.entity.versioned.CasStatusTranslationVersion;
import com.zaldedor.cas.orm.entity.versioned.CasStatusVersion;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Creator of the library's own tables. It runs before the application's creator, and its rows
 * are the ones the library reads by id.
 */
public class DbSmopaCreator implements DbCreatorIfc {

	/**
	 * Short aliases for the type column of SYNC_TABLES, where they sit in the same Object rows as
	 * the null that marks untyped rows.
	 */
	private static final Integer CORE = CasSyncTable.TYPE_CORE;
	private static final Integer MASTER = CasSyncTable.TYPE_MASTER;

	/**
	 * id, name, value. Ids the code never reads are left out; 30 is created by SchedulerManager
	 * itself. A null value is one that provisioning, the server or the application sets later.
	 */
	private static final Object[][] API_SETTINGS = {
		{CasApiSetting.ID_API_VERSION, "API_VERSION", null},
		{CasApiSetting.ID_DEVICEID, "DEVICEID", null},
		{CasApiSetting.ID_DEVICE_BLACKLISTED, "DEVICE_BLACKLISTED", "false"},
		// RestHttpClient sends "EMPTY" for a last-sync date starting with 1990-01-01.
		{CasApiSetting.ID_LAST_SYNCED, "LAST_SYNCED", "1990-01-01 00:00:00"},
		// Directories relative to the SFTP home; empty is the home itself.
		{CasApiSetting.ID_BINARY_LOCATION, "BINARY_LOCATION", ""},
		{CasApiSetting.ID_SFTP_PUBLIC_KEY, "SFTP_PUBLIC_KEY", null},
		{CasApiSetting.ID_SFTP_PRIVATE_KEY, "SFTP_PRIVATE_KEY", null},
		{CasApiSetting.ID_SFTP_PRIVATE_KEY_PASS, "SFTP_PRIVATE_KEY_PASS", null},
		{CasApiSetting.ID_SERVER_PUBLIC_KEY, "SERVER_PUBLIC_KEY", null},
		// Set to "1" once provisioning has succeeded.
		{CasApiSetting.ID_PROVISIONING_STATUS, "PROVISIONING_STATUS", "0"},
		{CasApiSetting.ID_DEVICE_PRIVATE_KEY_PEM, "DEVICE_PRIVATE_KEY_PEM", null},
		{CasApiSetting.ID_DEVICE_PUBLIC_KEY_PEM, "DEVICE_PUBLIC_KEY_PEM", null},
		{CasApiSetting.ID_DEVICE_PUBLIC_KEY_OPENSSH, "DEVICE_PUBLIC_KEY_OPENSSH", null},
		{CasApiSetting.ID_LICENSE, "LICENSE", null},
		{CasApiSetting.ID_DEVICE_PIN, "DEVICE_PIN", null},
		{CasApiSetting.ID_LOCK_DEVICE, "LOCK_DEVICE", "false"},
		{CasApiSetting.ID_TRANSACTION_COUNTER, "TRANSACTION_COUNTER", "0"},
		{CasApiSetting.ID_LOGFILES_LOCATION, "LOGFILES_LOCATION", ""},
		{CasApiSetting.ID_SERVERTODEVICE_TIME_DELTA, "SERVERTODEVICE_TIME_DELTA", "0"},
		{CasApiSetting.ID_LICENSE_SIGNATURE, "LICENSE_SIGNATURE", null},
		{CasApiSetting.ID_LICENSE_EKEY, "LICENSE_EKEY", null},
		// Empty until the server's /info gives it; GMT is used meanwhile.
		{CasApiSetting.ID_SERVER_CURRENT_TIMEZONE, "SERVER_CURRENT_TIMEZONE", null},
		// The page size RestManager falls back to until /info gives one.
		{CasApiSetting.ID_SYNC_PAGE_SIZE, "SYNC_PAGE_SIZE", "100"},
		{CasApiSetting.ID_TIME_AT_DEVICE_HAS_BEEN_CHANGED, "TIME_AT_DEVICE_HAS_BEEN_CHANGED", "false"},
		{CasApiSetting.ID_UPDATE_SENT_DATE, "UPDATE_SENT_DATE", null},
		{CasApiSetting.ID_UPDATE_PERFORM_UPDATE, "UPDATE_PERFORM_UPDATE", "false"},
	};

	/**
	 * The id and name for cas_synctype, bound in that order by fillDatabase. The ids come from
	 * CasSyncType's constants, and the names are labels stored beside them.
	 */
	private static final Object[][] SYNC_TYPES = {
		{CasSyncType.CREATE, "CREATE"},
		{CasSyncType.DELETE, "DELETE"},
		{CasSyncType.UPDATE, "UPDATE"},
		{CasSyncType.SERVER, "SERVER"},
	};

	/**
	 * The id and name for cas_transactionstatus, one row per CasTransactionStatus constant, bound
	 * by position into the two-placeholder INSERT in fillDatabase.
	 */
	private static final Object[][] TRANSACTION_STATUSES = {
		{CasTransactionStatus.TO_BE_SYNCED, "TO_BE_SYNCED"},
		{CasTransactionStatus.SENT, "SENT"},
		{CasTransactionStatus.SUCCESS, "SUCCESS"},
		{CasTransactionStatus.ERROR, "ERROR"},
		{CasTransactionStatus.INVALID, "INVALID"},
		{CasTransactionStatus.INCOMPLETE, "INCOMPLETE"},
		{CasTransactionStatus.MANIPULATED, "MANIPULATED"},
		{CasTransactionStatus.CANNOT_BE_READ, "CANNOT_BE_READ"},
		{CasTransactionStatus.ERRONEOUS, "ERRONEOUS"},
		{CasTransactionStatus.DUPLICATE, "DUPLICATE"},
		{CasTransactionStatus.DEVICE_NOT_LICENSED, "DEVICE_NOT_LICENSED"},
		{CasTransactionStatus.BATCH_VALIDATION_ERROR, "BATCH_VALIDATION_ERROR"},
		{CasTransactionStatus.HEADER_INVALID, "HEADER_INVALID"},
		{CasTransactionStatus.ACCESS_NOT_ALLOWED, "ACCESS_NOT_ALLOWED"},
		{CasTransactionStatus.USER_CREDENTIALS_INVALID, "USER_CREDENTIALS_INVALID"},
		{CasTransactionStatus.USER_INACTIVE, "USER_INACTIVE"},
		{CasTransactionStatus.USER_BLACKLISTED, "USER_BLACKLISTED"},
		{CasTransactionStatus.DEVICE_BLACKLISTED, "DEVICE_BLACKLISTED"},
		{CasTransactionStatus.DEVICE_INACTIVE, "DEVICE_INACTIVE"},
		{CasTransactionStatus.DEVICE_ID_INVALID, "DEVICE_ID_INVALID"},
		{CasTransactionStatus.USER_NOT_ASSOCIATED, "USER_NOT_ASSOCIATED"},
		{CasTransactionStatus.OUT_OF_DATE, "OUT_OF_DATE"},
		{CasTransactionStatus.BATCH_PROCESSING_ERROR, "BATCH_PROCESSING_ERROR"},
		{CasTransactionStatus.BATCH_XML_ERROR, "BATCH_XML_ERROR"},
		{CasTransactionStatus.BATCH_DECRYPTION_ERROR, "BATCH_DECRYPTION_ERROR"},
		{CasTransactionStatus.SECURITY_FUNCTION, "SECURITY_FUNCTION"},
		{CasTransactionStatus.BATCH_PROCESSED, "BATCH_PROCESSED"},
		{CasTransactionStatus.BINARY_ID_EXISTS, "BINARY_ID_EXISTS"},
		{CasTransactionStatus.VERIFICATION_FAILED, "VERIFICATION_FAILED"},
		{CasTransactionStatus.BINARY_FILE_NOT_FOUND, "BINARY_FILE_NOT_FOUND"},
		{CasTransactionStatus.SENT_BATCH, "SENT_BATCH"},
		{CasTransactionStatus.TRANSACTION_STARTED, "TRANSACTION_STARTED"},
		{CasTransactionStatus.TO_BE_DOWNLOAD, "TO_BE_DOWNLOAD"},
	};

	/**
	 * id (SyncTableId), name, url, type, is syncable, sort. The sync loops go through the syncable
	 * rows; system messages and configuration have their own steps, and rows without a type are
	 * server services rather than tables. Masters sort so that referenced tables come first.
	 */
	private static final Object[][] SYNC_TABLES = {
		{SyncTableId.SYSTEMMESSAGE_ID, "cac_systemmessage", "/core/systemmessage", CORE, 0, 1},
		{SyncTableId.BLACKLISTED_USER, "blacklisted_user", "/core/blacklisteduser", null, 0, 2},
		{SyncTableId.BLACKLISTED_DEVICE, "blacklisted_device", "/core/blacklisteddevice", null, 0, 3},
		{SyncTableId.SOFTWARE_VERSION, "software_version", "/core/softwareversion", null, 0, 4},
		// The url RestManager.updateLastTransactions calls.
		{SyncTableId.TRANSACTION_LOG, "transaction_log", "/core/transactionlog", null, 0, 5},
		{SyncTableId.LICENSE_FILE, "license", "/core/license", null, 0, 6},
		{SyncTableId.CONFIGURATION, "cas_configuration", "/core/configuration", CORE, 0, 7},
		{SyncTableId.CAS_USER, "cas_user", "/core/user", CORE, 1, 8},
		{SyncTableId.CAS_BINARY, "cas_binary", "/core/binary", CORE, 1, 10},
		{SyncTableId.PROVISION, "provision", "/device/provision", null, 0, 12},
		{SyncTableId.CAC_LOCATION, "cac_location", "/master/location", MASTER, 1, 13},
		{SyncTableId.CAS_ROLE, "cas_role", "/master/role", MASTER, 1, 14},
		{SyncTableId.CAS_ROLE_USER, "cas_role_user", "/master/roleuser", MASTER, 1, 15},
		{SyncTableId.CAC_COUNTRY, "cac_country", "/master/country", MASTER, 1, 16},
		{SyncTableId.CAC_COUNTRY_TRANSLATION, "cac_country_translation", "/master/countrytranslation", MASTER, 1, 17},
		{SyncTableId.CAC_COMMENT, "cac_comment", "/master/comment", MASTER, 1, 18},
		{SyncTableId.CAS_STATUS, "cas_status", "/master/status", MASTER, 1, 19},
		{SyncTableId.CAS_STATUS_TRANSLATION, "cas_status_translation", "/master/statustranslation", MASTER, 1, 20},
		{SyncTableId.CAC_GPS, "cac_gps", "/master/gps", MASTER, 1, 21},
		{SyncTableId.CAC_ADDRESS, "cac_address", "/master/address", MASTER, 1, 22},
		{SyncTableId.CAC_PARTY, "cac_party", "/master/party", MASTER, 1, 23},
		{SyncTableId.CAC_MESSAGE, "cac_message", "/master/message", MASTER, 1, 24},
		{SyncTableId.CAC_PHONENUMBER, "cac_phonenumber", "/master/phonenumber", MASTER, 1, 25},
		{SyncTableId.CAC_EMAILADDRESS, "cac_emailaddress", "/master/emailaddress", MASTER, 1, 26},
		{SyncTableId.CAC_BUSINESS_ACTIONS, "cac_business_actions", "/master/businessactions", MASTER, 1, 27},
	};

	/**
	 * Registers every entity class with SQLiteDbCreator. The lookup and internal tables come
	 * first, then the core tables, then each versioned entity immediately followed by its Version
	 * class. A new entity needs a line here, and also an array and an INSERT in fillDatabase if it
	 * has fixed rows.
	 */
	@Override
	public void delcareStructure() throws TechnicalException {
		// These four are the tables that fillDatabase fills from the static arrays; cas_user,
		// declared further down, gets its admin row there too.
		SQLiteDbCreator.addTable(CasApiSetting.class);
		SQLiteDbCreator.addTable(CasSyncType.class);
		SQLiteDbCreator.addTable(CasTransactionStatus.class);
		SQLiteDbCreator.addTable(CasSyncTable.class);
		// fillDatabase seeds none of these four internal tables, so they start empty.
		SQLiteDbCreator.addTable(CasSmsNotification.class);
		SQLiteDbCreator.addTable(CacUserMessage.class);
		SQLiteDbCreator.addTable(CacInternalMessageToUser.class);
		SQLiteDbCreator.addTable(CacInternalSystemMessageToUser.class);

		// Of the core tables, only cas_user gets a row from fillDatabase; the others start empty.
		SQLiteDbCreator.addTable(CasUser.class);
		SQLiteDbCreator.addTable(CasBatch.class);
		SQLiteDbCreator.addTable(CasBinary.class);
		SQLiteDbCreator.addTable(CasLog.class);
		SQLiteDbCreator.addTable(CacSystemMessage.class);
		SQLiteDbCreator.addTable(CasConfiguration.class);

		// Versioned tables, each directly followed by its Version table. None of them is seeded
		// here. The MASTER rows of SYNC_TABLES name the base tables, such as cac_address.
		SQLiteDbCreator.addTable(CacAddress.class);
		SQLiteDbCreator.addTable(CacAddressVersion.class);
		SQLiteDbCreator.addTable(CacBusinessActions.class);
		SQLiteDbCreator.addTable(CacBusinessActionsVersion.class);
		SQLiteDbCreator.addTable(CacComment.class);
		SQLiteDbCreator.addTable(CacCommentVersion.class);
		SQLiteDbCreator.addTable(CacCountry.class);
		SQLiteDbCreator.addTable(CacCountryVersion.class);
		SQLiteDbCreator.addTable(CacCountryTranslation.class);
		SQLiteDbCreator.addTable(CacCountryTranslationVersion.class);
		SQLiteDbCreator.addTable(CacEmailaddress.class);
		SQLiteDbCreator.addTable(CacEmailaddressVersion.class);
		SQLiteDbCreator.addTable(CacGps.class);
		SQLiteDbCreator.addTable(CacGpsVersion.class);
		SQLiteDbCreator.addTable(CacLocation.class);
		SQLiteDbCreator.addTable(CacLocationVersion.class);
		SQLiteDbCreator.addTable(CacMessage.class);
		SQLiteDbCreator.addTable(CacMessageVersion.class);
		SQLiteDbCreator.addTable(CacOccupation.class);
		SQLiteDbCreator.addTable(CacOccupationVersion.class);
		SQLiteDbCreator.addTable(CacParty.class);
		SQLiteDbCreator.addTable(CacPartyVersion.class);
		SQLiteDbCreator.addTable(CacPhonenumber.class);
		SQLiteDbCreator.addTable(CacPhonenumberVersion.class);
		SQLiteDbCreator.addTable(CasDevicetemplates.class);
		SQLiteDbCreator.addTable(CasDevicetemplatesVersion.class);
		SQLiteDbCreator.addTable(CasRole.class);
		SQLiteDbCreator.addTable(CasRoleVersion.class);
		SQLiteDbCreator.addTable(CasRoleUser.class);
		SQLiteDbCreator.addTable(CasRoleUserVersion.class);
		SQLiteDbCreator.addTable(CasStatus.class);
		SQLiteDbCreator.addTable(CasStatusVersion.class);
		SQLiteDbCreator.addTable(CasStatusTranslation.class);
		SQLiteDbCreator.addTable(CasStatusTranslationVersion.class);
	}

	/**
	 * Seeds the fixed rows table by table, one execSQL per row with bound arguments. Empty strings
	 * and nulls in the arrays are therefore stored as given: null becomes SQL NULL, not the text
	 * "null".
	 */
	@Override
	public void fillDatabase(final SQLiteDatabase database) throws TechnicalException {
		// Each API_SETTINGS row has three values, matching the three placeholders; every row must
		// have exactly as many values as its statement has placeholders.
		insertRows(database, "INSERT INTO cas_apisetting (id, name, value) VALUES (?, ?, ?)", API_SETTINGS);
		insertRows(database, "INSERT INTO cas_synctype (id, name) VALUES (?, ?)", SYNC_TYPES);
		insertRows(database, "INSERT INTO cas_transactionstatus (id, name) VALUES (?, ?)", TRANSACTION_STATUSES);
		// The column "is syncable" contains a space, so it is double-quoted in the SQL. The rows
		// give it 1 or 0; for example cas_user gets 1 and license gets 0.
		insertRows(database,
				"INSERT INTO cas_synctable (id, name, url, type, \"is syncable\", sort) VALUES (?, ?, ?, ?, ?, ?)",
				SYNC_TABLES);
		// The device's own admin user: provisioning runs as it, and requests without a user carry it.
		database.execSQL("INSERT INTO cas_user (id, firstname, isadmin) VALUES (?, ?, ?)",
				new Object[] {CasUser.ID_ADMIN_USER, "admin", true});
	}

	/**
	 * Runs one statement once per row, with that row as the bind arguments. There is no
	 * transaction here, so a failure partway through keeps the rows already inserted by this call
	 * unless the caller wraps the call in a transaction.
	 */
	private static void insertRows(final SQLiteDatabase database, final String sql, final Object[][] rows) {
		for (Object[] row : rows) {
			database.execSQL(sql, row);
		}
	}
}
