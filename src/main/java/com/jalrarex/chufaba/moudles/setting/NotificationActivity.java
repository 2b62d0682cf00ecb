/*
 * Hosts NotificationListFragment under a fixed tag and clears the app's status-bar notifications
 * once the fragment reports that its list has loaded.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.common.notification.NotificationListFragment;

/**
 * 通知列表，由推送通知打开。列表载入后，状态栏里已在列表中显示的推送通知一并清除。
 */
public class NotificationActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = NotificationActivity.class.getName() + "_notification_frag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        setTitle("通知");

        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when none has this tag; otherwise two lists would stack.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_activity_root, NotificationListFragment.newInstance(), FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Called by NotificationListFragment when notifications were loaded into its list.
     */
    public void onNotificationsLoaded() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those shown in the
        // list.
        manager.cancelAll();
    }
}
