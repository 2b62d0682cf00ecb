package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.home.HomeFixtures.await;
import static com.jalrarex.chufaba.home.HomeFixtures.confirmDialog;
import static com.jalrarex.chufaba.home.HomeFixtures.text;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.find.SearchActivity;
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

/**
 * Search: hot keywords and suggestions from the server, and the search history. (The search itself
 * is signed with the native secret and is not run here.)
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private static SearchActivity open() {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
    }

    @Test
    public void hotKeywordsComeFromTheServer() throws Exception {
        SearchActivity search = open();
        assertTrue(await(() -> texts(search, R.id.text0).contains("北京")));
        assertTrue(texts(search, R.id.text1).contains("故宫"));
        assertTrue(texts(search, R.id.text2).contains("上海"));
        assertTrue(texts(search, R.id.text0).contains("东京"));
    }

    @Test
    public void typingShowsTheServersSuggestions() throws Exception {
        SearchActivity search = open();
        ((EditText) search.findViewById(R.id.search_title_text)).setText("故宫");
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).contains("故宫博物院")));
    }

    @Test
    public void historyListsTheNewestFirstAndCanBeCleared() throws Exception {
        ChufabaApplication.saveAndGetSearchHistory("上海");
        ChufabaApplication.saveAndGetSearchHistory("东京");
        SearchActivity search = open();
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).equals(Arrays.asList("东京", "上海"))));

        text(search, R.id.text2, "清除").performClick();
        confirmDialog();
        assertEquals(Collections.emptyList(), ChufabaApplication.saveAndGetSearchHistory(""));
        assertTrue(await(() -> texts(search, R.id.search_frag_history_text).isEmpty()));
    }

    @Test
    public void tappingAHotKeywordPutsItFirstInTheHistory() throws Exception {
        ChufabaApplication.saveAndGetSearchHistory("东京");
        ChufabaApplication.saveAndGetSearchHistory("上海");
        SearchActivity search = open();
        assertTrue(await(() -> texts(search, R.id.text0).contains("东京")));
        text(search, R.id.text0, "东京").performClick();
        assertEquals(Arrays.asList("东京", "上海"), ChufabaApplication.saveAndGetSearchHistory(""));
    }
}
