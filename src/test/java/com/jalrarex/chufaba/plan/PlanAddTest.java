/*
 * Robolectric tests of creating a plan, with the server rule active. PlanAddActivity lists
 * destinations from the server; openAdd waits until 日本 shows. Its next-step button starts
 * PlanSettingActivity with the picked title, and that screen's result is handed back to
 * PlanAddActivity, which then finishes with EXTRA_HAS_NEW_PLAN. The tests cover the full path from
 * HomeActivity through storage to display, the settings' checks on an empty name and an empty day
 * count, keeping a typed name when stepping back, and loading destinations after going back
 * online.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanSettingActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


/** Creating a plan: destinations picked on PlanAddActivity, name and days on PlanSettingActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlanAddTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private PlanAddActivity openAdd() {
        // As BaseActivity.wantCreateNewPlanAfterLogin opens it.
        return openAdd(new Intent(context(), PlanAddActivity.class));
    }

    private static PlanAddActivity openAdd(Intent intent) {
        PlanAddActivity add = open(PlanAddActivity.class, intent);
        // Every test waits here, because the destination list fills from the server after the
        // screen opens.
        waitFor(() -> findText(root(add), "日本") != null);
        return add;
    }

    /**
     * Clicks next and returns the intent started for PlanSettingActivity. Tests both open that
     * intent and pass it back to receiveResult.
     */
    private Intent nextStep(PlanAddActivity add) {
        add.findViewById(R.id.plan_add_result_next_layout).performClick();
        return started(add, PlanSettingActivity.class).intent;
    }

    @Test
    public void createsPlanWithSearchedDestinationNameAndDaysAndShowsIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.plan_create_layout).performClick();
        ShadowActivity.IntentForResult toAdd = started(home, PlanAddActivity.class);
        PlanAddActivity add = openAdd(toAdd.intent);
        // The destination is looked up by a keyword typed into the search box of the action bar.
        shadowOf(add).clickMenuItem(R.id.menu_item_search);
        ((EditText) add.getSupportActionBar().getCustomView().findViewById(R.id.search_title_text)).setText("东京");
        // Matching only in the search row's name view picks the result for 东京, which shows as
        // Tokyo.
        waitFor(() -> findText(root(add), "Tokyo", R.id.plan_destination_search_item_name) != null);
        clickText(root(add), "Tokyo", R.id.plan_destination_search_item_name);
        Intent settingIntent = nextStep(add);
        // The title passed on is 东京, even though the row shows Tokyo.
        assertEquals("东京", settingIntent.getStringExtra("plan_add_title"));

        PlanSettingActivity setting = open(PlanSettingActivity.class, settingIntent);
        EditText name = setting.findViewById(R.id.plan_activity_setting_name);
        // The default plan name is the title followed by 之旅.
        assertEquals("东京之旅", name.getText().toString());
        // With a title and no day count the day picker opens by itself.
        Dialog days = latestDialog();
        // Turning the picker to 5 gives the duration 5 checked below.
        spin((NumberPicker) days.findViewById(R.id.day_num_picker), 5);
        days.findViewById(R.id.date_picker_finish).performClick();
        name.setText("东京赏樱");
        setting.findViewById(R.id.plan_activity_finish).performClick();
        assertTrue(setting.isFinishing());

        shadowOf(add).receiveResult(settingIntent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        // Receiving the settings' result closes the add screen with RESULT_OK and the new-plan
        // flag.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra(PlanAddActivity.EXTRA_HAS_NEW_PLAN, false));

        Plan plan = new PlanService().getLastPlan();
        assertEquals("东京赏樱", plan.title);
        // The plan is stored under uid 0, the same id another test lists with getPlans(0).
        assertEquals(0, plan.uid);
        assertEquals(5, plan.duration);
        List<PlanDestination> destinations = new PlanDestinationService().getPlanDestinationList(plan.id);
        assertEquals(1, destinations.size());
        assertEquals("东京", destinations.get(0).name);
        // The stored destination keeps the country 日本 alongside the city.
        assertTrue(destinations.get(0).destinations.contains("日本"));

        shadowOf(home).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Given the add screen's result, home opens PlanDetailActivity for the new plan.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), opened.getComponent().getClassName());
        PlanDetailActivity detail = open(PlanDetailActivity.class, opened);
        assertNotNull(findText(root(detail), "东京赏樱"));
        // Opens the user page, where the plan list must now include the new plan.
        home.findViewById(R.id.home_bar_user).performClick();
        idle();
        // The plan list of the user's page.
        assertNotNull(findText(root(home), "东京赏樱"));
    }

    @Test
    public void settingsRefuseAnEmptyNameAndAnEmptyDayCount() {
        // A day count of 0 and no name. The first toast is about the name, so the name is checked
        // before the day count.
        Intent intent = new Intent(context(), PlanSettingActivity.class).putExtra("plan_result_day", 0);
        PlanSettingActivity setting = open(PlanSettingActivity.class, intent);
        setting.findViewById(R.id.plan_activity_finish).performClick();
        assertEquals("计划名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());

        ((EditText) setting.findViewById(R.id.plan_activity_setting_name)).setText("周末");
        ((TextView) setting.findViewById(R.id.plan_activity_setting_day_num)).setText("");
        setting.findViewById(R.id.plan_activity_finish).performClick();
        // With a name now set and the day text emptied, the day-count check refuses, and the
        // screen stays open.
        assertEquals("旅行天数不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void stepBackKeepsTheTypedNameForManyDestinations() {
        PlanAddActivity add = openAdd();
        // Picks destinations from three tabs. Under 国内, 上海 is first picked in the country column
        // and then as a city.
        clickText(root(add), "日本");
        clickText(root(add), "东京", R.id.plan_search_item_name);
        clickText(root(add), "法国");
        clickText(root(add), "巴黎", R.id.plan_search_item_name);
        clickText(root(add), "国内");
        clickText(root(add), "上海", R.id.plan_search_country_item_name);
        clickText(root(add), "上海", R.id.plan_search_item_name);
        Intent first = nextStep(add);
        PlanSettingActivity setting = open(PlanSettingActivity.class, first);
        ((EditText) setting.findViewById(R.id.plan_activity_setting_name)).setText("关西东京");
        setting.onBackPressed();
        // Going back from settings finishes with result code 1000, not RESULT_OK.
        assertEquals(1000, shadowOf(setting).getResultCode());
        shadowOf(add).receiveResult(first, 1000, shadowOf(setting).getResultIntent());
        // Code 1000 counts as a step back, so the add screen stays open.
        assertFalse(add.isFinishing());

        Intent second = nextStep(add);
        // The next step passes the name typed before going back, instead of a title built from the
        // destinations.
        assertEquals("关西东京", second.getStringExtra("plan_add_title"));
        // Going back stored no plan under that name.
        for (Plan plan : new PlanService().getPlans(0)) assertNotEquals("关西东京", plan.title);
    }

    @Test
    public void offlineTheDestinationsLoadOnATapOnceBackOnline() {
        online(false);
        PlanAddActivity add = open(PlanAddActivity.class, new Intent(context(), PlanAddActivity.class));
        idle();
        TextView tip = add.findViewById(R.id.plan_add_net_error_tip);
        // Offline, the error tip shows and no destination is listed.
        assertTrue(tip.isShown());
        assertNull(findText(root(add), "日本"));

        online(true);
        // Tapping the tip retries the load, and it now succeeds because the connection is back.
        tip.performClick();
        waitFor(() -> findText(root(add), "日本") != null);
        assertFalse(tip.isShown());
    }
}
