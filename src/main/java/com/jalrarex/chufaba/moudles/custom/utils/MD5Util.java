/*
 * Turns a string into its MD5 digest of the UTF-8 bytes, written as 32 lowercase hex characters. A
 * null input gives null, and failing to get the MD5 engine gives an empty string.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5Util {
    public static String toMD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            if (str == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        byte[] byteArray = new byte[0];
        try {
            byteArray = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] md5Bytes = md5.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = md5Bytes[i] & 0xff;
            // This pads single-digit bytes. For example, 0x0A is 10, which toHexString renders as
            // "a", so a "0" goes first to make "0a" and keep two characters per byte.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
