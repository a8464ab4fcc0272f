/*
 * Sends requests with RestHttpClient to a local SyncServerStub set as the primary sync server, and
 * checks that text outside Latin-1 arrives unchanged in the rows the stub stores. startServer
 * gives the app device id 42 and registers that device with the stub, and the test provisions it
 * before sending data. stopServer shuts the stub down after each test.
 */
package com.zaldedor.cas.utils.webservices;

import static org.junit.Assert.assertEquals;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.stub.SyncServerStub;
import com.zaldedor.example.ExampleApplication;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Requests to the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RestHttpClientTest {

    private SyncServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new SyncServerStub().start();
        SConf.set(SConf.SYNC_PRIMARY_SERVER_IP, server.getAddress(), SConf.ACCESS_ADMIN);
        SimpleDaoIfc<CasApiSetting> settings = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
        // Setting 2 takes the device id registered with the stub just below.
        CasApiSetting deviceId = settings.queryForId(2);
        deviceId.setValue("42");
        settings.update(deviceId);
        server.addDevice("42", "4711");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postedAndPutTextOutsideLatin1ReachesTheServerUnchanged() throws Exception {
        RestHttpClient client = new RestHttpClient(RestHttpClient.MODE_FROM_SETTINGS);
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("pin", "4711");
        keys.put("public_key_openssl", "device key");
        // Provisioning with the stub's pin comes before the master data requests.
        client.sendData(keys, "/device/provision/42", RestHttpClient.REQ_PUT);

        Map<String, String> comment = new HashMap<String, String>();
        comment.put("id", "C1");
        comment.put("text", "Привет, 世界, Grüße");
        // Cyrillic, CJK and German characters check that the body keeps every code point, not only
        // Latin-1.
        client.sendData(comment, "/master/comment", RestHttpClient.REQ_POST);
        assertEquals("Привет, 世界, Grüße", server.getRows("/master/comment").get(0).get("text"));
        comment.put("text", "До свидания");
        // A PUT to the record path changes the row posted above rather than adding one, so index 0
        // holds the new text.
        client.sendData(comment, "/master/comment/C1", RestHttpClient.REQ_PUT);
        assertEquals("До свидания", server.getRows("/master/comment").get(0).get("text"));
    }
}
