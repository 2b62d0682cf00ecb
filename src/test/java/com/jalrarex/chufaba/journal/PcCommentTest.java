package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Comments on a place comment: replying from the notification list, and the comment's own page. */
@RunWith(RobolectricTestRunner.class)
public class PcCommentTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private User me;
    private User other;
    private String page;

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    /** My comment on the Palace Museum, which another user has commented on. */
    private void seed() throws Exception {
        // The app's database outlives one test here; the notifications start as on a new install.
        new DbHelper<Notification>().removeAll(Notification.class);
        me = ServerSeed.register("小王");
        other = ServerSeed.register("阿青");
        String uuid = UUID.randomUUID().toString();
        ServerSeed.poiComment(me, new JSONObject().put("uuid", uuid).put("poi_id", 101).put("poi_name", "故宫博物院")
                .put("rating", 5).put("desc", "角楼的黄昏最好看。").put("travel_date", "2016.05"));
        page = "/pois/comments/" + uuid;
        ServerSeed.call("POST", page + "/comments/new.json", "auth_token", other.auth_token, "content", "几点去人少？");
        ChufabaApplication.setUser(me);
    }

    @Test
    public void replyFromNotificationList() throws Exception {
        seed();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.notification_list_listview);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("阿青 评论了：几点去人少？")));

        list.performItemClick(null, position(list, "阿青 评论了：几点去人少？"), 0);
        View box = activity.findViewById(R.id.comment_add_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("回复阿青", ((EditText) activity.findViewById(R.id.comment_all_add_text)).getHint().toString());
        ((EditText) activity.findViewById(R.id.comment_all_add_text)).setText("早上八点开门就去");
        activity.findViewById(R.id.comment_all_add_btn).performClick();
        assertTrue(await(() -> box.getVisibility() == View.GONE));
        assertEquals(activity.getString(R.string.comment_all_add_success), ShadowToast.getTextOfLatestToast());

        JSONArray comments = ServerSeed.comments(page);
        assertEquals(2, comments.length());
        assertEquals("早上八点开门就去", comments.getJSONObject(1).getString("content"));
        assertEquals(other.main_account, comments.getJSONObject(1).getInt("to_id"));
    }

    @Test
    public void readAndWriteCommentsOfPlaceComment() throws Exception {
        seed();
        // as a notification of a place comment opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PcCommentActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT_URL, page);
        PcCommentActivity activity = Robolectric.buildActivity(PcCommentActivity.class, intent).setup().get();
        View content = activity.findViewById(R.id.content);
        assertTrue(await(() -> JournalFixtures.texts(content).contains("角楼的黄昏最好看。")));
        assertTrue(await(() -> JournalFixtures.texts(content).contains("几点去人少？")));

        ((EditText) activity.findViewById(R.id.comment_all_add_text)).setText("谢谢，已收藏");
        activity.findViewById(R.id.comment_all_add_btn).performClick();
        assertTrue(await(() -> activity.getString(R.string.comment_all_add_success).equals(ShadowToast.getTextOfLatestToast())));
        JSONArray comments = ServerSeed.comments(page);
        assertEquals(2, comments.length());
        assertEquals("谢谢，已收藏", comments.getJSONObject(1).getString("content"));
        assertEquals(me.main_account, comments.getJSONObject(1).getInt("from_id"));
    }

    @Test
    public void likeNotificationOpensTheComment() throws Exception {
        seed();
        ServerSeed.call("GET", page + "/like.json", "auth_token", other.auth_token);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.notification_list_listview);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("阿青 赞了你")));

        list.performItemClick(null, position(list, "阿青 赞了你"), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImpressionDetailActivity.class.getName(), open.getComponent().getClassName());
        ImpressionDetailActivity detail = Robolectric.buildActivity(ImpressionDetailActivity.class, open).setup().get();
        assertTrue(await(() -> JournalFixtures.texts(detail.getWindow().getDecorView()).contains("角楼的黄昏最好看。")));
    }

    /** The list position of this test's notification with the message (the app keeps earlier ones too). */
    private int position(ListView list, String message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Notification && message.equals(((Notification) item).message) && page.equals(((Notification) item).link)) return i;
        }
        throw new AssertionError("no notification " + message);
    }
}
