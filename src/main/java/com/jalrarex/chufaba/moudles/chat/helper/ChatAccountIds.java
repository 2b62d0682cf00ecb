/*
 * Derives chat login credentials from the app's account number. The user id is the lowercased MD5
 * digest of a fixed prefix plus main_account, and the password is the lowercased digest of another
 * fixed prefix plus that id, so both stay the same for a given account.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.Locale;

public class ChatAccountIds {
    /**
     * A null user gives null; a main_account of 0 is hashed like any other value here.
     */
    public static String getHxUserIdFromUser(User user) {
        String huxinId = null;
        if (user != null) {
            huxinId = CommonUtils.md5("cfb-hx-" + user.main_account).toLowerCase(Locale.getDefault());
        }
        return huxinId;
    }

    /**
     * Treats 0 as no account and returns null.
     */
    public static String getHxUserIdFromAccount(int main_account) {
        String huxinId = null;
        if (main_account != 0) {
            huxinId = CommonUtils.md5("cfb-hx-" + main_account).toLowerCase(Locale.getDefault());
        }
        return huxinId;
    }

    public static String getHxPassword(User user) {
        String huxinPswd = null;
        if (user != null) {
            huxinPswd = CommonUtils.md5("HX_PASSWORD_SALT_PLACEHOLDER" + getHxUserIdFromUser(user)).toLowerCase(Locale.getDefault());
        }
        return huxinPswd;
    }
}
