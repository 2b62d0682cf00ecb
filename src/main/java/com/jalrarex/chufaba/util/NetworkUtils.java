/*
 * Answers connectivity questions from the active network reported by the system connectivity
 * service, reached through the application context. Every public check starts from
 * getActiveNetworkInfo and treats a null result, meaning no manager or no active network, as
 * offline.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrarex.chufaba.app.ChufabaApplication;

/**
 * 网络相关的工具类
 */
public class NetworkUtils {

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) ChufabaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        // Null when the service lookup fails or no network is active; every caller tests for it.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * 检查网络连接是否可用
     * true表示网络可用
     */
    public static boolean isNetworkConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();

        // Requires an actual connection, not only an active network entry.
        return networkInfo == null ? false : networkInfo.isConnected();
    }

    /**
     * 获取网络类型
     * 0：无网络
     * 1：移动网络
     * 2: WIFI
     */
    public static int getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if(networkInfo != null){
            int type = networkInfo.getType();
            if(type == ConnectivityManager.TYPE_WIFI){
                return 2;
            }else if(type == ConnectivityManager.TYPE_MOBILE){
                return 1;
            }
        }
        // Also reached for active networks that are neither Wi-Fi nor mobile, such as Ethernet, so
        // 0 does not strictly mean offline.
        return 0;
    }

    /**
     * 是否是WiFi连接
     */
    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();

        // Uses isAvailable instead of isConnected, so this can be true for a Wi-Fi network that is
        // available but still connecting; isMobileConnected follows the same rule.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否是数据连接
     */
    public static boolean isMobileConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
