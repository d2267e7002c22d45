/*
 * Tests TimeMoment parsing and its calendar fields, and the TimeException raised for malformed or
 * impossible text. It also covers adding and subtracting TimeSpan across a leap-day midnight, and
 * GPS-UTC offsets from LeapSecondInfo, including the exception for a time past the list's expiry.
 */
package de.melrorio.gipp.common.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TimeTest {

    @Test
    public void parsesTheToolsTimeFormat() throws Exception {
        TimeMoment time = TimeMoment.parse("2024-03-01T12:34:56.250000");
        assertEquals(2024, time.getYear());
        assertEquals(3, time.getMonth());
        assertEquals(1, time.getDay());
        // 12 × 3600 + 34 × 60 + 56 = 45296 seconds.
        assertEquals(12 * 3600 + 34 * 60 + 56, time.getSecondOfDay());
        // The fraction .250000 is 250000000 ns.
        assertEquals(250000000L, time.getNanoSecond());
    }

    @Test
    public void rejectsMalformedTimes() {
        // A wrong separator, 30 February, empty text and a plain word must each fail.
        for (String text : new String[] { "2024-03-01X12:34:56", "2024-02-30T00:00:00", "", "yesterday" }) {
            try {
                TimeMoment.parse(text);
                fail("Accepted '" + text + "'");
            } catch (TimeException expected) {
                // ParserException or InvalidDateException
            }
        }
    }

    @Test
    public void spansCrossDayBoundaries() throws Exception {
        TimeMoment before = TimeMoment.parse("2024-02-28T23:59:59.750000");
        // 23:59:59.750 + 0.5 s crosses into 29 February, since 2024 is a leap year.
        TimeMoment after = before.add(TimeSpan.MILLISECOND.multiply(500.0));
        assertEquals(TimeMoment.parse("2024-02-29T00:00:00.250000"), after);
        // 31 days of January plus 29 gives day 60.
        assertEquals(60, after.getDayOfYear());
        assertEquals(TimeSpan.MILLISECOND.multiply(500.0), TimeSpan.diff(after, before));
        assertEquals(before, after.subtract(TimeSpan.MILLISECOND.multiply(500.0)));
        // 12290 µs is printed as seconds with nine decimals.
        assertEquals("0.012290000", TimeSpan.MICROSECOND.multiply(12290.0).getFullString());
    }

    @Test
    public void gpsUtcOffsetFollowsTheShippedList() throws Exception {
        // The offset steps from 17 s to 18 s at the start of 2017.
        assertEquals(17, LeapSecondInfo.getGpsUtcOffset("2016-12-31T12:00:00"));
        assertEquals(18, LeapSecondInfo.getGpsUtcOffset("2017-01-01T12:00:00"));
        try {
            LeapSecondInfo.getGpsUtcOffset("2099-01-01T00:00:00");
            fail("A time after the list's expiry was accepted.");
        } catch (ExpiredLeapSecondInfoException expected) {
            // a newer list is named with GIPPTOOLS_LEAP
        }
    }
}
