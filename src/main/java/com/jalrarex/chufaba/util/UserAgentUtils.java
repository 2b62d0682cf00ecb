/*
 * Builds the user-agent string from build properties and the app's version code.
 */
package com.jalrarex.chufaba.util;

import android.os.Build;

import com.jalrarex.chufaba.app.ChufabaApplication;

public class UserAgentUtils {

    /**
     * The result looks like "Mozilla/5.0 (Linux; U; Android <release>; CPU_ABI: ..., MODEL: ...,
     * DEVICE: ..., MANUFACTURER: ...) WayfarerAndroid/<versionCode>".
     */
    public static String getUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append("Mozilla/5.0 (");
        sb.append("Linux; U;");
        sb.append(" Android");
        sb.append(" " + Build.VERSION.RELEASE);
        sb.append("; " + buildDeviceInfo());

        // append the Android Build's application version code
        sb.append(") WayfarerAndroid");
        sb.append("/" + ChufabaApplication.getVersionCode());

        return sb.toString();
    }

    private static String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        // 设备的基本信息
        sb.append("CPU_ABI: " + Build.CPU_ABI);
        sb.append(", MODEL: " + Build.MODEL);
        sb.append(", DEVICE: " + Build.DEVICE);
        // 制造厂商信息
        sb.append(", MANUFACTURER: " + Build.MANUFACTURER);

        return sb.toString();
    }

    /**
     * Matches the end of getUserAgent and starts with a space, so it can be appended straight onto
     * an existing user-agent string.
     */
    public static String getUserAgentSuffix() {
        StringBuilder sb = new StringBuilder();
        sb.append(" WayfarerAndroid");
        sb.append("/" + ChufabaApplication.getVersionCode());

        return sb.toString();
    }
}
