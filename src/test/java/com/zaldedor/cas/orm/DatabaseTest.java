/*
 * Robolectric tests of the ORM layer on an SQLCipher database with two attached schemas, plaintext
 * and encrypted. They cover first creation and seeding, upgrades with patches and an application
 * updater, a failed patch leaving everything as it was, sync bookkeeping of core and versioned
 * entities, binary content, batches, server merges, DbAccess and DbValidator, and moving tables
 * between the schemas. The static helpers open and close the database the way the application
 * does. setUp stores the device id 42, which reappears padded as 00042 in server ids and binary
 * names, and tearDown resets the statics of DatabaseHelper and SmopaDate so each test starts
 * fresh.
 */
package com.zaldedor.cas.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.CasBatchDaoIfc;
import com.zaldedor.cas.orm.dao.CasBinaryDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoImpl;
import com.zaldedor.cas.orm.dao.VersionDaoImpl;
import com.zaldedor.cas.orm.db.databaseaccess.CoreDatabaseAccess;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.db.databaseaccess.DbLocker;
import com.zaldedor.cas.orm.db.databaseaccess.VersionDatabaseAccess;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasLog;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSmsNotification;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.CacLocationConverter;
import com.zaldedor.cas.orm.entity.versioned.CacLocationVersion;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.orm.utils.DbValidator;
import com.zaldedor.cas.security.db.DatabaseEncryptionManager;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.interfaces.ProgressListener;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;

