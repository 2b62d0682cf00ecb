/*
 * Tests the place-comment screens. It covers a place's comments with likes, an unsynced comment of
 * a custom place, and one comment's detail page with replies, likes and post cards. It also covers
 * joining topics with one's own comment, picking a nearby place, and two adapters and a view bound
 * directly. Server-backed tests seed comments on place 102 through ServerSeed, while local tests
 * create comments with PoiCommentService under a signed-in user id. INFO gives the one photo a
 * size and a caption, which the post card is expected to show.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommentPublishView;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.*;
import com.jalrarex.chufaba.moudles.impression.detail.*;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

/** Place comments: picking the place, a place's comments, one comment's page and post card, and the user's own. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTest extends JournalTestBase {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Photo info keyed by image name, holding width, height and a caption. postCardNeedsPhotos
     * passes null here instead.
     */
    private static final String INFO = "{\"gugong.jpg\":{\"w\":40,\"h\":30,\"intro\":\"午门\"}}";

    /**
     * Each call makes a new comment with a random uuid and returns it, so tests can build the page
     * path from the uuid.
     */
    private static String seedComment(User author) throws Exception {
        String uuid = UUID.randomUUID().toString();
        ServerSeed.poiComment(author, new JSONObject().put("uuid", uuid).put("poi_id", 102).put("poi_name", "天坛公园")
                .put("rating", 4).put("desc", "角楼的黄昏最好看。").put("travel_date", "2016.05")
                .put("images", new JSONArray().put("gugong.jpg").toString()).put("extra_info", INFO));
        return uuid;
    }

    /** As the place screen opens all its comments (a place no other test comments on). */
    private static ImpressionAllActivity placeComments() {
        // Only poi_id 102 links this screen to the seeded comments; the place's uuid is random, so
        // no local comment matches it.
        Location place = new Location();
        place.poi_id = 102;
        place.name = "天坛公园";
        place.uuid = UUID.randomUUID().toString();
        return open(ImpressionAllActivity.class, intent(ImpressionAllActivity.class).putExtra(ImpressionAllActivity.EXTRA_LOCATION, place));
    }

    @Test
    public void readPlaceCommentsLikeAndOpenOne() throws Exception {
        String uuid = seedComment(ServerSeed.register("阿青"));
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        ImpressionAllActivity all = placeComments();
        ListView list = all.findViewById(R.id.impression_all_listview);
        assertTrue(await(() -> texts(list).contains("角楼的黄昏最好看。") && texts(list).contains("阿青")));

        // Tapping useful on the first row must show a count of 1. The server's likes for the
        // signed-in user then hold an array under the comment's uuid, with true at index 1.
        list.getChildAt(0).findViewById(R.id.impression_all_item_useful_text).performClick();
        assertTrue(await(() -> "1".equals(((TextView) list.getChildAt(0).findViewById(R.id.impression_all_item_useful_text)).getText().toString())));
        JSONObject likes = new JSONObject(ServerSeed.call("GET", "/poi_comments/likes.json", "auth_token", me.auth_token));
        assertTrue(likes.getJSONArray(uuid).getBoolean(1));

        // The first comment sits after the header views, and clicking it starts the comment page.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        PcCommentActivity page = open(PcCommentActivity.class, started(all, PcCommentActivity.class));
        assertTrue(await(() -> texts(page).contains("角楼的黄昏最好看。")));
    }

    @Test
    public void aCustomPlacesUnsyncedCommentShowsAmongItsComments() throws Exception {
        signIn(33);
        Location place = new Location();
        place.name = "胡同小馆";
        place.uuid = UUID.randomUUID().toString();
        place.custom_poi_uuid = UUID.randomUUID().toString();
        // The comment exists only locally and is tied to the place by its uuid and custom uuid
        // with poi id 0, yet the list must show it among the comments.
        PoiComment mine = new PoiComment(33, place.uuid, place.custom_poi_uuid, null, 0, "胡同小馆");
        mine.desc = "炸酱面很地道。";
        mine.created_at = new Date();
        new PoiCommentService().create(mine);
        ImpressionAllActivity all = open(ImpressionAllActivity.class, intent(ImpressionAllActivity.class).putExtra(ImpressionAllActivity.EXTRA_LOCATION, place));
        ListView list = all.findViewById(R.id.impression_all_listview);
        assertTrue(await(() -> texts(list).contains("炸酱面很地道。")));
    }

    /**
     * Builds a VO as the feed passes it. A null info leaves the photo without photo info, which
     * postCardNeedsPhotos relies on.
     */
    private static PoiCommentVO vo(String uuid, int author, String info) {
        PoiCommentVO vo = new PoiCommentVO();
        vo.uuid = uuid;
        vo.user_id = author;
        vo.username = "阿青";
        vo.poi_name = "故宫博物院";
        vo.desc = "角楼的黄昏最好看。";
        vo.travel_date = "2016.05";
        vo.images = new JSONArray().put("gugong.jpg").toString();
        vo.extra_info = info;
        return vo;
    }

    /** As the feed opens a place comment. */
    private static ImpressionDetailActivity detail(PoiCommentVO vo) {
        return open(ImpressionDetailActivity.class, intent(ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, vo));
    }

    @Test
    public void replyOnCommentPage() throws Exception {
        User author = ServerSeed.register("阿青");
        String uuid = seedComment(author);
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        ImpressionDetailActivity detail = detail(vo(uuid, author.main_account, INFO));
        // Checked without await: the text is taken from the passed VO, before any load.
        assertTrue(texts(detail).contains("角楼的黄昏最好看。"));

        // Opens the input, so that comment_add_context exists to be typed into.
        detail.onCommentClick();
        type(detail, R.id.comment_add_context, "傍晚几点最好？");
        detail.findViewById(R.id.comment_add_submit).performClick();
        assertTrue(await(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast())));
        // Index 0, because the seeded comment had no comments before this reply.
        JSONObject stored = ServerSeed.comments("/pois/comments/" + uuid).getJSONObject(0);
        assertEquals("傍晚几点最好？", stored.getString("content"));
        assertEquals(me.main_account, stored.getInt("from_id"));
    }

    @Test
    public void aLikeThatFailedCanBeTappedAgain() throws Exception {
        User author = ServerSeed.register("阿青");
        String uuid = seedComment(author);
        signIn(34); // a sign-in the server no longer knows: the like fails
        ImpressionDetailActivity detail = detail(vo(uuid, author.main_account, INFO));
        // The first like fails. The user is then swapped for a registered one, and the await keeps
        // tapping until the count reads 1, so a failed like must leave the button tappable.
        detail.onLikeClick();
        ChufabaApplication.setUser(ServerSeed.register("小王"));
        TextView likes = detail.findViewById(R.id.like_comment_share_like);
        // taps again until the like is shown
        assertTrue(await(() -> {
            if ("赞 (1)".equals(likes.getText().toString())) return true;
            detail.onLikeClick();
            return false;
        }));
    }

    /**
     * The share dialog's label may not carry the listener itself, so the loop climbs to the
     * nearest parent that has one and clicks it.
     */
    private static void sharePostCard(ImpressionDetailActivity detail) {
        detail.onShareClick();
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "分享明信片");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    @Test
    public void makePostCardOfOwnComment() throws Exception {
        User author = ServerSeed.register("阿青");
        ChufabaApplication.setUser(author);
        // Author and signed-in user are the same, so the card must open in edit mode with the
        // head's edit part visible.
        ImpressionDetailActivity detail = detail(vo(seedComment(author), author.main_account, INFO));
        sharePostCard(detail);
        SharePostCardActivity card = open(SharePostCardActivity.class, started(detail, SharePostCardActivity.class));
        // The card's text is given as the failure message, so a failing run shows what the card
        // did show.
        assertTrue(texts(card), texts(card).contains("@ 故宫博物院") && texts(card).contains("午门"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_head_lin_edit).getVisibility());
    }

    @Test
    public void postCardNeedsPhotos() {
        // Null info and no one signed in: the card is refused with a toast, and no activity is
        // opened.
        ImpressionDetailActivity detail = detail(vo(UUID.randomUUID().toString(), 5, null));
        sharePostCard(detail);
        assertEquals("给印象添加图片，即可生成明信片哦~", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Saves a comment on place 101 for the given user, directly in the local database, with the
     * given space-separated topics or none.
     */
    private static PoiComment myComment(int user, String topics) {
        PoiComment comment = new PoiComment(user, UUID.randomUUID().toString(), null, null, 101, "故宫博物院");
        comment.desc = "角楼的黄昏最好看。";
        comment.topics = topics;
        comment.created_at = new Date();
        new PoiCommentService().create(comment);
        return comment;
    }

    /** As a topic's feed opens the user's comments to pick one; picks the first. */
    private static MyPoiCommentsActivity pickForTopic(String topic) throws Exception {
        // Opens the user's comments for a topic, waits for them, clicks the first item after the
        // headers and confirms the dialog.
        MyPoiCommentsActivity mine = open(MyPoiCommentsActivity.class, intent(MyPoiCommentsActivity.class).putExtra(MyPoiCommentsActivity.TOPIC_KEY, topic));
        View content = mine.findViewById(R.id.content);
        assertTrue(await(() -> texts(content).contains("角楼的黄昏最好看。")));
        ListView list = find(content, ListView.class, null);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        confirmDialog();
        return mine;
    }

    @Test
    public void joinTopicWithOwnComment() throws Exception {
        signIn(31);
        PoiComment comment = myComment(31, null);
        MyPoiCommentsActivity mine = pickForTopic("北京的秋天");
        assertEquals("已参与话题", ShadowToast.getTextOfLatestToast());
        assertTrue(mine.isFinishing());
        assertEquals("北京的秋天", new PoiCommentService().getPoiCommentByUuid(comment.uuid).topics);
    }

    @Test
    public void sixthTopicIsRefused() throws Exception {
        signIn(32);
        // Five topics already, separated by spaces. The sixth must bring up the limit alert and
        // leave the topics and the screen as they were.
        PoiComment comment = myComment(32, "一 二 三 四 五");
        MyPoiCommentsActivity mine = pickForTopic("北京的秋天");
        assertEquals(mine.getString(R.string.impression_set_topic_limit_alert), dialogMessage());
        assertFalse(mine.isFinishing());
        assertEquals("一 二 三 四 五", new PoiCommentService().getPoiCommentByUuid(comment.uuid).topics);
    }

    /**
     * Signs in as id 8 and saves coordinates at the Palace Museum, so that the nearby list holds
     * both test places.
     */
    private static void nearThePalaceMuseum() {
        signIn(8);
        ChufabaApplication.saveUserPoiLatitude("39.9163");
        ChufabaApplication.saveUserPoiLongitude("116.3972");
    }

    /**
     * The first row is expected to be the Palace Museum itself, and clicking it finishes the
     * picker.
     */
    private static void pickFirstNearby(CreatePoiCommentSelectPoiActivity select) throws Exception {
        ListView list = select.findViewById(R.id.create_poi_select_list);
        assertTrue(await(() -> texts(list).contains("故宫博物院") && texts(list).contains("天坛公园")));
        list.getChildAt(0).performClick();
        assertTrue(select.isFinishing());
    }

    @Test
    public void pickPlaceFromFeedOpensEditor() throws Exception {
        nearThePalaceMuseum();
        CreatePoiCommentSelectPoiActivity select = open(CreatePoiCommentSelectPoiActivity.class, intent(CreatePoiCommentSelectPoiActivity.class));
        pickFirstNearby(select);
        // The picked place reaches the editor as a PoiComment with name, poi id 101 and the
        // signed-in user's id.
        PoiComment comment = started(select, PoiCommentEditActivity.class).getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
        assertEquals("故宫博物院", comment.poi_name);
        assertEquals(101, comment.poi_id);
        assertEquals(8, comment.user_id);
    }

    @Test
    public void nearbyPlacesShowTheirDistanceInKilometres() throws Exception {
        nearThePalaceMuseum();
        CreatePoiCommentSelectPoiActivity select = open(CreatePoiCommentSelectPoiActivity.class, intent(CreatePoiCommentSelectPoiActivity.class));
        ListView list = select.findViewById(R.id.create_poi_select_list);
        // the Temple of Heaven lies about 3.9 km from the Palace Museum
        assertTrue(await(() -> texts(list).contains("天坛公园\n北京 中国3\n")));
    }

    @Test
    public void theFirstNearbyRowShowsNoLoadMoreWhenItReusesTheLastRow() {
        List<LocationVO> places = new ArrayList<>();
        for (String name : new String[] {"故宫博物院", "天坛公园"}) {
            LocationVO place = new LocationVO();
            place.location = new Location();
            place.location.name = name;
            places.add(place);
        }
        LocationNearAdapter adapter = new LocationNearAdapter(places);
        // Selecting row 1 makes that row show load more.
        adapter.setSelectedPosition(1);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View last = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, last.findViewById(R.id.location_near_txt_load_more).getVisibility());
        // Row 0 reuses row 1's view, and must reset both load more and bottom to GONE instead of
        // keeping row 1's state.
        View first = adapter.getView(0, last, list);
        assertEquals(View.GONE, first.findViewById(R.id.location_near_txt_load_more).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.location_near_txt_bottom).getVisibility());
    }

    @Test
    public void aRowShowsTheFollowStateOfItsOwnComment() throws Exception {
        User author = ServerSeed.register("阿青");
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        // The server follow makes the unfollow below succeed. Only the local VO marks it as
        // followed; the other VO is unfollowed.
        ServerSeed.call("POST", "/users/" + author.main_account + "/follow.json", "auth_token", me.auth_token);
        PoiCommentVO followed = vo(UUID.randomUUID().toString(), author.main_account, null);
        followed.followed = true;
        PoiCommentAdapter adapter = new PoiCommentAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(followed, vo(UUID.randomUUID().toString(), 5, null)), null);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        TextView follow = row.findViewById(R.id.find_journal_follow_btn);
        // Row 1 reuses row 0's view; the kept button must show the follow label of row 1's
        // comment, not row 0's.
        adapter.getView(1, row, list);
        assertEquals("关注", follow.getText().toString());

        // unfollowing from the row shows the label again
        adapter.getView(0, row, list);
        // Rebinding the view to the followed comment and clicking unfollows: the label comes back
        // and the VO's flag turns false.
        follow.performClick();
        assertTrue(await(() -> "关注".equals(follow.getText().toString())));
        assertFalse(followed.followed);
    }

    @Test
    public void writeFromHomeNeedsPlaceThenTakesPickedOne() throws Exception {
        nearThePalaceMuseum();
        // Writing from home starts without a place, so publish only toasts and keeps the screen
        // open.
        Intent intent = intent(PoiCommentEditActivity.class).putExtra(PoiCommentEditActivity.EXTRA_WRITE_IMPRESSION, true);
        PoiCommentEditActivity writer = open(PoiCommentEditActivity.class, intent);
        type(writer, R.id.impression_add_desc, "角楼的黄昏最好看，值得等。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertEquals(writer.getString(R.string.poi_comment_edit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(writer.isFinishing());

        writer.findViewById(R.id.poi_comment_place).performClick();
        CreatePoiCommentSelectPoiActivity select = open(CreatePoiCommentSelectPoiActivity.class, started(writer, CreatePoiCommentSelectPoiActivity.class));
        pickFirstNearby(select);
        // returnResult passes the picker's result back to the writer, which then shows the picked
        // place's name.
        returnResult(writer, select.getIntent(), select);
        assertEquals("故宫博物院", text(writer, R.id.poi_comment_place_txt_result));
    }

    @Test
    public void sharePromptOfACommentWithoutPhotoInfoStaysHidden() {
        PoiComment comment = new PoiComment();
        // Empty extra info, so the comment carries no photo info.
        comment.extra_info = "{}";
        PoiCommentPublishView prompt = new PoiCommentPublishView(RuntimeEnvironment.getApplication());
        prompt.setPoiComment(comment);
        prompt.startShowing();
        // Two seconds of main looper time let the prompt's delayed showing run; the share part
        // must still be invisible.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, prompt.findViewById(R.id.poi_publish_rela_share).getVisibility());
    }
}
