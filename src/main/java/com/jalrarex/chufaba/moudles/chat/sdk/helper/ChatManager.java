package com.jalrarex.chufaba.moudles.chat.sdk.helper;

import android.app.ActivityManager;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.jalrarex.chufaba.moudles.chat.sdk.model.ChatConfigProvider;
import com.jalrarex.chufaba.util.LogUtils;

import java.util.List;

/**
 * 聊天 SDK 的初始化和登录状态。The one instance is the subclass object created at application start
 * (its constructor registers it); onInit starts the SDK in the main process only.
 */
public abstract class ChatManager {

    private static final String TAG = "ChatManager";

    private static ChatManager instance = null;

    protected Context appContext = null;

    protected ChatConfigProvider configProvider = null;

    private String hxUserId = null;

    private String hxPassword = null;

    private boolean sdkInited = false;

    protected ChatManager() {
        instance = this;
    }

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Returns false when chat is disabled or this is not the app's main process; the SDK is then
     * left alone.
     */
    public synchronized boolean onInit(Context context) {
        if (sdkInited) {
            return true;
        }
        appContext = context.getApplicationContext();
        configProvider = createConfigProvider();
        if (!configProvider.isChatEnabled()) {
            return false;
        }
        // A service in another process of the app must not start the SDK a second time.
        String processName = getProcessName(android.os.Process.myPid());
        if (processName != null && !processName.equalsIgnoreCase(configProvider.getAppPackageName())) {
            return false;
        }
        EMChat.getInstance().init(appContext);
        EMChat.getInstance().setDebugMode(configProvider.isDebugMode());
        initChatOptions();
        initListener();
        initExtraOptions();
        initExtraHandlers();
        sdkInited = true;
        // The account saved at the last sign-in is signed in again, as the SDK does on a restart.
        if (!isLoggedIn() && getHxId() != null && getHxPassword() != null) {
            EMChatManager.getInstance().login(getHxId(), getHxPassword(), null);
        }
        return true;
    }

    protected abstract ChatConfigProvider createConfigProvider();

    protected void initChatOptions() {
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNotifyText(getMessageNotifyListener());
        options.setOnNotificationClickListener(getNotificationClickListener());
    }

    protected OnMessageNotifyListener getMessageNotifyListener() {
        return null;
    }

    protected OnNotificationClickListener getNotificationClickListener() {
        return null;
    }

    protected void initListener() {
    }

    protected void initExtraOptions() {
    }

    protected void initExtraHandlers() {
    }

    public void enableMessageNotification() {
        EMChatManager.getInstance().getChatOptions().setNotificationEnable(true);
    }

    public void disableMessageNotification() {
        EMChatManager.getInstance().getChatOptions().setNotificationEnable(false);
    }

    /**
     * True once onInit has started the SDK and a chat account is logged in.
     */
    public boolean isReady() {
        return sdkInited && isLoggedIn();
    }

    public boolean isLoggedIn() {
        return EMChat.getInstance().isLoggedIn();
    }

    /**
     * The logged-in chat account id, also after a restart (read back from the config).
     */
    public String getHxId() {
        if (hxUserId == null && configProvider != null) {
            hxUserId = configProvider.getHxId();
        }
        return hxUserId;
    }

    public void setHxUserId(String hxUserId) {
        if (hxUserId != null && configProvider != null) {
            configProvider.saveHxId(hxUserId);
        }
        this.hxUserId = hxUserId;
    }

    public String getHxPassword() {
        if (hxPassword == null && configProvider != null) {
            hxPassword = configProvider.getHxPassword();
        }
        return hxPassword;
    }

    public void setHxPassword(String hxPassword) {
        if (configProvider != null) {
            configProvider.saveHxPassword(hxPassword);
        }
        this.hxPassword = hxPassword;
    }

    /**
     * The saved password is dropped first, so the next start does not log the account in again.
     */
    public void logout(final EMCallBack callback) {
        setHxPassword(null);
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                LogUtils.error(TAG, "logout: " + code + " " + message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    /**
     * Null when the process is not listed (the caller then treats it as the main process).
     */
    private String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
