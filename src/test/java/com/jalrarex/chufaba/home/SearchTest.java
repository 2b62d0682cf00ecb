/*
 * Drives search from home's search bar through the results, their "more" page, the hot keywords,
 * the typed suggestions and the stored history. Each test builds a fresh SearchActivity, or
 * reaches it from home, and reads the views it fills. Results, hot keywords and suggestions come
 * from the server, so those checks go through await. The history is seeded and read back through
 * ChufabaApplication.saveAndGetSearchHistory.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.confirmDialog;
import static com.jalrarex.chufaba.home.HomeFixtures.start;
import static com.jalrarex.chufaba.home.HomeFixtures.text;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.find.SearchActivity;
import com.jalrarex.chufaba.moudles.find.SubSearchActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Search: from home's search bar to the server's results and their "more" page; hot keywords, suggestions and the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs before each test; no user is signed in unless a test registers one.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Builds SearchActivity directly, without going through home, for tests that start from the
     * search screen.
     */
    private static SearchActivity open() {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
    }

    /** Types the keyword into the search box and presses enter. */
    private static void submit(SearchActivity search, String keyword) {
        EditText box = (EditText) search.findViewById(R.id.search_title_text);
        box.setText(keyword);
        // Only the key-down of enter is sent; that event alone is what these tests rely on to
        // start the search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void aKeywordFromHomesSearchBarShowsItsResultsAndTheirMorePage() throws Exception {
        // Home's search bar click does not build the next activity itself; it only records the
        // intent, which start turns into a running SearchActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_bar_search).performClick();
        SearchActivity search = start(SearchActivity.class, shadowOf(home).getNextStartedActivity());
        submit(search, "北京");
        // containsAll is used because the results page mixes routes and places and may show more
        // than these five titles.
        assertTrue(await(() -> texts(search, R.id.favourite_list_item_title).containsAll(
                Arrays.asList("北京经典三日游", "北京的皇家园林", "故宫博物院", "天坛公园", "颐和园"))));

        ((View) text(search, R.id.home_search_result_more, "查看更多地点 (4)").getParent().getParent()).performClick();
        // The "more" page lists exactly four places in the server's order, including one that the
        // first results page does not show.
        SubSearchActivity more = start(SubSearchActivity.class, shadowOf(search).getNextStartedActivity());
        assertTrue(await(() -> texts(more, R.id.favourite_list_item_title).equals(Arrays.asList("故宫博物院", "天坛公园", "颐和园", "北京饭店"))));
    }

    @Test
    public void aRecreatedSearchScreenHoldsOneSearch() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().recreate().get();
        // After recreation the restored fragment must not be joined by a second one. Exactly one
        // fragment means the screen did not add its search fragment again.
        assertEquals(1, search.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aKeywordWithoutResultsShowsTheEmptyTip() throws Exception {
        SearchActivity search = open();
        submit(search, "巴塞罗那");
        // An unknown keyword has to end with the empty tip shown and the result scroller gone
        // rather than merely empty.
        assertTrue(await(() -> search.findViewById(R.id.search_empty_result_tip_view).isShown()));
        assertEquals(View.GONE, search.findViewById(R.id.search_result_scroll_view).getVisibility());
    }

    @Test
    public void hotKeywordsComeFromTheServer() throws Exception {
        SearchActivity search = open();
        // Hot keywords are spread over the text0, text1 and text2 columns. The first check waits
        // for the load, and the rest read the already filled views directly.
        assertTrue(await(() -> texts(search, R.id.text0).contains("北京")));
        assertTrue(texts(search, R.id.text1).contains("故宫"));
        assertTrue(texts(search, R.id.text2).contains("上海"));
        assertTrue(texts(search, R.id.text0).contains("东京"));
    }

    @Test
    public void typingShowsTheServersSuggestions() throws Exception {
        SearchActivity search = open();
        ((EditText) search.findViewById(R.id.search_title_text)).setText("故宫");
        // Setting the text alone, without pressing enter, must fetch suggestions into the history
        // list's rows.
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).contains("故宫博物院")));
    }

    @Test
    public void historyListsTheNewestFirstAndCanBeCleared() throws Exception {
        // 上海 is stored before 东京, so 东京 is the newest entry and must be listed first.
        ChufabaApplication.saveAndGetSearchHistory("上海");
        ChufabaApplication.saveAndGetSearchHistory("东京");
        SearchActivity search = open();
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).equals(Arrays.asList("东京", "上海"))));

        // The clear control sits in the text2 column. It asks for confirmation, which
        // confirmDialog accepts.
        text(search, R.id.text2, "清除").performClick();
        confirmDialog();
        // An empty keyword is passed here only to read the stored list back; it must come back
        // empty.
        assertEquals(Collections.emptyList(), ChufabaApplication.saveAndGetSearchHistory(""));
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).isEmpty()));
    }

    @Test
    public void tappingAHotKeywordPutsItFirstInTheHistory() throws Exception {
        // The history starts as [上海, 东京], newest first.
        ChufabaApplication.saveAndGetSearchHistory("东京");
        ChufabaApplication.saveAndGetSearchHistory("上海");
        SearchActivity search = open();
        assertTrue(await(() -> texts(search, R.id.text0).contains("东京")));
        text(search, R.id.text0, "东京").performClick();
        // Tapping 东京 moves it to the front without a duplicate, so the list becomes [东京, 上海].
        assertEquals(Arrays.asList("东京", "上海"), ChufabaApplication.saveAndGetSearchHistory(""));
    }
}
