/*
 * Receives GCM broadcasts and passes them unchanged to GcmReceiver's own handling.
 */
package com.jalrarex.pushservice.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

public class GCMMessageReciver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
