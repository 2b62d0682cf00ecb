/*
 * Notification-preference screen with five sliding checkboxes, one per notification type. On
 * create it fills the boxes from local NotificationPrefs if they are already initialized.
 * Otherwise it asks SettingsSync to fetch them for the current user, then applies the fetched
 * values on success or fixed defaults on failure. Any toggle marks the screen as changed. When the
 * activity finishes, a changed screen copies every box into the prefs and pushes them to the
 * server.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.SlidingCheckbox;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.task.SettingsSync;
import com.jalrarex.chufaba.util.NotificationPrefs;

public class NotificationSettingActivity extends BaseActivity {

    private SlidingCheckbox friendFollowBox;
    private SlidingCheckbox commentReplyBox;
    private SlidingCheckbox privateMsgBox;
    private SlidingCheckbox journalCollectBox;
    private SlidingCheckbox commentLikeBox;

    private NotificationPrefs settings;
    private boolean settingsChanged = false;

    /**
     * SettingsSync calls this after fetchSettings, having filled the shared settings object on
     * success.
     */
    private SettingsSync.SettingsCallback userSettingListener = new SettingsSync.SettingsCallback() {
        @Override
        public void onSuccess() {
            applySavedSettings();
        }

        @Override
        public void onFailure() {
            applyDefaultSettings();
        }
    };

    /**
     * The flag is only ever set to true. Toggling a box and toggling it back still counts as a
     * change and triggers a save and push.
     */
    private SlidingCheckbox.OnCheckChangedListener checkChangeListener = new SlidingCheckbox.OnCheckChangedListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            settingsChanged = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notification_setting_title);
        setDarkActionBar();
        setContentView(R.layout.notification_setting_activity);

        // Views must be found before listeners are bound and before loadSettings, because the
        // fetch callbacks write straight to the boxes.
        initViews();
        bindListeners();
        loadSettings();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        friendFollowBox = (SlidingCheckbox) findViewById(R.id.notification_setting_friend_follow);
        commentReplyBox = (SlidingCheckbox) findViewById(R.id.notification_setting_comment_reply);
        privateMsgBox = (SlidingCheckbox) findViewById(R.id.notification_setting_private_msg);
        journalCollectBox = (SlidingCheckbox) findViewById(R.id.notification_setting_journal_collect);
        commentLikeBox = (SlidingCheckbox) findViewById(R.id.notification_setting_comment_like);
    }

    private void bindListeners() {
        friendFollowBox.setOnCheckChangedListener(checkChangeListener);
        commentReplyBox.setOnCheckChangedListener(checkChangeListener);
        privateMsgBox.setOnCheckChangedListener(checkChangeListener);
        journalCollectBox.setOnCheckChangedListener(checkChangeListener);
        commentLikeBox.setOnCheckChangedListener(checkChangeListener);
    }

    private void loadSettings() {
        // One NotificationPrefs instance is shared by loading, the fetch callback and saving.
        if (settings == null) {
            settings = new NotificationPrefs(this);
        }
        if (!NotificationPrefs.isNotificationInitialized()) {
            SettingsSync.fetchSettings(settings, ChufabaApplication.getCurrentUser(), userSettingListener);
        } else {
            applySavedSettings();
        }
    }

    /**
     * Used only when the server fetch fails: friend-follow and private-message notifications are
     * on, and the other three are off.
     */
    private void applyDefaultSettings() {
        journalCollectBox.setChecked(false);
        friendFollowBox.setChecked(true);
        commentReplyBox.setChecked(false);
        privateMsgBox.setChecked(true);
        commentLikeBox.setChecked(false);
    }

    private void applySavedSettings() {
        // Guards against a null prefs object, which leaves the boxes in their layout state.
        if (settings != null) {
            journalCollectBox.setChecked(settings.isCollectJournalEnabled());
            friendFollowBox.setChecked(settings.isFollowYouEnabled());
            commentReplyBox.setChecked(settings.isCommentReplyEnabled());
            privateMsgBox.setChecked(settings.isPrivateMsgEnabled());
            commentLikeBox.setChecked(settings.isCommentUsefulEnabled());
        }
    }

    @Override
    public void finish() {
        saveSettings();
        super.finish();
    }

    private void saveSettings() {
        // Nothing is written or sent unless a box changed and the prefs object exists.
        if (settingsChanged && settings != null) {
            settings.setCollectJournalEnabled(journalCollectBox.isChecked());
            settings.setCommentReplyEnabled(commentReplyBox.isChecked());
            settings.setCommentUsefulEnabled(commentLikeBox.isChecked());
            settings.setFollowYouEnabled(friendFollowBox.isChecked());
            settings.setPrivateMsgEnabled(privateMsgBox.isChecked());
            SettingsSync.pushSettings(settings, ChufabaApplication.getCurrentUser());
        }
    }

}
