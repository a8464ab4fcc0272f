/*
 * Boots ExampleApplication under Robolectric and checks, through the library's static
 * configuration, the effects of startup. Startup must have created the database with rows in
 * cas_synctable, loaded default settings that an admin may change, started SyncService and written
 * its first lines to smopa.log.
 */
package com.zaldedor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.synchronization.service.SyncService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApplicationTest {

    @Test
    public void startsTheLibrary() throws Exception {
        assertTrue(CASConf.isConfiguredAll());
        assertTrue(CASConf.getDatabaseFile().exists());
        // count(*) above zero shows the sync table list was filled, not just created.
        Cursor c = CASConf.getDbHelper().getReadableDatabase().rawQuery("SELECT count(*) FROM cas_synctable", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
        assertEquals("localhost", SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP));
        assertEquals("1.0.0", SConf.getString(SConf.APPLICATION_VERSION));
        // Written with ACCESS_ADMIN and read straight back, so the new value is visible at once.
        SConf.set(SConf.SYNC_PRIMARY_SERVER_IP, "localhost:8080", SConf.ACCESS_ADMIN);
        assertEquals("localhost:8080", SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP));
        // getNextStartedService gives the earliest started service that the test has not yet
        // taken.
        assertEquals(SyncService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        // the first run deletes the application files; the lines after that are in the new log
        SLog.close();
        String log = new String(Files.readAllBytes(new File(CASConf.getApplicationDir(), "smopa.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("Initialising ConfigManager"));
    }
}
