/*
 * Runs the real SftpManager against LocalSftpServer. Before each test the device key pair is
 * generated, and only then is the server started, because its constructor reads the public key to
 * decide whom to let in. The server is stopped after each test. The tests check four things: a
 * licence-less connection succeeds but every transfer is stopped in LicenseUtils with no session
 * left open; a replaced device key is refused at login; and the mockup manager serves files from
 * the assets.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.example.ExampleApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SftpManagerRealTest {

    /**
     * The temporary folder is the server's root, and JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    private Application app;
    private LocalSftpServer server;

    @Before
    public void startLibraryAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EncryptionManager.generateDeviceKeyPair();
        // The key pair above must exist before this line, because the server reads the public key
        // in its constructor.
        server = new LocalSftpServer(remote.getRoot());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void connectsButEveryTransferStopsAtTheLicence() throws Exception {
        // Retries are set to 0 before any connection, so each failure comes from a single attempt.
        SConf.set("SYNC_CONNECTION_RETRIES", "0", SConf.ACCESS_ADMIN);
        remote.newFolder("in");
        File local = new File(app.getFilesDir(), "second.txt");
        // There is one local file to upload and one remote file to download, so each transfer has
        // real input and only the licence can stop it.
        Files.write(local.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(remote.getRoot(), "in/first.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        // test() connecting shows that key login works. Its session must then be gone.
        assertTrue(SftpManager.test());
        server.assertNoOpenSession();

        // the remote folder is the home plus the licence's SYNC_SFTP_HOME: with no licence, nothing moves
        SftpManager sftp = SftpManager.newInstance();
        try {
            sftp.upload("second.txt", "/in", local.getAbsolutePath());
            fail("uploaded without a licence");
        } catch (TechnicalException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e);
        }
        try {
            sftp.ls("in", ".txt");
            fail("listed without a licence");
        } catch (TechnicalException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e);
        }
        File copy = new File(app.getFilesDir(), "copy.txt");
        try {
            sftp.download("in", "first.txt", copy.getAbsolutePath());
            fail("downloaded without a licence");
        } catch (TechnicalException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e);
        }
        // each transfer reconnected; closing ends the last session, the earlier ones ended on reconnect
        sftp.close();
        server.assertNoOpenSession();
        // Neither file moved in either direction.
        assertFalse(new File(remote.getRoot(), "in/second.txt").exists());
        assertFalse(copy.exists());
    }

    @Test
    public void refusesTheLoginWhenTheServerDoesNotKnowTheDeviceKey() throws Exception {
        SConf.set("SYNC_CONNECTION_RETRIES", "0", SConf.ACCESS_ADMIN);
        // Generating a second time replaces the key the server read at start-up, so the server now
        // holds the old key only.
        EncryptionManager.generateDeviceKeyPair();
        try {
            SftpManager.newInstance().connect(CASConf.getDbHelper());
            fail("connected with a key the server was not given");
        } catch (TechnicalException e) {
            // The test expects a TechnicalException wrapping a BusinessException of type 70, with
            // the JSch failure three causes further down. A change to that wrapping depth breaks
            // this test.
            BusinessException refused = (BusinessException) e.getCause();
            assertEquals(70, refused.getType());
            Throwable jsch = refused.getCause().getCause().getCause();
            assertTrue(String.valueOf(jsch), jsch instanceof JSchException && jsch.getMessage().contains("Auth fail"));
        }
    }

    @Test
    public void theMockupServesDownloadsFromTheAssets() throws Exception {
        // The mockup flag is static, so the finally block turns it off again for the other tests.
        SftpManager.setMockup(true);
        try {
            // The context gives the mockup access to the assets it serves.
            SftpManagerMockup.setContext(app);
            SftpManager sftp = SftpManager.newInstance();
            assertTrue(sftp instanceof SftpManagerMockup);
            // a name not among the assets gives null and leaves the assets readable
            assertNull(sftp.download("missing.properties", ""));
            assertTrue(read(sftp.download("cas_version.properties", "")).contains("smopa.cas.version"));
        } finally {
            SftpManager.setMockup(false);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it, even if reading fails.
     */
    static String read(InputStream in) throws Exception {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
