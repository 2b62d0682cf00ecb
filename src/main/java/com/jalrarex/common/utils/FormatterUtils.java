package com.jalrarex.common.utils;

import java.math.BigDecimal;

public class FormatterUtils {

    /**
     * The price as a number; 0 when the text is no number.
     */
    public static double getPrice(String price) {
        try {
            return Double.parseDouble(price.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The price with at most two decimals and no trailing zeros, e.g. "300.00" gives "300" and
     * "12.50" gives "12.5".
     */
    public static String formatPrice(String price) {
        return formatPrice(getPrice(price));
    }

    public static String formatPrice(double price) {
        BigDecimal value = BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        return value.signum() == 0 ? "0" : value.toPlainString();
    }
}
