/*
 * Maps a channel id to a new PushService2 instance and logs which provider was chosen. Ids 1, 2
 * and 3 map directly to one class each. Id 0 picks GcmPushService when Play services are available
 * and XiaomiPushProvider otherwise, and any other id also gets XiaomiPushProvider, so every branch
 * returns a new, non-null service.
 */
package com.jalrarex.pushservice.common;

import android.content.Context;
import android.util.Log;

import com.jalrarex.pushservice.gcm.GcmPushService;
import com.jalrarex.pushservice.huawei.HuaweiPushProvider;
import com.jalrarex.pushservice.xiaomi.XiaomiPushProvider;

public class PushServiceFactory {


    //推送通道：华为推送服务
    public static final int PUSH_PROVIDER_HUAWEI = 2;
    //推送通道：MI 小米推送通道
    public static final int PUSH_PROVIDER_XIAOMI = 1;
    //推送通道：GCM 谷歌推送服务
    public static final int PUSH_PROVIDER_GOOGLE = 3;

    //推送通道：普通
    public static final int PUSH_PROVIDER_NOMAL = 0;


    /**
     * For example, type 0 on a device where isPlayServicesAvailable returns false yields
     * XiaomiPushProvider, and type 7 falls to the default branch and yields the same class.
     */
    public static PushService2 create(Context context, int type) {
        PushService2 service;
        switch (type) {
            case PUSH_PROVIDER_HUAWEI:
                service = new HuaweiPushProvider();
                Log.w("push service >>", "type:HUAWEI,plamform HUAWEI");
                break;
            case PUSH_PROVIDER_XIAOMI:
                service = new XiaomiPushProvider();
                Log.w("push service >>", "type:XIAOMI,plamform XIAOMI");
                break;
            case PUSH_PROVIDER_GOOGLE:
                service = new GcmPushService();
                Log.w("push service >>", "type:GCM,plamform GCM");
                break;
            case PUSH_PROVIDER_NOMAL:
                if (GcmPushService.isPlayServicesAvailable(context)) {
                    service = new GcmPushService();
                    Log.w("push service >>", "type:NOMARL,plamform GCM");

                } else {
                    service = new XiaomiPushProvider();
                    Log.w("push service >>", "type:NOMARL,plamform XIAOMI");
                }
                break;
            // Unlike the other branches, this one logs nothing.
            default:
                service = new XiaomiPushProvider();
                break;
        }
        return service;
    }
}
