/*
 * Holds one SharedPreferences file for the signed-in user. updateLoginUserInfo saves a login
 * answer, and the getters read it back. Being signed in is judged only by a non-empty stored uid.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrarex.chufaba.moudles.custom.model.LoginRegBean;

/**
 * The user signed in to the custom-trip service by phone and SMS code. The info from the login
 * answer is kept in preferences under the SharePreferencesTag keys.
 */
public class UserManager {

    /**
     * This file is separate from PreferencesUtils' file, so PreferencesUtils' getters do not see
     * these values.
     */
    private static final String PREFERENCE_NAME = "znm_custom_user";
    /**
     * The token is stored under this class's own key, and no getter here returns it.
     */
    private static final String KEY_TOKEN = "key_token";

    /**
     * Created on the first call. Contexts passed to later calls are ignored.
     */
    private static UserManager instance;

    private final SharedPreferences preferences;

    private UserManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    public void updateLoginUserInfo(LoginRegBean.UserInfoBean userInfo) {
        if (userInfo == null) {
            // A null answer leaves the stored values as they were.
            return;
        }
        // All fields go into one editor and one commit, so they are saved together. A null string
        // field removes its key, so a null uid makes isLogin() false.
        preferences.edit()
                .putString(SharePreferencesTag.KEY_UID, userInfo.uid)
                .putString(SharePreferencesTag.KEY_MOBILE, userInfo.mobile)
                .putString(KEY_TOKEN, userInfo.token)
                .putString(SharePreferencesTag.KEY_NAME, userInfo.nickname)
                .putString(SharePreferencesTag.KEY_REALNAME, userInfo.realname)
                .putString(SharePreferencesTag.KEY_ICON, userInfo.icon)
                .putString(SharePreferencesTag.KEY_ICON_SMALL, userInfo.icon_small)
                .putString(SharePreferencesTag.KEY_EMAIL, userInfo.email)
                .putInt(SharePreferencesTag.KEY_IS_DESIGNER, userInfo.is_designer)
                .putInt(SharePreferencesTag.KEY_LOGIN_CODE, userInfo.login_code)
                .commit();
    }

    /**
     * "0" while nobody is signed in.
     */
    public String getUserId() {
        String uid = preferences.getString(SharePreferencesTag.KEY_UID, null);
        // An empty stored uid also yields "0".
        return TextUtils.isEmpty(uid) ? "0" : uid;
    }

    public String getMobile() {
        return preferences.getString(SharePreferencesTag.KEY_MOBILE, null);
    }

    public boolean isLogin() {
        // Treats an empty uid the same as a missing one.
        return !TextUtils.isEmpty(preferences.getString(SharePreferencesTag.KEY_UID, null));
    }
}
