/*
 * Part of the Easemob chat stand-in (see EMChatManager): where the app hands in the listeners
 * that word and open its new-message notifications.
 */
package com.easemob.chat;

public class EMChatOptions {

    private OnMessageNotifyListener notifyListener;
    private OnNotificationClickListener notificationClickListener;
    private boolean notificationEnable = true;

    public void setNotificationEnable(boolean enable) {
        this.notificationEnable = enable;
    }

    public boolean getNotificationEnable() {
        return notificationEnable;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        this.notifyListener = listener;
    }

    public OnMessageNotifyListener getNotifyText() {
        return notifyListener;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.notificationClickListener = listener;
    }

    public OnNotificationClickListener getOnNotificationClickListener() {
        return notificationClickListener;
    }
}
