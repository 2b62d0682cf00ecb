package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.location.LocationRecommendActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanRecommendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Recommendations for a plan. Their lists come through requests signed with the native secret,
 * which can't be made here, so these screens are opened offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PlanRecommendTest {

    @After
    public void endAddMode() {
        LocationAddManager.getInstance().closeAddMode();
    }

    @Test
    public void recommendedPlansOpenInAddModeAndOfferARetryOffline() {
        Plan plan = emptyPlan("北京周末", 2, "北京");
        PlanDetailActivity detail = openDetail(plan);
        detail.findViewById(R.id.plan_detail_empty_recommend_layout).performClick();
        ShadowActivity.IntentForResult toRecommend = started(detail, PlanRecommendActivity.class);
        assertEquals(plan.id.intValue(), toRecommend.intent.getIntExtra("plan_id", 0));

        online(false);
        ActivityController<PlanRecommendActivity> controller =
                Robolectric.buildActivity(PlanRecommendActivity.class, toRecommend.intent).setup();
        PlanRecommendActivity recommend = controller.get();
        assertTrue(recommend.findViewById(R.id.plan_detail_net_error_tip).isShown());
        assertFalse(recommend.findViewById(R.id.plan_detail_progressbar).isShown());
        assertTrue(LocationAddManager.getInstance().getLocationAddMode());
        ViewGroup content = recommend.findViewById(android.R.id.content);
        TextView bottomBar = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(bottomBar.isShown());
        assertEquals(recommend.getString(R.string.location_add_result_hint), bottomBar.getHint().toString());

        recommend.findViewById(R.id.plan_detail_net_error_tip).performClick();
        assertTrue(recommend.findViewById(R.id.plan_detail_net_error_tip).isShown());
        controller.pause().stop().destroy();
        assertFalse(LocationAddManager.getInstance().getLocationAddMode());
    }

    @Test
    public void recommendedRoutesSwitchTabsAndPassTheChosenDayBack() {
        Plan plan = emptyPlan("北京周末", 2, "北京");
        online(false);
        Intent intent = new Intent(context(), LocationRecommendActivity.class).putExtra("plan_id", plan.id.intValue());
        LocationRecommendActivity recommend = open(LocationRecommendActivity.class, intent);
        idle();
        assertTrue(recommend.findViewById(R.id.location_recommend_net_error_tip_tv).isShown());
        assertTrue(LocationAddManager.getInstance().getLocationAddMode());

        ViewPager pager = recommend.findViewById(R.id.location_recommend_view_pager);
        recommend.findViewById(R.id.recommend_themes_layout).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(recommend.findViewById(R.id.recommend_themes_shade).isShown());

        // A route opened from here reports the day its places went to.
        Intent route = new Intent(recommend, PlanDetailActivity.class);
        recommend.startActivityForResult(route, 1);
        shadowOf(recommend).receiveResult(route, Activity.RESULT_OK, new Intent().putExtra("add_location_to_day", 1));
        assertTrue(recommend.isFinishing());
        assertEquals(1, shadowOf(recommend).getResultIntent().getIntExtra("add_location_to_day", -1));
    }
}
