/*
 * Part of the Easemob chat stand-in (see EMChatManager): a chat group, its id and name.
 */
package com.easemob.chat;

public class EMGroup {

    private final String groupId;
    private String groupName;

    public EMGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
