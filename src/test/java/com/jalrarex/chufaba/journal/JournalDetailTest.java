package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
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
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class JournalDetailTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    private static Journal journal(Plan plan, int status) {
        Journal journal = new Journal();
        journal.plan_uuid = plan.uuid;
        journal.user_id = 9;
        journal.status = status;
        journal.intro = "两天走遍西湖。";
        journal.summary = "值得再去。";
        new JournalService().create(journal);
        return new JournalService().getJournal(plan.uuid);
    }

    /** As the journal list opens a journal of the user's own plan. */
    private static JournalDetailActivity open(Plan plan, Journal journal) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity.class);
        intent.putExtra("plan_entity", plan);
        intent.putExtra("journal_entity", journal);
        intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
        intent.putExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, true);
        JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class, intent).setup().get();
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE));
        return detail;
    }

    @Test
    public void readJournalOfPlan() throws Exception {
        JournalFixtures.signIn(9, "tok9");
        Plan plan = JournalFixtures.plan("杭州慢游", "西湖", "灵隐寺");
        PoiComment comment = new PoiComment(9, new LocationService().queryAll(plan.id).get(0).uuid, null, plan.uuid, 0, "西湖");
        comment.rating = 5;
        comment.desc = "断桥边的日落很美。";
        new PoiCommentService().create(comment);

        JournalDetailActivity detail = open(plan, journal(plan, 1));
        assertEquals("杭州慢游", ((TextView) detail.findViewById(R.id.journal_header_name)).getText().toString());
        assertEquals("两天走遍西湖。", ((TextView) detail.findViewById(R.id.journal_preview_intro_text)).getText().toString());
        JournalFixtures.await(() -> JournalFixtures.texts(detail.findViewById(R.id.journal_detail_recycler_view)).contains("灵隐寺"));
        String shown = JournalFixtures.texts(detail.findViewById(R.id.journal_detail_recycler_view));
        assertTrue(shown, shown.contains("西湖"));
        assertTrue(shown, shown.contains("灵隐寺"));
        assertTrue(shown, shown.contains("断桥边的日落很美。"));
    }

    @Test
    public void publishJournalFromPreview() throws Exception {
        JournalFixtures.signIn(9, "tok9");
        Plan plan = JournalFixtures.plan("杭州一日", "西湖");
        JournalDetailActivity detail = open(plan, journal(plan, 0));

        detail.findViewById(R.id.action_title_menu_journal_publish).performClick();
        JournalFixtures.confirmDialog();

        assertEquals(1, new JournalService().getJournal(plan.uuid).status);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, false));
    }

    @Test
    public void publishNeedsSignIn() throws Exception {
        JournalFixtures.signIn(9, "tok9");
        Plan plan = JournalFixtures.plan("杭州半日", "西湖");
        JournalDetailActivity detail = open(plan, journal(plan, 0));
        ChufabaApplication.setUser(null);

        detail.findViewById(R.id.action_title_menu_journal_publish).performClick();

        assertEquals(0, new JournalService().getJournal(plan.uuid).status);
        assertEquals(detail.getString(R.string.error_user_is_not_logined), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingServerJournalShowsNotFound() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity.class).putExtra("journal_url", "/journals/987654");
        JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class, intent).setup().get();
        TextView tip = detail.findViewById(R.id.journal_detail_net_error_tip);
        assertTrue(await(() -> tip.getVisibility() == View.VISIBLE && tip.getText().toString().equals(detail.getString(R.string.error_no_journal))));
        assertTrue(!tip.isClickable());
    }

    @Test
    public void readPublishedJournalOfAnotherUser() throws Exception {
        User author = ServerSeed.register("阿青");
        String plan = UUID.randomUUID().toString(), place = UUID.randomUUID().toString();
        JSONObject upload = new JSONObject().put("uuid", plan).put("name", "北京三日").put("duration", 2)
                .put("itinerary", new JSONArray().put(new JSONArray().put(new JSONObject().put("uuid", place).put("poi_id", 101)))
                        .put(new JSONArray().put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("poi_id", 102))));
        JSONObject answer = new JSONObject(ServerSeed.call("POST", "/users/my.json", "auth_token", author.auth_token,
                "created[]", upload.toString(),
                "journal", new JSONArray().put(new JSONObject().put("plan_uuid", plan).put("intro", "第一次去北京。").put("status", 1)).toString(),
                "poi_comment", new JSONArray().put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("location_uuid", place)
                        .put("poi_id", 101).put("rating", 5).put("desc", "角楼的黄昏最好看。")).toString()));
        String url = "/journals/" + answer.getJSONArray("created").getJSONObject(0).getInt("id");

        // as a favourite or a notification opens a published journal
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity.class).putExtra("journal_url", url);
        JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class, intent).setup().get();
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE));
        assertEquals("北京三日", ((TextView) detail.findViewById(R.id.journal_header_name)).getText().toString());
        assertEquals("第一次去北京。", ((TextView) detail.findViewById(R.id.journal_preview_intro_text)).getText().toString());
        assertTrue(await(() -> JournalFixtures.texts(list).contains("天坛公园")));
        String shown = JournalFixtures.texts(list);
        assertTrue(shown, shown.contains("故宫博物院"));
        assertTrue(shown, shown.contains("角楼的黄昏最好看。"));

        detail.findViewById(R.id.action_title_menu_comment).performClick();
        Intent comments = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentAllActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(url, comments.getStringExtra("comment_url"));
    }
}
