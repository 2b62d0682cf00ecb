/*
 * Part of the Easemob chat stand-in (see EMChatManager): the SDK's new-message alert (sound and
 * vibration). The stand-in counts the alerts asked for and makes none.
 */
package com.easemob.chat;

import android.content.Context;

public class EMNotifier {

    private static EMNotifier instance;
    private int alerts;

    private EMNotifier() {
    }

    public static synchronized EMNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new EMNotifier();
        }
        return instance;
    }

    public synchronized void notifyOnNewMsg() {
        alerts++;
    }
}
