/*
 * Part of the Easemob chat stand-in (see EMChatManager): the SDK entry. init() keeps the
 * application context; the debug and app-ready flags are recorded only.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();
    private boolean appInited;
    private boolean debugMode;
    private Context appContext;

    public static EMChat getInstance() {
        return instance;
    }

    /** Keeps the application context; incoming messages are broadcast through it. */
    public void init(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }

    Context getContext() {
        return appContext;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void setAppInited() {
        appInited = true;
    }
}
