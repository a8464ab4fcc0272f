/*
 * Zips every file under the application directory into a timestamped archive on external storage
 * and returns the archive's path. createAppDataBackup builds the target folder and file name from
 * the app short name, device ID, package name and server time. It then opens one ZipOutput and
 * hands it to addFileToZip, which walks the directory tree depth first and streams each regular
 * file into its own entry.
 */
package com.zaldedor.cas.security.backup;

import android.content.Context;
import android.os.Environment;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDateFormat;
import com.zaldedor.cas.utils.zip.ZipOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SmopaBackupManager {

    /**
     * Appended directly after the package name, so the archive name ends with the server time in
     * this pattern, just before ".zip".
     */
    private static final SmopaDateFormat BACKUP_DATE_FORMAT = new SmopaDateFormat("_yyyyMMdd_HHmm");

    private SmopaBackupManager() {
        // helper
    }


    public static String createAppDataBackup(Context context) throws Throwable {

        SLog.i("Starting backup for " + SmopaVersion.getApplicationShortName());
        File appDir = CASConf.getApplicationDir();
        File backupDir = new File(Environment.getExternalStorageDirectory(), "backups/smopa/" +  SmopaVersion.getApplicationShortName());
        backupDir.mkdirs();

        String deviceID = SConf.getString("DEVICE_SMOPA_ID");
        String deviceSerial = DeviceInfo.getDeviceSerialNumber();

        File backupFile = new File(backupDir, "backup_" + deviceID + "_" + context.getPackageName() + BACKUP_DATE_FORMAT.format(new ServerDate()) + ".zip");
        ZipOutput zo = new ZipOutput(backupFile, "smopa-" + SmopaVersion.getApplicationShortName() + "-" + deviceSerial);
        addFileToZip(zo, appDir, appDir.getAbsolutePath());
        zo.close();

        SLog.i("Creating backup for " + SmopaVersion.getApplicationShortName() + " finished in " + backupDir.getAbsolutePath());
        return backupFile.getAbsolutePath();
    }

    private static void addFileToZip(ZipOutput zo, File f, String basePath) throws IOException, TechnicalException {
        if (f == null) return;

        if (f.isDirectory()) {
            // Every recursive call keeps the same basePath, so entry names stay relative to the
            // top directory rather than to each subfolder.
            for (File c : f.listFiles()) {
                addFileToZip(zo, c, basePath);
            }
        } else {
            // The entry name is the absolute path with the base prefix cut off, so base /a/app and
            // file /a/app/db/x.db give /db/x.db, keeping the leading slash.
            zo.nextFileNameInZip(f.getAbsolutePath().substring(basePath.length()));
            FileInputStream fis = new FileInputStream(f);

            byte[] buf = new byte[4096];
            int len;
            while ((len = fis.read(buf))!=-1) {
                zo.write(buf,0,len);
            }
            fis.close();
        }
    }
}
