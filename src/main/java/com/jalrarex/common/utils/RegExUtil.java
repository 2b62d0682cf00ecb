package com.jalrarex.common.utils;

import java.util.regex.Pattern;

public class RegExUtil {

    private static final Pattern PHONE_NUM = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * True for an 11-digit mainland mobile number, e.g. "13912345678".
     */
    public static boolean matcbPhoneNum(String phoneNum) {
        return phoneNum != null && PHONE_NUM.matcher(phoneNum.trim()).matches();
    }
}
