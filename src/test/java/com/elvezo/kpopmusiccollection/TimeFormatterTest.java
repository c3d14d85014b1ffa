/*
 * Checks TimeFormatter.format against fixed millisecond inputs, covering zero, negative,
 * under-an-hour and hour-plus values.
 */
package com.elvezo.kpopmusiccollection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time labels' format: m:ss, h:mm:ss from an hour on, 0:00 for no time. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void formatsMinutesHoursAndNoTime() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59999 ms gives 0:59, so partial seconds are dropped, not rounded up.
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        // 36125000 ms is 10 h, 2 min and 5 s: hours are not padded, while minutes and seconds take
        // two digits.
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }
}
