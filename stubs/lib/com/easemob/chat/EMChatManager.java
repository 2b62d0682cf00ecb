/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat, the Easemob IM SDK, which Maven Central
 * does not serve). No chat server is reached: EMChatManager keeps the signed-in account, the
 * conversations and their messages in memory for the life of the process.
 *
 * - login() signs in any account with a non-blank id and password; logout() signs out and drops
 *   the conversations.
 * - sendMessage() stores the message in the conversation with its recipient and reports
 *   onSuccess; when nobody is signed in it marks the message FAIL and reports onError.
 * - receiveMessage() is how a message from someone else comes in (the stand-in's server side,
 *   for example a test): it is stored in its conversation as unread and announced with the
 *   new-message broadcast (extras "msgid", "from", "type"), or the command broadcast for a CMD
 *   message, which the app's receivers listen to.
 * Callbacks run on the main thread.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;

public class EMChatManager {

    public static final int ERROR_NOT_LOGGED_IN = -1001;
    public static final int ERROR_INVALID_ACCOUNT = -1005;

    private static final EMChatManager instance = new EMChatManager();

    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final EMChatOptions chatOptions = new EMChatOptions();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String currentUser;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    synchronized String getCurrentUser() {
        return currentUser;
    }

    public void login(final String userName, String password, final EMCallBack callback) {
        final boolean valid = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        if (valid) {
            synchronized (this) {
                currentUser = userName;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (valid) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERROR_INVALID_ACCOUNT, "invalid user name or password");
                }
            }
        });
    }

    public void logout(final EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
        }
        conversations.clear();
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The conversation with this user or group, made empty when there is none yet. */
    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username, EMGroupManager.getInstance().getGroup(username) != null);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversations);
    }

    public synchronized boolean deleteConversation(String username, boolean isGroup) {
        return conversations.remove(username) != null;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.findMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Stores the message in its conversation without sending it. */
    public void saveMessage(EMMessage message) {
        conversationOf(message).addMessage(message);
    }

    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final String user = getCurrentUser();
        message.direct = EMMessage.Direct.SEND;
        if (user == null) {
            message.status = EMMessage.Status.FAIL;
        } else {
            if (message.getFrom() == null) {
                message.setFrom(user);
            }
            message.status = EMMessage.Status.SUCCESS;
            conversationOf(message).addMessage(message);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (user == null) {
                    callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /** A message from someone else arrives: it is stored as unread and announced by broadcast
     * through the context given to EMChat.init. */
    public void receiveMessage(EMMessage message) {
        Context context = EMChat.getInstance().getContext();
        message.direct = EMMessage.Direct.RECEIVE;
        message.status = EMMessage.Status.SUCCESS;
        Intent intent;
        if (message.getType() == EMMessage.Type.CMD) {
            intent = new Intent(getCmdMessageBroadcastAction());
        } else {
            message.setUnread(true);
            conversationOf(message).addMessage(message);
            intent = new Intent(getNewMessageBroadcastAction());
            intent.putExtra("type", message.getType().ordinal());
        }
        intent.putExtra("msgid", message.getMsgId());
        intent.putExtra("from", message.getFrom());
        if (context != null) {
            context.sendOrderedBroadcast(intent, null);
        }
    }

    /** Marks a received message as read by the signed-in user. */
    public void ackMessageRead(String from, String msgId) throws EaseMobException {
        if (getCurrentUser() == null) {
            throw new EaseMobException("not logged in");
        }
        EMMessage message = getMessage(msgId);
        if (message != null) {
            message.isAcked = true;
        }
    }

    /** Fetching an attachment needs the chat server, so the message keeps its status. */
    public void asyncFetchMessage(EMMessage message) {
    }

    public void activityResumed() {
    }

    /** Voice calls don't exist here, so there is never a call to reject. */
    public void rejectCall() throws EaseMobException {
        throw new EaseMobException("no incoming call");
    }

    public String getNewMessageBroadcastAction() {
        return "com.easemob.chat.NEW_MESSAGE";
    }

    public String getCmdMessageBroadcastAction() {
        return "com.easemob.chat.CMD_MESSAGE";
    }

    public String getIncomingVoiceCallBroadcastAction() {
        return "com.easemob.chat.INCOMING_VOICE_CALL";
    }

    private EMConversation conversationOf(EMMessage message) {
        String peer;
        if (message.getChatType() == EMMessage.ChatType.GroupChat
                || message.direct == EMMessage.Direct.SEND) {
            peer = message.getTo();
        } else {
            peer = message.getFrom();
        }
        EMConversation conversation = getConversation(peer);
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            conversation.markGroup();
        }
        return conversation;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
