/*
 * Robolectric tests of the journal detail screen. Two cases open it for the signed-in user's own
 * stored plan and journal, passed as extras: one reads the journal and one publishes it. The other
 * two pass only a "journal_url": one points at a journal seeded on the test server with
 * ServerSeed, which the test reads and comments on, and one points at an id that was never seeded.
 * Content loads asynchronously, so every check on loaded rows polls with await. The base class's
 * @After clears the signed-in user, so no user carries over between tests.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.service.*;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * The tall screen lets the recycler view lay out more rows at once; texts() only reads child views
 * that exist and are shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class JournalDetailTest extends JournalTestBase {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Stores a journal for the plan with the given status (0 unpublished, 1 published in these
     * tests) and returns it read back by plan uuid, so the screen gets the record as the service
     * stored it.
     */
    private static Journal journal(Plan plan, int status) {
        Journal journal = new Journal();
        journal.plan_uuid = plan.uuid;
        // Matches signIn(9) in the tests that use this helper, which makes the journal the
        // signed-in user's own.
        journal.user_id = 9;
        journal.status = status;
        journal.intro = "两天走遍西湖。";
        new JournalService().create(journal);
        return new JournalService().getJournal(plan.uuid);
    }

    /** As the journal list opens the journal of the user's own plan. */
    private static JournalDetailActivity openOwn(Plan plan, Journal journal) throws Exception {
        JournalDetailActivity detail = open(JournalDetailActivity.class, intent(JournalDetailActivity.class).putExtra("plan_entity", plan)
                .putExtra("journal_entity", journal).putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false)
                .putExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, true));
        return shown(detail, "两天走遍西湖。");
    }

    /**
     * The recycler view turning visible marks the end of loading; the intro check then confirms
     * that the expected journal was the one loaded.
     */
    private static JournalDetailActivity shown(JournalDetailActivity detail, String intro) throws Exception {
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE));
        assertEquals(intro, text(detail, R.id.journal_preview_intro_text));
        return detail;
    }

    @Test
    public void readJournalOfPlan() throws Exception {
        signIn(9);
        Plan plan = plan("杭州慢游", "西湖", "灵隐寺");
        // Ties a rated comment to the plan's first stored location (西湖, seqofday 0), so the list
        // must show both the place and this description.
        PoiComment comment = new PoiComment(9, new LocationService().queryAll(plan.id).get(0).uuid, null, plan.uuid, 0, "西湖");
        comment.rating = 5;
        comment.desc = "断桥边的日落很美。";
        new PoiCommentService().create(comment);

        JournalDetailActivity detail = openOwn(plan, journal(plan, 1));
        assertEquals("杭州慢游", text(detail, R.id.journal_header_name));
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        // Waits for the last place so all rows are bound before the non-polling check below;
        // texts(list) is the failure message, printing what the list held.
        assertTrue(await(() -> texts(list).contains("灵隐寺")));
        // "西湖\n" matches a text view showing exactly 西湖, because texts() ends each view's text
        // with a newline.
        assertTrue(texts(list), texts(list).contains("西湖\n") && texts(list).contains("断桥边的日落很美。"));
    }

    @Test
    public void publishJournalFromPreview() throws Exception {
        signIn(9);
        Plan plan = plan("杭州一日", "西湖");
        JournalDetailActivity detail = openOwn(plan, journal(plan, 0));
        detail.findViewById(R.id.action_title_menu_journal_publish).performClick();
        // Publishing asks for confirmation, so the checks run only after the confirm button of the
        // latest dialog is clicked.
        confirmDialog();

        // Reads the journal again from the database, so the stored status is checked rather than
        // the extra passed in.
        assertEquals(1, new JournalService().getJournal(plan.uuid).status);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, false));
    }

    @Test
    public void readAndCommentPublishedJournalOfAnotherUser() throws Exception {
        // The author owns the plan and journal on the server, while the other user is signed in
        // locally, so the journal belongs to someone else.
        User author = ServerSeed.register("阿青"), me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        String plan = UUID.randomUUID().toString(), place = UUID.randomUUID().toString();
        // Two day arrays with one place each, given by poi_id; the day-0 place uuid is kept so the
        // poi comment can refer to it.
        JSONObject upload = new JSONObject().put("uuid", plan).put("name", "北京三日").put("duration", 2)
                .put("itinerary", new JSONArray().put(new JSONArray().put(new JSONObject().put("uuid", place).put("poi_id", 101)))
                        .put(new JSONArray().put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("poi_id", 102))));
        // One upload creates the plan, a published journal and a poi comment; the first entry of
        // the answer's created array supplies the id in the journal URL.
        JSONObject answer = new JSONObject(ServerSeed.call("POST", "/users/my.json", "auth_token", author.auth_token, "created[]", upload.toString(),
                "journal", new JSONArray().put(new JSONObject().put("plan_uuid", plan).put("intro", "第一次去北京。").put("status", 1)).toString(),
                "poi_comment", new JSONArray().put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("location_uuid", place)
                        .put("poi_id", 101).put("rating", 5).put("desc", "角楼的黄昏最好看。")).toString()));
        String url = "/journals/" + answer.getJSONArray("created").getJSONObject(0).getInt("id");
        // One comment from each user, so the screen must list comments from any author.
        ServerSeed.call("POST", url + "/comments/new.json", "auth_token", author.auth_token, "content", "故宫要早点去");
        ServerSeed.call("POST", url + "/comments/new.json", "auth_token", me.auth_token, "content", "天坛的回音壁好玩");

        // as a favourite or a notification opens a published journal
        JournalDetailActivity detail = shown(open(JournalDetailActivity.class, intent(JournalDetailActivity.class).putExtra("journal_url", url)), "第一次去北京。");
        assertEquals("北京三日", text(detail, R.id.journal_header_name));
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        // The place names are not in the upload, so the screen shows names the server holds for
        // these poi ids.
        assertTrue(await(() -> texts(list).contains("天坛公园")));
        assertTrue(texts(list), texts(list).contains("故宫博物院") && texts(list).contains("角楼的黄昏最好看。"));
        // Comments are awaited on their own because they can arrive after the place rows.
        assertTrue(await(() -> texts(list).contains("故宫要早点去") && texts(list).contains("天坛的回音壁好玩")));

        detail.findViewById(R.id.action_title_menu_comment).performClick();
        Intent started = started(detail, CommentAllActivity.class);
        // The comment screen is reached with the same URL the detail screen was opened with.
        assertEquals(url, started.getStringExtra("comment_url"));
        CommentAllActivity comments = open(CommentAllActivity.class, started);
        assertTrue(await(() -> texts(comments).contains("天坛的回音壁好玩")));
        type(comments, R.id.comment_all_add_text, "下次带孩子去");
        comments.findViewById(R.id.comment_all_add_btn).performClick();
        assertTrue(await(() -> texts(comments.findViewById(R.id.comment_all_listview)).contains("下次带孩子去")));
        // The comment screen is finished first, as on back navigation, before its result goes to
        // the detail screen.
        comments.finish();
        returnResult(detail, started, comments);
        // Once that result is handed back, the detail list is expected to show the new comment as
        // well.
        assertTrue(await(() -> texts(list).contains("下次带孩子去")));
    }

    @Test
    public void missingServerJournalShowsNotFound() throws Exception {
        // The server never seeded this id, so loading ends in the not-found state.
        JournalDetailActivity detail = open(JournalDetailActivity.class, intent(JournalDetailActivity.class).putExtra("journal_url", "/journals/987654"));
        View tip = detail.findViewById(R.id.journal_detail_net_error_tip);
        assertTrue(await(() -> tip.getVisibility() == View.VISIBLE && text(detail, R.id.journal_detail_net_error_tip).equals(detail.getString(R.string.error_no_journal))));
        // The not-found tip is expected to ignore clicks.
        assertTrue(!tip.isClickable());
    }
}
