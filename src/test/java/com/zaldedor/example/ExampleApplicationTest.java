package com.zaldedor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.synchronization.service.SyncService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApplicationTest {

    @Test
    public void startsTheLibrary() throws Exception {
        assertTrue(CASConf.isConfiguredAll());
        assertTrue(CASConf.getDatabaseFile().exists());
        Cursor c = CASConf.getDbHelper().getReadableDatabase().rawQuery("SELECT count(*) FROM cas_synctable", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
        assertEquals("localhost", SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP));
        SConf.set(SConf.SYNC_PRIMARY_SERVER_IP, "localhost:8080", SConf.ACCESS_ADMIN);
        assertEquals("localhost:8080", SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP));
        assertEquals(SyncService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
