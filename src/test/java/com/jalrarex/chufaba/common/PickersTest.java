/*
 * Opens the app's pickers from the screens that use them and checks what each hands back: date and
 * day-count on the plan settings screen, time and train stations on the transport form, and the
 * location picker built over a plain Activity. Each picker is opened by clicking its field and
 * taken from ShadowDialog's latest dialog, its wheels are turned with setValueAndNotify so value
 * listeners run, and then finish or cancel is clicked. Results are read from the field's text or
 * the picker's getters. The station test needs the server's timetable and polls the main looper
 * until the form fills in the train's stops.
 */
package com.jalrarex.chufaba.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.common.view.util.DayNumPicker;
import com.jalrarex.chufaba.common.view.util.LocationPickerDialog;
import com.jalrarex.chufaba.common.view.util.TimePickerDialog;
import com.jalrarex.chufaba.common.view.util.TrainStationPickerDialog;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.LocationTransportEditActivity;
import com.jalrarex.chufaba.moudles.plan.PlanEdittingActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The common pickers, opened from the screens that use them, hand back what was picked. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /** The plan settings screen, as the plan's detail screen opens it. */
    private static PlanEdittingActivity planSettings(String departure, int days) {
        // The plan is created through PlanService, and the created plan is what goes into the
        // Intent.
        Plan draft = new Plan();
        draft.title = "东京";
        draft.duration = days;
        // The departure is given in slash form; the picker reports its selection with dashes.
        draft.departure_date = departure;
        Plan plan = new PlanService().create(draft, new ArrayList<>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanEdittingActivity.class)
                .putExtra(PlanEdittingActivity.PLAN_ENTITY_KEY, plan);
        return Robolectric.buildActivity(PlanEdittingActivity.class, intent).setup().get();
    }

    private static <T extends Dialog> T open(Activity screen, int viewId, Class<T> type) {
        // Idling after the click lets the dialog show before it is looked up.
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is of another type or is not showing.
        assertTrue(type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    /** Turns a wheel to a value, as the user's swipe does. */
    private static void turn(Dialog dialog, int wheelId, int value) {
        ((NumberPicker) dialog.findViewById(wheelId)).setValueAndNotify(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void thePickedDepartureDateIsShownWithItsWeekday() {
        PlanEdittingActivity screen = planSettings("2024/05/01", 3);
        DatePicker picker = open(screen, R.id.plan_activity_setting_date, DatePicker.class);
        // The picker opens on the plan's departure date.
        assertEquals("2024-05-01", picker.getSelectedDate());
        // The month wheel holds month numbers, so 6 is June and the day wheel's 20 is the 20th.
        turn(picker, R.id.date_picker_month, 6);
        turn(picker, R.id.date_picker_day, 20);
        picker.findViewById(R.id.date_picker_finish).performClick();

        assertFalse(picker.isShowing());
        // The field shows the picked date with its weekday after a full-width comma.
        assertEquals("2024-06-20，周四", text(screen, R.id.plan_activity_setting_date));
    }

    @Test
    public void aDayPastTheEndOfTheNewMonthIsBroughtToItsLastDay() {
        // Starting on day 31 makes a move to a shorter month overflow.
        PlanEdittingActivity screen = planSettings("2024/05/31", 3);
        DatePicker picker = open(screen, R.id.plan_activity_setting_date, DatePicker.class);
        turn(picker, R.id.date_picker_month, 2);
        picker.findViewById(R.id.date_picker_finish).performClick();

        // Month 2 of a leap year has 29 days, so day 31 becomes 29 rather than rolling into the
        // next month.
        assertEquals("2024-02-29，周四", text(screen, R.id.plan_activity_setting_date));
    }

    @Test
    public void thePickedDayCountIsShownAndCancelKeepsTheOldOne() {
        PlanEdittingActivity screen = planSettings("2024/05/01", 3);
        DayNumPicker picker = open(screen, R.id.plan_activity_setting_day_num, DayNumPicker.class);
        turn(picker, R.id.day_num_picker, 7);
        // Cancel leaves the field at the plan's 3 days although the wheel was turned to 7.
        picker.findViewById(R.id.date_picker_cancel).performClick();
        assertEquals("3", text(screen, R.id.plan_activity_setting_day_num));

        // A fresh picker is opened for the second attempt.
        picker = open(screen, R.id.plan_activity_setting_day_num, DayNumPicker.class);
        turn(picker, R.id.day_num_picker, 7);
        picker.findViewById(R.id.date_picker_finish).performClick();
        assertEquals("7", text(screen, R.id.plan_activity_setting_day_num));
    }

    /** The transport form, as the plan's detail screen opens it to add a transport. */
    private static LocationTransportEditActivity transportForm() {
        // Plan id 0 is passed; no plan is stored for this form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationTransportEditActivity.class)
                .putExtra("plan_id", 0);
        return Robolectric.buildActivity(LocationTransportEditActivity.class, intent).setup().get();
    }

    @Test
    public void thePickedTimeIsShownOnTheTransportForm() {
        LocationTransportEditActivity screen = transportForm();
        // The other-transport kind is chosen first, then its departure time field is clicked.
        screen.findViewById(R.id.transport_add_other).performClick();
        TimePickerDialog picker = open(screen, R.id.transport_depature_time_text, TimePickerDialog.class);
        turn(picker, R.id.time_picker_hour, 8);
        turn(picker, R.id.time_picker_minute, 5);
        picker.findViewById(R.id.date_picker_finish).performClick();

        // Hour 8 and minute 5 are each padded to two digits.
        assertEquals("08:05", text(screen, R.id.transport_depature_time_text));
    }

    private static Location location(String name, int seq, double latitude, double longitude) {
        Location location = new Location();
        location.name = name;
        location.seqofday = seq;
        location.latitude = latitude;
        location.longitude = longitude;
        return location;
    }

    @Test
    public void theLocationPickerReturnsThePickedPlaceAndRefusesOneWithoutCoordinates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second place has zero latitude and longitude.
        LocationPickerDialog picker = new LocationPickerDialog(activity, Arrays.asList(
                location("清水寺", 1, 34.99, 135.78), location("无名小店", 2, 0, 0)));
        final boolean[] confirmed = {false};
        picker.setOnConfirmListener(v -> confirmed[0] = true);
        picker.show();

        // This wheel counts from 1, so 2 is the place without coordinates.
        turn(picker, R.id.location_picker, 2);
        picker.findViewById(R.id.location_picker_finish).performClick();
        // That place is refused: the picker stays open, the listener is not called, and a
        // CommonDialog2 is shown.
        assertTrue(picker.isShowing());
        assertFalse(confirmed[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog2);

        turn(picker, R.id.location_picker, 1);
        picker.findViewById(R.id.location_picker_finish).performClick();
        // The first place is accepted, closing the picker and giving back its name and day order.
        assertTrue(confirmed[0]);
        assertFalse(picker.isShowing());
        assertEquals("清水寺", picker.getSelectedName());
        assertEquals(1, picker.getSeqOfDay());
    }

    /** Train G1 of the server's timetable stops at 北京南, 南京南 and 上海虹桥. */
    @Test
    public void theStationPickersOfferTheTrainsStopsInOrder() throws Exception {
        // The server supplies the timetable for train G1.
        ServerTestSupport.start();
        LocationTransportEditActivity screen = transportForm();
        screen.findViewById(R.id.transport_add_train).performClick();
        EditText number = screen.findViewById(R.id.transport_way_text);
        // The number is typed while the field has focus and focus is then dropped, as a user
        // leaving the field does.
        number.requestFocus();
        number.setText("G1");
        number.clearFocus();
        // Waits up to 10 seconds, advancing the looper 100 ms at a time, until the arrival field
        // shows the last stop.
        long end = System.currentTimeMillis() + 10_000;
        while (!"上海虹桥".equals(text(screen, R.id.transport_arrival_station_text)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The form is filled with the train's first and last stops.
        assertEquals("北京南", text(screen, R.id.transport_arrival_station0_text));
        assertEquals("上海虹桥", text(screen, R.id.transport_arrival_station_text));

        TrainStationPickerDialog from = open(screen, R.id.transport_arrival_station0_text, TrainStationPickerDialog.class);
        // This wheel counts from 0, so 1 is the second stop.
        turn(from, R.id.location_picker, 1);
        from.findViewById(R.id.location_picker_finish).performClick();
        assertEquals("南京南", text(screen, R.id.transport_arrival_station0_text));

        TrainStationPickerDialog to = open(screen, R.id.transport_arrival_station_text, TrainStationPickerDialog.class);
        NumberPicker stations = to.findViewById(R.id.location_picker);
        // The arrival picker opens at value 0 with the last stop as its selection.
        assertEquals(0, stations.getValue());
        assertEquals("上海虹桥", to.getSelectedName());
        // Cancel closes the picker, leaving the arrival field unchanged.
        to.findViewById(R.id.location_picker_cancel).performClick();
        assertFalse(to.isShowing());
    }
}
