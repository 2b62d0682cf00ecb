/*
 * Read-only contract for a displayable user or group: id, name, avatar, avatar list, group flag
 * and hx id.
 */
package com.jalrarex.chufaba.model.service;

import java.util.List;

public interface IUser {

    public int getId();

    public String getAvatar();

    public List<String> getAvatarList();

    public String getName();

    public boolean isGroup();

    public String getHxId();
}
