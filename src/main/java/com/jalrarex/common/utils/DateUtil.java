package com.jalrarex.common.utils;

public class DateUtil {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * The short English name of a month given as its number, e.g. "3" or "03" gives "Mar"; text
     * that is no month number comes back unchanged.
     */
    public static String getMonth(String month) {
        try {
            int number = Integer.parseInt(month.trim());
            if (number >= 1 && number <= 12) {
                return MONTHS[number - 1];
            }
        } catch (Exception e) {
            // not a month number
        }
        return month;
    }
}
