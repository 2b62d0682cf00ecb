/*
 * Checks plan reminders end to end under Robolectric. An entry with an alarm time is stored, its
 * alarm is scheduled either at boot or through AlarmScheduler, and firing the alarm's
 * PendingIntent posts a notification whose text and target screen depend on the entry. Helpers
 * lazily create one plan per test, add entries to its day 2, and find a scheduled alarm by the
 * location uuid extra in its saved intent. Broadcasts and fired alarms are delivered only when the
 * main looper is idled, so each send is followed by an idle before the assertions.
 */
package com.jalrarex.chufaba.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.LocationDetailMemoActivity;
import com.jalrarex.chufaba.moudles.welcome.WelcomeActivity;
import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Plan reminders: set again at boot by AlarmTimeSetReceiver, fired into a notification by AlarmTimeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PlanReminderTest {

    private final Context context = ChufabaApplication.getContext();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private static String inMinutes(int minutes) {
        // Multiplying by a long constant keeps the product in long arithmetic; 90 minutes puts the
        // time 5,400,000 ms after now, formatted in the scheduler's own pattern so it can parse it
        // back.
        return CommonUtils.formatDate(new Date(System.currentTimeMillis() + minutes * 60_000L), AlarmScheduler.ALARM_TIME_PATTERN);
    }

    /**
     * Created on first use by entry and reused for the test's other entries; the delete test reads
     * the plan from here.
     */
    private Plan plan;

    private Location entry(LocationNodeType type, String detail, String alarmTime) {
        if (plan == null) {
            plan = new Plan();
            plan.title = "东京五日";
            plan.duration = 5;
            // Replaced by the created plan so its id and uuid are filled in.
            plan = new PlanService().create(plan, new ArrayList<PlanDestination>());
        }
        Location entry = new Location();
        entry.node_type = type.value();
        entry.whichday = 2;
        entry.detail = detail;
        entry.alarm_time = alarmTime;
        new LocationService().create(entry, plan);
        return entry;
    }

    private Location memo(String text, String alarmTime) {
        return entry(LocationNodeType.MEMO, text, alarmTime);
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(Location location) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the uuid extra of the intent saved inside the PendingIntent; returns null
            // when no scheduled alarm carries it.
            if (location.uuid.equals(intent.getStringExtra(AlarmScheduler.EXTRA_LOCATION_UUID))) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootSetsTheDaysReminderAndFiringItPostsTheNotification() throws Exception {
        String time = inMinutes(90);
        Location memo = memo("带上护照", time);

        // Boot is expected to reschedule stored reminders, including this one 90 minutes ahead.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(memo);
        assertNotNull(alarm);
        // Compared with the formatted string parsed back, not with now plus 90 minutes, so any
        // precision the pattern drops does not matter.
        assertEquals(CommonUtils.parseDate(time, AlarmScheduler.ALARM_TIME_PATTERN).getTime(), alarm.getTriggerAtMs());

        // Fires the alarm as the system would.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The notification id is the location's row id.
        Notification notification = shadowOf(notifications).getNotification(memo.id);
        assertNotNull(notification);
        assertEquals("带上护照", shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), opens.getComponent().getClassName());
        // The notification opens the welcome screen and carries the whole location under
        // location_entity.
        assertEquals(memo.uuid, ((Location) opens.getParcelableExtra("location_entity")).uuid);
    }

    @Test
    public void aReminderInThePastOrUnreadableIsNotSet() {
        // alarm_time is null, so storing the memo schedules nothing by itself.
        Location memo = memo("过去的提醒", null);
        IPlanDetailItem item = LocationUtil.toPlanDetailItem(memo);

        // A time already past is refused with false.
        assertFalse(AlarmScheduler.scheduleAlarm(context, item, inMinutes(-5)));
        // Text that does not parse with the alarm pattern is refused the same way.
        assertFalse(AlarmScheduler.scheduleAlarm(context, item, "明天早上"));
        assertNull(alarmOf(memo));
    }

    @Test
    public void aFlightWithoutNoteRemindsWithItsFlightNumber() throws Exception {
        Location flight = entry(LocationNodeType.TRANSPORT,
                "{\"transport_type\":1,\"company\":\"国航\",\"transport_number\":\"CA925\",\"departure_city\":\"北京\",\"arrival_city\":\"东京\"}", null);
        // Scheduled directly, because the entry was stored without an alarm time.
        assertTrue(AlarmScheduler.scheduleAlarm(context, LocationUtil.toPlanDetailItem(flight), inMinutes(30)));

        alarmOf(flight).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // With no note, the text falls back to the company and transport number from the detail
        // JSON, joined by two spaces.
        assertEquals("国航  CA925", shadowOf(shadowOf(notifications).getNotification(flight.id)).getContentText());
    }

    @Test
    public void deletingThePlanCancelsItsRemindersAndAStaleOneShowsNothing() {
        Location memo = memo("退房", inMinutes(60));
        // Schedules from the stored row, looked up by uuid.
        AlarmScheduler.setAlarmOfLocation(memo.uuid);
        // Kept so it can be replayed after the plan is gone.
        Intent fired = shadowOf(alarmOf(memo).operation).getSavedIntent();

        new PlanService().delete(new PlanService().getPlan(plan.id));
        // Deleting the plan cancels its entries' alarms.
        assertNull(alarmOf(memo));

        // The stale intent still reaches the receiver, which must post nothing because its
        // location no longer exists.
        context.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aReminderWhileTheAppIsOpenShowsAtOnceAndOpensTheMemo() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(context, WelcomeActivity.class);
        // Makes this app's welcome screen the top running task, so the reminder arrives while the
        // app is open.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Location memo = memo("去车站", inMinutes(20));
        AlarmScheduler.setAlarmOfLocation(memo.uuid);

        alarmOf(memo).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // In that case a dialog is shown at once, alongside the notification.
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        Intent opens = shadowOf(shadowOf(notifications).getNotification(memo.id).contentIntent).getSavedIntent();
        // The notification then opens the memo detail screen, with the memo passed as a
        // LocationMemo.
        assertEquals(LocationDetailMemoActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("去车站", ((LocationMemo) opens.getParcelableExtra(LocationDetailMemoActivity.EXTRA_LOCATION_MEMO)).detail);
    }
}
