package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.common.favourite.FavouriteListFragment;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The favourites page of the add-places screen: the user's favourites in the plan's destinations. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    @Test
    public void favouritesOfPlanDestinations() throws Exception {
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        ServerSeed.call("POST", "/users/my.json", "auth_token", me.auth_token, "favourite", new JSONArray()
                .put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("type", 4).put("resourceId", "101")
                        .put("title", "故宫博物院").put("created_at", "2016-05-01 10:00:00")).toString());

        Plan plan = new Plan();
        plan.title = "北京三日";
        plan.duration = 3;
        PlanDestination beijing = new PlanDestination();
        beijing.name = "北京";
        beijing.destinations = new JSONArray().put(new JSONObject().put("city", "北京")).toString();
        List<PlanDestination> destinations = new ArrayList<>();
        destinations.add(beijing);
        plan = new PlanService().create(plan, destinations);

        // The add-places screen that holds this page first loads its search page, which signs
        // its request with the native secret; so the page is held here on its own, made as that
        // screen makes it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content);
        host.setContentView(content);
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, FavouriteListFragment.newInstance(plan.id)).commitNow();
        StickyListHeadersListView list = host.findViewById(R.id.location_list_recommend_fragment_listview);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("故宫博物院")));

        list.getWrappedList().performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(plan.id.intValue(), open.getIntExtra("plan_id", 0));
    }

    @Test
    public void signedOutShowsNothing() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content);
        host.setContentView(content);
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, FavouriteListFragment.newInstance(3)).commitNow();
        assertEquals(View.GONE, host.findViewById(R.id.location_list_net_error_tip).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.location_list_progressbar).getVisibility());
    }
}
