package com.zaldedor.cas.synchronization.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.exception.SmopaException;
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
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.example.ExampleApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BatchManagerTest {

    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    @Test
    public void sendsTheRowsOfATableInEncryptedBatchesOfTheServersLimit() throws Exception {
        EncryptionManager.generateDeviceKeyPair();
        DatabaseHelper helper = CASConf.getDbHelper();
        SimpleDaoIfc<CasApiSetting> settings = helper.getSimpleDao(CasApiSetting.class);
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        // The server's public key: the device's own here, so that the test can open the envelope.
        CasApiSetting serverKey = settings.queryForId(9);
        serverKey.setValue(settings.queryForId(14).getValue());
        settings.update(serverKey);
        SConf.set("SYNC_BATCH_TRANS", "2", SConf.ACCESS_ADMIN);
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
        BatchManager batchM = new BatchManager(helper, new FailingWorker(), SftpManager.newInstance());
        batchM.setSyncRequest(request);
        batchM.fetchBatchTransactionLimit();
        batchM.batchEntities(messages, 1, helper.getMapper(1), null);
        batchM.sendBatchFile();
        server.close();

        List<CasBatch> batches = helper.getSimpleDao(CasBatch.class).queryForAll();
        assertEquals(2, batches.size());
        Map<Integer, String> batchXml = new HashMap<Integer, String>();
        for (CasBatch batch : batches) {
            String xml = open(new File(remote.getRoot(), "transactions/in/" + batch.getFileName()));
            assertTrue(xml, xml.contains("SMOPA-ApiKey=\"token:42\""));
            assertEquals(xml, (int) batch.getTransactionNumber(), xml.split("<transaction>").length - 1);
            batchXml.put(batch.getId(), xml);
        }
        for (CacSystemMessage sent : messages.queryForAll()) {
            assertEquals(30, (int) sent.getStatus().getId());
            String xml = batchXml.get(sent.getBatchId());
            assertTrue(xml, xml.contains("<TRID>" + sent.getTransactionId() + "</TRID>"));
            assertTrue(xml, xml.contains("\"id\":\"" + sent.getServerId() + "\""));
        }
    }

    /** The batch as the server reads it: the envelope's RC4 key, RSA-encrypted, opens the payload. */
    private static String open(File zip) throws Exception {
        ZipFile file = new ZipFile(zip);
        try {
            byte[] key = EncryptionManager.decryptRSADevicePrivate(EncryptionManager.base64Decode(read(file, "envelope.key")));
            byte[] xml = EncryptionManager.decryptRc4(key, EncryptionManager.base64Decode(read(file, "payload.dat")));
            return new String(xml, StandardCharsets.UTF_8);
        } finally {
            file.close();
        }
    }

    private static byte[] read(ZipFile file, String name) throws Exception {
        ZipEntry entry = file.getEntry(name);
        return file.getInputStream(entry).readAllBytes();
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
