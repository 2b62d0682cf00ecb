/*
 * Stand-in for the ShareSDK social sharing library (cn.sharesdk.framework.ShareSDK), which Maven
 * Central does not serve. It keeps one Platform object per platform name. Sharing hands the
 * content to the platform's own client app when that app is installed and otherwise reports an
 * error; third-party sign-in is not available here and reports an error. Every outcome goes to
 * the PlatformActionListener the app sets, on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {

    private static Context appContext;
    private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();

    /** Records the application context the platforms use to look for client apps. */
    public static synchronized void initSDK(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static synchronized Context getContext() {
        return appContext;
    }

    /** Returns the platform of that name, or null for a name this stand-in does not know. */
    public static synchronized Platform getPlatform(String name) {
        ensurePlatforms();
        return platforms.get(name);
    }

    public static synchronized Platform[] getPlatformList() {
        ensurePlatforms();
        return platforms.values().toArray(new Platform[platforms.size()]);
    }

    private static void ensurePlatforms() {
        if (platforms.isEmpty()) {
            Platform[] all = {new SinaWeibo(), new Wechat(), new WechatMoments(), new QQ(), new QZone(),
                    new TencentWeibo(), new Email(), new Douban()};
            for (Platform platform : all) {
                platforms.put(platform.getName(), platform);
            }
        }
    }
}
