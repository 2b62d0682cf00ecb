/*
 * Reacts to Instance ID token refreshes by restarting RegistrationIntentService, which fetches and
 * reports a new token.
 */
package com.jalrarex.pushservice.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // 0 is Service.START_STICKY_COMPATIBILITY, and it replaces whatever the superclass
        // returned.
        return 0;
    }

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }


}
