/*
 * Tests the first request step. Places are picked from the hot-place pages or from a search
 * screen, and the next step starts CalendarActivity with a DestinationBean under the key
 * destination_bean. Picks toggle: a tap on a place's root layout adds the place and a second tap
 * removes it. Next is disabled before any pick, after a pick is undone, and after a preset place
 * is removed. A designer flow is opened with a designerId and a SynCity of preset places. The last
 * test hands a hand-built area straight to a SelectDestinationFragment page.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.PlaceSearchActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.fragment.SelectDestinationFragment;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationInfoListBean;
import com.jalrarex.chufaba.moudles.custom.model.SynCity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Step 1 of the request: the destinations, picked from the hot places or found by search. */
@RunWith(RobolectricTestRunner.class)
public class SelectDestinationActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * No extras are passed, so this is the flow without a designer.
     */
    private SelectDestinationActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectDestinationActivity.class);
        return start(SelectDestinationActivity.class, intent);
    }

    @Test
    public void hotPlaceGoesOnToTheDates() {
        SelectDestinationActivity activity = open();
        TextView next = activity.findViewById(R.id.next_step_text);
        // Next is disabled before any pick.
        assertFalse(next.isEnabled());

        // The tap goes to the select_city_root_layout around the name, which is found by climbing
        // from the text.
        tap(ancestor(waitForText(activity, "北京"), R.id.select_city_root_layout));
        // The count line in choose_destination_layout, a field the activity exposes, must report
        // one pick.
        assertEquals("已选 1 个目的地", ((TextView) activity.choose_destination_layout.findViewById(R.id.desc_text)).getText().toString());
        tap(next);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        // The key here is destination_bean with an underscore, unlike the key destinationBean used
        // by the later steps.
        DestinationBean bean = (DestinationBean) intent.getSerializableExtra("destination_bean");
        assertEquals(1, bean.data.size());
        assertEquals("北京", bean.data.get(0).place_name_cn);
    }

    @Test
    public void unpickedPlaceIsNotHandedOn() {
        SelectDestinationActivity activity = open();
        TextView beijing = waitForText(activity, "北京");
        tap(ancestor(beijing, R.id.select_city_root_layout));
        // A second tap on the same layout removes the pick, leaving nothing to hand on.
        tap(ancestor(beijing, R.id.select_city_root_layout));
        assertFalse(activity.findViewById(R.id.next_step_text).isEnabled());
    }

    @Test
    public void aPlacePickedForADesignerCanBeRemoved() {
        SynCity picked = new SynCity();
        // The preset places are the data list of a destinations() bean, so this is the same 东京
        // entry the other custom tests use.
        picked.data = destinations("3", "东京").data;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectDestinationActivity.class)
                .putExtra("designerId", "d1").putExtra("SynCity", picked);
        SelectDestinationActivity activity = start(SelectDestinationActivity.class, intent);
        // The screen counts as ready once the area pager has an adapter.
        waitFor("the areas", () -> ((ViewPager) activity.findViewById(R.id.select_destination_pager)).getAdapter() != null);

        // After view_text is tapped, the first child of selected_place_layout is the preset place.
        // Tapping that child must leave getSelectedPlaces empty.
        tap(activity.findViewById(R.id.view_text));
        tap(((ViewGroup) activity.findViewById(R.id.selected_place_layout)).getChildAt(0));
        assertTrue(activity.choose_destination_layout.getSelectedPlaces().isEmpty());
        assertFalse(activity.findViewById(R.id.next_step_text).isEnabled());
    }

    @Test
    public void searchFindsAndPicksAPlace() {
        SelectDestinationActivity activity = open();
        waitForText(activity, "北京");
        // The search is started from the options menu item.
        shadowOf(activity).clickMenuItem(R.id.znm_search_menu_id);
        PlaceSearchActivity search = next(activity, PlaceSearchActivity.class);

        EditText query = search.findViewById(R.id.search_title_text);
        type(query, "东京");
        // Only an Enter key-up is dispatched; the search must run on it.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The result tile is the parent of item_layout, so the tap climbs one level past it.
        tap((View) ancestor(waitForText(search, "东京"), R.id.item_layout).getParent());
        // The search screen has its own next button and starts CalendarActivity itself, so the
        // intent is read from search, not from the first activity.
        tap(search.findViewById(R.id.next_step_text));

        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        DestinationBean bean = (DestinationBean) intent.getSerializableExtra("destination_bean");
        assertEquals("东京", bean.data.get(0).place_name_cn);
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyTip() {
        SelectDestinationActivity activity = open();
        waitForText(activity, "北京");
        shadowOf(activity).clickMenuItem(R.id.znm_search_menu_id);
        PlaceSearchActivity search = next(activity, PlaceSearchActivity.class);

        EditText query = search.findViewById(R.id.search_title_text);
        type(query, "火星");
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The query answers some time later, so the test polls until the empty tip shows, then
        // checks that the result grid is hidden.
        waitFor("empty tip", () -> search.findViewById(R.id.empty_tip_text).isShown());
        assertFalse(search.findViewById(R.id.search_result_grid).isShown());
    }

    @Test
    public void anAreaHandedToItsPageListsItsCountries() {
        SelectDestinationActivity activity = open();
        waitForText(activity, "北京");
        DestinationInfoListBean.DestItemBean country = new DestinationInfoListBean.DestItemBean();
        country.place_id = "90";
        country.place_name_cn = "冰岛";
        DestinationInfoListBean.DestinationInfoBean area = new DestinationInfoListBean.DestinationInfoBean();
        area.setArea(new ArrayList<>());
        area.getArea().add(country);
        // getInstance(1, area) builds the page straight from the hand-built area, with no loading
        // through the activity.
        SelectDestinationFragment page = SelectDestinationFragment.getInstance(1, area);
        // commitNow adds the page to the activity's content at once, so its view exists when the
        // test reads it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        assertNotNull(findText(page.getView(), "冰岛"));
    }
}
