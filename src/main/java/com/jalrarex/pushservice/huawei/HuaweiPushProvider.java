package com.jalrarex.pushservice.huawei;

import android.app.Application;
import android.util.Log;

import com.jalrarex.pushservice.common.PushService2;

/**
 * Stand-in for the Huawei push channel, whose SDK is not part of this build: register only records
 * the channel's credentials; no token and no message ever come from it.
 */
public class HuaweiPushProvider implements PushService2 {

    public static String registeredAppId;
    public static String registeredAppKey;
    public static boolean registered = false;

    @Override
    public void register(Application context, String appId, String appKey) {
        registeredAppId = appId;
        registeredAppKey = appKey;
        registered = true;
        Log.w("push service >>", "Huawei register, appId:" + appId);
    }
}
