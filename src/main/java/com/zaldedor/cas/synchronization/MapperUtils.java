/*
 * Converts between text values and Java values: the parse methods turn strings into Double,
 * Integer, Boolean or Date, and the format methods turn them back into strings. Each parse and
 * format method returns null for null input. Most parse methods log bad input and return null
 * rather than throwing, so a null result can mean either missing or unreadable. Dates go through
 * one shared pattern, so formatDate output is readable by parseDate.
 */
package com.zaldedor.cas.synchronization;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.date.SmopaDateFormat;

import java.text.ParseException;
import java.util.Date;

public class MapperUtils {

    /**
     * The pattern has second precision and no zone field; parseDate and formatDate both use this
     * one instance.
     */
    private static final SmopaDateFormat DB_SERVER_DATE_FORMAT = new SmopaDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public final static Integer CHARACTERS_IN_LANG_COUNT = 26;

    public static Double parseDouble(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            // accept a comma as decimal separator
            if (aValue.indexOf(',') != -1) {
                // For example "3,5" becomes "3.5" and parses to 3.5; a malformed value falls to
                // the catch and yields null.
                return Double.valueOf(aValue.replace(',', '.'));
            }

            return Double.valueOf(aValue);
        } catch (Throwable t) {
            SLog.w(t);
            return null;
        }
    }

    public static Integer parseInteger(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            if (aValue.indexOf(',') != -1) {
                return Integer.valueOf(aValue.replace(',', '.'));
            }

            return Integer.valueOf(aValue);
        } catch (Throwable t) {
            SLog.w(t);
            return null;
        }
    }

    /**
     * Joins id and language into one key, putting "!" in place of a null part: "12" and "en" give
     * "12en", and null and "en" give "!en".
     */
    public static String getIdFrom(String idString, String aLangString) {
        if (idString == null) {
            idString = "!";
        }
        if (aLangString == null) {
            aLangString = "!";
        }
        return idString + aLangString;
    }

    public static Boolean parseBoolean(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            if ("true".equalsIgnoreCase(aValue)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(aValue)) {
                return Boolean.FALSE;
            }

            if ("0".equals(aValue)) {
                return Boolean.FALSE;
            }
            if ("1".equals(aValue)) {
                return Boolean.TRUE;
            }

            // Accepts "true" and "false" in any case and exactly "0" and "1". Blank input gives
            // null, while other text such as " 1" throws here, is logged by the catch and also
            // gives null.
            if (aValue.trim().length() != 0) {
                throw new TechnicalException("Unsupported Boolean Type: "
                        + aValue + " Returning NULL");
            }
            return null;

        } catch (Throwable t) {
            SLog.w(t);
            return null;
        }
    }

    /**
     * Returns true only for "1"; any other non-null value gives false.
     */
    public static Boolean parseBoolean_1_0(String aValue) {
        if (aValue == null) {
            return null;
        }
        if (aValue.equals("1")) {
            return Boolean.TRUE.booleanValue();
        } else {
            return Boolean.FALSE.booleanValue();
        }
    }

    public static Date parseDate(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {

            // zero dates are treated as missing
            if (aValue.startsWith("0000") || aValue.contains("-00-")) {
                return null;
            }

            // A value made of digits only is read as milliseconds since the epoch; anything else,
            // including a negative number, must match the date pattern.
            boolean timestamp = true;
            for (char c : aValue.toCharArray()) {
                if (!Character.isDigit(c)) {
                    timestamp = false;
                    break;
                }
            }

            if (!timestamp) {
                return DB_SERVER_DATE_FORMAT.parse(aValue);
            } else {
                // round-trip through the format to drop milliseconds
                return DB_SERVER_DATE_FORMAT.parse(DB_SERVER_DATE_FORMAT
                        .format(new Date(Long.valueOf(aValue))));
            }
        } catch (ParseException | NumberFormatException e) {
            // Only parse and number errors are caught here; any other exception from the format
            // reaches the caller.
            SLog.w("ERROR when parsing date: " + aValue, e);
            return null;
        }
    }

    public static String formatDate(Date aDate) {
        if (aDate == null) {
            return null;
        }
        return DB_SERVER_DATE_FORMAT.format(aDate);
    }

    public static String formatInteger(Integer aInteger) {
        if (aInteger == null) {
            return null;
        }
        return String.valueOf(aInteger);
    }

    public static String formatDouble(Double aDouble) {
        if (aDouble == null) {
            return null;
        }
        return String.valueOf(aDouble);
    }

    public static String formatBoolean(Boolean aBoolean) {
        if (aBoolean == null) {
            return null;
        }
        return String.valueOf(aBoolean);
    }

    /**
     * Counterpart of parseBoolean_1_0: gives "1" or "0", where formatBoolean gives "true" or
     * "false".
     */
    public static String formatBoolean1_0(Boolean aBoolean) {
        if (aBoolean == null) {
            return null;
        }
        if (aBoolean) {
            return "1";
        } else {
            return "0";
        }
    }
}
