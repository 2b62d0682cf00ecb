/*
 * Holds the table and column names shared by the chat database code, so the CREATE TABLE
 * statements in the helper and the query in the DAO spell each name the same way.
 */
package com.jalrarex.chufaba.moudles.chat.db;

/**
 * 聊天数据库的表名和列名
 */
public class ChatDbConstants {

    /**
     * Columns of the users table; the helper makes USERNAME its primary key.
     */
    public static class Users {
        public static final String TABLE_NAME = "uers";
        public static final String NICKNAME = "nick";
        public static final String USERNAME = "username";
    }

    /**
     * Columns of the friend-request message table, whose ID column the helper makes an
     * autoincrementing key.
     */
    public static class NewFriendsMsgs {
        public static final String TABLE_NAME = "new_friends_msgs";
        public static final String ID = "id";
        public static final String USERNAME = "username";
        public static final String GROUP_ID = "groupid";
        public static final String GROUP_NAME = "groupname";
        public static final String REASON = "reason";
        public static final String STATUS = "status";
        public static final String IS_INVITED_FROM_ME = "isInviteFromMe";
        public static final String TIME = "time";
    }
}
