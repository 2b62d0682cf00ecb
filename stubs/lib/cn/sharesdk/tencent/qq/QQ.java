/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ, not served by Maven Central).
 * See cn.sharesdk.framework.Platform for what sharing and sign-in do here.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.tencent.mobileqq";
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
