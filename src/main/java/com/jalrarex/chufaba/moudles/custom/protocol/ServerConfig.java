package com.jalrarex.chufaba.moudles.custom.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalrarex.chufaba.app.ChufabaApplication;

/**
 * Server addresses of the custom-trip api. The base address is a setting: the system property
 * "chufaba.custom.server" replaces the default host, so a run or a test can point the queries at
 * another machine.
 */
public class ServerConfig {

    public static final String SERVER_PROPERTY = "chufaba.custom.server";
    public static final String DEFAULT_SERVER = "https://api.travel.example/v3/";

    /**
     * 国外国家列表
     */
    public static final String ABROAD_COUNTRY_LIST = "tripapi/abroadCountryList";
    /**
     * 国内城市列表, %s 为国家id
     */
    public static final String INLADN_CITY_LIST = "tripapi/inlandCityList?country_id=%s";

    public static String getServer() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            server = DEFAULT_SERVER;
        }
        return server.endsWith("/") ? server : server + "/";
    }

    /**
     * Base address plus the suffix, followed by the common parameters (app version, system
     * version, network and carrier), so every url carries a query string that the sign can be
     * appended to with "&".
     */
    public static String urlWithSuffix(String suffix) {
        if (suffix == null) {
            suffix = "";
        }
        while (suffix.startsWith("/")) {
            suffix = suffix.substring(1);
        }
        StringBuilder builder = new StringBuilder(getServer()).append(suffix);
        builder.append(suffix.contains("?") ? "&" : "?");
        builder.append("appver=").append(encode(getAppVersion()))
                .append("&sysver=").append(encode(Build.VERSION.RELEASE))
                .append("&network=").append(encode(getNetwork()))
                .append("&carrier=").append(encode(getCarrier()));
        return builder.toString();
    }

    /**
     * Keeps only plain url characters, so callers may still String.format the returned url.
     */
    private static String encode(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "");
    }

    private static String getAppVersion() {
        Context context = ChufabaApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getNetwork() {
        Context context = ChufabaApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getCarrier() {
        Context context = ChufabaApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager != null ? manager.getNetworkOperator() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
