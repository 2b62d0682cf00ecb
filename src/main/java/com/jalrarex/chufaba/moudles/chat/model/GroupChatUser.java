/*
 * Presents an Easemob EMGroup as an IUser, with its name taken from
 * ConversationNames.getGroupTitle and its avatars taken only from GroupAvatarHelper's list for the
 * group id. The single avatar is always empty, the id is 0, and isGroup always returns true.
 */
package com.jalrarex.chufaba.moudles.chat.model;

import com.easemob.chat.EMGroup;
import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.GroupAvatarHelper;

import java.util.List;

public class GroupChatUser implements IUser {

    private EMGroup group = null;

    public GroupChatUser(EMGroup group) {
        this.group = group;
    }

    @Override
    public String getName() {
        return group != null ? ConversationNames.getGroupTitle(group) : "";
    }

    @Override
    public String getAvatar() {
        return "";
    }

    @Override
    public List<String> getAvatarList() {
        // Uses the same group id that getHxId returns, so the avatars and the chat id refer to one
        // group.
        return group != null ? GroupAvatarHelper.getGroupAvatars(group.getGroupId()) : null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getHxId() {
        return group.getGroupId();
    }

    @Override
    public boolean isGroup() {
        return true;
    }


}
