/*
 * Converts between Date values and display or EXIF strings in server time. EXIF timestamps are
 * tried against two patterns in the device zone, then shifted by the server-device delta from
 * SmopaDate into a ServerDate. Display formatting takes the device's system date or time pattern
 * and rewraps it as a SmopaDateFormat, so the pattern is the user's but the zone is the server's.
 * Errors are logged and give an empty string.
 */
package com.zaldedor.cas.utils.date;

import android.content.Context;
import android.text.TextUtils;

import com.zaldedor.cas.log.app.SLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

    /**
     * SmopaDateFormat instances, so parsing and formatting both use the server time zone.
     */
    public static final SmopaDateFormat RECEIPT_DATE_FORMAT = new SmopaDateFormat("yyyy.MM.dd - HH:mm");
    public static final SmopaDateFormat VERIFICATION_DATE_FORMAT = new SmopaDateFormat("yyyyMMdd");

    /**
     * Plain SimpleDateFormat, so EXIF strings are read in the device default zone; the second
     * pattern covers the form with a literal T.
     */
    private static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private static final SimpleDateFormat EXIF_ALT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public final static SmopaDateFormat[] DATE_FORMATS_BIRTHDAYS = {
            new SmopaDateFormat("MMddyy"),
            new SmopaDateFormat("MMyydd"),
            new SmopaDateFormat("yyddMM"),
            new SmopaDateFormat("yyMMdd"),
            new SmopaDateFormat("ddMMyy"),
            new SmopaDateFormat("ddyyMM"),
            new SmopaDateFormat("yyyyMM"),
            new SmopaDateFormat("MMyyyy")
    };

    /** If error -> returns null */
    public static Date parseDateFromExif(String exifDataTime) {
        if (exifDataTime == null) {
            return null;
        }
        Date date = null;
        try {
            date = EXIF_DATE_FORMAT.parse(exifDataTime);
        } catch (Exception e) {
            // Reached when the colon-separated pattern throws; if both patterns fail, the error is
            // logged and null is returned.
            try {
                date = EXIF_ALT_DATE_FORMAT.parse(exifDataTime);
            } catch (Exception e2) {
                SLog.e(e2);
                return null;
            }
        }
        if (date == null) {
            return null;
        } else {
            // Shifts the parsed instant by the server-device delta: with a delta of 5000 ms, a
            // photo stamped 10:00:00 becomes 10:00:05.
            return new ServerDate(date.getTime() + SmopaDate.getServerDeviceDeltaTime());
        }
    }

    /** If error -> returns empty string */
    public static String formatDate(Context context, Date date) {
        if (date != null) {
            try {
                DateFormat df = getDateFormat(context);
                return df.format(date);
            } catch (Exception e) {
                SLog.e(e);
                return "";
            }
        } else {
            return "";
        }
    }

    private static DateFormat getDateFormat(Context context){
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        // A system SimpleDateFormat has its pattern copied into a SmopaDateFormat so output uses
        // the server zone; any other DateFormat is returned unchanged, in its own zone.
        if(df instanceof SimpleDateFormat){
            String pattern = ((SimpleDateFormat) df).toPattern();
            return new SmopaDateFormat(pattern);
        }else{
            SLog.e("Cannot cast System Date Format to SmopaDateFormat");
            return df;
        }
    }

    private static DateFormat getTimeFormat(Context context){
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        if(tf instanceof SimpleDateFormat){
            String pattern = ((SimpleDateFormat) tf).toPattern();
            return new SmopaDateFormat(pattern);
        }else{
            SLog.e("Cannot cast System Time Format to SmopaDateFormat");
            return tf;
        }
    }

    public static String formatDateFromDB(Context context, String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            DateFormat df = getDateFormat(context);
            return df.format(DbDateFormat.parseDateFromDb(date));
        } catch (Exception e) {
            SLog.e(e);
            return "";
        }
    }

    /**
     * Unlike formatDateFromDB, there is no blank check; any exception from parsing or formatting
     * yields an empty string.
     */
    public static String formatTimeFromDB(Context context, String date) {
        try {
            DateFormat df = getTimeFormat(context);
            return df.format(DbDateFormat.parseDateFromDb(date));
        } catch (Exception e) {
            SLog.e(e);
            return "";
        }
    }

    public static String getTimestamp(Context context, Date date){
        if(date==null){
            return null;
        }else{
            // Null yields null here, not the empty string that formatDate gives; otherwise the
            // system date and time parts are joined with a comma and a space.
            return getDateFormat(context).format(date)+", "+getTimeFormat(context).format(date);
        }
    }
}
