/*
 * Registers for GCM by starting RegistrationIntentService, which fetches the token; appId and
 * appKey are not used. Also offers a static Play services check, which PushServiceFactory uses for
 * channel id 0.
 */
package com.jalrarex.pushservice.gcm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalrarex.pushservice.common.PushService2;

public class GcmPushService implements PushService2 {


    @Override
    public void register(Application context, String appId, String appKey) {

        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);

    }


    //判断 Google Play 服务是否可用
    public static boolean isPlayServicesAvailable(Context thiz) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        try {

            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(thiz);
            // Any code other than SUCCESS returns false; the two branches differ only in what they
            // log.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {

                    Log.w("GCM >>>", "SERVICE FAIL");

                } else {
                    Log.i("GCMPushImpl", "This device is not supported.");
                }
                return false;
            }
        } catch (Exception ex) {
            // If the availability check itself throws, the device is reported as available.
            ex.printStackTrace(System.out);

            return true;
        }

        return true;
    }


}
