/*
 * Stand-in for ShareSDK's Douban platform (cn.sharesdk.douban.Douban, not served by Maven Central).
 * See cn.sharesdk.framework.Platform for what sharing and sign-in do here.
 */
package cn.sharesdk.douban;

import cn.sharesdk.framework.Platform;

public class Douban extends Platform {

    public static final String NAME = "Douban";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return null;
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
