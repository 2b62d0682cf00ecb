/*
 * Default ChatConfigProvider: chat on, debug off, the app's own package as the main process name,
 * and the chat account id and password stored under two keys of the default shared preferences.
 */
package com.jalrarex.chufaba.moudles.chat.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the chat account in the default shared preferences, so a later start can log in again.
 */
public abstract class BaseChatConfig implements ChatConfigProvider {

    private static final String PREF_HX_ID = "chat_hx_id";
    private static final String PREF_HX_PASSWORD = "chat_hx_password";

    protected Context context;

    public BaseChatConfig(Context context) {
        this.context = context;
    }

    @Override
    public boolean isChatEnabled() {
        return true;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public String getAppPackageName() {
        return context.getPackageName();
    }

    @Override
    public void saveHxId(String hxId) {
        // commit writes synchronously, so the value is stored when the call returns; putting a
        // null string removes the key.
        getPrefs().edit().putString(PREF_HX_ID, hxId).commit();
    }

    @Override
    public String getHxId() {
        // Null when nothing was saved, which ChatManager reads as no saved account to log in
        // again.
        return getPrefs().getString(PREF_HX_ID, null);
    }

    @Override
    public void saveHxPassword(String password) {
        getPrefs().edit().putString(PREF_HX_PASSWORD, password).commit();
    }

    @Override
    public String getHxPassword() {
        return getPrefs().getString(PREF_HX_PASSWORD, null);
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
