/*
 * Robolectric tests of transports in a plan, with the server rule active. The main test opens the
 * transport edit screen from a plan detail and types a train number. It waits for the server
 * lookup to fill stations and times, then stores the train into DAY 1. It then opens the train's
 * detail, changes the date on a second edit screen whose result is handed back with receiveResult,
 * and adds a note before leaving by the up arrow. Two shorter tests open the detail screen
 * directly: one with no transport in the intent, one with a reminder time.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.moudles.location.LocationTransportDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationTransportEditActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Transports of a plan: a train looked up on the server put into a day, then its detail edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationTransportTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void endAddMode() {
        LocationAddManager.getInstance().closeAddMode();
    }

    /**
     * Reads the text of the view with the given id, which must be a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addsATrainFoundOnTheServerAndEditsItsDateAndNote() {
        Plan plan = plan("京沪两日", "北京", "中国", new String[][]{{"故宫"}, {"外滩"}});
        PlanDetailActivity detail = openDetail(plan);
        detail.findViewById(R.id.action_location_transport).performClick();
        idleFor(200);
        ShadowActivity.IntentForResult toEdit = started(detail, LocationTransportEditActivity.class);
        LocationTransportEditActivity edit = open(LocationTransportEditActivity.class, toEdit.intent);
        edit.findViewById(R.id.transport_add_train).performClick();
        EditText number = edit.findViewById(R.id.transport_way_text);
        number.requestFocus();
        number.setText("g1");
        // The field shows the typed lowercase number in upper case.
        assertEquals("G1", number.getText().toString());
        // Moving on to the next field looks the train up.
        edit.findViewById(R.id.transport_departure_station_text).requestFocus();
        edit.findViewById(R.id.transport_depature_date_text).performClick();
        latestDialog().findViewById(R.id.date_picker_finish).performClick();
        // Confirming the date dialog without turning any wheel keeps the date it opened on,
        // 2024.05.01 here.
        assertEquals("2024.05.01", text(edit, R.id.transport_depature_date_text));
        // The stations arrive through the lookup, so the test waits for the departure station
        // before reading the arrival one.
        waitFor(() -> "北京南".equals(text(edit, R.id.transport_arrival_station0_text)));
        assertEquals("上海虹桥", text(edit, R.id.transport_arrival_station_text));
        edit.findViewById(R.id.transport_add_layout).performClick();
        clickText(latestDialog().getWindow().getDecorView(), "DAY 1");

        // Item 1 follows 故宫, the only place of day 1, so the train sits in the first day after it.
        LocationTransport train = (LocationTransport) storedItems(plan.id).get(1);
        assertEquals("G1", train.transportNumber);
        assertEquals("北京南", train.fromStop);
        assertEquals("上海虹桥", train.toStop);
        assertEquals("2024.05.01 07:00", train.fromTime);
        // Both times join the picked date with the departure and arrival times the lookup
        // returned.
        assertEquals("2024.05.01 11:28", train.toTime);
        // DAY 1 picked in the dialog is day 0 when counted from 0.
        assertEquals(0, train.getWhichDay());

        PlanDetailActivity again = openDetail(plan);
        clickText(root(again), "G1");
        ShadowActivity.IntentForResult toDetail = started(again, LocationTransportDetailActivity.class);
        LocationTransportDetailActivity shown = open(LocationTransportDetailActivity.class, toDetail.intent);
        assertEquals("北京南", text(shown, R.id.transport_from_stop));
        assertEquals("上海虹桥", text(shown, R.id.transport_to_stop));

        // The more menu opens a dialog whose common_edit entry starts the edit screen for this
        // train.
        shadowOf(shown).clickMenuItem(R.id.more_menu);
        clickText(latestDialog().getWindow().getDecorView(), shown.getString(R.string.common_edit));
        ShadowActivity.IntentForResult toChange = started(shown, LocationTransportEditActivity.class);
        LocationTransportEditActivity change = open(LocationTransportEditActivity.class, toChange.intent);
        // When editing an existing train, the add button reads common_save instead.
        assertEquals(change.getString(R.string.common_save), text(change, R.id.transport_add_layout));
        waitFor(() -> "北京南".equals(text(change, R.id.transport_arrival_station0_text)));
        change.findViewById(R.id.transport_depature_date_text).performClick();
        Dialog date = latestDialog();
        // Moving the day wheel with spin(..., 2) turns 05.01 into 05.02, as asserted below.
        spin((NumberPicker) date.findViewById(R.id.date_picker_day), 2);
        date.findViewById(R.id.date_picker_finish).performClick();
        change.findViewById(R.id.transport_add_layout).performClick();
        // The edit screen's result is handed to the detail by hand, as Robolectric does not
        // deliver it.
        shadowOf(shown).receiveResult(toChange.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        ((EditText) shown.findViewById(R.id.transport_note)).setText("二等座 5车");
        // Leaving by the up arrow stores the note. It also keeps the date change delivered just
        // before.
        shadowOf(shown).clickMenuItem(android.R.id.home);
        train = (LocationTransport) storedItems(plan.id).get(1);
        assertEquals("2024.05.02 07:00", train.fromTime);
        assertEquals("二等座 5车", train.note);
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
    }

    @Test
    public void backLeavesADetailOpenedWithoutATransport() {
        LocationTransportDetailActivity shown = open(LocationTransportDetailActivity.class,
                new Intent(context(), LocationTransportDetailActivity.class));
        // Back through the up arrow of the title bar.
        shadowOf(shown).clickMenuItem(android.R.id.home);
        // With no transport in the intent, the up arrow still closes the screen.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aReminderIsSetForTheDayItsWheelShowsAndReopensThere() {
        LocationTransport train = new LocationTransport();
        train.transportNumber = "G1";
        train.alarmTime = "2030/06/20 08:00";
        LocationTransportDetailActivity shown = open(LocationTransportDetailActivity.class, new Intent(context(),
                LocationTransportDetailActivity.class).putExtra(LocationTransportDetailActivity.TRANSPORT_ENTITY_EXTRA, train));
        // Opens the reminder dialog with its day wheel set from alarmTime.
        shown.findViewById(R.id.transport_remind).performClick();
        NumberPicker days = shown.findViewById(R.id.location_detail_memo_dialog_dayPicker);
        android.widget.NumberPicker wheel = (android.widget.NumberPicker) days.getChildAt(0);
        // Turning back to the wheel's fourth row moves its window of days two weeks back.
        spin(days, 3);
        spin(days, 13);
        // The wheel's label is its displayed value at its current index, in the dotted form of the
        // day.
        String day = wheel.getDisplayedValues()[wheel.getValue()];
        shown.findViewById(R.id.location_detail_memo_dialog_remind_save).performClick();
        // The alarm text shows the same day with slashes instead of dots and keeps the time of day
        // 08:00 from alarmTime.
        assertEquals(day.replace('.', '/') + " 08:00", text(shown, R.id.transport_alarm_text));
        shown.findViewById(R.id.transport_remind).performClick();
        // Reopening the dialog lands on the saved day even though the wheel's window of days moved
        // while spinning.
        assertEquals(day, wheel.getDisplayedValues()[wheel.getValue()]);
    }
}
