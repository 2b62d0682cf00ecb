package com.jalrarex.chufaba.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.base.impl.BasePlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.receiver.AlarmTimeReceiver;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Date;
import java.util.List;

/**
 * Plan reminders: one alarm per plan entry with an alarm time ("yyyy/MM/dd HH:mm"). When it goes
 * off, AlarmTimeReceiver gets the entry's uuid and text and shows the notification.
 */
public class AlarmScheduler {
    private static final String TAG = "AlarmScheduler";
    public static final String ALARM_TIME_PATTERN = "yyyy/MM/dd HH:mm";
    public static final String EXTRA_LOCATION_UUID = "location_uuid";
    public static final String EXTRA_LOCATION_DETAIL = "location_detail";

    /**
     * Sets the item's reminder for alarmTime. Returns false, setting nothing, when the time does
     * not parse or is not in the future.
     */
    public static boolean scheduleAlarm(Context context, IPlanDetailItem item, String alarmTime) {
        Date date = StringUtils2.isBlank(alarmTime) ? null : CommonUtils.parseDate(alarmTime, ALARM_TIME_PATTERN);
        if (date == null || date.getTime() <= System.currentTimeMillis()) {
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, item.getId(), item.getUUID(), alarmText(item));
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        LogUtils.debug(TAG, "scheduleAlarm: " + item.getUUID() + " at " + alarmTime);
        return true;
    }

    /**
     * Cancels the reminder set for the entry with this id and uuid.
     */
    public static void cancelAlarmByIds(Context context, Integer id, String uuid, String detail) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, id == null ? 0 : id, uuid, detail);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        LogUtils.debug(TAG, "cancelAlarm: " + uuid);
    }

    public static void cancelItemAlarm(Context context, IPlanDetailItem item) {
        cancelAlarmByIds(context, item.getId(), item.getUUID(), alarmText(item));
    }

    public static void cancelAlarmOfItem(BasePlanDetailItem item) {
        cancelItemAlarm(ChufabaApplication.getContext(), item);
    }

    /**
     * Sets the reminder of the stored entry with this uuid from its alarm time.
     */
    public static void setAlarmOfLocation(String uuid) {
        Location location = new DbHelper<Location>().query(Location.class, "uuid", uuid);
        if (location != null) {
            scheduleLocation(ChufabaApplication.getContext(), location);
        }
    }

    /**
     * Sets the reminders of every entry of the plan that has an alarm time.
     */
    public static void setAlarmOfPlan(Plan plan) {
        Context context = ChufabaApplication.getContext();
        for (Location location : alarmLocations(plan)) {
            scheduleLocation(context, location);
        }
    }

    /**
     * Cancels the reminders of every entry of the plan that has an alarm time.
     */
    public static void cancelAlarmOfPlan(Plan plan) {
        Context context = ChufabaApplication.getContext();
        for (Location location : alarmLocations(plan)) {
            cancelItemAlarm(context, LocationUtil.toPlanDetailItem(location));
        }
    }

    /**
     * Sets again every stored reminder that lies in the future, e.g. after a reboot or a change of
     * the clock, which drop or shift the alarms.
     */
    public static void setAlarmTime(Context context) {
        List<Location> locations = new DbHelper<Location>().queryForAll(Location.class);
        for (Location location : locations) {
            scheduleLocation(context, location);
        }
    }

    private static void scheduleLocation(Context context, Location location) {
        if (!StringUtils2.isBlank(location.alarm_time)) {
            IPlanDetailItem item = LocationUtil.toPlanDetailItem(location);
            if (item != null) {
                scheduleAlarm(context, item, location.alarm_time);
            }
        }
    }

    private static List<Location> alarmLocations(Plan plan) {
        return new DbHelper<Location>().queryNotNullField(Location.class, "alarm_time", "plan_id", plan.id);
    }

    /**
     * The text the reminder shows: the entry's detail; a transport without a note shows its
     * title.
     */
    private static String alarmText(IPlanDetailItem item) {
        String text = item.getDetail();
        if (StringUtils2.isBlank(text) && item instanceof LocationTransport) {
            text = ((LocationTransport) item).getTitle();
        }
        return text;
    }

    private static PendingIntent createPendingIntent(Context context, int id, String uuid, String detail) {
        Intent intent = new Intent(context, AlarmTimeReceiver.class);
        // One alarm per entry: the uuid in the data keeps the entries' intents apart.
        intent.setData(Uri.fromParts("alarm", String.valueOf(uuid), null));
        intent.putExtra(EXTRA_LOCATION_UUID, uuid);
        intent.putExtra(EXTRA_LOCATION_DETAIL, detail);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }
}
