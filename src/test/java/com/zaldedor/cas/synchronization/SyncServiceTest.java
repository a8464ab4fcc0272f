/*
 * Drives SyncService end to end under Robolectric against a SyncServerStub that each test starts
 * fresh. setUp points the primary server setting at the stub and registers the device with it. It
 * then binds a ServiceBinder to the created service, so tests send SyncMessage codes and wait for
 * replies. The binder callback copies every reply into the shared received list, which await polls
 * while idling the main looper. Because await also matches replies that arrived earlier, tests
 * clear the list between phases. provision ends at PROV_FAILED because the stub refuses the
 * licence, so most later syncs stop at SYNC_LICENSE_INVALID.
 */
package com.zaldedor.cas.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasConfiguration;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.stub.SyncServerStub;
import com.zaldedor.cas.synchronization.mapping.CacLocationSTDMapper;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.ServiceBinder;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.sysmsg.SystemMessageFilterIfc;
import com.zaldedor.cas.sysmsg.SystemMessageHandlerIfc;
import com.zaldedor.cas.sysmsg.SystemMessageMananger;
import com.zaldedor.cas.sysmsg.SystemMessageObserverIfc;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The jobs SyncService offers an app, run against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SyncServiceTest {

    /**
     * Written into setting 2 and registered with the stub in setUp, and reused as the id of the
     * blacklisted device row.
     */
    private static final String DEVICE = "42";

    private SyncServerStub server;
    private ServiceController<SyncService> service;
    /**
     * Every reply from the service, in arrival order; await and whats read it, and tests clear it
     * so a reply from an earlier phase cannot satisfy a later wait.
     */
    private final List<Message> received = new ArrayList<Message>();
    private final ServiceBinder binder = new ServiceBinder() {
        @Override
        public void onMsgFromService(Message msg) {
            // A copy is stored so what and arg1 stay readable even if the delivered Message is
            // recycled after this callback returns.
            received.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new stub per test, so rows, pages, clock offset and blacklists never carry over
        // between tests.
        server = new SyncServerStub().start();
        // Set before the service is created so that every request the service makes goes to this
        // test's stub.
        SConf.set(SConf.SYNC_PRIMARY_SERVER_IP, server.getAddress(), SConf.ACCESS_ADMIN);
        // Settings 2 and 17 must match the pair given to addDevice; serverErrorsReachTheApp
        // changes 17 to get the device refused.
        setting(2, DEVICE);
        setting(17, "4711");
        server.addDevice(DEVICE, "4711");
        // create() runs onCreate only; the service is not bound yet.
        service = Robolectric.buildService(SyncService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Registering the created service's binder for this component name lets bindService
        // connect to this very instance instead of starting another one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.get().onBind(null));
        binder.bindService(app);
        // Runs the pending connection callbacks so the binder is connected before the first send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clears a login left by a test such as serverErrorsReachTheApp before the service and
        // stub go away.
        UserManager.logout();
        service.destroy();
        server.stop();
    }

    @Test
    public void provisioningUploadsTheKeysAndFailsOnTheRefusedLicence() throws Exception {
        // The stub takes the device's public key but refuses the licence, so the whole
        // provisioning ends in PROV_FAILED.
        send(SyncMessage.START_PROVISIONING);
        await(SyncMessage.PROV_FAILED);
        // The exact reply sequence, in order, so an added or reordered step fails here.
        assertEquals("[25, 26, 27, 28, 30]", whats().toString());
        Map<String, String> device = server.getDevice(DEVICE);
        assertNotNull(device.get("public_key_openssl"));
        // After the exchange, setting 9 holds a PEM public key.
        assertTrue(setting(9).startsWith("-----BEGIN PUBLIC KEY-----"));
        assertEquals("0", setting(12));
        // The refused licence leaves setting 12 at "0" and the device unconfirmed on the stub.
        assertNull(device.get("confirmed"));
    }

    @Test
    public void testsTheConnectionAndKeepsTheServerTimeOffset() throws Exception {
        provision();
        // One hour ahead, in milliseconds; the 5000 ms tolerances below allow for the time between
        // the stub's answer and the assertion.
        server.setClockOffset(3600000L);
        server.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));
        send(SyncMessage.TEST_CONNECTION);
        assertEquals(1, await(SyncMessage.TEST_CONNECTION).arg1);
        send(SyncMessage.SYNC_UPDATE_TIMESTAMP);
        await(SyncMessage.SYNC_SUCEED);
        // The offset is stored in setting 24, and ServerDate applies it, so ServerDate minus the
        // local clock is also about 3600000.
        assertEquals(3600000L, Long.parseLong(setting(24)), 5000);
        assertEquals(3600000L, new ServerDate().getTime() - System.currentTimeMillis(), 5000);
        assertEquals("Europe/Vienna", setting(27));
        server.stop();
        // Cleared so that await cannot return the earlier reply with arg1 1; with the stub stopped
        // the new reply carries 0.
        received.clear();
        send(SyncMessage.TEST_CONNECTION);
        assertEquals(0, await(SyncMessage.TEST_CONNECTION).arg1);
    }

    @Test
    public void licenceUpdateIsRefused() throws Exception {
        provision();
        send(SyncMessage.START_SYNC_LICENSE);
        await(SyncMessage.SYNC_LICENSE_INVALID);
        // Setting 16 stays empty and the licence check throws; any exception type passes the catch
        // below.
        assertNull(setting(16));
        try {
            com.zaldedor.cas.license.LicenseUtils.isLicenceValid(CASConf.getDbHelper(), false);
            fail("a licence passed");
        } catch (Exception expected) {
        }
    }

    @Test
    public void fullSyncExchangesSystemInformationAndStopsAtTheRefusedLicence() throws Exception {
        provision();
        // Page size 2 with three configuration rows gives pages of 2 and 1, so KEY_3 arrives only
        // if the second page is fetched.
        server.setPageSize(2);
        server.putRow(SyncServerStub.USERS, user("u1", "tok-1"));
        for (int i = 1; i <= 3; i++) {
            Map<String, String> c = new HashMap<String, String>();
            c.put("config_key", "KEY_" + i);
            c.put("config_value", "v" + i);
            server.putRow(SyncServerStub.CONFIGURATION, c);
        }
        final List<Long> dialogs = new ArrayList<Long>();
        final CustomSyncWorker worker = SynchronizationManager.getCustomSyncWorker(RuntimeEnvironment.getApplication());
        worker.registerSyncProgressActivity(new ISyncProgressActivity() {
            // The sync waits on this dialog; calling continueSync(0) from inside the callback lets
            // it go on, and the list counts how often it was shown.
            public void showRequrementDialog(long reqSize, int batLevel) {
                dialogs.add(reqSize);
                worker.continueSync(0);
            }
            public void onCustomSyncWorkerTimeout() {
            }
            public void onCustomSyncWorkerMsg(int arg) {
            }
        });
        try {
            send(SyncMessage.START_SYNC);
            await(SyncMessage.SYNC_LICENSE_INVALID);
        } finally {
            // In finally so the listener does not stay registered on the worker when the await
            // fails.
            worker.unregisterSyncProgressActivity();
        }
        assertEquals(1, dialogs.size());
        assertTrue(whats().contains(SyncMessage.SYNC_PROGRESS));
        assertEquals("tok-1", deviceUser("u1").getToken());
        // three rows in pages of two
        assertEquals("v3", query("SELECT value FROM cas_configuration WHERE serverid = ?", "KEY_3"));
    }

    @Test
    public void blacklistedUserAndDeviceAreRefused() throws Exception {
        provision();
        // The first sync imports u1, so the device has a local id for it to pass with SET_USER.
        server.putRow(SyncServerStub.USERS, user("u1", "tok-1"));
        send(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_LICENSE_INVALID);
        CasUser u1 = deviceUser("u1");
        received.clear();
        binder.sendMsgToService(SyncMessage.SET_USER, u1.getId(), 0, null);
        Map<String, String> b = new HashMap<String, String>();
        b.put("user_id", "u1");
        b.put("is_removed", "0");
        // u1 is the current user and u9 is not yet on the device; after the sync u9 exists locally
        // and is flagged as blacklisted.
        server.putRow(SyncServerStub.BLACKLISTED_USERS, b);
        b.put("user_id", "u9");
        server.putRow(SyncServerStub.BLACKLISTED_USERS, b);
        send(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_FAILED);
        assertTrue(whats().contains(SyncMessage.BLACKLISTED_USER));
        assertTrue(deviceUser("u9").getIsBlacklisted());

        // With u1's block lifted, only the device row below can refuse the next sync; it sets
        // setting 3 to "true".
        server.removeRow(SyncServerStub.BLACKLISTED_USERS, "u1");
        Map<String, String> d = new HashMap<String, String>();
        d.put("id", DEVICE);
        d.put("is_removed", "0");
        server.putRow(SyncServerStub.BLACKLISTED_DEVICES, d);
        received.clear();
        send(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_FAILED);
        assertTrue(whats().contains(SyncMessage.BLACKLISTED_DEVICE));
        assertEquals("true", setting(3));
    }

    @Test
    public void customActionAbove1000SendsCoreRowsAndFetchesMasterRowsPageByPage() throws Exception {
        provision();
        // Five locations in pages of 2 are fetched as 2, 2 and 1; a count of 5 shows all three
        // pages were merged.
        server.setPageSize(2);
        for (int i = 1; i <= 5; i++) {
            Map<String, String> l = new HashMap<String, String>();
            l.put("name", "Location " + i);
            server.putRow("/master/location", l);
        }
        CasBinary first = binary();
        SyncServiceAction action = new SyncServiceAction() {
            // Calls run in this order: update the server timestamp and last transactions, upload
            // type 10 rows, process the server's transactions for them, then download type 13
            // through its STD mapper.
            public void onExecute(Context context, SyncRequest syncRequest, RestManager restM, SftpManager sftp,
                    WorkerToServiceIfc messanger, SyncWorker syncWorker) throws SmopaException {
                DatabaseHelper h = CASConf.getDbHelper();
                syncWorker.updateServerTimeStamp();
                restM.updateLastTransactions();
                restM.sendEntities(h.getSyncDao(10), 10, h.getMapper(10), null);
                restM.processTransactions(syncWorker, h.getSyncDao(10), 10);
                restM.downloadFromServerAndMergeIntoDevice(13, DatabaseAccessManager.getVersionDatabaseAccess(),
                        h.getSTDMapper(13));
            }
        };
        // 1000 is rejected and 1001 accepted, so custom action codes start at 1001.
        try {
            SynchronizationManager.registerSyncServiceAction(1000, action);
            fail("codes up to 1000 are the library's");
        } catch (IllegalArgumentException expected) {
        }
        SynchronizationManager.registerSyncServiceAction(1001, action);
        send(1001);
        // SYNC_SUCEED carries the custom action's code in arg1.
        assertEquals(1001, await(SyncMessage.SYNC_SUCEED).arg1);
        List<Map<String, String>> bins = server.getRows("/core/binary");
        assertEquals(1, bins.size());
        assertEquals(first.getName(), bins.get(0).get("file_name"));
        assertEquals(first.getServerId(), bins.get(0).get("id"));
        // the server's transaction log confirmed the row
        assertEquals("2", query("SELECT transactionstatus_id FROM cas_binary WHERE id = ?", "" + first.getId()));
        // All five locations, through three pages, reached cac_location.
        assertEquals("5", query("SELECT count(*) FROM cac_location"));

        // The device stopped after the server took the first row: it is marked, the next one still goes.
        helper().getWritableDatabase().execSQL("UPDATE cas_binary SET transactionstatus_id = 31 WHERE id = ?",
                new Object[] {first.getId()});
        CasBinary second = binary();
        received.clear();
        send(1001);
        await(SyncMessage.SYNC_SUCEED);
        // The stub holds two binaries, and the second is the new one, so the row set to 31 was not
        // uploaded again.
        assertEquals(2, server.getRows("/core/binary").size());
        assertEquals(second.getServerId(), server.getRows("/core/binary").get(1).get("id"));
    }

    @Test
    public void aPageTheMapperRefusesLeavesTheDatabaseFreeForTheApp() throws Exception {
        provision();
        Map<String, String> l = new HashMap<String, String>();
        l.put("name", "Location 1");
        server.putRow("/master/location", l);
        // The mapper throws on every row, so no location is written.
        SynchronizationManager.registerSyncServiceAction(1002, new SyncServiceAction() {
            public void onExecute(Context context, SyncRequest syncRequest, RestManager restM, SftpManager sftp,
                    WorkerToServiceIfc messanger, SyncWorker syncWorker) throws SmopaException {
                syncWorker.updateServerTimeStamp();
                restM.downloadFromServerAndMergeIntoDevice(13, DatabaseAccessManager.getVersionDatabaseAccess(),
                        new CacLocationSTDMapper(DatabaseAccessManager.getSqLiteDatabase()) {
                            @Override
                            public void mapServerToDevice(Map<String, Object> to, Map<String, String> from)
                                    throws TechnicalException {
                                throw new TechnicalException("no such location kind: " + from.get("name"));
                            }
                        });
            }
        });
        send(1002);
        // The refused page is reported as ERROR while the action still ends in SYNC_SUCEED with
        // its code.
        assertEquals(1002, await(SyncMessage.SYNC_SUCEED).arg1);
        assertTrue(whats().contains(SyncMessage.ERROR));
        // the app's own thread reads the database again
        ExecutorService app = Executors.newSingleThreadExecutor();
        try {
            // Run on another thread with a 10 second limit, so a database still held by the sync
            // thread fails the test by timeout instead of hanging it; the count is 0 because the
            // row was refused.
            assertEquals("0", app.submit(new Callable<String>() {
                public String call() {
                    return query("SELECT count(*) FROM cac_location");
                }
            }).get(10, TimeUnit.SECONDS));
        } finally {
            app.shutdownNow();
        }
    }

    @Test
    public void transactionsTriggerASyncEverySyncFreqValue() throws Exception {
        provision();
        // In transaction mode with value 2, the second new row triggers a sync and the first does
        // not.
        SConf.set(SConf.SYNC_FREQ_OPTION, "transaction", SConf.ACCESS_ADMIN);
        SConf.set(SConf.SYNC_FREQ_VALUE, 2, SConf.ACCESS_ADMIN);
        helper().getClientDao(CasConfiguration.class).create(new CasConfiguration(), null);
        // The round trip gives the service time to react to the first row before checking that no
        // sync has started.
        send(SyncMessage.TEST_CONNECTION);
        await(SyncMessage.TEST_CONNECTION);
        assertFalse(whats().contains(SyncMessage.START_SYNC));
        helper().getClientDao(CasConfiguration.class).create(new CasConfiguration(), null);
        // The sync starts without any message from the test and then ends at the refused licence.
        await(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_LICENSE_INVALID);
    }

    @Test
    public void timerTickStartsASyncInTimeMode() throws Exception {
        provision();
        SConf.set(SConf.SYNC_FREQ_OPTION, "time", SConf.ACCESS_ADMIN);
        // Calls the timer handler directly rather than waiting for a real timer tick.
        service.get().new SyncTimerCallHandler().startSync();
        await(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_LICENSE_INVALID);
    }

    @Test
    public void systemMessageHooksAreRegisteredByClassName() throws Exception {
        int[] codes = {SyncMessage.REGISTER_SYSTEM_MESSAGE_OBS, SyncMessage.REGISTER_SYSTEM_MESSAGE_HANDLER,
                SyncMessage.REGISTER_SYSTEM_MESSAGE_FILTER};
        for (int code : codes) {
            // Each code carries a class name in obj and goes straight to the service's Messenger
            // with no replyTo.
            Message msg = Message.obtain(null, code);
            msg.obj = Hook.class.getName();
            new Messenger(service.get().onBind(null)).send(msg);
        }
        // Sent after the registrations and used only to wait for the service before the fields are
        // read.
        send(SyncMessage.TEST_CONNECTION);
        await(SyncMessage.TEST_CONNECTION);
        // They act only on system messages, which are read with the licence (always refused here).
        for (String field : new String[] {"observer", "messageHandler", "messageFilter"}) {
            // Reads private static fields of SystemMessageMananger, so renaming them breaks this
            // test.
            java.lang.reflect.Field f = SystemMessageMananger.class.getDeclaredField(field);
            f.setAccessible(true);
            assertTrue(field, f.get(null) instanceof Hook);
        }
    }

    /**
     * Does nothing and answers false; it is public static with the implicit no-argument
     * constructor, which creating it from its class name needs.
     */
    public static class Hook implements SystemMessageObserverIfc, SystemMessageHandlerIfc, SystemMessageFilterIfc {
        public void messageReceived(int key, String value) {
        }

        public boolean handleMessage(int what, long arg1, String debugMessage) {
            return false;
        }

        public boolean blockMessage(int what) {
            return false;
        }
    }

    @Test
    public void serverErrorsReachTheApp() throws Exception {
        // Before any provisioning the service reports the unprovisioned device, then SYNC_FAILED.
        send(SyncMessage.START_SYNC);
        await(SyncMessage.ERROR_DEVICE_IS_NOT_PROPERTY_PROVISIONED);
        await(SyncMessage.SYNC_FAILED);
        // With a value that does not match addDevice, the stub cannot find the device; it is put
        // back before provisioning.
        setting(17, "1234");
        send(SyncMessage.START_PROVISIONING);
        await(SyncMessage.ERROR_VALID_DEVICE_COULD_NOT_BE_FOUND);
        await(SyncMessage.PROV_FAILED);
        setting(17, "4711");
        provision();
        server.putRow(SyncServerStub.USERS, user("u1", "tok-1"));
        send(SyncMessage.START_SYNC);
        await(SyncMessage.SYNC_LICENSE_INVALID);
        CasUser u1 = deviceUser("u1");
        // u1 is logged in and set as the sync user, then removed on the stub, so the next sync is
        // refused as unauthorized.
        UserManager.login(u1.getId());
        binder.sendMsgToService(SyncMessage.SET_USER, u1.getId(), 0, null);
        server.removeRow(SyncServerStub.USERS, "u1");
        received.clear();
        send(SyncMessage.START_SYNC);
        await(SyncMessage.USER_IS_UNAUTHORIZED);
        send(SyncMessage.TEST_CONNECTION);
        await(SyncMessage.TEST_CONNECTION);
        // After the refusal the device keeps u1's row but marks it as not visible.
        assertFalse(helper().getSimpleDao(CasUser.class).queryForId(u1.getId()).getIsVisible());

        server.stop();
        received.clear();
        send(SyncMessage.START_SYNC);
        await(SyncMessage.ERROR_CANNOT_CONNECT_TO_ANY_SERVER);
    }

    @Test
    public void aClientThatDiedIsDroppedAndTheNextOneIsAnswered() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        Message msg = Message.obtain(null, SyncMessage.TEST_CONNECTION);
        // A reply target whose binder throws DeadObjectException on every call and counts the
        // calls.
        msg.replyTo = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                calls.incrementAndGet();
                throw new DeadObjectException();
            }
        });
        new Messenger(service.get().onBind(null)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private workerT thread, so renaming that field breaks this test.
        java.lang.reflect.Field f = SyncService.class.getDeclaredField("workerT");
        f.setAccessible(true);
        Thread worker = (Thread) f.get(service.get());
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s until the dead client was called and the worker thread is waiting
        // or has ended, and only then checks the count.
        while (!(calls.get() > 0 && (worker.getState() == Thread.State.WAITING || !worker.isAlive()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the reply went once to the dead client, and no more
        assertEquals(1, calls.get());
        // A normal client is still answered after the dead one.
        send(SyncMessage.TEST_CONNECTION);
        assertEquals(1, await(SyncMessage.TEST_CONNECTION).arg1);
    }

    @Test
    public void aUserTheDeviceDoesNotHaveLeavesTheServiceAnswering() throws Exception {
        // 9999 is assumed to have no cas_user row; the service must still answer.
        binder.sendMsgToService(SyncMessage.SET_USER, 9999, 0, null);
        send(SyncMessage.TEST_CONNECTION);
        assertEquals(1, await(SyncMessage.TEST_CONNECTION).arg1);
        // a user the app removes after setting it
        helper().getWritableDatabase().execSQL("INSERT INTO cas_user (id, firstname, isadmin) VALUES (?, ?, ?)",
                new Object[] {77, "Ann", 0});
        binder.sendMsgToService(SyncMessage.SET_USER, 77, 0, null);
        // Lets SET_USER be handled before the row is deleted.
        shadowOf(Looper.getMainLooper()).idle();
        helper().getWritableDatabase().execSQL("DELETE FROM cas_user WHERE id = ?", new Object[] {77});
        received.clear();
        send(SyncMessage.TEST_CONNECTION);
        assertEquals(1, await(SyncMessage.TEST_CONNECTION).arg1);
    }

    private static String query(String sql, String... args) {
        // Returns the first column of the first row as a string, or null when there is no row; the
        // cursor is closed on every path.
        android.database.Cursor c = helper().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static CasBinary binary() throws Exception {
        CasBinary bin = new CasBinary();
        // Four bytes of content make the row a pending upload; it is created with a null user.
        bin.setContentSourceStream(new ByteArrayInputStream("jpeg".getBytes()));
        helper().getBinaryDao().create(bin, null);
        return bin;
    }

    /**
     * A user row in the form the stub serves, not blacklisted.
     */
    private static Map<String, String> user(String id, String token) {
        Map<String, String> u = new HashMap<String, String>();
        u.put("user_id", id);
        u.put("first_name", "Ann");
        u.put("token", token);
        u.put("isblacklisted", "0");
        return u;
    }

    /**
     * Looks a user up by its server id after a sync has imported it.
     */
    private static CasUser deviceUser(String serverId) throws Exception {
        SyncDaoIfc<CasUser, CasUser> users = helper().getSyncDao(CasUser.class);
        return users.queryForServerId(serverId);
    }

    /**
     * Provisioning always ends in PROV_FAILED here, because the licence is refused; the replies
     * are cleared so later waits start empty.
     */
    private void provision() throws Exception {
        send(SyncMessage.START_PROVISIONING);
        await(SyncMessage.PROV_FAILED);
        received.clear();
    }

    private void send(int what) {
        // Fails the test if the binder did not accept the message; arg1 and arg2 are 0 and obj is
        // null.
        assertTrue(binder.sendMsgToService(what, 0, 0, null));
    }

    private static DatabaseHelper helper() {
        return CASConf.getDbHelper();
    }

    private static String setting(int id) throws Exception {
        // Reads the value of the CasApiSetting row with this id; the row must exist.
        return helper().getSimpleDao(CasApiSetting.class).queryForId(id).getValue();
    }

    private static void setting(int id, String value) throws Exception {
        // Read, change, update: it only changes a row that already exists.
        CasApiSetting s = helper().getSimpleDao(CasApiSetting.class).queryForId(id);
        s.setValue(value);
        helper().getSimpleDao(CasApiSetting.class).update(s);
    }

    private List<Integer> whats() {
        List<Integer> w = new ArrayList<Integer>();
        for (Message m : received) {
            w.add(m.what);
        }
        return w;
    }

    /**
     * Polls for up to 60 s, idling the main looper each round so that queued replies reach
     * received. It returns the first matching message, even one received before the call.
     */
    private Message await(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                if (m.what == what) {
                    return m;
                }
            }
            Thread.sleep(20);
        }
        fail("no message " + what + " in " + whats());
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }
}
