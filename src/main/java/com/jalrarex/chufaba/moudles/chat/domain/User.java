/*
 * A chat contact that extends the SDK contact with an alias. Its identity is its username alone,
 * for both equality and hashing.
 */
package com.jalrarex.chufaba.moudles.chat.domain;

import com.easemob.chat.EMContact;

public class User extends EMContact {
    private String alias;

    public User() {
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public int hashCode() {
        // Scaling the username hash by 17 keeps equal usernames giving equal hashes, which matches
        // equals.
        return this.getUsername().hashCode() * 17;
    }

    @Override
    public boolean equals(Object o) {
        // Only User instances compare, and only by username; a null or non-User argument gives
        // false.
        return o != null && o instanceof User?this.getUsername().equals(((User)o).getUsername()):false;
    }

    @Override
    public String toString() {
        // Shows the nickname when set, otherwise the raw username.
        return this.nick == null?this.username:this.nick;
    }
}
