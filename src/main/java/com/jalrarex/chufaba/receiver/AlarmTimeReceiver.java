/*
 * Turns a scheduled alarm broadcast into a reminder for one stored location entry. onReceive reads
 * the location uuid and detail text from the intent, and sendNotification loads that Location and
 * its Plan from the database, then posts a notification with sound and vibration whose id is the
 * location id. If this app's task is on top, tapping opens the memo or transport detail screen,
 * and an overlay dialog also shows the text at once. Otherwise tapping opens the welcome screen
 * with the plan and location attached. Each posted reminder ends by briefly waking the screen.
 */
package com.jalrarex.chufaba.receiver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.view.WindowManager;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.location.LocationDetailMemoActivity;
import com.jalrarex.chufaba.moudles.location.LocationTransportDetailActivity;
import com.jalrarex.chufaba.moudles.welcome.WelcomeActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

/**
 * 时间提醒
 */
public class AlarmTimeReceiver extends BroadcastReceiver {

    /**
     * Holds the most recent overlay dialog; each foreground reminder with a known item type
     * replaces it with a new one.
     */
    private CommonDialog dialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            LogUtils.debug("alarm_recieve_time", "alarm_recieve_time");
            String locationUuid = intent.getStringExtra("location_uuid");
            String detailContent = intent.getStringExtra("location_detail");

            LogUtils.debug("alarm_recieve_time", "locUUID: " + locationUuid + ", ");

            // Both extras are needed: the uuid selects the database row and the detail text is the
            // notification body, so if either is blank the broadcast is dropped without a
            // notification.
            if (StringUtils2.isBlank(locationUuid) || StringUtils2.isBlank(detailContent)) {
                return;
            }

            sendNotification(context, locationUuid, detailContent);
        }
    }

    /**
     * 发送通知消息
     */
    private void sendNotification(Context context, String uuid, String detailContent) {
        Location location = findLocation(uuid);
        LogUtils.debug("alarm_recieve_time", "sendNotification: " + (location == null ? null :location.alarm_time));
        // findPlan returns null both for a missing location and for plan_id 0, so this single
        // check also stops an unknown uuid before location.id is used below.
        Plan plan = findPlan(location);
        if (plan == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(detailContent)
                .setTicker(detailContent);

        // Only the top task is checked, so the app must be visible, not merely running, to get the
        // in-app detail screen and the dialog.
        if (isAppInForeground(context)) {
            Intent targetIntent = null;

            // Only LocationMemo and LocationTransport map to screens; a null or other item leaves
            // targetIntent null, and the notification is then posted with no tap action and no
            // dialog.
            IPlanDetailItem detailItem = LocationUtil.toPlanDetailItem(location);
            if (detailItem != null) {
                if (detailItem instanceof LocationMemo) {
                    targetIntent = new Intent(context, LocationDetailMemoActivity.class);
                    targetIntent.putExtra(LocationDetailMemoActivity.EXTRA_LOCATION_MEMO, detailItem);

                } else if (detailItem instanceof LocationTransport) {
                    targetIntent = new Intent(context, LocationTransportDetailActivity.class);
                    targetIntent.putExtra(LocationTransportDetailActivity.TRANSPORT_ENTITY_EXTRA, detailItem);
                }
            }

            if (targetIntent != null) {
                // Using location.id as the request code with FLAG_UPDATE_CURRENT means a later
                // reminder for the same location updates the extras of the earlier pending intent,
                // while different locations keep separate ones.
                PendingIntent pt = PendingIntent.getActivity(context, location.id, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pt);
                // The dialog is built on the application context rather than an activity, so it
                // needs a system window type: the overlay type from Android 8.0 and the phone type
                // before that.
                if (ChufabaApplication.getContext() != null) {
                    dialog = new CommonDialog(ChufabaApplication.getContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        //8.0新特性
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    }else{
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                    }
                    dialog.setCancelButtonVisible(false);
                    dialog.setTitleVisible(false);
                    dialog.setMessageGravity(Gravity.LEFT);
                    dialog.setOkButtonText("我知道了");
                    dialog.setMessage(detailContent);
                    dialog.show();
                }
            }

        } else {
            // The welcome screen gets both entities as extras, so the plan and location can still
            // be reached when the app has to start from its entry screen.
            Intent entryIntent = new Intent(context, WelcomeActivity.class);
            entryIntent.putExtra("plan_entity", plan);
            entryIntent.putExtra("location_entity", location);

            // Adds the back stack for the Intent (but not the Intent itself)
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addParentStack(WelcomeActivity.class);
            stackBuilder.addNextIntent(entryIntent);

            // The stack places WelcomeActivity's declared parent activities beneath it, so Back
            // from the opened screen moves through those parents instead of leaving the app.
            PendingIntent pt = stackBuilder.getPendingIntent(location.id, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pt);
        }

        builder.setAutoCancel(true);

        // Reusing the location id means a second reminder for the same location replaces its
        // earlier notification in the tray instead of adding another.
        int notificationId = location.id;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        notificationManager.notify(notificationId, builder.build());
        wakeUpScreen(context);
    }

    /**
     * Asks for one running task and compares its top activity's package with this app's, ignoring
     * case; an empty task list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
        }
        return false;
    }

    /**
     * Disables the keyguard and takes a dim wake lock with ACQUIRE_CAUSES_WAKEUP, which turns the
     * screen on. It then releases the lock and re-enables the keyguard straight away, so the
     * screen is lit only briefly. Being public and static, it can be called without a receiver
     * instance.
     */
    @SuppressWarnings("deprecation")
    public static void wakeUpScreen(Context context) {
        // 解除锁屏
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();

        // 点亮屏幕
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();
        wl.release();
        kl.reenableKeyguard();
    }

    /**
     * 查询关联的计划.
     */
    private Plan findPlan(Location location) {
        // A plan_id of 0 is treated as having no plan, which makes sendNotification skip the
        // reminder.
        if (location != null && location.plan_id != 0) {
            DbHelper<Plan> dbHelper = new DbHelper<>();
            return dbHelper.query(Plan.class, location.plan_id);
        }
        return null;
    }

    /**
     * 查询位置.
     */
    private Location findLocation(String locId) {
        // Looks the row up by its "uuid" column rather than by its numeric id, because the alarm
        // intent carries only the uuid.
        DbHelper<Location> dbHelper = new DbHelper<>();
        return dbHelper.query(Location.class, "uuid", locId);
    }

}
