/*
 * Stand-in for ShareSDK's one-key-share ShareContentCustomizeCallback (not served by Maven
 * Central): lets the app adjust the share parameters per platform before sharing.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
