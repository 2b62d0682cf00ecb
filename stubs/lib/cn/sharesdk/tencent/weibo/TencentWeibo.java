/*
 * Stand-in for ShareSDK's Tencent Weibo platform (cn.sharesdk.tencent.weibo.TencentWeibo, not served by Maven Central).
 * See cn.sharesdk.framework.Platform for what sharing and sign-in do here.
 */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

    public static final String NAME = "TencentWeibo";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.tencent.WBlog";
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
