/*
 * Fetches a GCM registration token on a worker thread and reports it through
 * PushConfig.pushCallBack.onToken with provider id PUSH_PROVIDER_GOOGLE. It then subscribes the
 * token to each topic in TOPICS. Success or failure is recorded in the sentTokenToServer
 * preference, and a local registrationComplete broadcast is sent in either case.
 * GcmPushService.register starts it, and so does MyInstanceIDListenerService on a token refresh.
 */
package com.jalrarex.pushservice.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalrarex.pushservice.common.PushConfig;
import com.jalrarex.pushservice.common.PushServiceFactory;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a "/topics/<name>" subscription, so "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");

            // Pass the token to the push callback
            notifyToken(token);

            // Subscribe to topic channels
            subscribeToTopic(token);

            // This line is reached only when the token callback and every topic subscription
            // finished without throwing.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            // Fall back to re-initialising the push channels
            PushConfig.list.clear();
            // Because the list was just cleared, init adds only the default channel with id 0, so
            // PushServiceFactory then chooses between GcmPushService and XiaomiPushProvider purely
            // by the Play services check.
            PushConfig.init(getApplication(),PushConfig.pushCallBack);
            this.stopSelf();
        }
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void notifyToken(String id) {
        PushConfig.pushCallBack.onToken(PushServiceFactory.PUSH_PROVIDER_GOOGLE, id);
    }

    private void subscribeToTopic(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
