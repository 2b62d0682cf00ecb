/*
 * Picks and registers one push provider at startup from a static, shared channel list. init stores
 * the callback and adds a default channel with id PUSH_PROVIDER_NOMAL if the list is empty. It
 * then scans the list for a channel whose name occurs in Build.BRAND and for the channel with id
 * 0. The brand match is used if found; otherwise the id-0 channel, or failing that the first
 * channel. Its id goes to PushServiceFactory.create and its appId and appKey go to register, so
 * channels must be added before init to take part.
 */
package com.jalrarex.pushservice.common;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalrarex.pushservice.xiaomi.XiaomiPushProvider;
import com.sxu.permission.CheckPermission;

import java.util.ArrayList;
import java.util.List;

public class PushConfig {

    public static boolean OPEN_GCM = false;

    //推送通道列表，必须至少有一个通道
    public static List<PushChannel> list = new ArrayList<PushChannel>();

    public static PushCallback pushCallBack;

    private static PushToken token;


    public static void init(Application context, PushCallback _pushCallBack) {

        pushCallBack = _pushCallBack;

        // This guarantees the list is non-empty, so list.get(0) below cannot fail.
        if (list.size() == 0) {
            list.add(new PushChannel(PushServiceFactory.PUSH_PROVIDER_NOMAL, "MI", "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY"));
        }

        initPhoneDeviceID(context, null);


        PushService2 service = null;
        PushChannel entity = null;
        PushChannel entityNomal = null;
        String phoneType = Build.BRAND;
        Log.w("phoneType >>", phoneType);

        for (PushChannel e : list) {
            if (e.id == PushServiceFactory.PUSH_PROVIDER_NOMAL) {
                entityNomal = e;
            }
            // This is a case-sensitive substring test, and when several names match, the last one
            // in the list wins; brand "HUAWEI" matches the name "HUAWEI" but not "Huawei".
            if (phoneType.indexOf(e.name) >= 0) {
                entity = e;
            }
        }


        if (entityNomal == null) {
            entityNomal = list.get(0);
        }
        // Uses the brand-matched channel's id, otherwise the id of the channel with id 0 (or the first channel).
        service = PushServiceFactory.create(context, entity != null ? entity.id : entityNomal.id);
        if (service == null) {
            service = new XiaomiPushProvider();
        }
        if (entity == null) {
            service.register(context, entityNomal.appId, entityNomal.appKey);
        } else {
            service.register(context, entity.appId, entity.appKey);
        }


    }

    @CheckPermission(permissions = {
            "android.permission.READ_PHONE_STATE"
    })
    private static void initPhoneDeviceID(Context thiz, String tag) {
        // Any exception is swallowed, so init carries on regardless.
        try {
            TelephonyManager tm = (TelephonyManager) thiz.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.getDeviceId();
            }
        } catch (Exception e) {
        }
    }

    public static void addRegistEntity(int channelID, String plantName, String appId, String appKey) {
        list.add(new PushChannel(channelID, plantName, appId, appKey));
    }

    public static void addRegistEntity(PushChannel r) {
        list.add(r);
    }

    public static PushToken getTOKEN() {
        return token;
    }

    /**
     * Creates the shared holder lazily and then overwrites both fields in place, so a PushToken
     * returned earlier by getTOKEN sees the new values.
     */
    public static void setTOKEN(int code, String value) {
        if (token == null) {
            token = new PushToken();
        }
        token.code = code;
        token.value = value;
    }
}
