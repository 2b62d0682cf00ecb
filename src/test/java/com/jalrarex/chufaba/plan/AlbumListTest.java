/*
 * Checks the album list screen under Robolectric, using a tall screen qualifier so that rows far
 * down the list still exist as child views. Online, it lists past albums from the test server, and
 * tapping one opens that album's event page. Offline, it shows the network error toast and loads
 * nothing.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.album.AlbumListActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The list of past albums (AlbumListActivity), opened from the "all" link under the events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AlbumListTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void listsThePastAlbumsAndOpensOne() {
        AlbumListActivity albums = open(AlbumListActivity.class, new Intent(context(), AlbumListActivity.class));
        waitFor(() -> findText(root(albums), "东京") != null);
        List<String> texts = shownTexts(root(albums));
        assertTrue(texts.toString(), texts.contains("北京") && texts.contains("上海") && texts.contains("巴黎"));
        assertFalse(albums.findViewById(R.id.album_list_empty_view).isShown());

        ListView list = albums.findViewById(R.id.album_list_view);
        // albums holds the loaded list in row order. The 东京 row is found there by title and
        // clicked at the same position.
        int row = 0;
        while (!albums.albums.get(row).title.equals("东京")) row++;
        list.performItemClick(list.getChildAt(row), row, row);
        Intent opened = shadowOf(albums).getNextStartedActivity();
        assertEquals(FindEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(albums.albums.get(row).url, opened.getStringExtra(FindEventActivity.EXTRA_URL));
        // With a default of true, the check fails unless the extra is present and set to false.
        assertFalse(opened.getBooleanExtra(FindEventActivity.EXTRA_SHOW_LAST, true));
    }

    @Test
    public void offlineItSaysSoAndAsksNothing() {
        // With the network reported as unavailable, opening the screen must not fill albums.
        online(false);
        AlbumListActivity albums = open(AlbumListActivity.class, new Intent(context(), AlbumListActivity.class));
        assertEquals(albums.getString(R.string.error_network_is_unavaible), ShadowToast.getTextOfLatestToast());
        assertTrue(albums.albums.isEmpty());
    }
}
