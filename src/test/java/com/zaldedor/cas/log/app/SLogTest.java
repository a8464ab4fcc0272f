package com.zaldedor.cas.log.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class SLogTest {

    @Test
    public void writesEntriesToTheLogFileOfTheApplicationDir() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(c.getFilesDir(), "logs");
        SLog.initContext(c, dir);
        SLog.i("first entry");
        SLog.e("second entry", new IllegalStateException("boom"));
        SLog.close();

        String log = new String(Files.readAllBytes(new File(dir, "smopa.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("first entry"));
        assertTrue(log, log.contains("second entry"));
        assertTrue(log, log.contains("boom"));
    }
}
