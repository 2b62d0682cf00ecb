/*
 * Contract each push provider implements to register using an app id and key.
 */
package com.jalrarex.pushservice.common;

import android.app.Application;

public interface PushService2 {

    public void register(Application context, String appId, String appKey);

}
