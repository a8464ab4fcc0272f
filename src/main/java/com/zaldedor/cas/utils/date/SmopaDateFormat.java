/*
 * A SimpleDateFormat that resets its own time zone before each parse and format. With the flag
 * set, that zone is the server zone from SmopaDate, so output matches the server time that other
 * helpers compute. Public setTimeZone calls are logged, but the next parse or format replaces the
 * zone they set.
 */
package com.zaldedor.cas.utils.date;

import com.zaldedor.cas.log.app.SLog;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** All dates from DB have Server Timezone assigned rather than Local Timezone.
 * This makes them consistent with the method getCurrentServerGMTTime()
 */
public class SmopaDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 6751780889418646892L;

    /**
     * Private and not reassigned in this class, so the server-zone branch is the one taken.
     */
    private static boolean serverLocalTime =
    		true;

    public SmopaDateFormat(String pattern) {
        super(pattern);
    }

    private void updateTimeZone() {
        if (serverLocalTime) {
            TimeZone timezone = SmopaDate.getServerTimeZone();
            // Calls super directly, so these per-call resets skip the logging in the override.
            super.setTimeZone(timezone);
        } else {
            SLog.e("TIMEZONE: it's used default TimeZone");
            super.setTimeZone(TimeZone.getDefault());
        }
    }

    @Override
    public Date parse(String string) throws ParseException {
        updateTimeZone();
        return super.parse(string);
    }

    /**
     * DateFormat.format(Date) goes through this overload, so every formatting call gets the zone
     * refresh.
     */
    @Override
    public StringBuffer format(Date date, StringBuffer buffer,
            FieldPosition fieldPos) {
        updateTimeZone();
        return super.format(date, buffer, fieldPos);
    }

    @Override
    public void setTimeZone(TimeZone timezone) {
        SLog.w("Timezone was changed to: " + timezone.getDisplayName()
                + " for SmopaDateFormat: " + toPattern());
        super.setTimeZone(timezone);
    }
}
