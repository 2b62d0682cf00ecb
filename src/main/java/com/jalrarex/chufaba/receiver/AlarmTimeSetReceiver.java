/*
 * Re-arms reminders: any non-null broadcast, whatever its action, is logged and passed to
 * AlarmScheduler.setAlarmTime.
 */
package com.jalrarex.chufaba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.util.LogUtils;

public class AlarmTimeSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            LogUtils.debug("alarm_time_set", "set_alarm_time: " + intent.getAction());
            AlarmScheduler.setAlarmTime(context);
        }
    }
}