import org.bouncycastle.openssl.PEMReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DatabaseTest {

    /** The application's configuration names the tables kept encrypted. */
    static class AppConfiguration extends CASConf {
        /**
         * Building an instance sets CASConf's list of encrypted tables; the encryption test builds
         * one with null afterwards to clear it again.
         */
        AppConfiguration(List<String> encryptedTables) {
            setEncryptedTablesList(encryptedTables);
        }

        /**
         * No application start-up work is needed here, so both hooks are empty.
         */
        protected void initApplication(Context appContext) {
        }

        protected void initApplicationBackground(Context appContext, ProgressListener progress) {
        }
    }

    /** Opens the database again as the application would with another version and updater. */
    static void open(int version, DbUpdaterIfc updater) {
        // Sets the helper up for the version, then initialises the database with the updater, then
        // gives it the application context; close undoes the last and the first of these.
        DatabaseHelper.init(version, new DaoBaseFactory());
        DatabaseAccessManager.initDatabase(version, null, updater);
        DatabaseAccessManager.setContext(CASConf.getAppContext());
    }

    static void close() {
        // After close, the next open goes through the version check again, which is how the
        // upgrade tests make open see an older user_version.
        DatabaseAccessManager.setContext(null);
        DatabaseHelper.resetStatic();
    }

    static String one(String sql) {
        Cursor cursor = CASConf.getDbHelper().getWritableDatabase().rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Packs type id, status id and sent number into one list so a single assertion checks all
     * three, for example [1, 0, 0] right after create.
     */
    static List<Integer> bookkeeping(SyncEntity e) {
        return Arrays.asList(e.getType().getId(), e.getStatus().getId(), e.getSentNumber());
    }

    /**
     * Builds an unsaved system message with the current date and the given text; the other
     * arguments are the same for every test.
     */
    static CacSystemMessage message(String text) {
        return new CacSystemMessage(new Date(), null, text, true, false);
    }

    /**
     * Turns alternating key and value arguments into a map shaped like a server row; an odd count
     * throws ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Reads the stream to its end and closes it even when reading fails.
     */
    static byte[] read(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Fetched again in setUp, since tearDown resets DatabaseHelper's statics after every test.
     */
    DatabaseHelper helper;
    /**
     * The user with id 5, passed as updater to every write and checked as such on a created
     * message.
     */
    final CasUser user = new CasUser(5);

    @Before
    public void setUp() throws Exception {
        helper = CASConf.getHelper();
        // the device id that provisioning stores
        helper.getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = '42' WHERE id = 2");
    }

    @After
    public void tearDown() {
        DatabaseHelper.resetStatic();
        // One test changes row 27 to another time zone and resets SmopaDate for it to take effect,
        // so SmopaDate is reset here as well.
        SmopaDate.resetStatic();
    }

    @Test
    public void firstOpenCreatesEveryTableAndSeedsTheRowsReadById() throws Exception {
        for (String table : DatabaseAccessManager.getAllTables().keySet()) {
            // Each table DatabaseAccessManager knows must exist under plaintext: the count with id
            // < 0 fails on a missing table and otherwise returns "0".
            assertEquals(table, "0", one("SELECT count(*) FROM plaintext." + table + " WHERE id < 0"));
        }
        // The sync table rows are seeded with their urls, so they can be read by id straight after
        // the first open.
        CasSyncTable location = helper.getSimpleDao(CasSyncTable.class).queryForId(SyncTableId.CAC_LOCATION);
        assertEquals("/master/location", location.getUrl());
        assertEquals("2", one("SELECT type FROM cas_synctable WHERE id = 13"));
        assertEquals("UPDATE", helper.getSimpleDao(CasSyncType.class).queryForId(CasSyncType.UPDATE).getName());
        assertEquals("1990-01-01 00:00:00", helper.getSimpleDao(CasApiSetting.class).queryForId(4).getValue());
        // A fresh database carries the application's DB_VERSION as the plaintext user_version.
        assertEquals(String.valueOf(ExampleApplication.DB_VERSION), one("PRAGMA plaintext.user_version"));
    }

    @Test
    public void raisingTheVersionRunsThePatchesAndTheAppUpdaterOnce() throws Exception {
        helper.getWritableDatabase().execSQL("PRAGMA plaintext.user_version = 1"); // made at version 1
        // Closing lets the next open at 3 find user_version 1 and upgrade from 1 to 3.
        close();
        final List<String> calls = new ArrayList<String>();
        DbUpdaterIfc updater = new DbUpdaterIfc() {
            public void updateStructure(SQLiteDatabase db, int oldVersion, int newVersion) {
                calls.add("structure " + oldVersion + ">" + newVersion);
                // The table is created under plaintext, so later queries find it without a schema
                // prefix.
                db.execSQL("CREATE TABLE plaintext.app_table (id INTEGER)");
            }

            public void updateContent(SQLiteDatabase db, int oldVersion, int newVersion) {
                calls.add("content " + oldVersion + ">" + newVersion);
            }
        };
        open(3, updater);
        close();
        // Reopening at the same version must not call the updater again, so calls ends up holding
        // each step once.
        open(3, updater);
        // Structure runs before content, both with old version 1 and new version 3.
        assertEquals(Arrays.asList("structure 1>3", "content 1>3"), calls);
        assertEquals("3", one("PRAGMA plaintext.user_version"));
        // app_table from updateStructure exists and is empty, and the device id 42 from setUp
        // survives the upgrade.
        assertEquals("0", one("SELECT count(*) FROM app_table"));
        assertEquals("42", one("SELECT value FROM cas_apisetting WHERE id = 2"));
        // The query only succeeds if the patches added a regions column to cas_user; it yields
        // null.
        assertNull(one("SELECT regions FROM cas_user"));
    }

    @Test
    public void aPatchThatFailsLeavesTheDatabaseAsItWasAndOpen() throws Exception {
        // made at version 1, with the users in the encrypted database and one without its flags
        helper.getWritableDatabase().execSQL("PRAGMA plaintext.user_version = 1");
        // Copies cas_user's layout and rows into the encrypted schema before adding ann there.
        helper.getWritableDatabase().execSQL("CREATE TABLE encrypted.cas_user AS SELECT * FROM plaintext.cas_user");
        helper.getWritableDatabase().execSQL("INSERT INTO encrypted.cas_user (id, username) VALUES (1, 'ann')");
        close();
        try {
            // The upgrade to 3 fails with net.sqlcipher's SQLException, and open passes it on.
            open(3, null);
            fail();
        } catch (net.sqlcipher.SQLException e) {
            // the user cannot be moved into the new layout
        }
        close();
        // Reopening at 1 works, and the plaintext write below shows the database is usable.
        open(1, null);
        helper.getWritableDatabase().execSQL("UPDATE plaintext.cas_apisetting SET value = '43' WHERE id = 2");
        // user_version is still 1 and ann still sits in encrypted.cas_user, so the failed upgrade
        // was undone as a whole.
        assertEquals("1", one("PRAGMA plaintext.user_version"));
        assertEquals("1", one("SELECT count(*) FROM encrypted.cas_user WHERE username = 'ann'"));
    }

    @Test
    public void coreEntityCarriesItsSyncBookkeepingThroughItsLife() throws Exception {
        // Counts trigger calls from the writes that follow; the test expects 4 by the time the
        // message is deleted.
        final int[] signals = { 0 };
        helper.setDatabaseTrigger(() -> signals[0]++);
        // Sets row 27 to Asia/Tokyo and resets SmopaDate so the new zone is used; the stored
        // updated value must then start with getUpdated formatted in Tokyo time.
        helper.getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = 'Asia/Tokyo' WHERE id = 27");
        SmopaDate.resetStatic();
        SyncDaoIfc<CacSystemMessage, CacSystemMessage> dao = helper.getSyncDao(CacSystemMessage.class);
        CacSystemMessage msg = message("hello");
        dao.create(msg, user);
        CacSystemMessage row = dao.get(msg.getId());
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertTrue(one("SELECT updated FROM cac_systemmessage").startsWith(serverTime.format(row.getUpdated())));
        // The server id is the device id 42 padded to 00042 and followed by 13 digits.
        assertTrue(row.getServerId(), row.getServerId().matches("00042\\d{13}"));
        assertEquals(Arrays.asList(1, 0, 0), bookkeeping(row));
        assertEquals(user.getId(), row.getUpdater().getId());
        assertEquals(1, dao.getToBeSynchronized(null).size());
        dao.transactionStarted(dao.get(msg.getId())); // the sync marks its own copy
        assertEquals(CasTransactionStatus.TRANSACTION_STARTED, dao.getTransactionStatusID(row));

        row.setMessage("changed");
        dao.update(row, user); // not created on the server yet: stays a create
        // Bookkeeping goes from [1, 0, 0] to [1, 0, 1].
        assertEquals(Arrays.asList(1, 0, 1), bookkeeping(dao.get(msg.getId())));
        dao.processed(row);
        // After processed, nothing is pending until the next change.
        assertTrue(dao.getToBeSynchronized(null).isEmpty());
        dao.update(row, user);
        // An update after processing changes the type from 1 to 4 and the sent number from 1 to 2.
        assertEquals(Arrays.asList(4, 0, 2), bookkeeping(dao.get(msg.getId())));
        dao.sent(row);
        // sent puts the message on the sent list, found again by its server id.
        assertEquals(row.getServerId(), dao.getSent().get(0).getServerId());
        dao.delete(row, user); // kept until the server has it
        // Bookkeeping becomes [2, 0, 4]; sent and delete together raise the sent number from 2 to
        // 4.
        assertEquals(Arrays.asList(2, 0, 4), bookkeeping(dao.get(msg.getId())));
        assertEquals(4, signals[0]);

        CacSystemMessage fromServer = message("server text");
        fromServer.setServerId(row.getServerId());
        // The server's record is matched by server id: its text replaces the local one and
        // bookkeeping becomes [5, 2, 0].
        dao.mergeServer(fromServer);
        CacSystemMessage merged = dao.get(msg.getId());
        assertEquals("server text", merged.getMessage());
        assertEquals(Arrays.asList(5, 2, 0), bookkeeping(merged));
        // Unlike delete, deleteServer removes the row, so get returns null.
        dao.deleteServer(merged);
        assertNull(dao.get(msg.getId()));

        // before provisioning no device id is stored yet
        helper.getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = NULL WHERE id = 2");
        Field cachedDeviceId = SyncDaoImpl.class.getDeclaredField("deviceId");
        cachedDeviceId.setAccessible(true);
        // The static field deviceId is cleared by reflection so the NULL written above is read
        // again; create then leaves the server id null instead of building one.
        cachedDeviceId.set(null, null);
        CacSystemMessage early = message("early");
        dao.create(early, user);
        assertNull(dao.get(early.getId()).getServerId());
    }

    @Test
    public void versionedEntityAddsAVersionPerChangeAndTheServersVersionWins() throws Exception {
        // built as the application's DaoFactoryIfc builds the DAO of a master table
        VersionDaoImpl<CacLocation, CacLocationVersion, CacLocationConverter> dao = new VersionDaoImpl<CacLocation,
                CacLocationVersion, CacLocationConverter>(helper.getConnectionSource(), new CacLocationConverter(),
                CacLocation.class, CacLocationVersion.class, null, SyncTableId.CAC_LOCATION);
        CacLocation location = new CacLocation();
        location.setName("Accra");
        dao.create(location, user);
        location.setName("Kumasi");
        dao.update(location, user);
        dao.update(location, user); // unchanged: no version
        // Two versions are pending, [1, 0, 0] from the create and [4, 0, 0] from the changed
        // update; the unchanged update added none.
        List<CacLocationVersion> pending = dao.getToBeSynchronized(null);
        assertEquals(2, pending.size());
        assertEquals(Arrays.asList(1, 0, 0), bookkeeping(pending.get(0)));
        assertEquals(Arrays.asList(4, 0, 0), bookkeeping(pending.get(1)));
        // Looking up by server id and going to its base entity gives the latest name, Kumasi.
        assertEquals("Kumasi", dao.getBaseEntity(dao.queryForServerId(location.getServerId())).getName());

        CacLocation fromServer = new CacLocation();
        fromServer.setServerId(location.getServerId());
        fromServer.setName("Tamale");
        // The server version wins: the local name becomes Tamale and no local version stays
        // pending.
        dao.mergeServer(fromServer);
        assertTrue(dao.getToBeSynchronized(null).isEmpty());
        assertEquals("Tamale", dao.get(location.getId()).getName());

        VersionDatabaseAccess access = DatabaseAccessManager.getVersionDatabaseAccess();
        // The raw merge takes a column map and a table name, matches the row by serverid and
        // overwrites name.
        access.mergeRecordFromServerIntoDevice(row("serverid", location.getServerId(), "name", "Ho"), "cac_location");
        assertEquals("Ho", dao.get(location.getId()).getName());
        // A deleted_at value makes the merge remove the row, so get returns null.
        access.mergeRecordFromServerIntoDevice(row("serverid", location.getServerId(), "deleted_at", new Date()),
                "cac_location");
        assertNull(dao.get(location.getId()));

        CacLocation removed = new CacLocation();
        removed.setName("Tema");
        dao.create(removed, user);
        dao.delete(removed, user);
        CacLocation stillOnServer = new CacLocation();
        stillOnServer.setServerId(removed.getServerId());
        stillOnServer.setName("Tema");
        // A record the device deleted but the server still sends is brought back under the same
        // server id.
        dao.mergeServer(stillOnServer);
        assertEquals("Tema", dao.getBaseEntity(dao.queryForServerId(removed.getServerId())).getName());
    }

    @Test
    public void binaryContentIsStoredSignedAndQueuedForUploadAndDownload() throws Exception {
        // Sets up BouncyCastle and a device key pair for the signature made on create; row 14 of
        // cas_apisetting then holds a PEM public key that verifies it.
        EncryptionManager.initBouncyCastleProvider();
        EncryptionManager.generateDeviceKeyPair();
        CasBinaryDaoIfc<CasBinary> dao = helper.getBinaryDao();
        byte[] content = "receipt 17".getBytes("UTF-8");
        CasBinary binary = new CasBinary();
        binary.setContentSourceStream(new ByteArrayInputStream(content));
        dao.create(binary, user);
        // Binary names begin with B_ and the padded device id 00042.
        assertTrue(binary.getName(), binary.getName().startsWith("B_00042_"));
        assertArrayEquals(content, read(dao.openContentInput(binary)));
        // The signature covers the content: SHA1withRSA with the stored public key verifies it
        // after base64UrlDecode.
        String signature = dao.get(binary.getId()).getSignature();
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify((PublicKey) new PEMReader(new StringReader(
                helper.getSimpleDao(CasApiSetting.class).queryForId(14).getValue())).readObject());
        verifier.update(read(dao.openContentInput(binary)));
        assertTrue(verifier.verify(EncryptionManager.base64UrlDecode(signature)));
        // A created binary stays queued for upload until setUploaded.
        assertEquals(binary.getId(), dao.getToBeUpload().get(0).getId());
        dao.setUploaded(binary);
        assertTrue(dao.getToBeUpload().isEmpty());

        CasBinary fromServer = new CasBinary();
        fromServer.setServerId("S1");
        fromServer.setName("B_00001_1");
        dao.mergeServer(fromServer);
        // A server record merged without content is queued for download.
        assertEquals("S1", dao.getToBeDownload().get(0).getServerId());
        fromServer.setContentSourceStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException("the download broke off");
            }
        });
        try {
            dao.saveContentFromServer(fromServer);
            fail();
        } catch (TechnicalException e) {
            // A stream that breaks off makes saveContentFromServer throw TechnicalException and
            // leaves the record queued, so the next call with whole content saves it.
            assertEquals("S1", dao.getToBeDownload().get(0).getServerId());
        }
        fromServer.setContentSourceStream(new ByteArrayInputStream(content));
        dao.saveContentFromServer(fromServer);
        assertTrue(dao.getToBeDownload().isEmpty());
        // The saved content is read back unchanged through the server record.
        assertArrayEquals(content, read(dao.openContentInput(fromServer)));

        // Logs use the same binary DAO contract: a created log is named L_00042_ plus digits and
        // .log, and it is queued for upload.
        CasBinaryDaoIfc<CasLog> logs = helper.getLogDao();
        CasLog log = new CasLog();
        log.setContentSourceStream(new ByteArrayInputStream(content));
        logs.create(log, user);
        assertTrue(log.getName(), log.getName().matches("L_00042_\\d+\\.log"));
        assertEquals(log.getId(), logs.getToBeUpload().get(0).getId());
    }

    @Test
    public void batchSettlesTheEntitiesSentInItByItsStatus() throws Exception {
        CasBatchDaoIfc batches = helper.getBatchDao();
        SyncDaoIfc<CacSystemMessage, CacSystemMessage> messages = helper.getSyncDao(CacSystemMessage.class);
        CacSystemMessage accepted = message("a");
        CacSystemMessage resent = message("b");
        messages.create(accepted, user);
        messages.create(resent, user);
        CasBatch good = new CasBatch(1);
        CasBatch again = new CasBatch(1);
        batches.create(good, user);
        batches.create(again, user);
        // A batch's transaction id equals its server id, and its file name is BS_, digits, an
        // underscore, the server id and .zip.
        assertEquals(good.getServerId(), good.getTransactionId());
        assertTrue(good.getFileName(), good.getFileName().matches("BS_\\d+_" + good.getServerId() + "\\.zip"));
        messages.sent(accepted, good);
        messages.sent(resent, again);
        // Sending a message in a batch takes it off the pending list.
        assertTrue(messages.getToBeSynchronized(null).isEmpty());
        batches.processed(good);
        // Only the good batch is processed, so updating cac_systemmessage sets status 2 on its
        // message and leaves the other at 0.
        batches.updateBatchEntities("cac_systemmessage");
        assertEquals(2, messages.get(accepted.getId()).getStatus().getId().intValue());
        assertEquals(0, messages.get(resent.getId()).getStatus().getId().intValue());
    }

    @Test
    public void serverRowsMergeByServerIdAndAKnownServerPinStays() throws Exception {
        CoreDatabaseAccess access = DatabaseAccessManager.getCoreDatabaseAccess();
        // All three rows carry serverid 77 and merge into one cas_user row.
        access.mergeRowsFromServerIntoDevice(Arrays.asList(
                row("serverid", "77", "username", "ann", "server_pin", null),
                row("serverid", "77", "username", "bob", "server_pin", "pinA"),
                row("serverid", "77", "server_pin", "pinB")), "cas_user");
        // The result ann|pinA shows that the first username stays and that the first pin received,
        // pinA, is not replaced by pinB.
        assertEquals("ann|pinA", one("SELECT username || '|' || server_pin FROM cas_user WHERE serverid = '77'"));
        SyncDaoIfc<CasUser, CasUser> users = helper.getSyncDao(CasUser.class);
        // Regions absent from the server rows parse to an empty list.
        assertTrue(users.queryForServerId("77").getParsedRegions().isEmpty());
        // In cas_configuration the serverid is the parameter name, so SConf then reads the merged
        // value 9.
        access.mergeRecordFromServerIntoDevice(row("serverid", SConf.SYNC_FREQ_VALUE, "value", "9"), "cas_configuration");
        assertEquals("9", SConf.getString(SConf.SYNC_FREQ_VALUE));
        try {
            access.mergeRecordFromServerIntoDevice(row("value", "9"), "cas_configuration");
            fail();
        } catch (TechnicalException e) {
            // a row without a server id
        }

        Object locker = new Object();
        // While a locker holds DbLocker, releaseDatabaseHelper leaves the database open; after
        // releaseLock the same call closes it.
        DbLocker.lock(locker);
        CASConf.releaseDatabaseHelper();
        assertTrue(DatabaseAccessManager.isOpen());
        DbLocker.releaseLock(locker);
        CASConf.releaseDatabaseHelper();
        assertFalse(DatabaseAccessManager.isOpen());
    }

    @Test
    public void dbAccessPicksTheDaoByEntityKindAndDbValidatorComparesWithTheRow() throws Exception {
        // Row 22 is fetched by id, updated, and found again by its name TRANSACTION_COUNTER with
        // the new value.
        CasApiSetting counter = DbAccess.getEntityOrThrow(CasApiSetting.class, 22);
        counter.setValue("3");
        DbAccess.update(counter);
        assertEquals("3", DbAccess.queryForFirst(CasApiSetting.class, "name", "TRANSACTION_COUNTER").getValue());
        CacSystemMessage msg = message("x");
        DbAccess.insert(msg);
        // DbAccess.insert on a sync entity goes through the sync bookkeeping, giving [1, 0, 0] as
        // create does.
        assertEquals(Arrays.asList(1, 0, 0), bookkeeping(DbAccess.getEntity(CacSystemMessage.class, msg.getId())));
        assertEquals(1, DbAccess.queryWhere(CacSystemMessage.class, "message = 'x'").size());
        // Entities that match their stored rows pass validation.
        DbValidator.validateRecords(msg, counter);
        // An unknown sync table id, 99, yields null rather than an exception.
        assertNull(helper.getSyncDao(99));

        msg.setMessage("y");
        try {
            // message was changed in memory only, so the cause names the differing column.
            DbValidator.validateRecords(msg);
            fail();
        } catch (TechnicalException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("column: message"));
        }
        try {
            // A missing id names the table in the exception message.
            DbAccess.getEntityOrThrow(CasApiSetting.class, 99);
            fail();
        } catch (TechnicalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cas_apisetting"));
        }
        try {
            // DbAccess refuses to update a version entity, with a "not supported" message.
            DbAccess.update(new CacLocationVersion());
            fail();
        } catch (TechnicalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
        }
        // the validator reopens the database, and the application's update fails
        DatabaseAccessManager.initDatabase(ExampleApplication.DB_VERSION + 1, null, new DbUpdaterIfc() {
            public void updateStructure(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("ALTER TABLE plaintext.no_such_table ADD COLUMN code");
            }

            public void updateContent(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        });
        try {
            // The cause names no_such_table from the updater's ALTER, so the updater did run
            // during validation.
            DbValidator.validateRecords(msg);
            fail();
        } catch (TechnicalException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("no_such_table"));
        } finally {
            // Reopening at DB_VERSION in finally leaves a working database for tearDown and later
            // tests.
            close();
            open(ExampleApplication.DB_VERSION, null);
        }
    }

    @Test
    public void encryptedTablesMoveToTheEncryptedDatabaseAndBack() throws Exception {
        // Lists cas_smsnotification as encrypted; the finally block clears the list again with
        // null.
        new AppConfiguration(Collections.singletonList("cas_smsnotification"));
        try {
            SConf.set(SConf.DB_ENCRYPTION, true, SConf.ACCESS_SERVER);
            helper.getSimpleDao(CasSmsNotification.class).create(new CasSmsNotification("+100", "hi", new Date()));
            // With encryption on, normalizing moves the listed table into encrypted and leaves
            // none in plaintext.
            DatabaseEncryptionManager.normalizeEncryptedTables();
            assertEquals("encrypted", DatabaseEncryptionManager.getDatabaseNameForTable("cas_smsnotification"));
            assertEquals("0", one("SELECT count(*) FROM plaintext.sqlite_master WHERE name = 'cas_smsnotification'"));
            // verifyThatTableExists finds cas_user when asked for CAS_User, so the name match
            // ignores case.
            assertTrue(DatabaseEncryptionManager.verifyThatTableExists(DatabaseAccessManager.getSqLiteDatabase(),
                    "plaintext", "CAS_User"));
            close();
            // After a reopen, the row is read both straight from encrypted and through the DAO,
            // which needs no schema name.
            open(ExampleApplication.DB_VERSION, null);
            assertEquals("hi", one("SELECT content FROM encrypted.cas_smsnotification"));
            assertEquals("hi", helper.getSimpleDao(CasSmsNotification.class).queryForAll().get(0).getContent());

            SConf.set(SConf.DB_ENCRYPTION, false, SConf.ACCESS_SERVER);
            // With encryption off, normalizing moves the table back to plaintext with its row.
            DatabaseEncryptionManager.normalizeEncryptedTables();
            assertEquals("hi", one("SELECT content FROM plaintext.cas_smsnotification"));
        } finally {
            new AppConfiguration(null);
        }
    }
}
