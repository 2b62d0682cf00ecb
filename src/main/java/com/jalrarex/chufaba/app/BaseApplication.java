/*
 * Sets up the app process at startup and offers static getters and setters over the default shared
 * preferences. onCreate fills the static preferences handle that every helper reads. It then
 * registers four push channels and starts the push library, and on Android N and later it installs
 * a VM policy. Each save opens an editor, writes one key and commits synchronously.
 */
package com.jalrarex.chufaba.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.jalrarex.pushservice.common.PushChannel;
import com.jalrarex.pushservice.common.PushConfig;

import java.util.HashSet;
import java.util.Set;

import static com.jalrarex.pushservice.common.PushServiceFactory.PUSH_PROVIDER_GOOGLE;
import static com.jalrarex.pushservice.common.PushServiceFactory.PUSH_PROVIDER_HUAWEI;
import static com.jalrarex.pushservice.common.PushServiceFactory.PUSH_PROVIDER_NOMAL;
import static com.jalrarex.pushservice.common.PushServiceFactory.PUSH_PROVIDER_XIAOMI;

public class BaseApplication extends com.jalrarex.common.base.BaseApplication {

    /**
     * Null until onCreate runs, so any helper called earlier throws NullPointerException.
     */
    private static SharedPreferences mSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.this);
        // All four channels are added before PushConfig.init is called.
        PushConfig.addRegistEntity(new PushChannel(PUSH_PROVIDER_HUAWEI, "HUAWEI", "", ""));
        PushConfig.addRegistEntity(new PushChannel(PUSH_PROVIDER_XIAOMI, "Xiaomi", "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY"));
        PushConfig.addRegistEntity(new PushChannel(PUSH_PROVIDER_NOMAL, "Xiaomi", "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY"));
        PushConfig.addRegistEntity(new PushChannel(PUSH_PROVIDER_GOOGLE, "gcm", "", ""));
        PushConfig.init(BaseApplication.this, new PushCallBackImpl());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // A builder with no detect or penalty calls yields a policy that checks nothing, and
            // it replaces any VM policy set earlier.
            StrictMode.setVmPolicy(builder.build());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must install here, before onCreate, so classes in secondary dex files can load
        // on pre-Lollipop devices.
        MultiDex.install(this);
    }

    public static void save(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread, and these save methods ignore its boolean
        // result.
        editor.commit();
    }

    public static String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    public static void save(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void save(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void save(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void save(String key, Set<String> values) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    public static void save(String key, Parcelable value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.commit();
    }

    public static int getInt(String key) {
        // Returns -1 when the key is missing, so a stored -1 looks the same as an absent key; use
        // contains to tell them apart.
        return mSharedPreferences.getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public static long getLong(String key) {
        // Uses the same -1 default as getInt.
        return mSharedPreferences.getLong(key, -1);
    }

    public static boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    public static Set<String> getSet(String key) {
        // A missing key yields a new empty set rather than null.
        return mSharedPreferences.getStringSet(key, new HashSet<String>());
    }

    public static boolean remove(String key) {
        // Unlike the save methods, this returns commit's result, which is true when the removal
        // reached storage.
        return mSharedPreferences.edit().remove(key).commit();
    }

    public static boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }
}
