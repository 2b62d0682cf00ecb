/*
 * Stand-in for the GCM instance ID listener service (com.google.android.gms.iid, not served by
 * Maven Central): the app extends it to hear of token refreshes. No refresh happens here, so
 * onTokenRefresh is only called if something starts the service by hand.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
