package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.impression.MyPoiCommentsActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.UUID;

/** Joining a topic with one of the user's own place comments. */
@RunWith(RobolectricTestRunner.class)
public class MyPoiCommentsTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    private static PoiComment myComment(int user, String topics) {
        PoiComment comment = new PoiComment(user, UUID.randomUUID().toString(), null, null, 101, "故宫博物院");
        comment.desc = "角楼的黄昏最好看。";
        comment.rating = 5;
        comment.topics = topics;
        comment.created_at = new Date();
        new PoiCommentService().create(comment);
        return comment;
    }

    /** As a topic's feed opens it, to pick one of the user's comments for the topic. */
    private static MyPoiCommentsActivity open(String topic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPoiCommentsActivity.class).putExtra(MyPoiCommentsActivity.TOPIC_KEY, topic);
        return Robolectric.buildActivity(MyPoiCommentsActivity.class, intent).setup().get();
    }

    @Test
    public void pickOwnCommentForTopic() throws Exception {
        JournalFixtures.signIn(31, "tok31");
        PoiComment comment = myComment(31, null);
        MyPoiCommentsActivity mine = open("北京的秋天");
        assertTrue(await(() -> JournalFixtures.texts(mine.findViewById(R.id.content)).contains("角楼的黄昏最好看。")));

        ListView comments = find(mine.findViewById(R.id.content));
        comments.performItemClick(null, comments.getHeaderViewsCount(), 0);
        JournalFixtures.confirmDialog();
        assertEquals("已参与话题", ShadowToast.getTextOfLatestToast());
        assertTrue(mine.isFinishing());
        assertEquals("北京的秋天", new PoiCommentService().getPoiCommentByUuid(comment.uuid).topics);
    }

    @Test
    public void sixthTopicIsRefused() throws Exception {
        JournalFixtures.signIn(32, "tok32");
        PoiComment comment = myComment(32, "一 二 三 四 五");
        MyPoiCommentsActivity mine = open("北京的秋天");
        assertTrue(await(() -> JournalFixtures.texts(mine.findViewById(R.id.content)).contains("角楼的黄昏最好看。")));
        ListView comments = find(mine.findViewById(R.id.content));
        comments.performItemClick(null, comments.getHeaderViewsCount(), 0);
        JournalFixtures.confirmDialog();
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_tip);
        assertEquals(mine.getString(R.string.impression_set_topic_limit_alert), message.getText().toString());
        assertFalse(mine.isFinishing());
        assertEquals("一 二 三 四 五", new PoiCommentService().getPoiCommentByUuid(comment.uuid).topics);
    }

    private static ListView find(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
