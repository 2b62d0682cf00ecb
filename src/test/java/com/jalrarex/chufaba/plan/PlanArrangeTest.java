/*
 * Drives the plan screens under Robolectric to check how a plan's places get ordered. It covers
 * the arrange screen's per-city day counts and the arrangement it proposes, dragging a row onto
 * another day's header, removing a place in one day's editor, and the route ordering task. Most
 * tests store a plan through PlanTestSupport and open each screen from the intent the app itself
 * started. Results are handed back by hand with receiveResult, and the outcome is read from the
 * stored places as "day:name" strings. Steps that wait on server answers are polled with waitFor,
 * while local steps only need idle.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.LocationListEditActivity;
import com.jalrarex.chufaba.moudles.plan.PlanArrangeActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.task.RouteOptimizeTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ordering a plan: the arrangement the server proposes, and dragging places between days. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PlanArrangeTest {

    /**
     * Set up around each test so that requests the screens make here get answers.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void arrangesAnEmptyPlanOverEachCitysDaysAndAdoptsIt() {
        // Three days, no places and no date for two cities; the arrange screen starts from a split
        // of 2 and 1 days before the increases below.
        Plan plan = emptyPlan("京沪三日", 3, "北京", "上海");
        PlanDetailActivity detail = openDetail(plan);
        detail.findViewById(R.id.plan_detail_empty_arrange_layout).performClick();
        // started fails the test unless the next started-for-result intent targets the arrange
        // screen, and returns that intent so the screen is built exactly as the app asked.
        ShadowActivity.IntentForResult arrangeIntent = started(detail, PlanArrangeActivity.class);

        PlanArrangeActivity arrange = open(PlanArrangeActivity.class, arrangeIntent.intent);
        // The city rows arrive asynchronously, so polling for the second city keeps the day count
        // checks from reading an empty list.
        waitFor(() -> findText(root(arrange), "上海") != null);
        assertEquals("2天", dayCount(arrange, "北京"));
        assertEquals("1天", dayCount(arrange, "上海"));
        // 北京 gets three days for its four places, 上海 one more day for its two.
        dayButton(arrange, "北京", R.id.arrange_city_day_increase).performClick();
        idle();
        dayButton(arrange, "上海", R.id.arrange_city_day_increase).performClick();
        idle();
        assertEquals("3天", dayCount(arrange, "北京"));
        assertEquals("2天", dayCount(arrange, "上海"));

        // Starting the arrangement sends a request and starts the proposal screen only later, so
        // the next started intent is polled; the one-slot array lets the lambda hand it out.
        arrange.findViewById(R.id.plan_detail_arrange_start).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(arrange).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult proposal = started[0];
        assertEquals(PlanDetailActivity.class.getName(), proposal.intent.getComponent().getClassName());
        PlanDetailActivity proposed = open(PlanDetailActivity.class, proposal.intent);
        idle();
        // The chosen days sum to 3 + 2 = 5, so the proposal shows a fifth day header; header texts
        // end with a space.
        assertNotNull(findText(root(proposed), "DAY 5 "));
        assertNotNull(findText(root(proposed), "北京饭店"));
        // Adopting stores the proposal and finishes the proposal screen; its result is passed back
        // by hand below, since Robolectric does not deliver it.
        proposed.findViewById(R.id.plan_detail_arrange_adopt).performClick();
        assertTrue(proposed.isFinishing());

        // Days 0 to 2 hold the 北京 places and days 3 and 4 the 上海 ones, matching the 3 and 2 days
        // chosen above.
        assertEquals(Arrays.asList("0:故宫博物院", "0:天坛公园", "1:颐和园", "2:北京饭店", "3:外滩", "4:东方明珠"),
                storedPlaces(plan.id));
        assertEquals(5, new PlanService().getPlan(plan.id).duration);
        // The proposal's result code, fed to the arrange screen, makes it finish with RESULT_OK in
        // turn.
        shadowOf(arrange).receiveResult(proposal.intent, shadowOf(proposed).getResultCode(), null);
        assertTrue(arrange.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(arrange).getResultCode());
    }

    @Test
    public void draggingAPlaceOverTheNextDayHeaderMovesItThere() throws Exception {
        // Day 0 holds 故宫 then 景山, and day 1 holds 天坛.
        Plan plan = plan("北京两日", "北京", "中国", new String[][]{{"故宫", "景山"}, {"天坛"}});
        PlanDetailActivity detail = openDetail(plan);
        // The list is reached by climbing from a shown row to its first RecyclerView ancestor.
        View view = findText(root(detail), "景山");
        while (!(view instanceof RecyclerView)) view = (View) view.getParent();
        RecyclerView list = (RecyclerView) view;
        // The helper's callback is taken by reflection, so the drag is played without real touch
        // events.
        ItemTouchHelper.Callback callback = touchCallback(detail);
        RecyclerView.ViewHolder dragged = holderOf(list, "景山");
        // A long press lifts the row, it is moved over "DAY 2" and let go.
        callback.onMove(list, dragged, holderOf(list, "DAY 2 "));
        // clearView ends the drag, as releasing the finger would; the stored order is checked only
        // after it.
        callback.clearView(list, dragged);
        idle();

        // 景山 moves to day index 1 ahead of 天坛, because it was dropped on that day's header, above
        // the day's first row.
        assertEquals(Arrays.asList("0:故宫", "1:景山", "1:天坛"), storedPlaces(plan.id));
    }

    @Test
    public void editingADayRemovesAPlaceAndTheDetailFollows() {
        Plan plan = plan("北京两日", "北京", "中国", new String[][]{{"故宫", "景山"}, {"天坛", "北海"}});
        PlanDetailActivity detail = openDetail(plan);
        // The edit button sits in the header's row, so the search climbs from the header text
        // until a view holding that id is found.
        View day2 = findText(root(detail), "DAY 2 ");
        while (day2.findViewById(R.id.location_list_item_header_edit) == null) day2 = (View) day2.getParent();
        day2.findViewById(R.id.location_list_item_header_edit).performClick();
        ShadowActivity.IntentForResult toEdit = started(detail, LocationListEditActivity.class);
        // The day travels zero-based: DAY 2 is passed as 1.
        assertEquals(1, toEdit.intent.getIntExtra("add_location_to_day", -1));

        LocationListEditActivity edit = open(LocationListEditActivity.class, toEdit.intent);
        // The editor lists only the chosen day's places, so day 0's 故宫 must be absent.
        assertNotNull(findText(root(edit), "天坛"));
        assertNull(findText(root(edit), "故宫"));
        View row = findText(root(edit), "天坛");
        while (row.findViewById(R.id.id_remove) == null) row = (View) row.getParent();
        // The row's remove button writes to the store at once, before the editor is left.
        row.findViewById(R.id.id_remove).performClick();
        idle();
        assertNull(findText(root(edit), "天坛"));
        assertEquals(Arrays.asList("0:故宫", "0:景山", "1:北海"), storedPlaces(plan.id));

        // The home button finishes the editor; its result and data then go to the detail screen,
        // which reloads without 天坛.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        shadowOf(detail).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertNull(findText(root(detail), "天坛"));
        assertNotNull(findText(root(detail), "北海"));
    }

    @Test
    public void aRouteOfThreeDozenPlacesIsWalkedNearestFirst() {
        // Places 0.01 degrees apart along a meridian, stored out of order.
        List<IPlanDetailItem> places = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            Location place = new Location();
            // 7 and 36 share no factor, so i * 7 % 36 visits each of 0 to 35 once; latitudes cover
            // 39.00 to 39.35 in steps of 0.01 in scrambled order, e.g. i = 1, 2, 3 give 39.07,
            // 39.14, 39.21.
            place.latitude = 39 + (i * 7 % 36) * 0.01;
            place.longitude = 116.4;
            places.add(place);
        }
        List<IPlanDetailItem> route = new ArrayList<>();
        // The direct executor runs the AsyncTask's background work on the test thread; idle then
        // lets the result posted to the main looper reach the callback that fills route.
        new RouteOptimizeTask(places, route::addAll).executeOnExecutor(Runnable::run);
        idle();

        assertEquals(36, route.size());
        // Each neighbour pair differing by exactly 0.01 means every next stop is the adjacent
        // point on the line; 1e-9 absorbs floating point error from the multiplications.
        for (int i = 1; i < route.size(); i++) {
            assertEquals(0.01, Math.abs(((Location) route.get(i)).latitude - ((Location) route.get(i - 1)).latitude), 1e-9);
        }
    }

    /**
     * Reads a city's day label, e.g. "2天".
     */
    private static String dayCount(PlanArrangeActivity arrange, String city) {
        return ((android.widget.TextView) dayButton(arrange, city, R.id.arrange_city_day_count)).getText().toString();
    }

    /**
     * A city row's count and buttons are looked up under the parent of the first shown view
     * carrying the city name.
     */
    private static View dayButton(PlanArrangeActivity arrange, String city, int id) {
        return ((View) findText(root(arrange), city).getParent()).findViewById(id);
    }

    /**
     * Climbs from the text to the list's direct child, the only view that has a view holder.
     */
    private static RecyclerView.ViewHolder holderOf(RecyclerView list, String text) {
        View view = findText(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return list.getChildViewHolder(view);
    }

    /**
     * Reads the activity's private touchHelper field, then ItemTouchHelper's mCallback field from
     * it; renaming either field breaks this lookup.
     */
    private static ItemTouchHelper.Callback touchCallback(PlanDetailActivity detail) throws Exception {
        Field helper = PlanDetailActivity.class.getDeclaredField("touchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper.get(detail));
    }
}
