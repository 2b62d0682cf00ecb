/*
 * Checks which unit TimeAgoFormatter.formatTimeAgo picks for ages from zero up to more than a
 * year.
 */
package com.jalrarex.chufaba.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** The "how long ago" labels on feed cards, comments and messages. */
public class TimeAgoFormatterTest {

    private static String ago(long millis) {
        // Ages are measured back from the current clock, so each case depends on when the call
        // runs.
        return TimeAgoFormatter.formatTimeAgo(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void eachRangeGetsItsUnit() {
        long minute = 60_000L, hour = 60 * minute, day = 24 * hour;
        // An age of zero still reads "1秒前", never zero seconds.
        assertEquals("1秒前", ago(0));
        // The extra second or hour keeps each age clearly inside its range rather than on a
        // boundary.
        assertEquals("5分钟前", ago(5 * minute + 1000));
        assertEquals("3小时前", ago(3 * hour + minute));
        assertEquals("昨天", ago(day + hour));
        assertEquals("10天前", ago(10 * day + hour));
        assertEquals("2月前", ago(65 * day));
        assertEquals("1年前", ago(400 * day));
    }
}
