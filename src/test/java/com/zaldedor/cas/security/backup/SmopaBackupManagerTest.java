/*
 * Checks that the application-data backup is a password-protected zip of the files under the
 * application directory. The test writes one nested record file and asks the backup manager for a
 * backup. It then opens the result with a ZipInputIterator whose password is a fixed prefix plus
 * the device serial number. Every entry is read into a map by name before the record's text and
 * the log entry are checked.
 */
package com.zaldedor.cas.security.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.zip.ZipInputIterator;
import com.zaldedor.example.ExampleApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SmopaBackupManagerTest {

    @Test
    public void zipsTheApplicationFilesUnderTheDevicesPassword() throws Throwable {
        File record = new File(CASConf.getApplicationDir(), "records/day.txt");
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), "42 rows".getBytes(StandardCharsets.UTF_8));

        File backup = new File(SmopaBackupManager.createAppDataBackup(RuntimeEnvironment.getApplication()));

        assertTrue(backup.getPath(), backup.getName().startsWith("backup_0_com.zaldedor.cas_"));
        ZipInputIterator zip = new ZipInputIterator(backup, "smopa-example-" + DeviceInfo.getDeviceSerialNumber());
        Map<String, String> entries = new HashMap<String, String>();
        InputStream in;
        // next() returns null once the entries run out. Each entry's stream is read whole before
        // moving on. Entries are keyed by their path relative to the application directory, with a
        // leading slash, as the lookup below expects.
        while ((in = zip.next()) != null) {
            entries.put(zip.getCurrentFileName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        zip.close();
        assertEquals("42 rows", entries.get("/records/day.txt"));
        assertTrue(entries.keySet().toString(), entries.containsKey("/smopa.log"));
    }
}
