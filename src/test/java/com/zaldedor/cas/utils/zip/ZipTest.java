/*
 * Writes small archives with ZipOutput and reads them back, entry by entry through
 * ZipInputIterator or into a folder through ZipUtil.unzipToDirectory. It checks contents, names,
 * lengths, the password rule, the skipping of .DS_Store and the refusal of a cut archive. Archives
 * live in the TemporaryFolder rule, which JUnit empties after each test.
 */
package com.zaldedor.cas.utils.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zaldedor.cas.log.app.exception.TechnicalException;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedZipIsReadBackEntryByEntry() throws Exception {
        // The texts are ASCII, so each entry's UTF-8 byte count equals its length in characters.
        File zip = write("secret", "a.txt", "first", "dir/b.txt", "second");

        ZipInputIterator it = new ZipInputIterator(zip, "secret");
        assertEquals("first", read(it.next()));
        // The name is checked after next(), since it describes the entry just opened.
        assertEquals("a.txt", it.getCurrentFileName());
        assertEquals("second", read(it.next()));
        // 6 is the byte count of "second", the content of dir/b.txt.
        assertEquals(6, it.getCurrentFileLength());
        assertNull(it.next());
        it.close();

        try {
            // Opening the encrypted archive without a password must fail in the constructor
            // itself, before any next().
            new ZipInputIterator(zip);
            fail("an encrypted zip needs its password");
        } catch (TechnicalException expected) {
        }
    }

    @Test
    public void plainZipIsUnzippedIntoADirectory() throws Exception {
        File zip = write(null, "c.txt", "third", "sub/e.txt", "fourth", ".DS_Store", "skip");
        File dest = tmp.newFolder("out");
        ZipUtil.unzipToDirectory(Files.newInputStream(zip.toPath()), dest);
        assertEquals("third", new String(Files.readAllBytes(new File(dest, "c.txt").toPath()), StandardCharsets.UTF_8));
        // no entry of its own for the folder "sub/"
        assertEquals("fourth", new String(Files.readAllBytes(new File(dest, "sub/e.txt").toPath()), StandardCharsets.UTF_8));
        // The archive does hold a .DS_Store entry, but unzipToDirectory leaves it out.
        assertFalse(new File(dest, ".DS_Store").exists());
    }

    @Test
    public void corruptZipIsRefused() throws Exception {
        byte[] bytes = Files.readAllBytes(write(null, "d.txt", "some text that is long enough").toPath());
        File cut = tmp.newFile("cut.zip");
        // Keeping only the first 40 bytes drops the end of the file, where a zip archive keeps its
        // central directory.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, 40));
        try {
            new ZipInputIterator(cut);
            fail();
        } catch (TechnicalException expected) {
        }
        try {
            ZipUtil.unzipToDirectory(new ByteArrayInputStream(Arrays.copyOf(bytes, 40)), tmp.newFolder("cut"));
            fail();
        } catch (TechnicalException expected) {
        }
    }

    private File write(String password, String... namesAndTexts) throws Exception {
        File zip = new File(tmp.getRoot(), "t" + System.nanoTime() + ".zip");
        ZipOutput out = new ZipOutput(zip, password);
        // Names and texts alternate, so an odd number of strings would fail at i + 1 with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.nextFileNameInZip(namesAndTexts[i]);
            out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        return zip;
    }

    private static String read(InputStream is) throws Exception {
        byte[] buf = new byte[100];
        int len = 0, n;
        // Stops when read gives -1 or 0. Once the 100-byte buffer is full the requested length is
        // 0, so longer entries would be cut at 100 bytes.
        while ((n = is.read(buf, len, buf.length - len)) > 0) {
            len += n;
        }
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
