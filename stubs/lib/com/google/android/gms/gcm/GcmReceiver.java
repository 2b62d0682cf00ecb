/*
 * Stand-in for GCM's GcmReceiver (play-services-gcm, not served by Maven Central): the broadcast
 * receiver for push intents. It records each intent it gets and does nothing else.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushRecord.record("GcmReceiver.onReceive " + (intent != null ? intent.getAction() : null));
    }
}
