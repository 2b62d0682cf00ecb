/*
 * Checks phone numbers and digit-only input against regular expressions.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class VerificationUtil {

    /**
     * 11 位手机号码, 1 开头, 第二位 3-9
     */
    private static final Pattern TEL_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * In Java, \d matches only the ASCII digits 0-9 by default.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");

    public static boolean isValidTelNumber(String tel) {
        // Leading and trailing spaces are trimmed before matching, so a padded valid number
        // passes.
        return !TextUtils.isEmpty(tel) && TEL_NUMBER.matcher(tel.trim()).matches();
    }

    /**
     * 非空且只含数字
     */
    public static boolean isValidNumber(String number) {
        // No trimming here, so " 12", "-5" and "1.5" all fail.
        return !TextUtils.isEmpty(number) && NUMBER.matcher(number).matches();
    }
}
