/*
 * Formats epoch times with caller-supplied patterns, adds a weekday character after a caller
 * prefix, and counts days between two dotted date strings. The long overload of formatDate takes
 * milliseconds, while the String overload reads seconds through ConvertUtils.stringToLong and
 * multiplies them by 1000.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import com.jalrarex.common.utils.ConvertUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    private static final long SECOND_OF_DAY = 86400L;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, because Calendar numbers Sunday as 1 through
     * Saturday as 7.
     */
    public static final String[] weeks = new String[]{"日", "一", "二", "三", "四", "五", "六"};


    /**
     * 格式化日期
     *
     * @param dateMillis
     * @param format
     * @return
     */
    public static String formatDate(long dateMillis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(dateMillis));
    }

    /**
     * 格式化日期
     *
     * @param dateString 要格式化的timeStamp
     * @param format
     * @return
     */
    public static String formatDate(String dateString, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = new Date(1000L * ConvertUtils.stringToLong(dateString));
        return formatter.format(date);
    }

    /**
     * 根据时间戳获得时间对应的格式
     *
     * @param style
     * @param dateMillis
     * @return
     */
    public static String getWeekStr(String style, long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateMillis));
        // For a Wednesday, DAY_OF_WEEK is 4 and index 3 gives "三"; with style "周" the result is
        // "周三".
        return style + weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 获得时间对应的日期和星期
     *
     * @param dateMillis
     * @return
     */
    public static String getDateAndWeek(long dateMillis, String format, String style) {
        StringBuilder stringBuilder = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        stringBuilder.append(formatter.format(new Date(dateMillis)));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateMillis));
        stringBuilder.append(" ");
        stringBuilder.append(style).append(weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        return stringBuilder.toString();
    }


    /**
     * 获取2个日期之间的天数
     *
     * @param begin
     * @param end
     * @return
     */
    public static int getDayCount(String begin, String end) {
        // Stays 0 when either string fails to parse as "yyyy.MM.dd", because the exception is
        // swallowed.
        int result = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date beginDay;
        Date endDay;
        try {
            beginDay = sdf.parse(begin);
            endDay = sdf.parse(end);
            //得到2个时间相差的秒数，再换算成天数
            result = (int) Math.ceil((endDay.getTime() / 1000 - beginDay.getTime() / 1000) * 1.0 / SECOND_OF_DAY);
            // Both ends are counted: dates two days apart give a difference of 2, plus 1 gives 3.
            // Before that, ceil rounds a 47-hour gap (1.96 days) up to 2.
            result += 1;
        } catch (Exception e) {
        }
        return result;
    }

}
