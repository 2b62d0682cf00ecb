/*
 * Chat configuration for this app: chat is always enabled, debug mode follows LogUtils.enabled,
 * the package name is fixed, and releaseChat closes the chat database.
 */
package com.jalrarex.chufaba.moudles.chat;

import android.content.Context;

import com.jalrarex.chufaba.moudles.chat.db.ChatDbHelper;
import com.jalrarex.chufaba.moudles.chat.sdk.model.BaseChatConfig;
import com.jalrarex.chufaba.util.LogUtils;

public class ChatConfig extends BaseChatConfig {

    public ChatConfig(Context context) {
        super(context);
    }


    @Override
    public boolean isChatEnabled() {

        return true;
    }

    @Override
    public boolean isDebugMode() {
        return LogUtils.enabled;
    }

    public void releaseChat() {
        ChatDbHelper.getInstance(context).closeDatabase();
    }

    @Override
    public String getAppPackageName() {
        return "com.jalrarex.chufaba";
    }
}
