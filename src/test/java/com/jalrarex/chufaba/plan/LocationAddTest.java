package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.location.LocationListAddActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Adding places to a day of a plan from LocationListAddActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationAddTest {

    @After
    public void endAddMode() {
        LocationAddManager.getInstance().closeAddMode();
    }

    private static LocationListAddActivity openAdd(PlanDetailActivity detail) {
        detail.findViewById(R.id.action_location_add).performClick();
        idleFor(200);
        return open(LocationListAddActivity.class, started(detail, LocationListAddActivity.class).intent);
    }

    private static void search(LocationListAddActivity add, String text) {
        shadowOf(add).clickMenuItem(R.id.menu_item_search);
        EditText query = add.getSupportActionBar().getCustomView().findViewById(R.id.search_title_text);
        query.setText(text);
        idle();
    }

    @Test
    public void createsACustomPlaceAndAddsItToTheChosenDay() {
        // The place search of this screen is signed with the native secret: it runs offline here.
        online(false);
        Plan plan = plan("北京两日", "北京", "中国", new String[][]{{"故宫"}, {"天坛"}});
        LocationListAddActivity add = openAdd(openDetail(plan));
        search(add, "北海公园");
        assertTrue(add.findViewById(R.id.location_list_net_error_tip).isShown());
        add.findViewById(R.id.location_list_add_create_poi_tv).performClick();

        CustomPoi created = new CustomPoiService().findUserAdded(null).get(0);
        assertEquals("北海公园", created.name);
        assertEquals("北京", created.destination);
        clickText(root(add), "添加 北海公园");
        Dialog days = latestDialog();
        clickText(days.getWindow().getDecorView(), "DAY 2");

        assertEquals(Arrays.asList("0:故宫", "1:天坛", "1:北海公园"), storedPlaces(plan.id));
        Location added = new LocationService().queryAll(plan.id).get(2);
        assertEquals(created.uuid, added.custom_poi_uuid);
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("add_location_to_day", -1));
        assertEquals(add.getString(R.string.common_success_add_location), ShadowToast.getTextOfLatestToast());
    }
}
