/*
 * Reads unread notifications (hasread = 0) from the local database, either as the first match or
 * as a count, with the same user scoping in both methods.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.model.User;

public class NotificationService {
    private DbHelper<Notification> mDBHelper = null;

    public NotificationService() {
        mDBHelper = new DbHelper<>();
    }

    /**
     * 系统通知有时发给指定的user，有时user_id为0：
     * 有user时查user_id为user.main_account或0的通知；user为null时只查user_id为0的 */
    public Notification getNotificationUnRead(User user) {
        return user == null ? mDBHelper.query(Notification.class, "hasread", 0, "user_id", 0) :
                mDBHelper.queryIn(Notification.class, "hasread", 0, "user_id", new Object[]{user.main_account, 0});
    }

    /**
     * Uses the same filters as getNotificationUnRead but counts matches. For a null user a
     * one-element {0} list is passed, so only rows with user_id 0 are counted.
     */
    public int getNotificationUnReadCount(User user) {
        return user == null ? mDBHelper.countOfField(Notification.class, "hasread", 0, "user_id", new Object[]{0}) :
                mDBHelper.countOfField(Notification.class, "hasread", 0, "user_id", new Object[]{user.main_account, 0});
    }
}
