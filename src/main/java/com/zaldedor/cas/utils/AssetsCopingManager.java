/*
 * Copies bundled assets and raw resources into the app's private storage, and rebuilds files that
 * were split into chunks. Callers first queue entries with the addAsset and addAssetDir overloads,
 * then call copy. copy walks the queue in insertion order, resolves each destination, creates
 * directories, skips or overwrites existing files and streams the bytes through copyfile. The
 * static unpackChankedFileInto works on its own: it joins chunk files in the files directory into
 * one file, or unzips them next to the target.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.interfaces.ProgressListener;
import com.zaldedor.cas.utils.zip.MultipleFileInputStream;
import com.zaldedor.cas.utils.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;

public class AssetsCopingManager {
    public static final int TYPE_DATABASE = 1;
    public static final int TYPE_FILE = 2;


    /**
     * One queued copy. assetName is null for raw-resource entries, which makes copy open resID
     * instead of an asset, and an internalName ending in "/" marks a directory to create.
     */
    private class Item {

        public String assetName;
        public String internalName;
        public int resID;
        public int type;
        public boolean override;

        public Item(String src, String dest, int type, boolean override) {
            this.assetName = src;
            this.internalName = dest;
            // Only the two TYPE_ constants are accepted, so copy can rely on type to choose
            // between the database and files directories.
            if (type != TYPE_DATABASE && type != TYPE_FILE)
                throw new IllegalArgumentException("type is wrong");
            this.type = type;
            this.override = override;
        }

        public Item(int resID, String destName, int type, boolean override) {
            this(null, destName, type, override);
            this.resID = resID;
        }

    }

    private LinkedList<Item> items = new LinkedList<Item>();

    public void addAsset(int resID, String dstName, int type, boolean override) {
        items.add(new Item(resID, dstName, type, override));
    }

    public void addAsset(String src, int type, boolean override) {
        items.add(new Item(src, src, type, override));
    }

    public void addAsset(String src, String dst, int type, boolean override) {
        items.add(new Item(src, dst, type, override));
    }

    public void addAssetDir(Context c, String src, int type, boolean override) {
        addAssetDir(c, src, src, type, override);
    }

    /**
     * Queues the directory itself first, with a trailing "/", so copy creates it before the files
     * inside. Only the direct entries returned by list are queued, each as a plain file. A listing
     * failure leaves just the directory entry queued.
     */
    public void addAssetDir(Context c, String src, String dst, int type, boolean override) {
        String[] files;
        addAsset(src + "/", dst + "/", type, override);
        try {
            files = c.getAssets().list(src);
        } catch (IOException e) {
            SLog.e(e);
            return;
        }
        for (String f : files) {
            addAsset(src + "/" + f, dst + "/" + f, type, override);
        }
    }

    public boolean copy(Context c) {
        boolean success = true;
        AssetManager assetManager = c.getAssets();
        for (Item i : items) {
            InputStream is = null;
            File dest = null;
            // Destinations follow these rules: a path starting with "/" is used as is,
            // TYPE_DATABASE paths are relative to the database directory, and anything else is
            // relative to getFilesDir. For example, addAsset("data/x.db", TYPE_DATABASE, false)
            // ends up under the databases directory as data/x.db.
            if (i.internalName.startsWith("/")) {
                // absolute path
                dest = new File(i.internalName);
            } else if (i.type == TYPE_DATABASE) {
                // The database directory is found as the parent of a path from getDatabasePath.
                File databaseDir = c.getDatabasePath("a").getParentFile();
                dest = new File(databaseDir, i.internalName);
            } else {
                dest = new File(c.getFilesDir(), i.internalName);
            }

            // Directory entries are only created, never copied. They are handled before the
            // override check, so an existing directory is not reported as skipped.
            if (i.internalName.endsWith("/")) {
                SLog.i("Creating directory: " + i.internalName);
                dest.mkdirs();
                continue;
            }
            if (!i.override && dest.exists()) {
                SLog.i("Skipping coping file " + i.assetName
                        + " from assets into internal memory to " + dest.getAbsolutePath()
                        + ". File already exists.");
                continue;
            }
            try {
                if (i.assetName != null) {
                    is = assetManager.open(i.assetName);
                    if (is == null) {
                        SLog.e("Could not find asset: " + i.assetName);
                        success = false;
                        continue;
                    }
                } else {
                    is = c.getResources().openRawResource(i.resID);
                    if (is == null) {
                        SLog.e("Could not find resouce:" + i.resID);
                        success = false;
                        continue;
                    }

                }
            } catch (IOException e) {
                SLog.e("Could not found asset: " + i.assetName, e);
                success = false;
                continue;
            }

            File parent = dest.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            // This exception is not caught here, so it stops the loop and leaves later items
            // uncopied, unlike the per-item failures that only clear success.
            if (!parent.isDirectory()) {
                throw new IllegalArgumentException("Parent directory of " + i.internalName
                        + " is not a directory.");
            }

            try {
                copyfile(is, dest);
            } catch (TechnicalException e) {
                success = false;
                SLog.e("Error while coping asset " + i.assetName + " into "
                        + dest.getAbsolutePath(), e);
                continue;
            }
            SLog.i("Coping file " + i.assetName + " from assets into internal memory to "
                    + dest.getAbsolutePath() + " successed");
        }

        // True only if no item failed to open or copy; skipped items still count as success.
        return success;
    }

    /**
     * Reports no failure to the caller: errors are logged, and the finish message is logged in
     * either case. If dest exists and override is false, the whole job is skipped.
     */
    public static void unpackChankedFileInto(Context context, String dirname, final File dest, boolean override, boolean zipped, final ProgressListener listener) {
        if (!override && dest.exists()) {
            SLog.d(dest.getAbsolutePath() + " exists. Skiping unziping database.");
            return;
        }

        SLog.d("Unziping file " + dest.getAbsolutePath() + "...");
        try {
            // Collect the chunk files in name order
            final LinkedList<File> files = new LinkedList<File>();
            for (File f : new File(context.getFilesDir(), dirname).listFiles())
                files.add(f);
            // File ordering compares path names as text, so chunk names must sort in chunk order;
            // for example, part10 sorts before part2 unless the numbers are zero-padded.
            Collections.sort(files);
            if (!zipped) {
                // Unzipped chunks are joined into dest by copying 16 KB blocks until read returns
                // zero or less.
                MultipleFileInputStream mfis = new MultipleFileInputStream(files, listener);
                FileOutputStream fout = new FileOutputStream(dest);
                byte buffer[] = new byte[16384];
                int length;
                while ((length = mfis.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }
                mfis.close();
                fout.close();
            } else {
                // Zipped chunks are extracted into the parent directory of dest, so the entry
                // names in the archive decide which files appear; here dest only serves the skip
                // check and the log messages.
                ZipUtil.unzipToDirectory(new MultipleFileInputStream(files, listener), dest.getParentFile());
            }
        } catch (Exception ex) {
            SLog.e("Error while unpacking file:" + dest.getAbsolutePath(), ex);
        }
        SLog.d("Packing file into: " + dest.getAbsolutePath() + " finished");
    }

    /**
     * Open, read and write failures are all wrapped in TechnicalException so copy() can mark the
     * item failed and go on. The input stream is closed.
     */
    private void copyfile(InputStream in, File dst) throws TechnicalException {

        try {
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } catch (FileNotFoundException ex) {
            throw new TechnicalException(ex);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }


}
