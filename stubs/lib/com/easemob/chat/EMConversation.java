/*
 * Part of the Easemob chat stand-in (see EMChatManager): the messages with one user or group, in
 * the order they were added, and how many of them are unread.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String username;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String username, boolean group) {
        this.username = username;
        this.group = group;
    }

    public String getUserName() {
        return username;
    }

    public boolean isGroup() {
        return group;
    }

    void markGroup() {
        group = true;
    }

    /** Adds the message unless this conversation already holds it. */
    public synchronized void addMessage(EMMessage message) {
        if (message == null || messages.contains(message) || findMessage(message.getMsgId()) != null) {
            return;
        }
        messages.add(message);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void resetUnreadMsgCount() {
        for (EMMessage message : messages) {
            message.setUnread(false);
        }
    }

    synchronized EMMessage findMessage(String msgId) {
        if (msgId == null) {
            return null;
        }
        for (EMMessage message : messages) {
            if (msgId.equals(message.getMsgId())) {
                return message;
            }
        }
        return null;
    }
}
