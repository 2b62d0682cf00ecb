/*
 * Part of the Easemob chat stand-in (see EMChatManager): the action named by a command message.
 */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
