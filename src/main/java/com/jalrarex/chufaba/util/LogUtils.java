package com.jalrarex.chufaba.util;

import android.util.Log;

public class LogUtils {

    public static Boolean enabled = true;

    private static String currentThreadTag() {
        return "[" + Thread.currentThread().getName() + "] ";
    }

    /**
     * use android.util.Log.i
     * @param tag The log tag.
     * @param msg The message you would like logged.
     */
    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, currentThreadTag() + msg);
    }

    /**
     * use android.util.Log.d
     * @param tag The log tag.
     * @param msg The message you would like logged.
     */
    public static void debug(String tag, String msg) {
        if (enabled) {
            if (msg.length() > 3500) {
                Log.d(tag, msg.substring(0, 3500));
                debug(tag, msg.substring(3500));
            } else {
                Log.d(tag, currentThreadTag() + msg);
            }
        }
    }

    /**
     * use android.util.Log.e
     * @param tag The log tag.
     * @param msg The message you would like logged.
     */
    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, currentThreadTag() + msg);
    }

    /**
     * use android.util.Log.w
     * @param tag The log tag.
     * @param msg The message you would like logged.
     */
    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, currentThreadTag() + msg);
    }

}
