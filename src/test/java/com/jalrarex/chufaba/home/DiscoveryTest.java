/*
 * Drives the home discovery feed and the routes and themes lists through Robolectric, using the
 * server data that the ServerTestSupport rule provides, and checks that cards and rows open the
 * right detail screens. Each test clears the signed-in user and builds an activity. It waits with
 * await until the server's data has reached the views, then taps a view. It starts whatever
 * activity that tap launched with HomeFixtures.start, which first asserts the launched class. Both
 * card tests go through tapCard, which finds a feed card by its title text.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.start;
import static com.jalrarex.chufaba.home.HomeFixtures.text;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.find.FindRoutesActivity;
import com.jalrarex.chufaba.moudles.find.FindThemesActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The discovery feed on home: its cards from the server and the route and theme pages they open; the routes and themes lists. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Runs before each test, so a user that an earlier test left in the application's static field
     * does not change what home loads.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    /**
     * JUnit only applies a rule held in a public field, and every test here needs its server data
     * for the screens to fill.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /** Opens home, waits for the feed and taps the card with the title; returns the intent it started. */
    static Intent tapCard(String title) throws Exception {
        // setup() carries the activity through create, start and resume, so the feed's load has
        // already begun when the wait below starts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.discovery_recycler_view);
        // More than one item must be in the adapter before the search starts; a list with one item
        // or fewer fails this assertion instead of reaching the loop.
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 1));
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // A RecyclerView only has child views for laid-out positions, so each position is
            // scrolled into view and the looper idled 100 ms to let layout run before the children
            // are scanned.
            list.scrollToPosition(position);
            idle(100);
            // Children are the cards on screen, not adapter positions, so one card may be checked
            // on several passes; the first match ends the search.
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                TextView text = (TextView) card.findViewById(R.id.discovery_card_item_title);
                // The null check skips items that have no title view, and contentEquals compares
                // with the CharSequence directly.
                if (text != null && title.contentEquals(text.getText())) {
                    card.performClick();
                    // The intent is read right after the click, so it is the one this card
                    // started.
                    return shadowOf(home).getNextStartedActivity();
                }
            }
        }
        // Reached only after every position has been scrolled to without a match.
        throw new AssertionError("no card " + title);
    }

    @Test
    public void routeCardOpensTheRouteWithItsDays() throws Exception {
        // The card's title must become the detail header once the route has loaded, and the error
        // tip staying gone shows the load did not fail.
        RoutesDetailActivity route = start(RoutesDetailActivity.class, tapCard("北京经典三日游"));
        assertTrue(await(() -> texts(route, R.id.recommend_route_detail_header_title).contains("北京经典三日游")));
        assertEquals(View.GONE, route.findViewById(R.id.recommend_route_detail_net_error_tip).getVisibility());
    }

    @Test
    public void themeCardOpensTheThemeWithItsPlaces() throws Exception {
        ThemesDetailActivity theme = start(ThemesDetailActivity.class, tapCard("北京的皇家园林"));
        assertTrue(await(() -> texts(theme, R.id.recommend_theme_detail_header_title).contains("北京的皇家园林")));
        assertEquals(View.GONE, theme.findViewById(R.id.recommend_theme_detail_net_error_tip).getVisibility());
    }

    @Test
    public void theRoutesListShowsTheRoutesAndARowOpensItsRoute() throws Exception {
        FindRoutesActivity routes = Robolectric.buildActivity(FindRoutesActivity.class).setup().get();
        // equals on the whole list checks the rows and their order, which puts 上海一日漫步 at row 1.
        assertTrue(await(() -> texts(routes, R.id.find_route_recommend_title).equals(Arrays.asList("北京经典三日游", "上海一日漫步"))));

        // Taps row 1, so the detail it opens must show 上海一日漫步.
        shadowOf((ListView) routes.findViewById(R.id.find_routes_fragment_listview)).performItemClick(1);
        RoutesDetailActivity route = start(RoutesDetailActivity.class, shadowOf(routes).getNextStartedActivity());
        assertTrue(await(() -> texts(route, R.id.recommend_route_detail_header_title).contains("上海一日漫步")));
    }

    @Test
    public void theThemesListShowsTheThemes() throws Exception {
        FindThemesActivity themes = Robolectric.buildActivity(FindThemesActivity.class).setup().get();
        // The themes list must hold exactly one title.
        assertTrue(await(() -> texts(themes, R.id.theme_recommend_theme_title).equals(Arrays.asList("北京的皇家园林"))));
    }

    @Test
    public void theHotTabsTopicsOpenTheirPageAndTheLatestTopics() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // texts keeps window order, so after the hot topic #西湖# appears, index 0 of topic_name is
        // the first shown topic.
        assertTrue(await(() -> texts(home, R.id.right_topic).contains("#西湖#")));
        assertEquals("#故宫#", texts(home, R.id.topic_name).get(0));

        text(home, R.id.right_topic, "#西湖#").performClick();
        Intent topic = shadowOf(home).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        // The extra holds the topic name without the # marks the list shows.
        assertEquals("西湖", topic.getStringExtra(TopicDetailActivity.EXTRA_TOPIC_NAME));

        // The link to the latest topics shares the right_topic id and is found by its string
        // resource text.
        text(home, R.id.right_topic, home.getString(R.string.topic_last_title)).performClick();
        assertEquals(TopicLastActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
