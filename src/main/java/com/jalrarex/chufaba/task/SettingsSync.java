/*
 * Keeps five push-notification switches in NotificationPrefs in step with the server, which holds
 * them as one integer bitmask. syncSettings fetches only while the prefs are not marked
 * initialized. fetchSettings decodes the server value into the prefs and sets that mark, and
 * pushSettings encodes the prefs with the same bit layout and sends them. The three methods share
 * state only through NotificationPrefs and its static initialized flag.
 */
package com.jalrarex.chufaba.task;

import android.content.Context;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.PushSettingsApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.util.NotificationPrefs;

public class SettingsSync {

    public static void syncSettings(Context context) {
        // When there is no current user, fetchSettings does nothing, so the flag stays unset and
        // the next call tries again.
        if (!NotificationPrefs.isNotificationInitialized() && context != null) {
            NotificationPrefs notificationPrefs = new NotificationPrefs(context);
            SettingsSync.fetchSettings(notificationPrefs, ChufabaApplication.getCurrentUser(), null);
        }
    }


    public static void fetchSettings(final NotificationPrefs prefs, User user, final SettingsCallback callback) {

        // With a null prefs, app context or user, no request is sent and the callback is never
        // called.
        if (prefs != null && ChufabaApplication.getContext() != null && user != null) {
            PushSettingsApi.getPushSettings(ChufabaApplication.getContext(), user.auth_token, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, Object result) {
                    handleSettings(requestId, (Integer) result);
                }

                @Override
                public void onFailure(int requestId, Throwable error) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                public void handleSettings(int requestId, Integer result) {
                    if (result != null) {
                        NotificationPrefs.setNotificationInitialized(true);
                        // Bits 0 to 4 map to follow you, comment reply, private message, collect
                        // journal and comment useful. Example: 5 turns on follow you and private
                        // message and turns the other three off.
                        prefs.setFollowYouEnabled((result & 1) == 1);
                        prefs.setCommentReplyEnabled(((result >> 1) & 1) == 1);
                        prefs.setPrivateMsgEnabled(((result >> 2) & 1) == 1);
                        prefs.setCollectJournalEnabled(((result >> 3) & 1) == 1);
                        prefs.setCommentUsefulEnabled(((result >> 4) & 1) == 1);
                    }
                    // onSuccess also runs when the server returned no value.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }

    }

    public static void pushSettings(NotificationPrefs prefs, User user) {

        if (prefs != null && ChufabaApplication.getContext() != null && user != null) {
            // Builds the same layout fetchSettings reads: follow you and comment useful alone give
            // 1 + 16 = 17.
            int settingsValue = 0;
            if (prefs.isFollowYouEnabled()) {
                settingsValue += 1;
            }
            if (prefs.isCommentReplyEnabled()) {
                settingsValue += 2;
            }
            if (prefs.isPrivateMsgEnabled()) {
                settingsValue += 4;
            }
            if (prefs.isCollectJournalEnabled()) {
                settingsValue += 8;
            }
            if (prefs.isCommentUsefulEnabled()) {
                settingsValue += 16;
            }
            PushSettingsApi.updatePushSettings(ChufabaApplication.getContext(), settingsValue, user.auth_token, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, Object result) {
                    handleResponse(requestId, (String) result);
                }

                @Override
                public void onFailure(int requestId, Throwable error) {
                    // Clear the initialized flag so the next syncSettings call refetches the
                    // server values and brings local prefs back in line with them.
                    NotificationPrefs.setNotificationInitialized(false);
                }

                // The server reply is not used; only a failure has an effect.
                public void handleResponse(int requestId, String result) {
                    //empty impl
                }
            });

        }


    }

    public interface SettingsCallback {
        void onSuccess();

        void onFailure();
    }


}
