/*
 * Runs SyncWorker's file steps directly, without the service, against a LocalSftpServer rooted in
 * a temporary folder. Before each test the device key pair is generated, setting 2 gets the device
 * id, and connection retries are set to 0 before the worker is built. Each test checks two things:
 * that the step is refused at the licence, and that no file moved and the local rows stay pending.
 * The Messages sink keeps the exceptions the worker reports instead of throwing, which is how a
 * failed download shows up.
 */
package com.zaldedor.cas.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.CasBinaryDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.mapper.CasBinaryMapper;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.LocalSftpServer;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sync's file steps (binaries, logs) against the local SFTP server: with no licence they stop at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SyncWorkerFilesTest {

    /**
     * The server's file root; the tests check it for arrived files and put files there to
     * download.
     */
    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    private DatabaseHelper helper;
    private LocalSftpServer server;
    private SyncWorker worker;
    /**
     * Keeps the exceptions the worker reports, for the download test.
     */
    private Messages messages = new Messages();

    @Before
    public void startLibraryAndServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        helper = CASConf.getDbHelper();
        // The device key pair must exist before the worker runs its encrypted steps.
        EncryptionManager.generateDeviceKeyPair();
        SimpleDaoIfc<CasApiSetting> settings = helper.getSimpleDao(CasApiSetting.class);
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        server = new LocalSftpServer(remote.getRoot());
        SConf.set("SYNC_CONNECTION_RETRIES", "0", SConf.ACCESS_ADMIN);
        // The queue is empty because the tests call the worker's steps directly.
        worker = new SyncWorker(new LinkedBlockingQueue<SyncRequest>(), helper, messages, app);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void binariesGoNeitherUpNorDownWithoutALicence() throws Exception {
        CasBinaryDaoIfc<CasBinary> binaries = helper.getBinaryDao();
        CasBinary photo = new CasBinary();
        photo.setContentSourceStream(new ByteArrayInputStream("photo".getBytes(StandardCharsets.UTF_8)));
        // A local photo created for user 1, waiting to be uploaded.
        binaries.create(photo, new CasUser(1));
        // "manual" is 6 bytes, matching the file_size of the server row below, so the download has
        // a real file to fetch.
        Files.write(new File(remote.getRoot(), "manual.pdf").toPath(), "manual".getBytes(StandardCharsets.UTF_8));
        Map<String, String> row = new HashMap<String, String>();
        row.put("id", "S1");
        row.put("file_name", "manual.pdf");
        row.put("file_size", "6");
        // Merged as a server row, so the binary counts as waiting for download.
        binaries.mergeServer(new CasBinaryMapper(helper).getEntity(row));

        try {
            // The upload throws the refusal up to the caller.
            worker.syncBinaryUpload();
            fail("a binary was uploaded without a licence");
        } catch (TechnicalException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e);
        }
        // The download reports the refusal through the message sink instead of throwing, so
        // exactly one exception is kept.
        worker.syncBinaryDownload(); // a failed download is reported and the loop goes on
        assertEquals(1, messages.exceptions.size());
        LocalSftpServer.assertRefusedAtTheLicence(messages.exceptions.get(0));

        // The photo never reached the server, and both rows are still pending.
        assertFalse(new File(remote.getRoot(), photo.getName()).exists());
        assertEquals(1, binaries.getToBeUpload().size());
        assertEquals(1, binaries.getToBeDownload().size());
    }

    @Test
    public void theLogsStayOnTheDeviceWithoutALicence() throws Exception {
        // Log copying is turned on and an entry written, so logFileSync has a log to send.
        SConf.set("SYNC_COPY_LOG", "true", SConf.ACCESS_ADMIN);
        SLog.e("entry for the server");
        // logFileSync is private and is called by reflection; the refusal comes wrapped in
        // InvocationTargetException, so the cause is checked.
        Method logFileSync = SyncWorker.class.getDeclaredMethod("logFileSync");
        logFileSync.setAccessible(true);
        try {
            logFileSync.invoke(worker);
            fail("the logs were uploaded without a licence");
        } catch (InvocationTargetException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e.getCause());
        }

        // No zip reached the server and the single log file is still on the device.
        assertEquals(0, remote.getRoot().listFiles((dir, name) -> name.endsWith(".zip")).length);
        assertEquals(1, SLog.getLogs().length);
    }

    /**
     * Ignores every message and keeps only the reported exceptions, in order.
     */
    private static class Messages implements WorkerToServiceIfc {
        final List<SmopaException> exceptions = new ArrayList<SmopaException>();

        public void message(int what, int arg1, int arg2, String text) {
        }

        public void message(int what, int arg1, int arg2) {
        }

        public void message(int what, int arg1) {
        }

        public void message(int what, String text) {
        }

        public void message(int what) {
        }

        public void exception(SmopaException e) {
            exceptions.add(e);
        }
    }
}
