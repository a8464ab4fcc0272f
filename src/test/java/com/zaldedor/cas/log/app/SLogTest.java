/*
 * SLog is a static logger whose state all tests here share; it writes entries to smopa.log in the
 * application dir. Each test logs through SLog and then reads a file back through read, which
 * closes SLog first. The tests cover level filtering, moving the log dir, two threads started
 * while the test holds the monitor of SLog's mLogFile, per-package ALogger instances that set the
 * log code, and packing into zips under archive_logs.
 */
package com.zaldedor.cas.log.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SLogTest {

    private static File logFile() {
        return new File(CASConf.getApplicationDir(), "smopa.log");
    }

    private static String read(File file) throws Exception {
        // SLog is closed before the file is read so the test sees what SLog has written so far;
        // logging still works afterwards, as the packing test shows by logging again after a read.
        SLog.close();
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String lineWith(String log, String text) {
        for (String line : log.split("\n")) {
            if (line.contains(text)) {
                return line;
            }
        }
        // When no line holds the text, the whole log goes into the failure message.
        throw new AssertionError("No line with " + text + " in " + log);
    }

    @Test
    public void writesEntriesToTheLogFileOfTheApplicationDir() throws Exception {
        SLog.i("first entry");
        SLog.e("second entry", new IllegalStateException("boom"));

        String log = read(logFile());
        assertTrue(log, log.contains("first entry"));
        assertTrue(log, log.contains("second entry"));
        assertTrue(log, log.contains("boom"));
    }

    @Test
    public void writesOnlyTheSerenitiesOfTheLogLevel() throws Exception {
        SLog.setLogLevel(SLog.LOG_LEVEL_ERROR);
        SLog.w("warning at error level");
        SLog.e("error at error level");
        // The level also accepts a plain name; after switching to debug the debug entry must be
        // written while the earlier warning stays out.
        SLog.setLogLevel("debug");
        SLog.d("debug at debug level");

        String log = read(logFile());
        assertFalse(log, log.contains("warning at error level"));
        assertTrue(log, log.contains("error at error level"));
        assertTrue(log, log.contains("debug at debug level"));
    }

    @Test
    public void movesTheLogWithItsBufferedEntriesWhenTheLogDirChanges() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(CASConf.getApplicationDir(), "moved");
        dir.mkdirs();
        SLog.i("entry before the move");
        // Re-initialising with another dir must carry the entry written before the move into the
        // new smopa.log and leave no file at the old place.
        SLog.initContext(RuntimeEnvironment.getApplication(), dir);
        SLog.i("entry after the move");

        String log = read(new File(dir, "smopa.log"));
        assertTrue(log, log.contains("entry before the move"));
        assertTrue(log, log.contains("entry after the move"));
        assertFalse(logFile().exists());
        // Puts the log back in the application dir, since SLog's static state outlives this test.
        SLog.initContext(RuntimeEnvironment.getApplication(), CASConf.getApplicationDir());
    }

    @Test
    public void keepsTheEntryOfAThreadThatLogsWhileAnotherWrites() throws Exception {
        // Reads SLog's private static mLogFile by reflection; the test holds that object's
        // monitor, so any thread that synchronizes on it to write has to wait.
        Field logFile = SLog.class.getDeclaredField("mLogFile");
        logFile.setAccessible(true);
        Thread first = new Thread(() -> SLog.i("entry of the first thread"));
        Thread second = new Thread(() -> SLog.i("entry of the second thread"));
        synchronized (logFile.get(null)) {
            // the first thread waits for the file while it holds the entry being built
            first.start();
            // Each thread is started only after the previous one has left NEW and RUNNABLE, for
            // example by blocking on the held monitor, before the monitor is released.
            waitWhile(first, Thread.State.NEW, Thread.State.RUNNABLE);
            second.start();
            waitWhile(second, Thread.State.NEW, Thread.State.RUNNABLE);
        }
        first.join();
        second.join();

        String log = read(logFile());
        assertTrue(log, log.contains("entry of the first thread"));
        assertTrue(log, log.contains("entry of the second thread"));
    }

    /**
     * Polls every 10 ms while the thread's state is one of the given states and fails after 10000
     * ms, so a thread that never blocks or ends cannot hang the test.
     */
    private static void waitWhile(Thread thread, Thread.State... states) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Arrays.asList(states).contains(thread.getState())) {
            assertTrue(thread.getName() + " is still " + thread.getState(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void givesEntriesTheLogCodeOfTheLoggerOfTheirPackage() throws Exception {
        ALogger logger = new ALogger() {
            @Override
            public String getPackage() {
                return SLogTest.class.getPackage().getName();
            }

            @Override
            public LogMsg getLogMsg(StackTraceElement[] sender, char serenity, String devMsg, Throwable t) {
                // With the codes 3, 4 and 567 the test expects the entry's line to show 20304567
                // and this user message.
                return new LogMsg(composeLogCode(3, 4, 567), "message for the user");
            }
        };
        SLog.addLogger(logger);
        SLog.i("entry with logger");
        // Closing the logger removes it: the next entry gets the code 20201001 and no user
        // message.
        SLog.close(logger);
        SLog.i("entry without logger");

        String log = read(logFile());
        String line = lineWith(log, "entry with logger");
        assertTrue(line, line.contains(" 20304567 [") && line.contains("message for the user"));
        line = lineWith(log, "entry without logger");
        assertTrue(line, line.contains(" 20201001 [") && !line.contains("message for the user"));
    }

    @Test
    public void packsTheLogIntoZipsInArchiveLogsAndKeepsTheNewestFive() throws Exception {
        File archive = new File(CASConf.getApplicationDir(), "archive_logs");
        archive.mkdirs();
        for (int i = 0; i < 6; i++) {
            // Six empty zips whose names end in 0 to 5 and so sort by that digit.
            new File(archive, "00000_100000000" + i + ".log.zip").createNewFile();
        }
        SLog.i("entry to pack");
        // Without forcing, nothing is packed here: six zips remain and the entry is still in
        // smopa.log.
        SLog.packLogIfNeeded(false);
        assertEquals(6, SLog.getLogs().length);
        assertTrue(read(logFile()).contains("entry to pack"));

        SLog.i("entry to pack again");
        SLog.packLogIfNeeded(true);
        File[] zips = SLog.getLogs();
        Arrays.sort(zips);
        // Forced packing adds a seventh zip; keeping the newest five drops the ones ending in 0
        // and 1, so the sorted list starts at the one ending in 2 and the new zip sorts last.
        assertEquals(5, zips.length);
        assertEquals("00000_1000000002.log.zip", zips[0].getName());
        // No unpacked .log file is left behind in archive_logs.
        assertEquals(0, archive.list((dir, name) -> name.endsWith(".log")).length);
        try (ZipFile zip = new ZipFile(zips[4])) {
            String packed = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(packed, packed.contains("entry to pack again"));
        }
        // Packing clears the packed entries out of smopa.log.
        assertFalse(read(logFile()).contains("entry to pack again"));
    }
}
