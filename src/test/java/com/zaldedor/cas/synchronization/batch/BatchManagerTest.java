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
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.example.ExampleApplication;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;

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
    public void buildsEncryptedBatchesOfTheServersLimitButTheUploadStopsAtTheLicence() throws Exception {
        EncryptionManager.generateDeviceKeyPair();
        DatabaseHelper helper = CASConf.getDbHelper();
        SimpleDaoIfc<CasApiSetting> settings = helper.getSimpleDao(CasApiSetting.class);
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        // a server public key whose private half nobody keeps
        CasApiSetting serverKey = settings.queryForId(9);
        serverKey.setValue("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        settings.update(serverKey);
        SConf.set("SYNC_BATCH_TRANS", "2", SConf.ACCESS_ADMIN);
        SConf.set("SYNC_CONNECTION_RETRIES", "0", SConf.ACCESS_ADMIN);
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
        try {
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
        assertEquals(2, (int) batches.get(0).getTransactionNumber());
        assertEquals(0, remote.getRoot().toPath().resolve("transactions/in").toFile().list().length);
        for (CacSystemMessage row : messages.queryForAll()) {
            assertNotEquals(30, (int) row.getStatus().getId());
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
