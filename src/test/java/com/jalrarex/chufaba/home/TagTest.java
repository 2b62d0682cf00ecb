/*
 * Covers the tag screens. FindTagsActivity loads categories from the server and shows the tags of
 * the chosen one in a grid, and tapping a tag opens FindTagDetailActivity with its name. That page
 * lists the tag's routes, each of which opens RoutesDetailActivity, and with no name it falls back
 * to a general title. List taps go through tap, which waits briefly and then clicks the child at
 * the given adapter position.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static com.jalrarex.chufaba.home.HomeFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.tag.FindTagDetailActivity;
import com.jalrarex.chufaba.moudles.tag.FindTagsActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Tags: the tag categories from the server, and the routes a tag leads to. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /**
     * Runs before each test, so no user is signed in.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private static void tap(AbsListView list, int position) {
        // A short idle lets the list lay out its children first; otherwise getChildAt can return
        // null for the row.
        idle(100);
        // Child indexes count from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void categoriesShowTheirTagsAndATagOpensItsPage() throws Exception {
        FindTagsActivity tags = Robolectric.buildActivity(FindTagsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindTagsActivity.class)).setup().get();
        // The first category is selected at start, so the grid shows its two tags while the
        // category list shows both names.
        assertTrue(await(() -> texts(tags, R.id.find_tag_item_name).equals(Arrays.asList("故宫", "天坛"))));
        assertEquals(Arrays.asList("古迹", "城市"), texts(tags, R.id.find_tag_category_item_name));

        // Position 1 is the second category, and selecting it replaces the grid with that
        // category's single tag.
        tap((ListView) tags.findViewById(R.id.find_tag_list_view), 1);
        assertTrue(await(() -> texts(tags, R.id.find_tag_item_name).equals(Arrays.asList("外滩"))));

        tap((AbsListView) tags.findViewById(R.id.find_tag_grid_view), 0);
        Intent intent = shadowOf(tags).getNextStartedActivity();
        assertEquals(FindTagDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The grid tap passes the tag's name as the detail page's extra.
        assertEquals("外滩", intent.getStringExtra(FindTagDetailActivity.EXTRA_TAG_NAME));
    }

    @Test
    public void aTagListsItsRoutesWhichOpenTheRoute() throws Exception {
        FindTagDetailActivity tag = Robolectric.buildActivity(FindTagDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindTagDetailActivity.class)
                        .putExtra(FindTagDetailActivity.EXTRA_TAG_NAME, "故宫")).setup().get();
        assertTrue(await(() -> texts(tag, R.id.find_route_recommend_title).contains("北京经典三日游")));

        StickyListHeadersListView routes = (StickyListHeadersListView) tag.findViewById(R.id.tag_routes_fragment_listview);
        // StickyListHeadersListView wraps a plain list, so the click goes to the wrapped list. The
        // first route sits just after the headers, at position getHeaderViewsCount.
        tap(routes.getWrappedList(), routes.getHeaderViewsCount());
        Intent intent = shadowOf(tag).getNextStartedActivity();
        assertEquals(RoutesDetailActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aTagPageWithoutANameOpensUnderTheGeneralTitle() throws Exception {
        // Built with no tag name extra at all; after a short idle the page's window must carry the
        // general tag page title.
        FindTagDetailActivity tag = Robolectric.buildActivity(FindTagDetailActivity.class).setup().get();
        idle(100);
        withText(tag.getWindow().getDecorView(), tag.getString(R.string.find_tag_page_title));
    }
}
