package com.zaldedor.cas.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.SmopaException;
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
import com.zaldedor.cas.utils.zip.ZipInputIterator;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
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

/** The sync's file steps (binaries, logs) against the local SFTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SyncWorkerFilesTest {

    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    private DatabaseHelper helper;
    private LocalSftpServer server;
    private SyncWorker worker;

    @Before
    public void startLibraryAndServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        helper = CASConf.getDbHelper();
        EncryptionManager.generateDeviceKeyPair();
        SimpleDaoIfc<CasApiSetting> settings = helper.getSimpleDao(CasApiSetting.class);
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        server = new LocalSftpServer(remote.getRoot());
        worker = new SyncWorker(new LinkedBlockingQueue<SyncRequest>(), helper, new FailingWorker(), app);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void uploadsTheDevicesNewBinariesAndDownloadsTheServersOnes() throws Exception {
        CasBinaryDaoIfc<CasBinary> binaries = helper.getBinaryDao();
        CasBinary photo = new CasBinary();
        photo.setContentSourceStream(new ByteArrayInputStream("photo".getBytes(StandardCharsets.UTF_8)));
        binaries.create(photo, new CasUser(1));
        Files.write(new File(remote.getRoot(), "manual.pdf").toPath(), "manual".getBytes(StandardCharsets.UTF_8));
        Map<String, String> row = new HashMap<String, String>();
        row.put("id", "S1");
        row.put("file_name", "manual.pdf");
        row.put("file_size", "6");
        CasBinary manual = new CasBinaryMapper(helper).getEntity(row);
        binaries.mergeServer(manual);

        worker.syncBinaryUpload();
        worker.syncBinaryDownload();

        assertEquals("photo", read(Files.newInputStream(new File(remote.getRoot(), photo.getName()).toPath())));
        assertEquals("manual", read(binaries.openContentInput(manual)));
        assertTrue(binaries.getToBeUpload().isEmpty());
        assertTrue(binaries.getToBeDownload().isEmpty());
    }

    @Test
    public void uploadsTheZippedLogsAndRemovesThem() throws Exception {
        SConf.set("SYNC_COPY_LOG", "true", SConf.ACCESS_ADMIN);
        SLog.e("entry for the server");
        Method logFileSync = SyncWorker.class.getDeclaredMethod("logFileSync");
        logFileSync.setAccessible(true);
        logFileSync.invoke(worker);

        File[] uploaded = remote.getRoot().listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, uploaded.length);
        ZipInputIterator zip = new ZipInputIterator(uploaded[0]);
        assertTrue(read(zip.next()).contains("entry for the server"));
        assertEquals(0, SLog.getLogs().length);
    }

    private static String read(InputStream in) throws Exception {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static class FailingWorker implements WorkerToServiceIfc {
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
            throw new AssertionError(e);
        }
    }
}
