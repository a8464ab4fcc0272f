/*
 * Simulates SFTP for tests without a server. Downloads are served from the app assets, and uploads
 * open a password-protected zip and store each entry's text in a static list for later checks.
 * Listings return fixed names, and connect, cd, close and stream upload do nothing. State is
 * static and shared by all instances, so setContext must be called before upload or download.
 * Results build up across uploads until clearZip is called.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.jcraft.jsch.ChannelSftp;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.utils.interfaces.SftpManager;
import com.zaldedor.cas.utils.zip.ZipInputIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mockup version of SftpManager used for test
 * copys files from assets/sftp folder to the local path
 * uploads read the whole zip content and store it in a list
 * where it later can be evaluated whether entities were created in db
 *
 */
public class SftpManagerMockup extends SftpManager {

    private boolean    useSFTPKey;
    private String     lastDir = null;
    /**
     * Used for the license lookup in upload and for asset access in both download methods; a null
     * here fails those calls.
     */
    private static Context                  context;
    /**
     * Each upload appends one string per zip entry; only clearZip resets it.
     */
    private static ArrayList<String> zipContent = new ArrayList<String>();
    /**
     * Path of the most recent upload, set before the zip is opened, so it also reflects uploads
     * that later fail.
     */
    private static String lFilePath = null;

    /**
     * The helper is not kept; this behaves exactly like the no-argument constructor.
     */
    public SftpManagerMockup(DatabaseHelper databaseHelper) {
        this();
    }

    public SftpManagerMockup() {
    }

    public static void setContext(Context c) {
        SftpManagerMockup.context = c;
    }

    public static Context getContext() {
        return context;
    }

    public static String getFilePath() {
        return lFilePath;
    }

    public static ArrayList<String> getZipContent() {
        return zipContent;
    }

    /**
     * Replaces the list instead of emptying it, so a list obtained earlier from getZipContent
     * keeps its old entries.
     */
    public static void clearZip() {
        zipContent = new ArrayList<String>();
    }

    @Override
    public void useSFTPKey(boolean useSFTPKey) {
        this.useSFTPKey = useSFTPKey;
    }

    @Override
    public void connect(DatabaseHelper helper) throws TechnicalException {

    }

    @Override
    public ChannelSftp getChannel() {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    /**
     * Reads ZIP_EXPORT_PWD from the device license; an empty value raises TechnicalException, so
     * upload fails before any entry is read.
     */
    private String getExportPassword(Context context) throws TechnicalException {
        String pass = LicenseUtils.getPropertyFromLicense(context, "ZIP_EXPORT_PWD");

        if (pass.length() == 0) {
            pass = null;
            throw new TechnicalException("Mockup SFTP. Not found ZIP_EXPORT_PWD in device license");
        }
        return pass;
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". An IOException is logged and the text
     * read so far is returned. The stream is closed in every case, and fileName and fileLength are
     * used only in the log line.
     */
    public static String entityToString(InputStream inputStream, String fileName, long fileLength) {
        SLog.i("Mockup SFTP START Loading: " + fileName + ". File size: " + fileLength);

        String line;
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),
                64000);
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            SLog.i(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                SLog.i(e);
            }
        }
        return sb.toString();
    }

    @Override
    public void upload(String fileName, String directory, InputStream fileContent) throws TechnicalException {

    }

    @Override
    public void upload(String fileName, String directory, String localFilePath) throws TechnicalException {
        SLog.i("SFTP mockup localFilePath: " + localFilePath);
        lFilePath = localFilePath;
        File zip = new File(localFilePath);
        // Needs the static context, because the password comes from the license.
        ZipInputIterator zipIterator = new ZipInputIterator(zip, getExportPassword(context));

        InputStream in;
        in = zipIterator.next();
        // An archive with no entries is rejected before the loop starts.
        if (in == null) {
            throw new TechnicalException("Error while opening file ,No files in zip file: " + zip.getAbsolutePath());
        }
        try {
            // The first entry was fetched above, so the loop handles it and then moves on until
            // next() returns null.
            do {
                String content = entityToString(in, zipIterator.getCurrentFileName(), zipIterator.getCurrentFileLength());
                zipContent.add(content);
                in = zipIterator.next();
            } while (in != null);
            //printing out for Logs
            for (String item : zipContent){
                SLog.i("SFTPMockup zipContent:" + item);
            }
        }
        finally {
            // A close failure is only logged, so it never replaces an exception thrown while
            // reading.
            try {
                if (zipIterator != null)
                    zipIterator.close();
            }
            catch (TechnicalException e) {
                SLog.e(e);
            }
        }
    }

    @Override
    public InputStream download(String fileName, String directory) throws TechnicalException {
        SLog.i("Mockup sftp download path: " + fileName);

        AssetManager m = context.getAssets();

        try {
            // Lists the asset root only for the log; a failure is logged and the download goes on.
            SLog.i("Asset files: " + Arrays.toString(m.list("")));
        } catch (IOException e1) {
            SLog.e("No such directory sftp");
            e1.printStackTrace();
        }

        InputStream is;
        try {
            is = m.open(fileName);
        } catch (IOException e) {
            SLog.e("Asset Manager could not open file " + fileName);
            return null;
        }
        return is;
    }

    @Override
    public void download(String remoteDir, String remoteFileName, String localFilePath) throws TechnicalException {
        String pathSeparator = "/";
        AssetsCopingManager copy = new AssetsCopingManager();
        SLog.i("Copying file from: " + remoteFileName);
        copy.addAsset("sftp" + pathSeparator + remoteFileName,
                localFilePath,
                AssetsCopingManager.TYPE_FILE,
                true);
        if (!copy.copy(context)) {
            SLog.i("SFTP mockup could not copy file");
        }
    }

    @Override
    public void close() {

    }

    @Override
    public List<String> ls(String directory, String suffix) throws TechnicalException {
        ArrayList<String> list = new ArrayList<String>();
        if (suffix.equalsIgnoreCase(".h")) {
            list = getHeader(directory);
        }
        else if (suffix.equalsIgnoreCase(".zip")) {
            list = getZip(directory);
        }
        return list;
    }

    @Override
    public List<String> ls(String directory) throws TechnicalException {
        ArrayList<String> list = new ArrayList<String>();
        list = getHeader(directory);
        list.add(getZip(directory)
                 .get(0));
        return list;
    }

    @Override
    public boolean isValid() {
        try {
            cd(lastDir);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void cd(String remoteDir) throws TechnicalException {

    }

    /**
     * Returns one fixed archive name under "sftp/" for any directory.
     */
    private ArrayList<String> getZip(String directory) {
        ArrayList<String> list = new ArrayList<String>();
        String pathSeparator = "/";
        list.add("sftp"
                        + pathSeparator
                        + "9_1001_FULL_20121030_0001"
                        + ".zip"
        );

        return list;
    }

    /**
     * Returns one fixed header name for any directory; its base is the archive name without the
     * trailing "_0001".
     */
    private ArrayList<String> getHeader(String directory) {
        ArrayList<String> list = new ArrayList<String>();
        String pathSeparator = "/";
        list.add(
                "sftp"
                        + pathSeparator
                        + "HEADER"
                        + "_"
                        + "9_1001_FULL_20121030"
                        + ".h"
        );

        return list;
    }
}
