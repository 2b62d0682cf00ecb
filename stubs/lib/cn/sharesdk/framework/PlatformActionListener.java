/*
 * Stand-in for ShareSDK's PlatformActionListener (not served by Maven Central): receives the
 * outcome of a share or sign-in request of a Platform.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
