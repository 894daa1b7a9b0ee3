/*
 * Checks the date and time helpers of TimeUtil with the default time zone held at UTC, so expected
 * epoch values stay the same on any machine. The zone is set before each test and restored after
 * it, so other tests keep the zone they expect.
 */
package com.bramefen.generalutil;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.sql.Timestamp;
import java.util.TimeZone;

public class TimeUtilTest {
    private TimeZone saved;

    @Before
    public void setZone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void stringLongTimestampRoundTrips() {
        long t = TimeUtil.getDateTime("2021-03-04 05:06:07");
        // 2021-03-04 00:00 UTC is 1614816000 seconds; adding 5 h, 6 min and 7 s (18367 s) gives
        // 1614834367 s, shown here in milliseconds.
        assertEquals(1614834367000L, t);
        assertEquals("2021-03-04 05:06:07", TimeUtil.getDateTime(t));
        Timestamp ts = TimeUtil.getLongToTimestamp(t);
        assertEquals(t, TimeUtil.getDataTimeToLong(ts));
        assertEquals("2021-03-04 05:06:07", TimeUtil.getDataTime(ts));
        assertEquals("2021-03-04", TimeUtil.getDate(ts));
        assertEquals("2021-03-04", TimeUtil.getDate(t));
        assertEquals(1614816000000L, TimeUtil.getDate("2021-03-04"));
        assertEquals("2021-03-04 05:06", TimeUtil.getTime(t));
        assertEquals("05:06", TimeUtil.getTimeHm(t));
        // A date without a time part does not fit the date-time form, and the helper returns 0.
        assertEquals(0, TimeUtil.getDateTime("2021-03-04"));
    }

    @Test
    public void fromBeijingZoneGivesShanghaiWallClock() {
        // 05:06:07 at UTC plus eight hours gives 13:06:07.
        assertEquals("2021-03-04 13:06:07", TimeUtil.fromBeijingZone("2021-03-04 05:06:07"));
        // Eight hours after 23:00 goes past midnight, so the date moves from the 4th to the 5th.
        assertEquals("2021-03-05 07:00:00", TimeUtil.fromBeijingZone(TimeUtil.getDateTime("2021-03-04 23:00:00")));
    }
}
