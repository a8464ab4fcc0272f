/*
 * Checks SmopaDate and its formatters against a server zone and a server clock offset stored in
 * cas_apisetting rows, and the fixed offsets TimeZoneAcronyms gives for zone abbreviations. A test
 * writes the settings directly with SQL and then calls SmopaDate.resetStatic so the new values are
 * read. tearDown resets it again so no zone or offset carries over.
 */
package com.zaldedor.cas.utils.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.DateUtils;
import com.zaldedor.cas.utils.timezone.TimeZoneAcronyms;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DatesTest {

    @After
    public void tearDown() {
        SmopaDate.resetStatic();
    }

    @Test
    public void datesAreWrittenAndReadInTheServersZoneAndClock() throws Exception {
        // the server's zone as RestManager stores it from /info, and a server clock one hour ahead
        setting(27, TimeZoneAcronyms.getTimeZone("ist").getID());
        // Setting 24 is the server clock minus the device clock in milliseconds, here one hour.
        setting(24, "3600000");
        SmopaDate.resetStatic();

        // 59 * 60000 + 59900 = 3599900 ms after the epoch.
        Date d = new Date(59 * 60000L + 59900); // 00:59:59.900 GMT
        // DB strings use the server zone only, with six fraction digits: 00:59:59.900 plus the
        // 5:30 IST offset is 06:29:59.900, and the one-hour clock offset is not applied.
        assertEquals("1970-01-01 06:29:59.900000", DbDateFormat.formatDateToDb(d));
        assertEquals(d, DbDateFormat.parseDateFromDb("1970-01-01 06:29:59.900000"));
        // A space-separated date without a fraction is also accepted and gives the whole second,
        // 3599000 ms.
        assertEquals(new Date(59 * 60000L + 59000), DbDateFormat.parseDateFromDb("1970 01 01 06:29:59"));
        assertEquals(d, DbDateFormat.parseDateFromDb("1970-01-01 06:29:59.900"));
        assertEquals("1970.01.01 - 06:29", DateFormats.RECEIPT_DATE_FORMAT.format(d));
        // The server-local timestamp adds both the clock and the zone offset: 3599900 + 3600000 +
        // 19800000.
        assertEquals(String.valueOf(d.getTime() + 3600000 + 19800000), SmopaDate.formatTimestampInServerLocalTime(d));

        long before = System.currentTimeMillis();
        // ServerDate runs ahead of the device clock by the stored offset.
        assertTrue(new ServerDate().getTime() - before >= 3600000);
        SimpleDateFormat exif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // An EXIF date with a T separator reads as one hour later than the same wall time parsed
        // in the device's default zone.
        assertEquals(exif.parse("2024:05:01 10:00:00").getTime() + 3600000,
                DateFormats.parseDateFromExif("2024-05-01T10:00:00").getTime());
        // Whole days from the first date to the second: starting two days and 5 ms later gives -2.
        assertEquals(-2, DateUtils.getDaysBetweenDates(new Date(2 * 86400000L + 5), new Date(0)));
        try {
            // A dotted day-first date matches no accepted pattern and raises TechnicalException.
            DbDateFormat.parseDateFromDb("01.05.2024");
            fail();
        } catch (TechnicalException expected) {
        }
    }

    @Test
    public void timeZoneAcronymsGiveFixedOffsets() {
        // 19800000 ms is 5 h 30 min; lookups ignore case, as the lower-case mart shows.
        assertEquals(19800000, TimeZoneAcronyms.getTimeZone("IST").getRawOffset());
        assertEquals(-9 * 3600000 - 1800000, TimeZoneAcronyms.getTimeZone("mart").getRawOffset());
        // A full zone ID that is not an acronym gives the same zone TimeZone does.
        assertEquals(TimeZone.getTimeZone("Europe/Prague"), TimeZoneAcronyms.getTimeZone("Europe/Prague"));
        // no zone yet: GMT
        assertEquals("GMT", SmopaDate.getServerTimeZone().getID());
    }

    @Test
    public void timeZoneAcronymsGiveTheOffsetsOfTheirZones() {
        int hour = 3600000;
        assertEquals(8 * hour, TimeZoneAcronyms.getTimeZone("CHOT").getRawOffset());
        assertEquals(5 * hour, TimeZoneAcronyms.getTimeZone("ORAT").getRawOffset());
        assertEquals(6 * hour, TimeZoneAcronyms.getTimeZone("IOT").getRawOffset());
        // The daylight variant is one hour ahead of its standard time.
        assertEquals(TimeZoneAcronyms.getTimeZone("IRST").getRawOffset() + hour,
                TimeZoneAcronyms.getTimeZone("IRDT").getRawOffset());
        assertEquals(-3 * hour, TimeZoneAcronyms.getTimeZone("PMST").getRawOffset());
        assertEquals(-2 * hour, TimeZoneAcronyms.getTimeZone("PMDT").getRawOffset());
        assertEquals(10 * hour, TimeZoneAcronyms.getTimeZone("DDUT").getRawOffset());
        assertEquals(6 * hour, TimeZoneAcronyms.getTimeZone("KGT").getRawOffset());
        assertEquals(13 * hour, TimeZoneAcronyms.getTimeZone("TKT").getRawOffset());
    }

    private static void setting(int id, String value) {
        // Values are bound as parameters; the row must already exist, since an UPDATE adds none.
        CASConf.getDbHelper().getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = ? WHERE id = ?",
                new Object[] { value, id });
    }
}
