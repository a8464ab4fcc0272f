/*
 * Tests BatchManager directly, from settings to the bytes that are uploaded. The provisioned
 * helper writes the device id and a server public key into the settings. The first test batches
 * three rows with a limit of two and uploads through the real SftpManager to a LocalSftpServer,
 * which refuses at the licence; it then checks that one batch was recorded and nothing was sent or
 * marked. The second test captures the upload with an SftpManagerMockup and plays the server. It
 * unzips envelope.key and payload.dat, decrypts the key with RSA and the payload with RC4, and
 * parses the XML. FailingWorker turns any exception reported through the worker interface into a
 * test failure.
 */
package com.zaldedor.cas.synchronization.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.LocalSftpServer;
import com.zaldedor.cas.utils.SftpManagerMockup;
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.example.ExampleApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BatchManagerTest {

    /**
     * The server's file root; transactions/in is where uploaded batches would land.
     */
    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    @Test
    public void buildsEncryptedBatchesOfTheServersLimitButTheUploadStopsAtTheLicence() throws Exception {
        EncryptionManager.generateDeviceKeyPair();
        DatabaseHelper helper = CASConf.getDbHelper();
        // a server public key whose private half nobody keeps
        provisioned(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        // Read by fetchBatchTransactionLimit: with a limit of 2, the three messages give a first
        // batch of 2.
        SConf.set("SYNC_BATCH_TRANS", "2", SConf.ACCESS_ADMIN);
        SConf.set("SYNC_CONNECTION_RETRIES", "0", SConf.ACCESS_ADMIN);
        // The folder exists so that an empty listing means nothing arrived; File.list on a missing
        // folder returns null, not an empty array.
        remote.newFolder("transactions", "in");
        LocalSftpServer server = new LocalSftpServer(remote.getRoot());

        CasUser user = new CasUser(1);
        user.setToken("token");
        SyncDaoIfc<CacSystemMessage, CacSystemMessage> messages = helper.getSyncDao(CacSystemMessage.class);
        for (int i = 0; i < 3; i++) {
            messages.create(new CacSystemMessage(new Date(), new Date(), "message " + i, true, false), user);
        }
        SyncRequest request = new SyncRequest(user, 2);
        request.setLastSynced(new Date());
        request.setDeviceId("42");
        request.setDeviceSerialNumber("SERIAL");
        // The real SftpManager rather than a mockup, so the upload reaches the local server and is
        // refused there.
        BatchManager batchM = new BatchManager(helper, new FailingWorker(), SftpManager.newInstance());
        batchM.setSyncRequest(request);
        // The limit is read after the request is set and before any batching.
        batchM.fetchBatchTransactionLimit();
        try {
            // The refusal is thrown from here, after the first batch of two rows was built.
            batchM.batchEntities(messages, 1, helper.getMapper(1), null);
            fail("a batch was uploaded without a licence");
        } catch (TechnicalException e) {
            LocalSftpServer.assertRefusedAtTheLicence(e);
        } finally {
            server.close();
        }

        // the first batch (two rows) was recorded, but nothing was sent or marked
        List<CasBatch> batches = helper.getSimpleDao(CasBatch.class).queryForAll();
        assertEquals(1, batches.size());
        // The recorded batch holds exactly the limit of 2 rows.
        assertEquals(2, (int) batches.get(0).getTransactionNumber());
        assertEquals(0, remote.getRoot().toPath().resolve("transactions/in").toFile().list().length);
        for (CacSystemMessage row : messages.queryForAll()) {
            // No row got status 30.
            assertNotEquals(30, (int) row.getStatus().getId());
        }
    }

    @Test
    public void fieldValuesWithMarkupCharactersKeepTheBatchReadable() throws Exception {
        EncryptionManager.generateDeviceKeyPair();
        DatabaseHelper helper = CASConf.getDbHelper();
        KeyPair server = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        provisioned(server.getPublic());
        // A limit of 10 keeps the single user row in one batch.
        SConf.set("SYNC_BATCH_TRANS", "10", SConf.ACCESS_ADMIN);
        CasUser user = new CasUser(1);
        user.setToken("token");
        SyncDaoIfc<CasUser, CasUser> users = helper.getSyncDao(CasUser.class);
        CasUser ann = new CasUser();
        // "&", "<" and ">" must be escaped in the XML, or the server's parse below fails.
        ann.setFirstName("Ann & <Bob>");
        users.create(ann, user);
        final List<byte[]> uploads = new ArrayList<byte[]>();
        SftpManager sftp = new SftpManagerMockup() {
            @Override
            public void upload(String fileName, String directory, InputStream fileContent) {
                try {
                    // Keeps the full bytes of each upload, since the stream is not readable after
                    // the call.
                    uploads.add(fileContent.readAllBytes());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
        SyncRequest request = new SyncRequest(user, 2);
        request.setLastSynced(new Date());
        request.setDeviceId("42");
        request.setDeviceSerialNumber("SERIAL");
        BatchManager batchM = new BatchManager(helper, new FailingWorker(), sftp);
        batchM.setSyncRequest(request);
        batchM.fetchBatchTransactionLimit();
        // Batches the type 8 users with the creating user; sendBatchFile then uploads what was
        // built, once.
        batchM.batchEntities(users, 8, helper.getMapper(8), user);
        batchM.sendBatchFile();

        // the server opens the envelope with its private key and reads the batch as XML
        assertEquals(1, uploads.size());
        Map<String, byte[]> zip = new HashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(uploads.get(0)));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            zip.put(e.getName(), in.readAllBytes());
        }
        // The RC4 key is base64 of the RSA-encrypted key, which only the server's private key
        // opens.
        byte[] key = EncryptionManager.decryptRSA(EncryptionManager.base64Decode(zip.get("envelope.key")), server.getPrivate());
        byte[] xml = EncryptionManager.decryptRc4(key, EncryptionManager.base64Decode(zip.get("payload.dat")));
        NodeList contents = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getElementsByTagName("CONTENT");
        assertEquals(1, contents.getLength());
        String content = contents.item(0).getTextContent();
        // The text is "content=" followed by JSON, and the markup characters come back unchanged.
        assertEquals("Ann & <Bob>", new JSONObject(content.substring("content=".length())).getString("first_name"));
    }

    /** The device id and the server's public key, as provisioning leaves them. */
    private static void provisioned(PublicKey key) throws Exception {
        SimpleDaoIfc<CasApiSetting> settings = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        CasApiSetting serverKey = settings.queryForId(9);
        // PEM form: the key's encoded bytes in base64, in 64-character lines, between the BEGIN
        // and END lines.
        serverKey.setValue("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(
                key.getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        settings.update(serverKey);
    }

    /**
     * Ignores every message but fails the test on any reported exception; the licence refusal
     * reaches the caller as a thrown TechnicalException instead.
     */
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
