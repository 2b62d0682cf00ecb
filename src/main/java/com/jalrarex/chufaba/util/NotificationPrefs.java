package com.jalrarex.chufaba.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.chat.ChatController;

public class NotificationPrefs {

    private Context context;
    public static String followYouKey = "follow_you";//关注了你
    public static String commentReplyKey = "comment_reply";//回复
    public static String privateMsgKey = "private_msg";//私信
    public static String collectJournalKey = "collect_journal";//收藏了游记
    public static String commentUsefulKey = "comment_useful";//评论有用
    private static String notificationInitKey = "is_notification_init";

    public NotificationPrefs(Context context) {
        this.context = context;
    }

    public static boolean isNotificationInitialized() {
        boolean is = false;
        Context context = ChufabaApplication.getContext();
        if(context != null && ChufabaApplication.getCurrentUser() != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            is = prefs.getBoolean(notificationInitKey + ChufabaApplication.getCurrentUser().main_account, false);
        }
        return is;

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

    public void setFollowYouEnabled(boolean fb) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(followYouKey + ChufabaApplication.getCurrentUser().main_account, fb);
        }
    }

    public void setCommentReplyEnabled(boolean fb) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(commentReplyKey + ChufabaApplication.getCurrentUser().main_account, fb);
        }
    }

    public void setPrivateMsgEnabled(boolean fb) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(privateMsgKey + ChufabaApplication.getCurrentUser().main_account, fb);
        }

        if (fb) {
            ChatController.getInstance().enableMessageNotification();
        } else {
            ChatController.getInstance().disableMessageNotification();
        }
    }

    public void setCollectJournalEnabled(boolean fb) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(collectJournalKey + ChufabaApplication.getCurrentUser().main_account, fb);
        }
    }

    public void setCommentUsefulEnabled(boolean fb) {
        if (ChufabaApplication.getCurrentUser() != null) {
            saveBoolean(commentUsefulKey + ChufabaApplication.getCurrentUser().main_account, fb);
        }
    }

    public void saveBoolean(String key, boolean fb) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(key, fb);
            editor.commit();
        }
    }

    public boolean getBoolean(String key, boolean fb) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, fb) : false;
    }
}
