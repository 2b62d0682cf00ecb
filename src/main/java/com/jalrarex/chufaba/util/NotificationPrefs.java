/*
 * Stores on/off switches for five kinds of notification in the app's default shared preferences,
 * one set per signed-in account. Each key is a fixed prefix followed directly by the current
 * user's main_account, so switching accounts switches settings. Reads return true when a switch
 * was never saved and false when there is no current user or no context; writes are skipped in
 * those cases. Turning private messages on or off also tells ChatController to enable or disable
 * message notifications.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.chat.ChatController;

public class NotificationPrefs {

    /**
     * Used only by the instance methods; the static init-flag methods read the application context
     * instead.
     */
    private Context context;
    public static String followYouKey = "follow_you";//关注了你
    public static String commentReplyKey = "comment_reply";//回复
    public static String privateMsgKey = "private_msg";//私信
    public static String collectJournalKey = "collect_journal";//收藏了游记
    public static String commentUsefulKey = "comment_useful";//评论有用
    /**
     * Marks whether the switches have been set up once for an account; it is private, unlike the
     * public switch prefixes.
     */
    private static String notificationInitKey = "is_notification_init";

    public NotificationPrefs(Context context) {
        this.context = context;
    }

    public static boolean isNotificationInitialized() {
        boolean initialized = false;
        Context context = ChufabaApplication.getContext();
        if(context != null && ChufabaApplication.getCurrentUser() != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false, so an account seen for the first time reads as not initialized.
            initialized = prefs.getBoolean(notificationInitKey + ChufabaApplication.getCurrentUser().main_account, false);
        }
        return initialized;

    }

    public static void setNotificationInitialized(Boolean isInit){
        Context context = ChufabaApplication.getContext();
        if(context != null && ChufabaApplication.getCurrentUser() != null){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(notificationInitKey + ChufabaApplication.getCurrentUser().main_account, isInit);
            editor.commit();
        }
    }

    public boolean isFollowYouEnabled() {
        // Example: with prefix follow_you and main_account 42 the key is follow_you42; an unset
        // key defaults to true, so notifications start enabled.
        return ChufabaApplication.getCurrentUser() != null ? getBoolean(followYouKey + ChufabaApplication.getCurrentUser().main_account, true) : false;
    }

    public boolean isCommentReplyEnabled() {
        return ChufabaApplication.getCurrentUser() != null ? getBoolean(commentReplyKey + ChufabaApplication.getCurrentUser().main_account, true) : false;
    }

    public boolean isPrivateMsgEnabled() {
        return ChufabaApplication.getCurrentUser() != null ? getBoolean(privateMsgKey + ChufabaApplication.getCurrentUser().main_account, true) : false;
    }

    public boolean isCollectJournalEnabled() {
        return ChufabaApplication.getCurrentUser() != null ? getBoolean(collectJournalKey + ChufabaApplication.getCurrentUser().main_account, true) : false;
    }

    public boolean isCommentUsefulEnabled() {
        return ChufabaApplication.getCurrentUser() != null ? getBoolean(commentUsefulKey + ChufabaApplication.getCurrentUser().main_account, true) : false;
    }

    public void setFollowYouEnabled(boolean enabled) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(followYouKey + ChufabaApplication.getCurrentUser().main_account, enabled);
        }
    }

    public void setCommentReplyEnabled(boolean enabled) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(commentReplyKey + ChufabaApplication.getCurrentUser().main_account, enabled);
        }
    }

    public void setPrivateMsgEnabled(boolean enabled) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(privateMsgKey + ChufabaApplication.getCurrentUser().main_account, enabled);
        }

        // Runs even when no user is signed in and nothing was saved, so the chat layer follows the
        // requested value regardless.
        if (enabled) {
            ChatController.getInstance().enableMessageNotification();
        } else {
            ChatController.getInstance().disableMessageNotification();
        }
    }

    public void setCollectJournalEnabled(boolean enabled) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(collectJournalKey + ChufabaApplication.getCurrentUser().main_account, enabled);
        }
    }

    public void setCommentUsefulEnabled(boolean enabled) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(commentUsefulKey + ChufabaApplication.getCurrentUser().main_account, enabled);
        }
    }

    public void saveBoolean(String key, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(key, value);
            // commit writes synchronously, so a read right after this call sees the new value.
            editor.commit();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A null context yields false, not defaultValue, so switches read as off rather than on.
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue) : false;
    }
}
