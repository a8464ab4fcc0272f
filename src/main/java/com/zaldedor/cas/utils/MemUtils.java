package com.zaldedor.cas.utils;

import android.os.Environment;
import android.os.StatFs;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File-size, free-space, delete and copy helpers. spaceTest swaps the SD-card free-space reading
 * for a fixed value.
 */
public class MemUtils {
    private static boolean spaceTest = false;

    /**
     * Calculates the total size of a file or directory
     *
     * @param dir the starting file
     * @return the size in number of bytes
     */
    public static long calculateSizeOfDirectory(File dir) {
        long size = 0L;
        // A null start counts as zero bytes.
        if (dir == null) {
            return size;
        }
        // A directory adds nothing itself; only the lengths of the files beneath it are summed.
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                size += calculateSizeOfDirectory(f);
            }
        }
        else {
            size = dir.length();
        }
        return size;
    }

    /**
     * @return free space on SD card in bytes
     */
    @SuppressWarnings("deprecation")
    public static long getFreeSpaceOnSDCard() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // With spaceTest off, the real StatFs figure is returned; with it on, the fixed value
        // below is.
        if (!spaceTest) {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are long, so the product does not overflow int, e.g. 25000 blocks ×
            // 4096 bytes = 102,400,000.
            return availableBlocks * blockSize;
        }
        return 94371840L;
    }

    /**
     * @return free space on internal memory in bytes
     */
    @SuppressWarnings("deprecation")
    public static long getFreeSpaceOnInternal() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Recursively deletes a directory
     *
     * @param f file to be deleted
     */
    public static void deleteDir(File f) {
        if (f == null) {
            return;
        }
        if (!f.exists()) {
            return;
        }
        // Children go first so the directory is empty when it is itself deleted.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteDir(c);
            }
        }
        // The path plus the current millis gives a fresh name; renaming frees the original path at
        // once, even when the delete that follows fails.
        File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
        f.renameTo(to);
        to.delete();

    }

    /**
     * Copies a file to the given destination.
     *
     * @param src file to copy
     * @param dst destination file
     * @throws TechnicalException
     */
    public static void copyFile(File src, File dst) throws TechnicalException {
        copyFile(src, dst, false);
    }

    /**
     * Copies a file to the given destination.
     *
     * @param src  file to copy
     * @param dst  destination file
     * @param append - (true) appends bytes at end of the file
     * @throws TechnicalException
     */
    public static void copyFile(File src, File dst, boolean append) throws TechnicalException {
            // Any failure, including a missing source, becomes a TechnicalException naming both
            // paths.
            try {
                InputStream in;
                in = new FileInputStream(src);

                OutputStream out = null;
                try {
                    out = new FileOutputStream(dst, append);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[16 * 1024];
                    int len;
                    // Copies in 16 KiB chunks until read reports no more bytes.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }
            }
            catch (Exception ex) {
                throw new TechnicalException("Error while coping files, File src: " + src.getAbsolutePath() + " dst: " +
                                             dst.getAbsolutePath(),
                                             ex);
            }
    }

    public static void setSpaceTest(boolean state) {
        spaceTest = state;
    }

}
