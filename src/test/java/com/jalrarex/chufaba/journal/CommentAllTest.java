package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentAllTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    /** As a journal's detail screen opens all its comments. */
    private static CommentAllActivity open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentAllActivity.class).putExtra("comment_url", page);
        return Robolectric.buildActivity(CommentAllActivity.class, intent).setup().get();
    }

    private static String shown(Activity activity) {
        return JournalFixtures.texts(activity.findViewById(R.id.comment_all_listview));
    }

    @Test
    public void writeCommentThenReadIt() throws Exception {
        User other = ServerSeed.register("阿青");
        ServerSeed.call("POST", "/journals/41/comments/new.json", "auth_token", other.auth_token, "content", "第二天的安排很紧凑");
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);

        CommentAllActivity comments = open("/journals/41");
        assertTrue(await(() -> shown(comments).contains("第二天的安排很紧凑")));
        ((EditText) comments.findViewById(R.id.comment_all_add_text)).setText("  谢谢分享路线  ");
        comments.findViewById(R.id.comment_all_add_btn).performClick();
        assertTrue(await(() -> comments.getString(R.string.comment_all_add_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(comments).contains("谢谢分享路线"));

        JSONArray stored = ServerSeed.comments("/journals/41");
        assertEquals(2, stored.length());
        assertEquals("谢谢分享路线", stored.getJSONObject(1).getString("content"));
        assertEquals(me.main_account, stored.getJSONObject(1).getInt("from_id"));

        comments.finish();
        assertEquals(1, shadowOf(comments).getResultIntent().getIntExtra("comment_change_num", 0));

        CommentAllActivity again = open("/journals/41");
        assertTrue(await(() -> shown(again).contains("谢谢分享路线") && shown(again).contains("第二天的安排很紧凑")));
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        ChufabaApplication.setUser(ServerSeed.register("小王"));
        CommentAllActivity comments = open("/journals/42");
        await(() -> comments.findViewById(R.id.comment_all_progressbar).getVisibility() != View.VISIBLE);
        ((EditText) comments.findViewById(R.id.comment_all_add_text)).setText("   ");
        comments.findViewById(R.id.comment_all_add_btn).performClick();
        assertEquals(comments.getString(R.string.comment_all_text_length_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ServerSeed.comments("/journals/42").length());
    }

    @Test
    public void signedOutUserIsAskedToSignIn() throws Exception {
        CommentAllActivity comments = open("/journals/43");
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_all_not_login_tip).getVisibility());
        assertEquals(View.GONE, comments.findViewById(R.id.comment_all_add_layout).getVisibility());
        comments.findViewById(R.id.comment_all_not_login_tip).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    /** The row of the list that shows the text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (JournalFixtures.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void replyToOtherAndDeleteOwnComment() throws Exception {
        User other = ServerSeed.register("阿青");
        ServerSeed.call("POST", "/journals/44/comments/new.json", "auth_token", other.auth_token, "content", "第三天去了哪里？");
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        CommentAllActivity comments = open("/journals/44");
        ListView list = comments.findViewById(R.id.comment_all_listview);
        assertTrue(await(() -> shown(comments).contains("第三天去了哪里？")));

        TextView reply = row(list, "第三天去了哪里？").findViewById(R.id.comment_all_item_reply_btn);
        assertEquals("回复", reply.getText().toString());
        reply.performClick();
        EditText input = comments.findViewById(R.id.comment_all_add_text);
        assertTrue(await(() -> "回复阿青".contentEquals(input.getHint())));
        input.setText("去了颐和园");
        comments.findViewById(R.id.comment_all_add_btn).performClick();
        assertTrue(await(() -> shown(comments).contains("去了颐和园")));
        JSONArray stored = ServerSeed.comments("/journals/44");
        assertEquals(other.main_account, stored.getJSONObject(1).getInt("to_id"));
        assertEquals(stored.getJSONObject(0).getInt("id"), stored.getJSONObject(1).getInt("to_cid"));

        TextView delete = row(list, "去了颐和园").findViewById(R.id.comment_all_item_reply_btn);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        assertTrue(await(() -> comments.getString(R.string.comment_all_delete_success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, ServerSeed.comments("/journals/44").length());
        assertTrue(!shown(comments).contains("去了颐和园"));
    }
}
