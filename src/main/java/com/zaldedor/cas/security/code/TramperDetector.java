/*
 * Runs a series of integrity checks on the installed APK and reports each failed one, with device
 * and version details, through BugSenseHandler. checkTramper reaches the APK path through
 * reflection and then calls the private helpers in turn. Each helper either opens the APK as a zip
 * or reads package data itself, and turns any failure into the value that makes its check fail.
 * Failures do not stop the run, so one call can send several reports, and any exception that
 * escapes the checks is reported as ERROR #0.
 */
package com.zaldedor.cas.security.code;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.zaldedor.cas.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.SmopaVersion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TramperDetector {

    static private String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    public static void checkTramper(final Context c) {
        try {
            // Either the configuration switch or test mode skips every check and sends nothing.
            if (CASConf.getPropertyBoolean("skip.tramper.check", false)) {
                SLog.i("Tramper is disabled");
                return;
            }

            if (SmopaVersion.isTestMode()) {
                SLog.i("Tramper is disabled due to automatic tests");
                return;
            }

            // Reflection reaches the application info; its sourceDir field holds the path of the
            // installed APK, which the zip-based checks below open.
            Method getApplicationInfoMethod = c.getClass().getMethod("getApplicationInfo");
            Object applicationInfo = getApplicationInfoMethod.invoke(c);

            Field sourceDirField = applicationInfo.getClass().getDeclaredField("sourceDir");
            String sourceDir = (String) sourceDirField.get(applicationInfo);

            // check 1: Is the application debuggable
            if ((!SmopaVersion.isDebugMode()) && isAPKDebuggalbe(applicationInfo, c)) {
                onTramperDetected(c, "ERROR #1", null);
            }

            // check 2: Is the signature correct
            if (getSignatureHasCode(c) != Integer.valueOf("-671725120")) {
                onTramperDetected(c, "ERROR #2", null);
            }

            // check 3: Is the signature SHA1 correct
            if (!("EdwqQq9rKcZRtACkGEagQDGomnw%3D".equals(getSignatureSHA1(sourceDir, c)))) {
                onTramperDetected(c, "ERROR #3", null);
            }

            // check 4: Is the target.release.properties file present
            if (!(isTargetReleasePropertiesEmptyOrMissing(sourceDir, c))) {
                onTramperDetected(c, "ERROR #4", null);
            }

            // check 5: Is the time difference between build time and last modification time of "classes.dex" file
            // in the APK file greater than 6 hours
            if (getTimeDifferenceBetweenClassesDexAndBuildTime(sourceDir, c) > 6 * 60 * 60 * 1000) {
                onTramperDetected(c, "ERROR #5", null);
            }

            // check 6: Is the smopa.dat is correctly read from APK or META-INF/MANIFEST.MF
            if ((!isSmopaDatInApk(c)) && (!isSmopaDatInManifestMF(sourceDir, c))) {
                onTramperDetected(c, "ERROR #6", null);
            }

        } catch (Throwable t) {
            // something bad happened, so it's a tramper
            onTramperDetected(c, "ERROR #0", t);
        }

    }

    /**
     * Each call starts a session, sends one report and flushes it. The check label and any cause
     * travel in an IllegalStateException next to a map of device ID, server address, serial, app
     * name and version.
     */
    private static void onTramperDetected(Context c, String msg, Throwable t) {
        BugSenseHandler.initAndStartSession(c, BUGSENSE_API_KEY);
        BugSenseHandler.useProxy(true);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("device_id", SConf.getString("DEVICE_SMOPA_ID"));
        map.put("sync_primary_server_ip", SConf.getString("SYNC_PRIMARY_SERVER_IP"));
        map.put("device_serial_number", SConf.getString("DEVICE_SERIAL_NUMBER"));
        map.put("application", SmopaVersion.getApplicationShortName());
        map.put("message", msg);
        map.put("version", SmopaVersion.getVersionName());
        BugSenseHandler.sendExceptionMap(map, new IllegalStateException(msg, t));
        BugSenseHandler.flush(c);
    }

    private static boolean isAPKDebuggalbe(Object applicationInfo, Context c) {
        try {
            Field flagsField = applicationInfo.getClass().getDeclaredField("flags");
            int flags = flagsField.getInt(applicationInfo);
            // Tests bit 0x2 of the flags field read by reflection; if the field cannot be read,
            // the APK is treated as debuggable.
            return (flags & 0x00000002) != 0;
        } catch (Throwable t) {
            Log.e("Smopa", "", t);
            // something bad happened, so it's a tramper
            return true;
        }
    }

    private static String getSignatureSHA1(final String sourceDir, Context c) {
        try {
            ZipFile zf = new ZipFile(sourceDir);
            try {
                ZipEntry ze;
                if (null != (ze = zf.getEntry("META-INF/SMOPA_TE.RSA"))) {
                    InputStream is = zf.getInputStream(ze);
                    byte[] buf = new byte[512];
                    int len = 0;
                    int n;
                    // a compressed entry may come in several reads
                    while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0) {
                        len += n;
                    }
                    is.close();
                    // Only the first 512 bytes are hashed; a shorter entry yields an empty string
                    // instead of a digest.
                    if (len != buf.length) {
                        return "";
                    }
                    return EncryptionManager.base64UrlEncode(EncryptionManager.sha1(buf));
                }
            } finally {
                zf.close();
            }
        } catch (Throwable e) {
        }
        return "";
    }

    private static int getSignatureHasCode(Context c) {

        try {
            Class clazz1 = c.getClass();
            Method getPackageManagerMethod = clazz1.getMethod("getPackageManager");
            Object packageManager = getPackageManagerMethod.invoke(c);

            Method getPackageInfoMethod = packageManager.getClass().getMethod("getPackageInfo", String.class, int.class);
            Object packageInfo = getPackageInfoMethod.invoke(packageManager, c.getPackageName(), PackageManager.GET_SIGNATURES);

            Field signaturesField = packageInfo.getClass().getDeclaredField("signatures");
            Object signatures = signaturesField.get(packageInfo);

            // Only the first signature is used; a missing or empty array throws and falls through
            // to 0.
            Object signature = ((Object[]) signatures)[0];
            return signature.hashCode();
        } catch (Throwable e) {
        }
        return 0;
    }

    private static boolean isTargetReleasePropertiesEmptyOrMissing(final String sourceDir, Context c) {
        try {
            ZipFile zf = new ZipFile(sourceDir);
            try {
                ZipEntry ze;
                if (null == (ze = zf.getEntry("assets/target.release.properties"))) {
                    return true;
                }
                return false;
            } finally {
                zf.close();
            }
        } catch (Throwable e) {
        }
        return true;
    }

    private static long getTimeDifferenceBetweenClassesDexAndBuildTime(final String sourceDir, Context c) {
        try {
            ZipFile zf = new ZipFile(sourceDir);
            try {
                ZipEntry ze;
                if (null != (ze = zf.getEntry("classes.dex"))) {
                    // The build date must be a millisecond count comparable with the entry's
                    // stored time; taking the absolute value makes an entry older or newer than
                    // the build count alike.
                    return Math.abs(Long.parseLong(SmopaVersion.getBuildDate()) - ze.getTime());
                }
            } finally {
                zf.close();
            }
        } catch (Throwable e) {
        }
        return System.currentTimeMillis();
    }


    private static boolean isSmopaDatInManifestMF(final String sourceDir, Context c) {
        try {
            ZipFile zf = new ZipFile(sourceDir);
            ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
            InputStream is = zf.getInputStream(ze);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            boolean found = false;
            boolean correct = false;
            // The line naming res/raw/smopa.dat must be followed directly by a line holding the
            // expected digest; otherwise the search restarts on the lines after it.
            while ((line = br.readLine()) != null) {
                if (!found) {
                    found = line.contains("res/raw/smopa.dat");
                    continue;
                } else {
                    correct = line.contains("SaY6RqVp5d47oZCALA31293oceE=");
                    if (correct) {
                        break;
                    } else {
                        found = false;
                    }
                }
            }
            // A name match on the last line, with no digest line after it, leaves found true, so
            // both flags must be combined.
            found = found && correct;

            br.close();
            zf.close();

            return found;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isSmopaDatInApk(Context c) {
        boolean found = false;
        try {
            InputStream irs = c.getResources().openRawResource(R.raw.smopa);
            long i = 0;
            // Counts the resource one byte at a time; the check passes only when the total is
            // exactly 281.
            while (irs.read() != -1) {
                i++;
            }
            irs.close();

            if (i == 281) {
                found = true;
            }
        } catch (Throwable t) {
            found = false;
        }
        return found;
    }
}
