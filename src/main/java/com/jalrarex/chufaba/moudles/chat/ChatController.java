/*
 * Sets up chat by overriding ChatManager hooks: it enables notifications by preference, builds
 * notification text and tap intents, registers a voice call receiver and supplies the config
 * provider. Notification text uses the "fn" sender attribute and NotificationHelper counts, and
 * taps route to HomeActivity with chat extras. Logout wraps the caller's callback to clear
 * contacts and close the chat database.
 */
package com.jalrarex.chufaba.moudles.chat;

import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.domain.User;
import com.jalrarex.chufaba.moudles.chat.helper.ChatUtils;
import com.jalrarex.chufaba.moudles.chat.helper.NotificationHelper;
import com.jalrarex.chufaba.moudles.chat.receiver.VoiceCallReceiver;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.chat.sdk.model.ChatConfigProvider;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NotificationPrefs;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Map;

/**
 *
 * @说明 聊天初始化
 */
public class ChatController extends ChatManager {

    /**
     * Contact map set from outside; logout sets it to null.
     */
    private Map<String, User> contacts;

    @Override
    protected void initChatOptions() {
        super.initChatOptions();
        // The private message preference is read on every options setup and switches message
        // notifications on or off.
        NotificationPrefs notification = new NotificationPrefs(ChufabaApplication.getContext());
        if (notification.isPrivateMsgEnabled()) {
            enableMessageNotification();
        } else {
            disableMessageNotification();
        }

    }

    @Override
    protected OnMessageNotifyListener getMessageNotifyListener() {
        return new OnMessageNotifyListener() {
            @Override
            public String onNewMessageNotify(EMMessage message) {
                // 设置状态栏的消息提示，可以根据message的类型做相应提示
                String digest = ChatUtils.getMessageDigest(message, appContext);

                // 过滤掉[oo]
                if (message.getType() == EMMessage.Type.TXT) {
                    // Bracketed 2–3 character tokens become "[表情]", e.g. "hi[abc]" becomes
                    // "hi[表情]".
                    digest = digest.replaceAll("\\[.{2,3}\\]", "[表情]");
                }

                String sendName = "";
                // A missing "fn" attribute throws, leaving sendName empty so the sender id from
                // getFrom is used.
                try {
                    sendName = message.getStringAttribute("fn"); // from name
                } catch (EaseMobException e) {
                }

                // Only named senders are recorded, and getSenderCount below counts them.
                if (!StringUtils2.isBlank(sendName)) {
                    // 记录发送人
                    NotificationHelper.addSender(sendName);
                    return sendName + ": " + digest;
                } else {
                    return message.getFrom() + ": " + digest;
                }
            }


            @Override
            public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                // The summary uses NotificationHelper's counts rather than the fromUsersNum and
                // messageNum arguments.
                return NotificationHelper.getSenderCount() + "个联系人，发来了" + NotificationHelper.getMessageCount() + "条消息";
            }

            @Override
            public String onSetNotificationTitle(EMMessage message) {
                // TODO 自定义收消息标题
                return null;
            }

            @Override
            public int onSetSmallIcon(EMMessage message) {
                // TODO 自定义收消息小图标
                return 0;
            }
        };
    }

    @Override
    protected OnNotificationClickListener getNotificationClickListener() {
        return new OnNotificationClickListener() {

            @Override
            public Intent onNotificationClick(EMMessage message) {
                // A tap always opens HomeActivity: single chats carry to_user_id, tn, ta and
                // chatType; group chats carry groupId and chatType.
                Intent intent = new Intent(appContext, HomeActivity.class);
                if (message.getChatType() == EMMessage.ChatType.Chat) {
                    // 单聊信息
                    intent.putExtra("to_user_id", message.getFrom());
                    String tn = "";
                    String ta = "";
                    // If reading "fn" throws, "fa" is never read, so both extras stay empty.
                    try {
                        tn = message.getStringAttribute("fn"); // from name
                        ta = message.getStringAttribute("fa"); // from avatar
                    } catch (EaseMobException e) {
                    }
                    intent.putExtra("tn", tn);
                    intent.putExtra("ta", ta);
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
                } else {
                    // 群聊信息
                    // message.getTo()为群聊id
                    intent.putExtra("groupId", message.getTo());
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                }
                return intent;
            }
        };
    }

    @Override
    protected void initExtraOptions() {
    }

    @Override
    protected void initExtraHandlers() {
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The receiver listens for the SDK's incoming voice call action on appContext; any failure
        // is only logged.
        try {
            // 注册来电广播接收器
            IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction());
            VoiceCallReceiver callReceiver = new VoiceCallReceiver();
            appContext.registerReceiver(callReceiver, callFilter);
        } catch (Exception e) {
            LogUtils.error("initListener", e.toString());
        }
    }

    @Override
    protected ChatConfigProvider createConfigProvider() {
        // getChatConfig casts configProvider to ChatConfig, which holds as long as it is the
        // object created here.
        return new ChatConfig(appContext);
    }

    public ChatConfig getChatConfig() {
        return (ChatConfig) configProvider;
    }


    public void setContacts(Map<String, User> contacts) {
        this.contacts = contacts;
    }


    @Override
    public void logout(final EMCallBack callback) {
        // After a successful logout, contacts are cleared and the chat database is closed before
        // the caller hears of it. Errors are passed on to callback.
        super.logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                setContacts(null);
                getChatConfig().releaseChat();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            // Progress is forwarded too, and each forward is skipped when callback is null.
            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }


}
