/*
 * Tests the destination screens: the home's destinations tab, a destination's page with its
 * history entry and its more-routes list, the list reached from the tab's second more link, a
 * product card list, and a plan's guides. Each test runs signed out, against a ServerTestSupport
 * rule, and polls with await until the answers have reached the views. Screens are chained by
 * hand: a click leaves the next intent on the shadow of the current activity, and start then
 * builds the following screen from it.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.start;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static com.jalrarex.chufaba.home.HomeFixtures.views;
import static com.jalrarex.chufaba.home.HomeFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.DestinationItemView;
import com.jalrarex.chufaba.common.view.DestinationPlaceView;
import com.jalrarex.chufaba.common.view.StrategyView;
import com.jalrarex.chufaba.common.view.destination.OrderView;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.destination.DestinationInfoActivity;
import com.jalrarex.chufaba.moudles.destination.DetinationDetailActivity;
import com.jalrarex.chufaba.moudles.destination.StrategyActivity;
import com.jalrarex.chufaba.moudles.destination.adapter.OrderAdapter;
import com.jalrarex.chufaba.moudles.destination.more.DestinationMoreActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/** Destinations: the home tab, a destination's page and its more lists, a plan's guides. */
@RunWith(RobolectricTestRunner.class)
public class DestinationTest {

    /**
     * Runs before each test so that no user is signed in.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    /**
     * This is the test server rule, public as JUnit requires.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Opens the home and switches to the destinations tab by clicking its bar button. The result
     * of await is asserted, so the test fails if no DestinationItemView ever appears.
     */
    private static HomeActivity destinationsTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_bar_destination).performClick();
        assertTrue(await(() -> !views(home, DestinationItemView.class).isEmpty()));
        return home;
    }

    /**
     * The title starts with the name, two spaces and a comma. Matching that prefix tells a loaded
     * page apart from an unloaded one; for example, a title starting with "北京  ," matches 北京.
     */
    private static boolean titled(DestinationInfoActivity page, String name) {
        return String.valueOf(((TextView) page.findViewById(R.id.destination_txt_title)).getText()).startsWith(name + "  ,");
    }

    @Test
    public void aHotDestinationOpensItsPageWhichGoesIntoTheHistory() throws Exception {
        HomeActivity home = destinationsTab();
        View beijing = withText(home.getWindow().getDecorView(), "北京");
        // Climbs from the name text to its DestinationItemView, which is then clicked.
        while (!(beijing instanceof DestinationItemView)) {
            beijing = (View) beijing.getParent();
        }
        beijing.performClick();

        DestinationInfoActivity page = start(DestinationInfoActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(await(() -> titled(page, "北京")));
        assertTrue(texts(page, R.id.favourite_list_item_title).contains("北京经典三日游"));
        // Opening the page must leave only 北京 in the destination history.
        assertEquals(Arrays.asList("北京"), ChufabaApplication.saveAndGetDestinationHistory(""));
    }

    @Test
    public void productCardsShowEachProductHandedToTheirList() {
        // A bare activity hosts the list, so the adapter is tested apart from the destination
        // page.
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        // Without a layout manager, the RecyclerView lays out no children.
        list.setLayoutManager(new LinearLayoutManager(screen, LinearLayoutManager.HORIZONTAL, false));
        Product first = new Product();
        first.setTitle("北京一日游");
        Product second = new Product();
        second.setTitle("长城一日游");
        list.setAdapter(new OrderAdapter(screen, Arrays.asList(first, second)));
        screen.setContentView(list);
        // Lets the list lay out its items before they are counted.
        HomeFixtures.idle(0);
        // There must be one OrderView per product: two products, two cards.
        assertEquals(2, views(screen, OrderView.class).size());
        assertTrue(withText(list, "长城一日游") != null);
    }

    @Test
    public void aHistoryEntryOpensItsDestinationByName() throws Exception {
        // Seeds the history before the tab loads, so the tab shows 上海.
        ChufabaApplication.saveAndGetDestinationHistory("上海");
        HomeActivity home = destinationsTab();
        // The history entry ends with a 、 separator, so the search text includes it.
        withText(home.getWindow().getDecorView(), "上海、").performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        // A history entry opens its destination by name, not by id.
        assertEquals("上海", intent.getStringExtra(DestinationInfoActivity.EXTRA_DESTINATION_NAME));
        DestinationInfoActivity page = start(DestinationInfoActivity.class, intent);
        assertTrue(await(() -> titled(page, "上海")));
    }

    @Test
    public void allDomesticDestinationsOpenFromTheirTitle() throws Exception {
        HomeActivity home = destinationsTab();
        // Clicks the second view_destination_rela_more on the tab; index 1 depends on the order of
        // the sections.
        views(home, R.id.view_destination_rela_more).get(1).performClick();
        DetinationDetailActivity all = start(DetinationDetailActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(await(() -> !views(all, DestinationItemView.class).isEmpty()));
    }

    @Test
    public void moreRoutesOfADestinationOpenInTheirOwnList() throws Exception {
        // Built from an explicit intent naming DestinationInfoActivity with destination id 1,
        // which the page must show as 北京.
        DestinationInfoActivity page = Robolectric.buildActivity(DestinationInfoActivity.class,
                new Intent().setClassName("com.jalrarex.chufaba", DestinationInfoActivity.class.getName())
                        .putExtra(DestinationInfoActivity.EXTRA_DESTINATION_ID, 1)).setup().get();
        assertTrue(await(() -> titled(page, "北京")));
        // the routes section, whose view id the page sets to the destination's id
        withText(views(page, DestinationPlaceView.class).get(1), "查看更多").performClick();

        // The more list receives the same id as an int extra; 0 is the default when the extra is
        // absent.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(DestinationMoreActivity.EXTRA_DESTINATION_ID, 0));
        DestinationMoreActivity list = start(DestinationMoreActivity.class, intent);
        // The route titles must include the same route that the destination page lists.
        assertTrue(await(() -> texts(list, R.id.discovery_card_item_title).contains("北京经典三日游")));
    }

    @Test
    public void aPlansGuidesListItsCitiesWhichOpenTheirPage() throws Exception {
        Plan plan = new Plan();
        plan.title = "北京三日";
        plan.duration = 3;
        // The plan is saved through PlanService with no destinations, and the returned instance is
        // the one passed on.
        plan = new PlanService().create(plan, new ArrayList<PlanDestination>());
        // The cities reach the guides screen only through the URL query, each one followed by 、
        // and encoded as UTF-8. The trailing separator must not add an empty entry, since the
        // titles must be exactly 北京 and 上海.
        StrategyActivity guides = Robolectric.buildActivity(StrategyActivity.class,
                new Intent().setClassName("com.jalrarex.chufaba", StrategyActivity.class.getName())
                        .putExtra(StrategyActivity.EXTRA_STRATEGY_URL, "?cities=" + URLEncoder.encode("北京、上海、", "UTF-8"))
                        .putExtra(StrategyActivity.EXTRA_DRAWEE_PLAN, plan)).setup().get();
        assertTrue(await(() -> texts(guides, R.id.strategy_txt_title).equals(Arrays.asList("北京", "上海"))));

        // The second guide, 上海, must open its page with destination id 2.
        views(guides, StrategyView.class).get(1).performClick();
        Intent intent = shadowOf(guides).getNextStartedActivity();
        assertEquals(DestinationInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(DestinationInfoActivity.EXTRA_DESTINATION_ID, 0));
    }
}
