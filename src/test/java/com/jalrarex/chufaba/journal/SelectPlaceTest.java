package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.moudles.impression.CreatePoiCommentSelectPoiActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Writing a place comment from the feed or the home screen: the place is picked from those nearby. */
@RunWith(RobolectricTestRunner.class)
public class SelectPlaceTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Before
    public void nearThePalaceMuseum() {
        JournalFixtures.signIn(8, "tok8");
        ChufabaApplication.saveUserPoiLatitude("39.9163");
        ChufabaApplication.saveUserPoiLongitude("116.3972");
    }

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    private static ListView nearby(CreatePoiCommentSelectPoiActivity select) throws Exception {
        ListView list = select.findViewById(R.id.create_poi_select_list);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("故宫博物院")));
        return list;
    }

    @Test
    public void pickPlaceFromFeedOpensEditor() throws Exception {
        CreatePoiCommentSelectPoiActivity select = Robolectric.buildActivity(CreatePoiCommentSelectPoiActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreatePoiCommentSelectPoiActivity.class)).setup().get();
        ListView list = nearby(select);
        assertTrue(JournalFixtures.texts(list).contains("天坛公园"));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(PoiCommentEditActivity.class.getName(), open.getComponent().getClassName());
        PoiComment comment = open.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
        assertEquals("故宫博物院", comment.poi_name);
        assertEquals(101, comment.poi_id);
        assertEquals(8, comment.user_id);
        assertTrue(select.isFinishing());
    }

    @Test
    public void writeFromHomeNeedsPlaceThenTakesPickedOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiCommentEditActivity.class).putExtra(PoiCommentEditActivity.EXTRA_WRITE_IMPRESSION, true);
        PoiCommentEditActivity writer = Robolectric.buildActivity(PoiCommentEditActivity.class, intent).setup().get();
        ((EditText) writer.findViewById(R.id.impression_add_desc)).setText("角楼的黄昏最好看，值得等。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertEquals(writer.getString(R.string.poi_comment_edit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(writer.isFinishing());

        writer.findViewById(R.id.poi_comment_place).performClick();
        Intent pick = shadowOf(writer).getNextStartedActivity();
        assertEquals(CreatePoiCommentSelectPoiActivity.class.getName(), pick.getComponent().getClassName());
        CreatePoiCommentSelectPoiActivity select = Robolectric.buildActivity(CreatePoiCommentSelectPoiActivity.class, pick).setup().get();
        nearby(select).getChildAt(0).performClick();
        assertTrue(select.isFinishing());
        shadowOf(writer).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("故宫博物院", ((TextView) writer.findViewById(R.id.poi_comment_place_txt_result)).getText().toString());
    }
}
