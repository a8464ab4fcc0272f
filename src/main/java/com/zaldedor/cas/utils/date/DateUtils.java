/*
 * Turns the millisecond gap between two dates into days, cutting toward zero: 36 hours gives 1,
 * and minus 36 hours gives -1.
 */
package com.zaldedor.cas.utils.date;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Whole days from one date to the other, negative when the second is earlier.
     */
    public static int getDaysBetweenDates(Date from, Date to) {
        return (int) TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
