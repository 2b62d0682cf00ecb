package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.ImpressionAllActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.impression.detail.SharePostCardActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Place comments of others: all of a place's comments, one comment's page, and its post card. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    private static String seedComment(User author, String extraInfo) throws Exception {
        String uuid = UUID.randomUUID().toString();
        ServerSeed.poiComment(author, new JSONObject().put("uuid", uuid).put("poi_id", 101).put("poi_name", "故宫博物院")
                .put("rating", 4).put("desc", "角楼的黄昏最好看。").put("travel_date", "2016.05")
                .put("images", new JSONArray().put("gugong.jpg").toString()).put("extra_info", extraInfo));
        return uuid;
    }

    /** As the place screen opens all of the place's comments. */
    private static ImpressionAllActivity openPlaceComments() {
        Location place = new Location();
        place.poi_id = 101;
        place.name = "故宫博物院";
        place.uuid = UUID.randomUUID().toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpressionAllActivity.class).putExtra(ImpressionAllActivity.EXTRA_LOCATION, place);
        return Robolectric.buildActivity(ImpressionAllActivity.class, intent).setup().get();
    }

    @Test
    public void readPlaceCommentsLikeAndOpenOne() throws Exception {
        User author = ServerSeed.register("阿青");
        String uuid = seedComment(author, "");
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);

        ImpressionAllActivity all = openPlaceComments();
        ListView list = all.findViewById(R.id.impression_all_listview);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("角楼的黄昏最好看。")));
        assertTrue(JournalFixtures.texts(list).contains("阿青"));

        TextView useful = list.getChildAt(0).findViewById(R.id.impression_all_item_useful_text);
        useful.performClick();
        assertTrue(await(() -> "1".equals(((TextView) list.getChildAt(0).findViewById(R.id.impression_all_item_useful_text)).getText().toString())));
        JSONObject likes = new JSONObject(ServerSeed.call("GET", "/poi_comments/likes.json", "auth_token", me.auth_token));
        assertTrue(likes.getJSONArray(uuid).getBoolean(1));

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(PcCommentActivity.class.getName(), open.getComponent().getClassName());
        PcCommentActivity page = Robolectric.buildActivity(PcCommentActivity.class, open).setup().get();
        assertTrue(await(() -> JournalFixtures.texts(page.findViewById(R.id.content)).contains("角楼的黄昏最好看。")));
    }

    @Test
    public void replyOnCommentPage() throws Exception {
        User author = ServerSeed.register("阿青");
        String uuid = seedComment(author, "");
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        PoiCommentVO vo = new PoiCommentVO();
        vo.uuid = uuid;
        vo.user_id = author.main_account;
        vo.poi_name = "故宫博物院";
        vo.desc = "角楼的黄昏最好看。";
        ImpressionDetailActivity detail = openDetail(vo);
        assertTrue(JournalFixtures.texts(detail.getWindow().getDecorView()).contains("角楼的黄昏最好看。"));

        detail.onCommentClick();
        ((EditText) detail.findViewById(R.id.comment_add_context)).setText("傍晚几点最好？");
        detail.findViewById(R.id.comment_add_submit).performClick();
        assertTrue(await(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast())));
        JSONArray comments = ServerSeed.comments("/pois/comments/" + uuid);
        assertEquals(1, comments.length());
        assertEquals("傍晚几点最好？", comments.getJSONObject(0).getString("content"));
        assertEquals(me.main_account, comments.getJSONObject(0).getInt("from_id"));
    }

    @Test
    public void writeCommentFromPlace() throws Exception {
        JournalFixtures.signIn(8, "tok8");
        ImpressionAllActivity all = openPlaceComments();
        all.findViewById(R.id.impression_all_add_layout).performClick();
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(PoiCommentEditActivity.class.getName(), open.getComponent().getClassName());
        PoiComment comment = open.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
        assertEquals(101, comment.poi_id);
        assertEquals("故宫博物院", comment.poi_name);
        assertEquals(8, comment.user_id);
    }

    private static ImpressionDetailActivity openDetail(PoiCommentVO vo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, vo);
        return Robolectric.buildActivity(ImpressionDetailActivity.class, intent).setup().get();
    }

    /** Clicks the dialog item that shows the text. */
    private static void clickItem(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void makePostCardOfComment() throws Exception {
        User author = ServerSeed.register("阿青");
        ChufabaApplication.setUser(author);
        PoiCommentVO vo = new PoiCommentVO();
        vo.uuid = seedComment(author, "{\"gugong.jpg\":{\"w\":40,\"h\":30,\"intro\":\"午门\"}}");
        vo.user_id = author.main_account;
        vo.username = "阿青";
        vo.poi_name = "故宫博物院";
        vo.desc = "角楼的黄昏最好看。";
        vo.travel_date = "2016.05";
        vo.images = new JSONArray().put("gugong.jpg").toString();
        vo.extra_info = "{\"gugong.jpg\":{\"w\":40,\"h\":30,\"intro\":\"午门\"}}";
        ImpressionDetailActivity detail = openDetail(vo);

        detail.onShareClick();
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享明信片");
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(SharePostCardActivity.class.getName(), open.getComponent().getClassName());
        SharePostCardActivity card = Robolectric.buildActivity(SharePostCardActivity.class, open).setup().get();
        String shown = JournalFixtures.texts(card.getWindow().getDecorView());
        assertTrue(shown, shown.contains("@ 故宫博物院"));
        assertTrue(shown, shown.contains("午门"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_head_lin_edit).getVisibility());
    }

    @Test
    public void postCardNeedsPhotos() throws Exception {
        PoiCommentVO vo = new PoiCommentVO();
        vo.uuid = UUID.randomUUID().toString();
        vo.poi_name = "故宫博物院";
        vo.desc = "角楼的黄昏最好看。";
        ImpressionDetailActivity detail = openDetail(vo);
        detail.onShareClick();
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享明信片");
        assertEquals("给印象添加图片，即可生成明信片哦~", ShadowToast.getTextOfLatestToast());
    }
}
