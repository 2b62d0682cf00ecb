/*
 * Keeps its own copy of the chosen travel days and counts the calendar days they span.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选中的出行日期: 按顺序排列的每一天
 */
public class DateBean implements Serializable {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private List<Date> date = new ArrayList<>();

    public DateBean(List<Date> date) {
        if (date != null) {
            // The list is copied, so later changes to the caller's list do not show here. getDate
            // returns this copy itself, though, and edits through it change the count.
            this.date = new ArrayList<>(date);
        }
    }

    public List<Date> getDate() {
        return date;
    }

    /**
     * Days from the first to the last date, both counted: Jan 30 to Feb 1 gives 3.
     */
    public int getDaysBetween() {
        // A null or empty list gives 0.
        if (date == null || date.isEmpty()) {
            return 0;
        }
        // Only the first and last entries are read, so the list must be in date order. Math.abs
        // makes a reversed list count the same.
        long first = startOfDay(date.get(0));
        long last = startOfDay(date.get(date.size() - 1));
        return (int) (Math.abs(last - first) / DAY_MILLIS) + 1;
    }

    private static long startOfDay(Date day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(day);
        // Both dates are moved to 12:00 in the default time zone, so the hour within a day does
        // not change the quotient. For example, 30 Jan 23:00 and 1 Feb 01:00 become 48 hours
        // apart, which is 2 days, plus 1 is 3.
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 12);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
