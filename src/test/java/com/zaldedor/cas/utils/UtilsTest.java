/*
 * Exercises the library's utility classes inside a Robolectric application. The tests cover
 * copying assets and raw resources into app storage, joining and unzipping chunked files, and
 * directory sizing, copying and deleting. They also cover version logging and version defaults,
 * and the internal data store. Each test uses the context fetched in setUp, writes real files
 * under its files directory and reads them back through the small write and read helpers. Two
 * tests change static state (cached versions, the app context, registered data actions) and
 * restore it before returning, so later code still finds a configured library.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import android.content.Context;
import android.os.Environment;

import com.zaldedor.cas.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.sdcard.InternalDataManager;
import com.zaldedor.cas.utils.test.SProfiling;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UtilsTest {

    private Context c;

    @Before
    public void setUp() {
        // All files the tests create live under this context's files and databases directories.
        c = RuntimeEnvironment.getApplication();
    }

    @Test
    public void assetsAndRawResourcesAreCopiedIntoAppStorage() throws Exception {
        AssetsCopingManager m = new AssetsCopingManager();
        m.addAsset("cas_version.properties", "conf/version.properties", AssetsCopingManager.TYPE_FILE, false);
        m.addAsset(R.raw.smopa, "smopa.dat", AssetsCopingManager.TYPE_DATABASE, true);
        m.addAsset("missing.txt", AssetsCopingManager.TYPE_FILE, true);
        assertFalse(m.copy(c)); // the missing asset fails, the others are still copied
        // TYPE_FILE targets are resolved under getFilesDir(), as this path shows, while
        // TYPE_DATABASE targets land in the app's databases directory.
        assertTrue(read(new File(c.getFilesDir(), "conf/version.properties")).contains("smopa.cas.timestamp"));
        // The parent of getDatabasePath for any name is the databases directory; the raw resource
        // arrives whole, 6 bytes.
        assertEquals(6, new File(c.getDatabasePath("a").getParentFile(), "smopa.dat").length());
    }

    @Test
    public void chunkedFilesAreJoinedOrUnzipped() throws Exception {
        File chunks = new File(c.getFilesDir(), "chunks");
        chunks.mkdirs();
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("db.sqlite"));
        zos.write("joined database content".getBytes(StandardCharsets.UTF_8));
        zos.close();
        byte[] bytes = zip.toByteArray();
        // The zip is cut at half its length, so neither part is a valid zip alone and unpacking
        // only works once part01 and part02 are joined in that order.
        int half = bytes.length / 2;
        write(new File(chunks, "part01"), java.util.Arrays.copyOfRange(bytes, 0, half));
        write(new File(chunks, "part02"), java.util.Arrays.copyOfRange(bytes, half, bytes.length));

        File unzipped = new File(c.getFilesDir(), "out/db.sqlite");
        // With the fifth argument true the joined bytes are unzipped and the single entry's
        // content is written to the target, whose out directory the test never creates.
        AssetsCopingManager.unpackChankedFileInto(c, "chunks", unzipped, true, true, null);
        assertEquals("joined database content", read(unzipped));

        File joined = new File(c.getFilesDir(), "joined.zip");
        // An array lets the lambda hand the listener's values back to the test.
        final long[] progress = new long[2];
        // With it false the parts are only concatenated, so the target must equal the original zip
        // bytes byte for byte.
        AssetsCopingManager.unpackChankedFileInto(c, "chunks", joined, true, false, (done, total) -> {
            progress[0] = done;
            progress[1] = total;
        });
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(joined.toPath())));
        // For two parts the last report the listener gets is done 1 of total 2.
        assertEquals(1, progress[0]);
        assertEquals(2, progress[1]);
    }

    @Test
    public void filesAreSizedCopiedAndDeleted() throws Exception {
        File dir = new File(c.getFilesDir(), "mem");
        write(new File(dir, "a/one"), new byte[100]);
        write(new File(dir, "two"), new byte[50]);
        // The size is summed over the tree: 100 bytes in a/one plus 50 in two gives 150.
        assertEquals(150, MemUtils.calculateSizeOfDirectory(dir));

        // Copying the 50-byte file onto the 100-byte one with the flag true leaves 150 bytes, so
        // the flag appends rather than overwrites.
        MemUtils.copyFile(new File(dir, "two"), new File(dir, "a/one"), true);
        assertEquals(150, new File(dir, "a/one").length());
        // The shadow StatFs reports 100 blocks, 30 free and 25 available; 25 * 4096 shows free
        // space is counted from available blocks at a 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 30, 25);
        assertEquals(25 * 4096L, MemUtils.getFreeSpaceOnSDCard());

        // deleteDir removes a non-empty tree, including the subdirectory a.
        MemUtils.deleteDir(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void versionAndProfilingAreLogged() throws Exception {
        SmopaVersion.printVersionToLog();
        SProfiling.start("job");
        SProfiling.stop("job", "done");
        // SLog is closed so the buffered lines are in smopa.log before it is read.
        SLog.close();

        String log = read(new File(CASConf.getApplicationDir(), "smopa.log"));
        assertTrue(log, log.contains("VERSION CAS: version = 1.0.0"));
        assertTrue(log, log.contains("VERSION CAS: build date = 15 Dec 2025 00:00:00 GMT"));
        assertTrue(log, log.contains("PROFILING: FINISHED 'job' in "));
        assertEquals("1.0.0.1", SmopaVersion.getCASVersion());
    }

    @Test
    public void versionsAreTheirDefaultsUntilTheAppContextIsSet() throws Exception {
        // The four static caches are cleared by reflection; otherwise values read earlier would
        // come back and the defaults could not be seen.
        for (String cached : new String[] { "casVersion", "cacVersion", "appVersion", "apkVersion" }) {
            Field version = SmopaVersion.class.getDeclaredField(cached);
            version.setAccessible(true);
            version.set(null, null);
        }
        // With no app context the version getters have nothing to read and must fall back to their
        // defaults.
        Field context = CASConf.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(null, null);
        try {
            assertEquals("0.0.0.0", SmopaVersion.getCASVersion());
            assertEquals("0.0.0.0", SmopaVersion.getCACVersion());
            assertEquals("0.0.0.0", SmopaVersion.getAppVersion());
            assertEquals("0.0.0.cac0.0.0.0.cas0.0.0.0", SmopaVersion.getAPKVersion());
            assertEquals("invalid", SmopaVersion.getBuildDate());
        } finally {
            // The context is restored in finally, even when an assertion fails, so later code
            // finds it again.
            context.set(null, c.getApplicationContext());
        }
        // The CAS version is read again once the context is back, which shows the defaults above
        // were not cached.
        assertEquals("1.0.0.1", SmopaVersion.getCASVersion());
    }

    @Test
    public void internalDataIsSavedByAnotherThreadWhileTheActionsRun() throws Exception {
        // Anything the other thread throws is kept here, since JUnit only sees failures raised on
        // the test thread.
        final Throwable[] failure = new Throwable[1];
        final Thread other = new Thread(() -> {
            try {
                InternalDataManager.saveData(c, "saved meanwhile", "kept");
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        InternalDataManager.saveData(c, "found", "data");
        // The action starts the other thread from inside loadDataAndRunActions and waits until it
        // is blocked, waiting or finished, so the save overlaps the processing of stored data.
        InternalDataManager.registerInternalDataAction("found", (context, key, data) -> {
            other.start();
            waitWhile(other, Thread.State.NEW, Thread.State.RUNNABLE);
        });
        InternalDataManager.loadDataAndRunActions(c);
        // Joining after the load returns lets a save that was held back finish before the checks.
        other.join();
        // Actions are registered through static methods; removing them keeps this action from
        // running for other callers.
        InternalDataManager.unregisterAll();

        assertNull(failure[0]);
        // Data saved during the load survives it, while found, whose action ran, is gone
        // afterwards.
        assertEquals("kept", InternalDataManager.loadData(c, "saved meanwhile"));
        assertNull(InternalDataManager.loadData(c, "found"));
    }

    private static void waitWhile(Thread thread, Thread.State... states) {
        // Yields for at most 10 seconds and returns quietly on timeout, so a hang shows up at the
        // caller's join or assertions.
        long end = System.currentTimeMillis() + 10000;
        while (java.util.Arrays.asList(states).contains(thread.getState()) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    private static void write(File f, byte[] data) throws Exception {
        // Missing parent directories are created, so nested paths like a/one can be written
        // directly.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static String read(File f) throws Exception {
        // Files are decoded as UTF-8, matching how the tests write their text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
