/*
 * Checks the favourites page that the add-places screen uses. A favourite place saved on the
 * server for the signed-in user must show for a plan whose destination is that place's city.
 * Clicking the favourite must open the place detail carrying the plan's id. The fragment is hosted
 * in a bare FragmentActivity, so only this page runs.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.common.favourite.FavouriteListFragment;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The favourites page of the add-places screen: the user's favourites in the plan's destinations. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListTest extends JournalTestBase {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void favouritesOfPlanDestinations() throws Exception {
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        // The favourites are sent as a JSON array string in the favourite field; one entry of type
        // 4 names place 101.
        ServerSeed.call("POST", "/users/my.json", "auth_token", me.auth_token, "favourite", new JSONArray().put(new JSONObject()
                .put("uuid", UUID.randomUUID().toString()).put("type", 4).put("resourceId", "101").put("title", "故宫博物院")).toString());
        Plan plan = new Plan();
        plan.title = "北京三日";
        plan.duration = 3;
        PlanDestination beijing = new PlanDestination();
        beijing.name = "北京";
        beijing.destinations = new JSONArray().put(new JSONObject().put("city", "北京")).toString();
        // The plan is created with Beijing as its one destination; the returned plan's id is what
        // newInstance and the started intent use.
        plan = new PlanService().create(plan, Collections.singletonList(beijing));

        // The add-places screen that holds this page first opens its search page, whose request is
        // signed with the native secret; so the page is held here alone, made as that screen makes it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The container takes the id R.id.content, so the fragment is added where the add-places
        // screen would add it.
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content);
        host.setContentView(content);
        // commitNow adds the fragment synchronously, so its list can be looked up on the very next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, FavouriteListFragment.newInstance(plan.id)).commitNow();
        StickyListHeadersListView list = host.findViewById(R.id.location_list_recommend_fragment_listview);
        assertTrue(await(() -> texts(list).contains("故宫博物院")));

        // The wrapped list counts header views among its positions, so the first favourite is at
        // getHeaderViewsCount().
        list.getWrappedList().performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(plan.id.intValue(), started(host, LocationDetailActivity.class).getIntExtra("plan_id", 0));
    }
}
