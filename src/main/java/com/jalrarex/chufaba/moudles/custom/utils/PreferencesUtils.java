/*
 * Reads and writes one SharedPreferences file through static helpers, opened from the application
 * context on each call.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrarex.chufaba.app.ChufabaApplication;

/**
 * 定制模块的 SharedPreferences 读写, 键名见 SharePreferencesTag
 */
public class PreferencesUtils {

    public static final String PREFERENCE_NAME = "znm_custom_preferences";

    private static SharedPreferences getPreferences() {
        // Requires ChufabaApplication.getContext() to be non-null before any helper is used.
        return ChufabaApplication.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean putString(String key, String value) {
        // commit writes to disk synchronously and returns whether it succeeded.
        return getPreferences().edit().putString(key, value).commit();
    }

    /**
     * Writes in the background (apply), for values saved in a batch.
     */
    public static void putStringNoCommit(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // Returns null when the key is absent.
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        return getPreferences().edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static long getLong(String key) {
        // Returns 0 when the key is absent. A value stored under the key with another type makes
        // getLong throw ClassCastException.
        return getPreferences().getLong(key, 0);
    }
}
