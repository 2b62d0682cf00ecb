/*
 * Callbacks the push layer uses to report logout, message clicks, received messages, user
 * refreshes and tokens.
 */
package com.jalrarex.pushservice.common;

import android.content.Context;

public interface PushCallback {

    public void onLogout();

    public void onMessageClick(Context context, String msg);

    public void onRecivedMessage(Context context, String msg);

    public void onRefrashUser(String appkey);

    public void onToken(int code, String data);

}
