package com.zaldedor.cas.utils.date;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** This class represents date formatter that is used to parse date rendered from db */
public class DbDateFormat {

  /**
   * Digits are not pattern letters, so "000" is literal. Formatting pads the milliseconds to six
   * digits, e.g. ".123000", and parsing requires those three zeros.
   */
  private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
  private static final SimpleDateFormat DB_DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final SimpleDateFormat DB_DATE_FORMAT3 = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

  public static String formatDateToDb(Date date) {
    // The zone is set on every call because the server zone can change after resetStatic.
    DB_DATE_FORMAT.setTimeZone(SmopaDate.getServerTimeZone());
    return DB_DATE_FORMAT.format(date);
  }

  public static String formatDateToDb(Object date) {
    DB_DATE_FORMAT.setTimeZone(SmopaDate.getServerTimeZone());
    return DB_DATE_FORMAT.format(date);
  }

  /**
   * Null or blank input returns null. Otherwise the order matters: the trailing "SSS" of the third
   * pattern would read ".123000" as 123000 ms, so the "SSS000" form must come first. SSS takes
   * every digit that follows, so that form is read without its three zeros.
   */
  public static Date parseDateFromDb(String date) throws TechnicalException {
    if (date == null || date.length() == 0 || date.trim().length() == 0) {
      SLog.w("parsing date is null or is empty. Returing year 1970...");
      return null;
    } else {
      try {
        DB_DATE_FORMAT.setTimeZone(SmopaDate.getServerTimeZone());
        if (date.length() == 26 && date.endsWith("000")) {
          DB_DATE_FORMAT2.setTimeZone(SmopaDate.getServerTimeZone());
          return DB_DATE_FORMAT2.parse(date.substring(0, 23));
        }
        return DB_DATE_FORMAT.parse(date);
      } catch (ParseException e) {
        try {
          DB_DATE_FORMAT3.setTimeZone(SmopaDate.getServerTimeZone());
          return DB_DATE_FORMAT3.parse(date);
        } catch (ParseException e1) {
          try {
            DB_DATE_FORMAT2.setTimeZone(SmopaDate.getServerTimeZone());
            return DB_DATE_FORMAT2.parse(date);
          } catch (ParseException e2) {
            throw new TechnicalException("Date " + date + "cannot be parsed using 'yyyy-MM-dd HH:mm:ss.SSS000' and 'yyyy-MM-dd HH:mm:ss.SSS' and 'yyyy MM dd HH:mm:ss'.");
          }
        }
      }
    }
  }
}
