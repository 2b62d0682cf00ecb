/*
 * Stand-in for the GCM instance ID API (com.google.android.gms.iid.InstanceID, not served by
 * Maven Central). A push token comes from Google's servers, which can't be reached here: the
 * request is recorded and getToken throws IOException("SERVICE_NOT_AVAILABLE"), the error the
 * real API gives when the service can't be reached.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.PushRecord;

import java.io.IOException;

public class InstanceID {

    private static InstanceID instance;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        PushRecord.record("InstanceID.getToken " + authorizedEntity + " " + scope);
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
