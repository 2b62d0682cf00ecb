/*
 * Turns the time between a past date and now into a short relative Chinese label, picking the unit
 * by fixed thresholds and truncating counts toward zero.
 */
package com.jalrarex.chufaba.util;

import java.util.Date;

public class TimeAgoFormatter {

    public static String formatTimeAgo(Date date) {
        String strTime = "";
        // Milliseconds; a future date gives a negative value, which falls into the seconds branch
        // and prints as 1.
        Long between = new Date().getTime() - date.getTime();
        if (between < 1000L * 60) {
            Long nowLong = toSeconds(between);
            // Each count is clamped to at least 1, so 300 ms shows as 1 second.
            strTime = (nowLong > 0 ? nowLong : 1) + "秒前";
        } else if (between < 1000L * 60 * 45) {
            Long nowLong = toMinutes(between);
            strTime = (nowLong > 0 ? nowLong : 1) + "分钟前";
        } else if (between < 1000L * 60 * 60 * 24) {
            Long nowLong = toHours(between);
            strTime = (nowLong > 0 ? nowLong : 1) + "小时前";
        } else if (between < 1000L * 60 * 60 * 24 * 2) {
            strTime = "昨天";
        } else if (between < 1000L * 60 * 60 * 24 * 30) {
            Long nowLong = toDays(between);
            strTime = (nowLong > 0 ? nowLong : 1) + "天前";
        } else if (between < 1000L * 60 * 60 * 24 * 336) {
            Long nowLong = toMonths(between);
            strTime = (nowLong > 0 ? nowLong : 1) + "月前";
        } else {
            Long nowLong = toYears(between);
            strTime = (nowLong > 0 ? nowLong : 1) + "年前";
        }
        return strTime;
    }

    // 秒
    private static long toSeconds(long date) {
        return date / 1000L;
    }

    // 分
    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    // 小时
    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    // 天
    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    // 月
    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    // 年
    private static long toYears(long date) {
        return toDays(date) / 365L;
    }
}
