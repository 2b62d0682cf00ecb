/*
 * Stand-in for GCM's GcmListenerService (play-services-gcm, not served by Maven Central): the
 * service the app extends to receive push messages. No push messages arrive here, so the
 * callbacks are only called if something starts the service by hand; binding is not offered.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
