package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ChoosePackageActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Step 2 of the request: the travel time, as a day count when the dates are not known yet. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private CalendarActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putExtra("destination_bean", destinations("1", "北京"));
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void dayCountGoesOnToThePackages() {
        CalendarActivity activity = open();
        tap(activity.findViewById(R.id.unknown_time_layout));
        LinearLayout menu = activity.findViewById(R.id.time_menu_layout);
        assertEquals("已选 7 天", ((TextView) activity.findViewById(R.id.hint_text)).getText().toString());
        tap(findText(menu, "5天"));
        tap(activity.findViewById(R.id.next_step_text));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), next.getComponent().getClassName());
        DestinationBean bean = (DestinationBean) next.getSerializableExtra("destinationInfo");
        assertEquals("5", bean.dayCount);
        assertEquals("北京", bean.data.get(0).place_name_cn);
    }

    @Test
    public void noTimeIsRefused() {
        CalendarActivity activity = open();
        tap(activity.findViewById(R.id.next_step_text));
        assertEquals("请选择出行时间", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Unchecking the unknown-time box takes the day count back.
        tap(activity.findViewById(R.id.unknown_time_layout));
        tap(activity.findViewById(R.id.unknown_time_layout));
        tap(activity.findViewById(R.id.next_step_text));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
