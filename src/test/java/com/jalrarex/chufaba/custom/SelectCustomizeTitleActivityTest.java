/*
 * Tests the charter-bus request screen. A test picks a theme, raises the traveller counts, ticks a
 * booking, types a note and picks a start city on a second screen, then checks the RequirementBean
 * handed to the submit screen. The start-city round trip is run by hand: the intent started for a
 * result launches ChooseLocateCityActivity, a row is tapped there, and its result code and intent
 * are fed back through receiveResult. Traveller counts are also checked against text that is not a
 * number and against the upper bound.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.ChooseLocateCityActivity;
import com.jalrarex.chufaba.moudles.custom.activity.CustomizeRequirementSubmitActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectCustomizeTitleActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The charter-bus request: theme, travellers, start city, bookings and notes. */
@RunWith(RobolectricTestRunner.class)
public class SelectCustomizeTitleActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /** As the mode screen opens it after the charter bus was chosen. */
    private SelectCustomizeTitleActivity open() {
        DestinationBean bean = destinations("3", "东京");
        bean.dayCount = "5";
        bean.setItemCustomizeType(bean.ITEM_CUSTOMIZE_PACK_BUS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCustomizeTitleActivity.class)
                .putExtra("destinationBean", bean);
        SelectCustomizeTitleActivity activity = start(SelectCustomizeTitleActivity.class, intent);
        // Waiting for a theme name makes sure the theme grid is filled before any test taps it.
        waitForText(activity, "朋友约伴");
        return activity;
    }

    @Test
    public void requirementGoesOnToTheSubmit() {
        SelectCustomizeTitleActivity activity = open();
        // The theme is picked first; without it, next stays disabled, as nextWaitsForATheme shows.
        tapRow(activity.findViewById(R.id.select_customize_title_grid_view), findText(activity.getWindow().getDecorView(), "朋友约伴"));
        // Each increase button is tapped once; the asserts below expect 2 adults and 1 child after
        // these taps.
        tap(activity.findViewById(R.id.select_customize_title_adult_increase_iv));
        tap(activity.findViewById(R.id.select_customize_title_child_increase_iv));
        // The booking is ticked through the parent of its label, which is the item view.
        tap((View) findText(activity.findViewById(R.id.select_customize_title_booking_grid_view), "机票").getParent());
        type(activity.findViewById(R.id.select_customize_title_edit_text), "想住海边");

        tap(activity.findViewById(R.id.select_customize_title_start_city_tv));
        ShadowActivity.IntentForResult cityRequest = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records started activities instead of running them, so the test starts the
        // city screen itself from the captured request intent.
        ChooseLocateCityActivity cities = start(ChooseLocateCityActivity.class, cityRequest.intent);
        tapRow(null, waitForRowText(cities, "上海"));
        // receiveResult delivers the city screen's result code and intent to this activity's
        // result handling, for the request the intent identifies.
        shadowOf(activity).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        idle();

        tap(activity.findViewById(R.id.choose_customize_title_next_ll));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomizeRequirementSubmitActivity.class.getName(), next.getComponent().getClassName());
        DestinationBean.RequirementBean requirement = ((DestinationBean) next.getSerializableExtra("destinationBean")).requirementBean;
        // custom_type is expected to be "2" for this charter-bus request.
        assertEquals("2", requirement.custom_type);
        assertEquals("朋友约伴", requirement.custom_title);
        assertEquals("2", requirement.adult_num);
        assertEquals("1", requirement.children_num);
        assertEquals("上海", requirement.start_city);
        assertEquals("想住海边", requirement.destine_mark);
        // Booking holds codes, not labels. With 机票 ticked, the list must be exactly 1 and 2 in
        // that order.
        assertEquals(Arrays.asList("1", "2"), requirement.booking);
    }

    @Test
    public void nextWaitsForATheme() {
        SelectCustomizeTitleActivity activity = open();
        // Next is disabled until a theme is tapped.
        assertFalse(activity.findViewById(R.id.choose_customize_title_next_ll).isEnabled());
    }

    @Test
    public void badTravellerCountIsRefused() {
        SelectCustomizeTitleActivity activity = open();
        tapRow(activity.findViewById(R.id.select_customize_title_grid_view), findText(activity.getWindow().getDecorView(), "家庭出游"));
        EditText adults = activity.findViewById(R.id.select_customize_title_adult_count_tv);
        // Text with a non-digit in it is refused only when next is tapped, with a toast and no
        // screen started.
        type(adults, "2个");
        tap(activity.findViewById(R.id.choose_customize_title_next_ll));
        assertEquals("人数格式不对，请重新填写", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // At 999 the count is capped: a further increase is refused with a toast, and the field
        // stays at 999.
        type(adults, "999");
        tap(activity.findViewById(R.id.select_customize_title_adult_increase_iv));
        assertEquals("不能再加了~", toast());
        assertEquals("999", adults.getText().toString());
    }
}
