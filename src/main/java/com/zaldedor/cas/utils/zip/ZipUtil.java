/*
 * Extracts each entry of a zip stream into a directory, skipping any entry whose name contains
 * .DS_Store. Before anything is created, each kept entry's destination is checked with
 * ensureInside. Directories are then made, and files are copied in 16 KB chunks. Any failure,
 * including a rejected path, is rethrown as a TechnicalException that names the destination.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    private ZipUtil() {
        
    }
    
    public static void unzipToDirectory(InputStream is, File destDir) throws TechnicalException {
        try {

            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                SLog.i("UnzipingFile: " + ze.getName());

                String str = ze.getName();
                String subStr = ".DS_Store";

            
                // indexOf matches anywhere in the name, so a nested path such as a/.DS_Store is
                // skipped and only logged.
                int index = str.indexOf(subStr);
                if(index != -1){
                    SLog.i( "The string contains the substring "+subStr);
                    
                   
                }else{
                    destDir.mkdirs();
                    if (ze.isDirectory()) {
                        File f = new File(destDir, ze.getName());
                        ensureInside(destDir, f);
                        f.mkdirs();
                    } else {
                        SLog.i("Unpacking " + ze.getName() + " into " + destDir.getAbsolutePath());
                        File target = new File(destDir, ze.getName());
                        ensureInside(destDir, target);
                        // Parent folders are created because a file entry may come before its
                        // directory entry, or without one at all.
                        target.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(target);
                        try {
                            byte[] buffer = new byte[16384];
                            int len;
                            while ((len = zin.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                        zin.closeEntry();
                    }
                }
            }
            
            // Closing the ZipInputStream also closes the caller's stream.
            zin.close();
        } catch (Exception e) {
            throw new TechnicalException("Problem with unziping files into " + destDir.getAbsolutePath(), e);
        }
    }

    // Rejects entries whose path escapes the destination directory.
    private static void ensureInside(File destDir, File target) throws IOException {
        // Appending the separator stops a sibling such as /out2 from counting as inside /out. An
        // entry ../x under /out resolves to /x and is rejected.
        String destPath = destDir.getCanonicalPath() + File.separator;
        String targetPath = target.getCanonicalPath();
        // The equals check accepts an entry that resolves to the destination itself, such as ./.
        if (!targetPath.startsWith(destPath) && !targetPath.equals(destDir.getCanonicalPath())) {
            throw new IOException("Zip entry outside of target directory: " + target.getPath());
        }
    }
}
