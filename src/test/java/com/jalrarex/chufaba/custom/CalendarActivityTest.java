/*
 * Drives CalendarActivity with a one-place destination pick and checks what it hands on to
 * ChoosePackageActivity in the "destinationInfo" extra. Each test opens the screen through open(),
 * taps views with the CustomTestSupport helpers, then reads the hint text, the next started intent
 * or the latest toast. The travel time comes either from the unknown-time box, with its day menu
 * and a list dialog for other counts, or from two tapped calendar days. The Screens rule points
 * the app at the StubServer and destroys the opened screens after each test.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ChoosePackageActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.view.SingleChooseDialog;

import com.squareup.timessquare.CalendarCellView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Step 2 of the request: the travel time, as a day count when the dates are not known yet. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * JUnit needs the rule to be public; it sets the server before each test and closes the
     * screens started through start() afterwards.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * Builds the intent the way the destination screen hands it on, with one place under
     * "destination_bean", then idles the main looper so posted work settles before any tap.
     */
    private CalendarActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putExtra("destination_bean", destinations("1", "北京"));
        CalendarActivity activity = start(CalendarActivity.class, intent);
        idle();
        return activity;
    }

    @Test
    public void dayCountGoesOnToThePackages() {
        CalendarActivity activity = open();
        tap(activity.findViewById(R.id.unknown_time_layout));
        LinearLayout menu = activity.findViewById(R.id.time_menu_layout);
        // Checking the unknown-time box already selects seven days before any menu item is tapped,
        // so the hint reads 7 at this point.
        assertEquals("已选 7 天", ((TextView) activity.findViewById(R.id.hint_text)).getText().toString());
        // Picking 5 in the menu replaces the default 7, and the extra later carries it as the
        // string "5".
        tap(findText(menu, "5天"));
        tap(activity.findViewById(R.id.next_step_text));

        // getNextStartedActivity consumes the queued intent, so each test reads it once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), next.getComponent().getClassName());
        DestinationBean bean = (DestinationBean) next.getSerializableExtra("destinationInfo");
        assertEquals("5", bean.dayCount);
        // The place chosen upstream travels on in the same serialised bean, next to the day count.
        assertEquals("北京", bean.data.get(0).place_name_cn);
    }

    @Test
    public void otherDayCountIsPickedFromTheList() {
        CalendarActivity activity = open();
        tap(activity.findViewById(R.id.unknown_time_layout));
        // The "..." item opens SingleChooseDialog for counts that the menu does not list.
        tap(findText(activity.findViewById(R.id.time_menu_layout), "..."));
        SingleChooseDialog dialog = (SingleChooseDialog) ShadowDialog.getLatestDialog();
        TextView two = findText(dialog.getWindow().getDecorView(), "2天");
        // tapRow climbs from the text to its list row and reports an item click, so the list's
        // item listener sees the choice as it would for a real tap.
        tapRow((AbsListView) two.getParent(), two);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("已选 2 天", ((TextView) activity.findViewById(R.id.hint_text)).getText().toString());
        // A count chosen in the dialog is also shown as the selected menu item, here "2天".
        assertTrue(findText(activity.findViewById(R.id.time_menu_layout), "2天").isSelected());
    }

    @Test
    public void datesGoOnToThePackages() {
        CalendarActivity activity = open();
        List<CalendarCellView> days = new ArrayList<>();
        // Collects the tappable cells of the shown month in layout order, so index 0 and index 2
        // are two days apart.
        collectSelectableDays(activity.findViewById(R.id.calendar_view), days);
        tap(days.get(0));
        // Tapping the first and the third cell makes a range; the hint counts both ends, so 1 to 3
        // gives 3 days.
        tap(days.get(2));
        assertEquals("已选 3 天", ((TextView) activity.findViewById(R.id.hint_text)).getText().toString());
        tap(activity.findViewById(R.id.next_step_text));

        Intent next = shadowOf(activity).getNextStartedActivity();
        DestinationBean bean = (DestinationBean) next.getSerializableExtra("destinationInfo");
        assertEquals(3, bean.dateBean.getDaysBetween());
        // With dates picked, the day count stays null and only dateBean carries the time.
        assertNull(bean.dayCount);
    }

    /**
     * Depth-first walk over the calendar's views; cells that the calendar marks unselectable, that
     * belong to a neighbouring month or that are hidden are skipped, so every collected cell can
     * be tapped.
     */
    private static void collectSelectableDays(View view, List<CalendarCellView> days) {
        if (view instanceof CalendarCellView) {
            CalendarCellView day = (CalendarCellView) view;
            if (day.isSelectable() && day.isCurrentMonth() && day.isShown()) days.add(day);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSelectableDays(((ViewGroup) view).getChildAt(i), days);
            }
        }
    }

    @Test
    public void noTimeIsRefused() {
        CalendarActivity activity = open();
        // With no time chosen, next is refused with a toast and no screen starts.
        tap(activity.findViewById(R.id.next_step_text));
        assertEquals("请选择出行时间", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Unchecking the unknown-time box takes the day count back.
        tap(activity.findViewById(R.id.unknown_time_layout));
        // The second tap unchecks the box; the refusal must hold again, so the default seven days
        // do not linger.
        tap(activity.findViewById(R.id.unknown_time_layout));
        tap(activity.findViewById(R.id.next_step_text));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
