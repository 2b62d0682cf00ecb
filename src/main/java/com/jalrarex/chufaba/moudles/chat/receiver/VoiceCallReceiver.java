/*
 * Rejects every incoming voice call it is notified of, logging the caller named in the "from"
 * extra.
 */
package com.jalrarex.chufaba.moudles.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.jalrarex.chufaba.util.LogUtils;

/**
 * 来电广播接收器。The app has no call screen, so an incoming voice call is turned down at once.
 */
public class VoiceCallReceiver extends BroadcastReceiver {

    private static final String TAG = VoiceCallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("from");
        LogUtils.debug(TAG, "incoming voice call from " + from);
        // Any exception from rejectCall is logged and swallowed, so onReceive always returns
        // normally.
        try {
            EMChatManager.getInstance().rejectCall();
        } catch (Exception e) {
            LogUtils.error(TAG, e.toString());
        }
    }
}
