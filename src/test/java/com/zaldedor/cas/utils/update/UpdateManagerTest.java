/*
 * Runs a provisioning and a sync through SyncWorker against SyncServerStub, which offers a
 * software version newer than the app's, and checks what the update path does with it. The stub
 * serves an update zip holding an APK and a metainfo.xml whose signature the server never made.
 * The package is therefore downloaded and unpacked but refused at the signature check. Messages
 * collects the worker's exceptions so the test can find where the refusal came from. The version
 * comparison helpers are checked on their own at the end.
 */
package com.zaldedor.cas.utils.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.stub.SyncServerStub;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UpdateManagerTest {

    @Test
    public void theSyncDownloadsTheNewerVersionButRefusesItWithoutTheServersSignature() throws Exception {
        DatabaseHelper helper = CASConf.getDbHelper();
        SimpleDaoIfc<CasApiSetting> settings = helper.getSimpleDao(CasApiSetting.class);
        SyncServerStub server = new SyncServerStub().start();
        Messages messages = new Messages();
        try {
            // The worker reaches the stub through the primary server address.
            SConf.set(SConf.SYNC_PRIMARY_SERVER_IP, server.getAddress(), SConf.ACCESS_ADMIN);
            // Setting 2 is the device id, and setting 17 gets the value the stub registers for
            // device 42, so the stub accepts the device.
            setting(settings, 2, "42");
            setting(settings, 17, "4711");
            server.addDevice("42", "4711");
            assertEquals("1.0.0.1", SmopaVersion.getAppVersion());
            // the server's signature can't be had here: the package carries one it never made
            String signature = Base64.getEncoder().encodeToString(new byte[255]).replace("A", "B");
            server.putFile("/updates/example-1.0.1.zip",
                    updatePackage("the new application".getBytes(StandardCharsets.UTF_8), "1.0.1.0", signature));
            Map<String, String> version = new HashMap<String, String>();
            version.put("version", "1.0.1.0");
            version.put("url", "/updates/example-1.0.1.zip");
            // The software versions row points the device at the zip put on the stub just above.
            server.putRow(SyncServerStub.SOFTWARE_VERSIONS, version);

            // as SyncService hands them on: provisioning, then a sync, both as the device's admin
            CasUser admin = helper.getSimpleDao(CasUser.class).queryForId(CasUser.ID_ADMIN_USER);
            LinkedBlockingQueue<SyncRequest> requests = new LinkedBlockingQueue<SyncRequest>();
            // The worker takes the requests in queue order, and END makes it return so the thread
            // finishes.
            requests.add(request(admin, SyncMessage.START_PROVISIONING));
            requests.add(request(admin, SyncMessage.START_SYNC));
            requests.add(new SyncRequest(SyncMessage.END));
            // The worker reports to Messages rather than to a running SyncService.
            Thread worker = new Thread(new SyncWorker(requests, helper, messages, RuntimeEnvironment.getApplication()));
            worker.start();
            // Joining 50 ms at a time leaves room to idle the main looper between waits; a plain
            // join would hang.
            while (worker.isAlive()) {
                // the worker asks the app (on the main thread) whether the sync may start
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(50);
            }
        } finally {
            server.stop();
        }
        // The APK is unpacked into the update directory before the signature is checked.
        assertTrue(new File(UpdateManager.getUpdateDir(), "example.apk").exists());
        // The exception chain shows the refusal came from verifyFileSignature.
        assertTrue(messages.refusedBy("verifyFileSignature"));
        // Setting 33 stays false and isMinorUpdate reports no update, so the refused package is
        // not offered.
        assertFalse(settings.queryForId(33).getBoolValue());
        assertFalse(UpdateManager.isMinorUpdate());
        // what the app would have been told: 1.0.1 over 1.0.0.1 is a minor update, 1.1 a major one
        assertTrue(UpdateManager.isMinorUpdate("1.0.1.0", "1.0.0.1"));
        assertFalse(UpdateManager.isMajorUpdate("1.0.1.0", "1.0.0.1"));
        assertTrue(UpdateManager.isMajorUpdate("1.1.0.0", "1.0.0.1"));
    }

    /**
     * Both requests carry the device id the stub knows.
     */
    private static SyncRequest request(CasUser user, int type) {
        SyncRequest request = new SyncRequest(user, type);
        request.setDeviceId("42");
        return request;
    }

    /**
     * The zip holds the APK entry and a metainfo.xml with the version and signature to check;
     * close writes the zip's end records, so it must come before toByteArray.
     */
    private static byte[] updatePackage(byte[] apk, String version, String signature) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("example.apk"));
        out.write(apk);
        out.putNextEntry(new ZipEntry("metainfo.xml"));
        out.write(("<METAINFO><CUSTOMERID>1</CUSTOMERID><TITLE>Example</TITLE><VERSION>" + version
                + "</VERSION><TYPE>apk</TYPE><BUILDTIME>2026-12-01</BUILDTIME><SIGNATURE>" + signature
                + "</SIGNATURE></METAINFO>").getBytes(StandardCharsets.UTF_8));
        out.close();
        return zip.toByteArray();
    }

    private static void setting(SimpleDaoIfc<CasApiSetting> settings, int id, String value) throws Exception {
        CasApiSetting s = settings.queryForId(id);
        s.setValue(value);
        settings.update(s);
    }

    /**
     * Ignores the worker's progress messages and keeps only its exceptions.
     */
    private static class Messages implements WorkerToServiceIfc {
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

        private final List<SmopaException> exceptions = new ArrayList<SmopaException>();

        public void exception(SmopaException e) {
            exceptions.add(e);
        }

        /**
         * Walks each exception and its causes, looking for a stack frame of the named method, so
         * the refusal is found however deeply it was wrapped.
         */
        boolean refusedBy(String method) {
            for (SmopaException e : exceptions) {
                for (Throwable t = e; t != null; t = t.getCause()) {
                    for (StackTraceElement frame : t.getStackTrace()) {
                        if (frame.getMethodName().equals(method)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
