/*
 * Part of the Easemob chat stand-in (see EMChatManager): a chat contact, its user name and
 * nickname.
 */
package com.easemob.chat;

public class EMContact {

    protected String username;
    protected String nick;

    public EMContact() {
    }

    public EMContact(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
