/*
 * Robolectric tests of the screen that adds places to a day of a plan, run against the server the
 * ServerTestSupport rule provides. Each UI test stores a plan, opens its detail with openDetail,
 * and opens LocationListAddActivity through openAdd. Rows are ticked with check, either in the
 * list of places or in the search list that search fills. The day picked in the closing dialog
 * decides where the places land, which storedPlaces and LocationService read back. The last test
 * calls PoiRequests directly, with no screen.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.LocationListVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.location.LocationListAddActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding places to a day of a plan from LocationListAddActivity, with the places the server finds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationAddTest {

    /**
     * The place names and poi ids the tests wait for and assert come from requests answered while
     * this rule is active.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void endAddMode() {
        // LocationAddManager is reached through getInstance, so an add mode left open would carry
        // into the next test in the same process.
        LocationAddManager.getInstance().closeAddMode();
        // Removes the device position the first test sets, so other tests do not start near it.
        System.clearProperty("chufaba.location");
    }

    /**
     * Clicks the detail's add action and runs the looper for 200 so the start request is recorded.
     * It then opens the activity from the intent that started(detail, ...) returns.
     */
    private static LocationListAddActivity openAdd(PlanDetailActivity detail) {
        detail.findViewById(R.id.action_location_add).performClick();
        idleFor(200);
        return open(LocationListAddActivity.class, started(detail, LocationListAddActivity.class).intent);
    }

    /**
     * Opens the search item of the menu and types into the field of the action bar's custom view.
     * The idle call lets the text change be handled before the caller waits for results.
     */
    private static void search(LocationListAddActivity add, String text) {
        shadowOf(add).clickMenuItem(R.id.menu_item_search);
        EditText query = add.getSupportActionBar().getCustomView().findViewById(R.id.search_title_text);
        query.setText(text);
        idle();
    }

    /** Ticks the check box of the list row that shows the name. */
    private static void check(View list, String name) {
        View row = findText(list, name);
        if (row == null) throw new AssertionError("no row " + name + " in " + shownTexts(list));
        while (row.findViewById(R.id.location_search_item_check_layout) == null) row = (View) row.getParent();
        row.findViewById(R.id.location_search_item_check_layout).performClick();
        idle();
    }

    @Test
    public void addsTheNearestAndASearchedPlaceToTheChosenDay() {
        // The device stands by the Summer Palace, far from the city's top sights.
        System.setProperty("chufaba.location", "39.99,116.28,北京市");
        Plan plan = plan("北京两日", "北京", "中国", new String[][]{{"故宫"}, {"天坛"}});
        LocationListAddActivity add = openAdd(openDetail(plan));
        View places = add.findViewById(R.id.location_list_add_list_view);
        waitFor(() -> findText(places, "颐和园") != null);
        List<String> hot = shownTexts(places);
        // Before any sorting the list shows 故宫博物院, then 天坛公园, then 颐和园. The message prints the
        // shown texts when the order differs.
        assertTrue(hot.toString(), hot.indexOf("故宫博物院") < hot.indexOf("天坛公园") && hot.indexOf("天坛公园") < hot.indexOf("颐和园"));

        add.findViewById(R.id.filter_result_layout).performClick();
        idleFor(500);
        // Picks the sort 距离最近 in the filter. 颐和园 sits at the device position 39.99,116.28, so it
        // must move to the top.
        clickText(root(add), "距离最近");
        waitFor(() -> shownTexts(places).indexOf("颐和园") == 0);
        check(places, "颐和园");

        search(add, "天坛");
        View found = add.findViewById(R.id.location_search_list_view);
        waitFor(() -> findText(found, "天坛公园") != null);
        // The search list holds only matches for 天坛. 颐和园, ticked in the other list, is absent
        // here, yet it stays selected, as the add button's label shows.
        assertNull(findText(found, "颐和园"));
        check(found, "天坛公园");

        // The label names every ticked place, here 颐和园 then 天坛公园 in the order they were ticked.
        clickText(root(add), "添加 颐和园、天坛公园");
        // Picking DAY 2 stores into the day with index 1, because storedPlaces counts days from 0.
        clickText(latestDialog().getWindow().getDecorView(), "DAY 2");

        // Entries read "day:name". The two new places follow 天坛, the existing place of day 2, in
        // the order they were ticked.
        assertEquals(Arrays.asList("0:故宫", "1:天坛", "1:颐和园", "1:天坛公园"), storedPlaces(plan.id));
        List<Location> stored = new LocationService().queryAll(plan.id);
        // The stored rows keep the server's poi ids: 103 for 颐和园 and 102 for 天坛公园.
        assertEquals(103, stored.get(2).poi_id);
        assertEquals(102, stored.get(3).poi_id);
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), back.getComponent().getClassName());
        // The screen returns to PlanDetailActivity with add_location_to_day set to the zero-based
        // day chosen.
        assertEquals(1, back.getIntExtra("add_location_to_day", -1));
    }

    @Test
    public void createsACustomPlaceTheSearchDoesNotFindAndAddsItToTheChosenDay() {
        Plan plan = plan("北京两日", "北京", "中国", new String[][]{{"故宫"}, {"天坛"}});
        LocationListAddActivity add = openAdd(openDetail(plan));
        View found = add.findViewById(R.id.location_search_list_view);
        // Typed on from "北": the rows of the city go once the server answers the whole name with none.
        search(add, "北");
        waitFor(() -> !shownTexts(found).isEmpty());
        // The full name 北海公园 has no match on the server, so the wait below ends when the list
        // empties.
        search(add, "北海公园");
        waitFor(() -> shownTexts(found).isEmpty());
        // An empty answer is not a network error, so the error tip stays hidden.
        assertFalse(add.findViewById(R.id.location_list_net_error_tip).isShown());
        // The created place takes the typed search text as its name and the plan's destination 北京,
        // as the asserts below show.
        add.findViewById(R.id.location_list_add_create_poi_tv).performClick();
        idle();

        CustomPoi created = new CustomPoiService().findUserAdded(null).get(0);
        assertEquals("北海公园", created.name);
        assertEquals("北京", created.destination);
        clickText(root(add), "添加 北海公园");
        clickText(latestDialog().getWindow().getDecorView(), "DAY 2");

        assertEquals(Arrays.asList("0:故宫", "1:天坛", "1:北海公园"), storedPlaces(plan.id));
        // The stored location points to the custom place by its uuid, not by a poi id.
        assertEquals(created.uuid, new LocationService().queryAll(plan.id).get(2).custom_poi_uuid);
    }

    @Test
    public void aKeywordSearchWithoutADestinationIsSentAndAnswered() {
        List<String> found = new ArrayList<>();
        // Passes null for both destination arguments to check that the request still goes out and
        // the answer parses. onSuccess records each name and then "answered"; onFailure records
        // the status, so the list stays empty only until some answer arrives.
        PoiRequests.searchPoisByKeyword(context(), null, null, "天坛", new ResultCallback<LocationListVO>() {
            @Override
            public void onSuccess(int statusCode, LocationListVO result) {
                for (LocationVO vo : result.locationVOList) found.add(vo.location.name);
                found.add("answered");
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                found.add("failed " + statusCode);
            }
        });

        waitFor(() -> !found.isEmpty());
        // Expecting exactly 天坛公园 followed by "answered" rules out both a failure and any extra
        // result.
        assertEquals(Arrays.asList("天坛公园", "answered"), found);
    }
}
