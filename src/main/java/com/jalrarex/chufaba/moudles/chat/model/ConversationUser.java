/*
 * Presents an Easemob EMConversation as an IUser, so chat UI code can show a conversation like a
 * contact. Name and avatar text come from ConversationNames, and group conversations get their
 * avatar list from GroupAvatarHelper, keyed by the conversation's user name. The id is fixed at 0,
 * so the hx id is the only identifier it exposes.
 */
package com.jalrarex.chufaba.moudles.chat.model;

import com.easemob.chat.EMConversation;
import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.GroupAvatarHelper;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class ConversationUser implements IUser {

    private EMConversation conversation = null;

    public ConversationUser(EMConversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public String getName() {
        return conversation != null ? ConversationNames.getConversationTitle(conversation) : "";
    }

    @Override
    public String getAvatar() {
        // Returns the peer nickname from ConversationNames, not an image address.
        return conversation != null ? ConversationNames.getPeerNickname(conversation) : "";
    }

    @Override
    public List<String> getAvatarList() {
        // Only group conversations with a non-blank id get an avatar list; one-to-one chats return
        // null.
        if (conversation != null && conversation.isGroup()) {
            String groupId = conversation.getUserName();
            if (!StringUtils2.isBlank(groupId)) {
                return GroupAvatarHelper.getGroupAvatars(groupId);
            }
        }
        return null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getHxId() {
        // For a group conversation this user name is the same id that getAvatarList passes to
        // GroupAvatarHelper as the group id.
        return conversation.getUserName();
    }

    @Override
    public boolean isGroup() {
        return conversation != null ? conversation.isGroup() : false;
    }


}
