package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.DailyCache;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.comment.DailyPoiCommentsActivity;
import com.jalrarex.chufaba.moudles.comment.DailyPoiCommentsListActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/** Earlier days' place comments with photos: the list of days and one day's comments. */
@RunWith(RobolectricTestRunner.class)
public class DailyPoiCommentsTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void browseCommentsOfADay() throws Exception {
        User author = ServerSeed.register("阿青");
        String uuid = UUID.randomUUID().toString();
        ServerSeed.poiComment(author, new JSONObject().put("uuid", uuid).put("poi_id", 101).put("poi_name", "故宫博物院")
                .put("rating", 5).put("desc", "雪后的故宫很安静。").put("images", new JSONArray().put("gugong.jpg").toString()).put("created_at", "2016-05-01 10:00:00"));
        // the app starts, and its daily cache fetches the days, with the server holding this comment
        DailyCache cache = new DailyCache();
        ChufabaApplication.app.caches.put("dailyCache", cache);
        cache.init(ChufabaApplication.app);
        assertTrue(await(() -> cache.contains("2016.05.01")));

        // as the menu of a day's page opens it
        DailyPoiCommentsListActivity days = Robolectric.buildActivity(DailyPoiCommentsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DailyPoiCommentsListActivity.class)).setup().get();
        RecyclerView list = days.findViewById(R.id.recycler_view);
        String day = "2016.05.01";
        assertTrue(await(() -> JournalFixtures.texts(list).contains("2016.05")));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(days).getNextStartedActivity();
        assertEquals(DailyPoiCommentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(day, open.getStringExtra(DailyPoiCommentsActivity.EXTRA_DATE));
        assertEquals(Arrays.asList("/pois/comments/" + uuid), open.getStringArrayListExtra(DailyPoiCommentsActivity.EXTRA_PC_URLS));

        DailyPoiCommentsActivity page = Robolectric.buildActivity(DailyPoiCommentsActivity.class, open).setup().get();
        assertTrue(JournalFixtures.texts(page.getWindow().getDecorView()).contains("每日印象 " + day));
        assertTrue(await(() -> JournalFixtures.texts(page.getWindow().getDecorView()).contains("雪后的故宫很安静。")));
    }
}
