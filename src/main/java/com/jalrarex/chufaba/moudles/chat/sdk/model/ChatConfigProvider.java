package com.jalrarex.chufaba.moudles.chat.sdk.model;

/**
 * 聊天 SDK 的配置：是否启用、调试模式、主进程包名，以及保存登录的环信账号。
 */
public interface ChatConfigProvider {

    boolean isChatEnabled();

    boolean isDebugMode();

    /**
     * The SDK is only started in the process of this name.
     */
    String getAppPackageName();

    void saveHxId(String hxId);

    String getHxId();

    void saveHxPassword(String password);

    String getHxPassword();
}
