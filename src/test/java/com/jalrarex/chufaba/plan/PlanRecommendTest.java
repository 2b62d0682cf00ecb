/*
 * Checks the recommendation screens reached from a plan. PlanRecommendActivity lists routes and
 * themes of the plan's city and copies a route into a chosen day. LocationRecommendActivity shows
 * its offline tip, switches tabs and passes the chosen day on to its caller. Both screens turn on
 * add mode in the shared LocationAddManager singleton. endAddMode switches it off after each test
 * and clears the user the first test signs in.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.LocationRecommendActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanRecommendActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Recommendations for a plan: routes and themes of its cities, copied into it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PlanRecommendTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void endAddMode() {
        // Without this, add mode and the signed-in user would carry into later tests.
        LocationAddManager.getInstance().closeAddMode();
        ChufabaApplication.setUser(null);
    }

    @Test
    public void aRecommendedRouteOfThePlanCityIsCopiedIntoThePlan() {
        Plan plan = emptyPlan("北京周末", 2, "北京");
        PlanDetailActivity detail = openDetail(plan);
        detail.findViewById(R.id.plan_detail_empty_recommend_layout).performClick();
        PlanRecommendActivity recommend = open(PlanRecommendActivity.class, started(detail, PlanRecommendActivity.class).intent);
        // Opening recommendations for a plan switches add mode on.
        assertTrue(LocationAddManager.getInstance().getLocationAddMode());
        waitFor(() -> findText(root(recommend), "北京的皇家园林") != null);
        // Only routes of the plan's city are listed.
        assertNull(findText(root(recommend), "上海一日漫步"));

        clickRow(root(recommend), "北京经典三日游");
        RoutesDetailActivity route = open(RoutesDetailActivity.class, shadowOf(recommend).getNextStartedActivity());
        // The wait is limited to the header title view, so the same name in another view does not
        // end it early.
        waitFor(() -> findText(root(route), "北京经典三日游", R.id.recommend_route_detail_header_title) != null);
        // Copying needs a signed-in user.
        User me = new User();
        me.main_account = 1;
        me.name = "小王";
        ChufabaApplication.setUser(me);
        route.getSupportActionBar().getCustomView().findViewById(R.id.action_title_menu_copy).performClick();
        // The copy dialog lists the plan's days; DAY 2 puts the route in at zero-based day 1.
        clickText(latestDialog().getWindow().getDecorView(), "DAY 2");

        // The route's three places take days 1 to 3, one each, so the plan grows from 2 to 1 + 3 =
        // 4 days.
        assertEquals(Arrays.asList("1:故宫博物院", "2:天坛公园", "3:颐和园"), storedPlaces(plan.id));
        assertEquals(4, new PlanService().getPlan(plan.id).duration);
        Intent back = shadowOf(route).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), back.getComponent().getClassName());
        // The detail screen is reopened at the day the places went to.
        assertEquals(1, back.getIntExtra("add_location_to_day", -1));
    }

    @Test
    public void recommendedRoutesSwitchTabsAndPassTheChosenDayBack() {
        Plan plan = emptyPlan("北京周末", 2, "北京");
        // Offline before opening, so the screen shows its network error tip.
        online(false);
        Intent intent = new Intent(context(), LocationRecommendActivity.class).putExtra("plan_id", plan.id.intValue());
        LocationRecommendActivity recommend = open(LocationRecommendActivity.class, intent);
        idle();
        assertTrue(recommend.findViewById(R.id.location_recommend_net_error_tip_tv).isShown());
        assertTrue(LocationAddManager.getInstance().getLocationAddMode());

        ViewPager pager = recommend.findViewById(R.id.location_recommend_view_pager);
        recommend.findViewById(R.id.recommend_themes_layout).performClick();
        idle();
        // Themes is the pager's second page, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(recommend.findViewById(R.id.recommend_themes_shade).isShown());

        // A route opened from here reports the day its places went to.
        Intent route = new Intent(recommend, PlanDetailActivity.class);
        recommend.startActivityForResult(route, 1);
        // A result carrying the day makes the screen finish and pass that same day on to its own
        // caller.
        shadowOf(recommend).receiveResult(route, Activity.RESULT_OK, new Intent().putExtra("add_location_to_day", 1));
        assertTrue(recommend.isFinishing());
        assertEquals(1, shadowOf(recommend).getResultIntent().getIntExtra("add_location_to_day", -1));
    }
}
