/*
 * Stand-in for GCM's GcmPubSub (play-services-gcm, not served by Maven Central): topic
 * subscription. The stand-in records the subscription and does nothing else.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private static GcmPubSub instance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        PushRecord.record("GcmPubSub.subscribe " + topic);
    }
}
