/*
 * Provides device and telephony identifiers for the app, using CASConf for the app context and
 * configured properties. The serial number and subscriber ID are resolved through a fixed chain:
 * values set by fixedDeviceInformation first, then configured properties, then the system. The
 * subscriber ID also decides whether the device is treated as an emulator. Emulators get a random
 * 15-digit serial kept in a file on external storage, so it stays the same between calls. The
 * other methods read phone state such as the SIM, airplane mode and the line number.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class DeviceInfo {
    /**
     * Set only through fixedDeviceInformation; while non-null, they take precedence over
     * configured properties and the system.
     */
    private static String fixedDeviceId = null;
    private static String fixedSubscriberID = null;

    private DeviceInfo() {
    }

    /**
     * Passing null restores the normal lookup for that value. A fixed subscriber ID is used only
     * if it has exactly 15 digits.
     */
    public static void fixedDeviceInformation(String deviceserialnumber, String subscriberID) {
        fixedDeviceId = deviceserialnumber;
        fixedSubscriberID = subscriberID;
    }

    public static String getDeviceSerialNumber() {
        if (fixedDeviceId != null) {
            return fixedDeviceId;
        }
        String serial;
        serial = CASConf.getPropertyOrNull("serial_device_number");
        if (serial != null)
            return serial;

        serial = CASConf.getPropertyOrNull("imei");
        if (serial != null)
            return serial;

        // The emulator test uses the subscriber ID, so a fixed or configured ID ending in six
        // zeros sends this method to the random serial.
        if (isEmulator()) {
            SLog.i("Device is a emulator. It will be used random Device Serial Number");
            return getRandomDeviceSerialNumber();
        }
        serial = null;
        String imei = null;
        String sdcard = null;
        try {
            try {
                serial = Build.SERIAL;
            } catch (NoSuchFieldError e) {

            }

            TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = phoneM.getDeviceId();

            sdcard = getInternalMemoryCID();

            if (serial == null && imei == null && sdcard == null)
                throw new IllegalStateException("We cannot generate Device Serial Number. There is no Build.SERIAL, IMEI and SDCard CID!!!");
            // Whichever of Build.SERIAL, IMEI and memory CID are present are fed into MD5 in that
            // fixed order, so the same device yields the same digest. The digest is then reduced
            // to a long by HashFunctions.hashLong and cut or padded to 15 digits.
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (serial != null)
                md.update(serial.getBytes());
            if (imei != null)
                md.update(imei.getBytes());
            if (sdcard != null) {
                md.update(sdcard.getBytes());
            }
            byte[] sum = md.digest();
            String h = Long.toString(HashFunctions.hashLong(sum));

            // to have 15 digits
            h = normalizeNumber(h);
            SLog.i("Device Serial Number: " + h);
            return h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("We cannot generate Device Serial Number. There is no MD5 algorithm.", e);
        }

    }

    public static String getInternalMemoryCID() {
        String sd_cid = null;
        Process cmd;
        try {
            String memBlk;
            // Prefers mmcblk1 when its sysfs directory exists, otherwise mmcblk0. Returns the
            // first line printed by cat for that device's cid, or null after an IOException.
            File f = new File("/sys/block/mmcblk1");
            if (f.exists() && f.isDirectory()) {
                memBlk = "mmcblk1";
            } else {
                memBlk = "mmcblk0";
            }

            cmd = Runtime.getRuntime().exec("cat /sys/block/" + memBlk + "/device/cid");
            BufferedReader br = new BufferedReader(new InputStreamReader(cmd.getInputStream()), 300);
            sd_cid = br.readLine();
        } catch (IOException e) {
            SLog.w(e);
        }
        return sd_cid;
    }

    public static String getSubscriberID() {
        String imsi = getSubscriberIDInternal();
        // An emulator-style ID ending in six zeros is returned as null, so callers see no
        // subscriber.
        if (isEmulator(imsi)) {
            return null;
        }
        SLog.i("Subscriber ID: " + imsi);
        return imsi;
    }

    private static String getSubscriberIDInternal() {
        // A fixed ID that is not 15 digits yields null without falling back to properties or the
        // system. Values from properties are returned unchecked.
        if (fixedSubscriberID != null) {
            if (validateNumber(fixedSubscriberID))
                return fixedSubscriberID;
            else
                return null;
        }
        String imsi;
        imsi = CASConf.getPropertyOrNull("subscriber_id");
        if (imsi != null)
            return imsi;

        imsi = CASConf.getPropertyOrNull("imsi");
        if (imsi != null)
            return imsi;

        TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        imsi = phoneM.getSubscriberId();
        return imsi;
    }

    public static boolean isTelephonySupported() {
        TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        SLog.i("Telephony type: " + phoneM.getPhoneType());
        // Telephony counts as unsupported when the phone type is NONE, or when the subscriber ID
        // is missing, empty or emulator-style.
        if (phoneM.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        String subscriberID = getSubscriberID();

        if (isEmulator(subscriberID))
            return false;
        if (subscriberID == null || subscriberID.length() == 0)
            return false;
        return true;

    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getInternalDeviceSerial() {
        try {
            String serial;
            serial = Build.SERIAL;
            return serial == null ? null : serial.toUpperCase();
        } catch (NoSuchFieldError e) {

        }

        return null;
    }

    public static String getIMEI() {
        TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return phoneM.getDeviceId();
    }

    public static String getPhoneNumber() {
        // This goes through the subscriber ID checks of isTelephonySupported, so an emulator-style
        // ID also gives null.
        if (!isTelephonySupported())
            return null;
        TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return phoneM.getLine1Number();
    }

    public static boolean isSIMInserted() {
        TelephonyManager phoneM = (TelephonyManager) CASConf.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return phoneM.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isTelephonyOffline() {

        // Any non-zero AIRPLANE_MODE_ON value counts as offline; the default is 0 when the setting
        // is unset.
        if (Settings.System.getInt(CASConf.getAppContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0)
            return true;
        return false;
    }

    /**
     * Calling needs both a ready SIM and airplane mode off; the phone type is not checked here.
     */
    public static boolean canCall() {
        if (!isSIMInserted())
            return false;
        if (isTelephonyOffline())
            return false;
        return true;
    }

    public static boolean isEmulator() {
        return isEmulator(getSubscriberIDInternal());
    }

    private static boolean isEmulator(String subscriberId) {
        // subscriber IDs ending in six zeros are treated as emulator ones
        if (subscriberId != null && subscriberId.endsWith("000000"))
            return true;
        return false;
    }

    /**
     * Example: "12345" gets 9 zeros and a leading 1, giving "100000000012345". A 20-character
     * string keeps its last 15 characters, and a leading 0 left after cutting becomes 1.
     */
    private static String normalizeNumber(String h) {
        // to have 15
        if (h.length() > 15)
            h = h.substring(h.length() - 15);
        else if (h.length() < 15) {
            // add numbers
            int addN = 15 - h.length() - 1;
            for (int i = addN; i > 0; i--)
                h = '0' + h;
            h = '1' + h;
        }
        // first digit must be > 0
        if (h.charAt(0) == '0')
            h = '1' + h.substring(1);

        return h;
    }

    private static String getRandomDeviceSerialNumber() {
        String serialNumber = null;
        // removeEmulatorFile deletes this same file, so the next emulator lookup creates a fresh
        // number.
        File f = new File(Environment.getExternalStorageDirectory(), "smopa_emulator_device_serial_number.txt");
        if (f.exists())
            serialNumber = readLineFromFile(f);
        // The stored number is reused while it reads back as 15 digits; otherwise a new random one
        // is made and written over the file.
        if (validateNumber(serialNumber))
            return serialNumber;
        Random r = new Random();
        serialNumber = normalizeNumber(Long.toString(r.nextLong()));
        writeLineToFile(f, serialNumber);
        return serialNumber;
    }

    /**
     * True only for exactly 15 characters that are all digits; null fails.
     */
    private static boolean validateNumber(String number) {
        if (number == null)
            return false;
        if (number.length() != 15)
            return false;
        for (int i = 0; i < number.length(); i++)
            if (!Character.isDigit(number.charAt(i)))
                return false;
        return true;
    }

    public static boolean removeEmulatorFile() {
        File f = new File(Environment.getExternalStorageDirectory(), "smopa_emulator_device_serial_number.txt");
        return f.delete();
    }

    /**
     * Returns only the first line, or null when the file can't be read.
     */
    private static String readLineFromFile(File f) {
        try {
            BufferedReader r = new BufferedReader(new FileReader(f));
            String line = r.readLine();
            r.close();
            return line;
        } catch (IOException e) {
            SLog.e(e);
            return null;
        }
    }

    /**
     * Errors are only logged, so a failed write means a new random number is made on the next
     * call.
     */
    private static void writeLineToFile(File f, String s) {
        try {
            BufferedWriter w = new BufferedWriter(new FileWriter(f));
            w.write(s);
            w.close();
        } catch (IOException e) {
            SLog.e(e);
        }
    }
}
