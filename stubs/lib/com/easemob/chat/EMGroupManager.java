/*
 * Part of the Easemob chat stand-in (see EMChatManager): the chat groups, kept in memory. The
 * groups "on the server" are the ones stored here with createOrUpdateLocalGroup; asking the
 * server for a group it doesn't hold throws EaseMobException, and asking for the group list
 * while signed out reports onError.
 */
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMValueCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return instance;
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public synchronized EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            throw new EaseMobException("group " + groupId + " not found");
        }
        return group;
    }

    public synchronized void createOrUpdateLocalGroup(EMGroup group) {
        groups.put(group.getGroupId(), group);
    }

    public void asyncGetGroupsFromServer(final EMValueCallBack<List<EMGroup>> callback) {
        final boolean signedIn = EMChatManager.getInstance().getCurrentUser() != null;
        final List<EMGroup> list = getAllGroups();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.onSuccess(list);
                } else {
                    callback.onError(EMChatManager.ERROR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }
}
