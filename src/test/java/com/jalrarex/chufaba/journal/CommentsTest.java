/*
 * Exercises the comment and like screens of journals and place comments against the test server.
 * It covers writing, replying to and deleting comments, replying from and clicking notifications,
 * and the place-comment page along with what it returns to its caller. It also covers retrying
 * after a failed load or with no network, the earlier-days list fed by the daily cache, and two
 * views bound directly. Most tests seed users and content through ServerSeed, sign one user in,
 * open an activity with the JournalTestBase helpers and await what its list shows. Results are
 * then checked both on screen and in what the server stored.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.*;
import com.jalrarex.chufaba.common.view.likeComment.NewCommentView;
import com.jalrarex.chufaba.common.view.likeComment.UserLikesView;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.DailyPoiCommentsListItemVO;
import com.jalrarex.chufaba.model.VO.FindLikeAndCommentVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.moudles.comment.*;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.likes.LikesAllActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** Comments and likes of journals and place comments, their notifications, and earlier days' comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends JournalTestBase {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Set by users(): me is the signed-in user, and other writes the comments and likes that me
     * then sees or answers.
     */
    private User me, other;
    /**
     * Path of the place comment made by myPlaceComment. Tests open the page with it, append
     * comment endpoints to it and read its stored comments through it.
     */
    private String page;

    /**
     * Registers the other user first and the signed-in one second, then signs in the second. Tests
     * compare both main_account ids with the from_id and to_id the server stores.
     */
    private void users() throws Exception {
        other = ServerSeed.register("阿青");
        me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
    }

    /** As a journal's detail screen opens all its comments. */
    private static CommentAllActivity comments(String page) {
        // Passes a path rather than a full URL; aFailedFirstLoadOffersARetry passes an unreachable
        // full URL instead to make the load fail.
        return open(CommentAllActivity.class, intent(CommentAllActivity.class).putExtra("comment_url", page));
    }

    /**
     * Collects the text shown by the comment list, so that tests can check for content with
     * contains.
     */
    private static String shown(Activity activity) {
        return texts(activity.findViewById(R.id.comment_all_listview));
    }

    /**
     * Types into the input and clicks send; the typed text is passed exactly as given, spaces
     * included.
     */
    private static void send(Activity activity, String text) {
        type(activity, R.id.comment_all_add_text, text);
        activity.findViewById(R.id.comment_all_add_btn).performClick();
    }

    private static boolean toasted(Activity activity, int text) throws Exception {
        // Polls until the latest toast equals the given string resource, because the toast only
        // appears after the server answers.
        return await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void writeCommentThenReadIt() throws Exception {
        users();
        // The other user's comment is posted before the screen opens, so the first load must show
        // it.
        ServerSeed.call("POST", "/journals/41/comments/new.json", "auth_token", other.auth_token, "content", "第二天的安排很紧凑");
        CommentAllActivity comments = comments("/journals/41");
        assertTrue(await(() -> shown(comments).contains("第二天的安排很紧凑")));
        // The comment is sent padded with spaces, but both the list and the stored content are
        // expected without them, so the text is trimmed before it is sent.
        send(comments, "  谢谢分享路线  ");
        assertTrue(toasted(comments, R.string.comment_all_add_success));
        assertTrue(shown(comments).contains("谢谢分享路线"));

        // Index 1 holds the new comment and index 0 the seeded one, so the server list is in
        // posting order.
        JSONObject stored = ServerSeed.comments("/journals/41").getJSONObject(1);
        assertEquals("谢谢分享路线", stored.getString("content"));
        assertEquals(me.main_account, stored.getInt("from_id"));
        // Finishing hands back how many comments were added during this visit: one here.
        comments.finish();
        assertEquals(1, shadowOf(comments).getResultIntent().getIntExtra("comment_change_num", 0));

        // A fresh screen shows both comments, which proves they come back from the server and not
        // only from the first screen's list.
        CommentAllActivity again = comments("/journals/41");
        assertTrue(await(() -> shown(again).contains("谢谢分享路线") && shown(again).contains("第二天的安排很紧凑")));
    }

    @Test
    public void replyToOtherAndDeleteOwnComment() throws Exception {
        users();
        ServerSeed.call("POST", "/journals/44/comments/new.json", "auth_token", other.auth_token, "content", "第三天去了哪里？");
        CommentAllActivity comments = comments("/journals/44");
        ListView list = comments.findViewById(R.id.comment_all_listview);
        assertTrue(await(() -> shown(comments).contains("第三天去了哪里？")));
        // On another user's row the button reads reply; clicking it sets the input hint to name
        // the person being answered.
        button(list, "第三天去了哪里？", "回复").performClick();
        assertEquals("回复阿青", ((TextView) comments.findViewById(R.id.comment_all_add_text)).getHint().toString());
        send(comments, "去了颐和园");
        assertTrue(await(() -> shown(comments).contains("去了颐和园")));
        JSONArray stored = ServerSeed.comments("/journals/44");
        // The reply is stored as addressed both to the other user and to the id of the comment it
        // answers.
        assertEquals(other.main_account, stored.getJSONObject(1).getInt("to_id"));
        assertEquals(stored.getJSONObject(0).getInt("id"), stored.getJSONObject(1).getInt("to_cid"));

        // On the signed-in user's own row the same button reads delete; afterwards only the seeded
        // comment remains on the server.
        button(list, "去了颐和园", "删除").performClick();
        assertTrue(toasted(comments, R.string.comment_all_delete_success));
        assertEquals(1, ServerSeed.comments("/journals/44").length());
        assertFalse(shown(comments).contains("去了颐和园"));
    }

    /** The reply or delete button of the row that shows the text. */
    private static View button(ListView list, String text, String label) {
        // Scans only the rows currently laid out. It checks that the button's label matches before
        // returning it, and throws an AssertionError if no row contains the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                TextView button = list.getChildAt(i).findViewById(R.id.comment_all_item_reply_btn);
                assertEquals(label, button.getText().toString());
                return button;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        users();
        CommentAllActivity comments = comments("/journals/42");
        // Waits for the first load to end; the empty journal is expected, so its result is not
        // asserted.
        await(() -> comments.findViewById(R.id.comment_all_progressbar).getVisibility() != View.VISIBLE);
        // Spaces only: the length tip is checked at once with no await, and nothing must reach the
        // server.
        send(comments, "   ");
        assertEquals(comments.getString(R.string.comment_all_text_length_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ServerSeed.comments("/journals/42").length());
    }

    /** My comment on the Palace Museum, which the other user commented on. */
    private void myPlaceComment() throws Exception {
        // the app's database outlives one test here: the notifications start as on a new install
        new DbHelper<Notification>().removeAll(Notification.class);
        users();
        String uuid = UUID.randomUUID().toString();
        // Seeds the signed-in user's rated comment on place 101. Its random uuid builds the page
        // path, so every test gets a page of its own.
        ServerSeed.poiComment(me, new JSONObject().put("uuid", uuid).put("poi_id", 101).put("poi_name", "故宫博物院")
                .put("rating", 5).put("desc", "角楼的黄昏最好看。"));
        page = "/pois/comments/" + uuid;
        // The other user's comment on it gives the signed-in user a comment notification.
        ServerSeed.call("POST", page + "/comments/new.json", "auth_token", other.auth_token, "content", "几点去人少？");
    }

    /** The notifications screen, with the notification showing the message clicked. */
    private static NotificationActivity clickNotification(String message) throws Exception {
        NotificationActivity activity = open(NotificationActivity.class, intent(NotificationActivity.class));
        ListView list = activity.findViewById(R.id.notification_list_listview);
        assertTrue(await(() -> texts(list).contains(message)));
        // Clicks every row whose text contains the message, passing that row's position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(message)) list.performItemClick(list.getChildAt(i), i, 0);
        }
        return activity;
    }

    @Test
    public void replyFromNotificationList() throws Exception {
        myPlaceComment();
        NotificationActivity activity = clickNotification("阿青 评论了：几点去人少？");
        // The reply box opens inside the notifications screen itself and hides again once the
        // reply has been sent.
        View box = activity.findViewById(R.id.comment_add_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("回复阿青", ((TextView) activity.findViewById(R.id.comment_all_add_text)).getHint().toString());
        send(activity, "早上八点开门就去");
        assertTrue(await(() -> box.getVisibility() == View.GONE));
        assertEquals(activity.getString(R.string.comment_all_add_success), ShadowToast.getTextOfLatestToast());

        JSONObject reply = ServerSeed.comments(page).getJSONObject(1);
        assertEquals("早上八点开门就去", reply.getString("content"));
        // The reply is stored as addressed to the user who made the notified comment.
        assertEquals(other.main_account, reply.getInt("to_id"));
    }

    @Test
    public void likeNotificationOpensTheComment() throws Exception {
        myPlaceComment();
        // A GET on like.json with the other user's token records that user's like, which gives a
        // like notification.
        ServerSeed.call("GET", page + "/like.json", "auth_token", other.auth_token);
        NotificationActivity activity = clickNotification("阿青 赞了你");
        // Clicking a like notification starts the comment's detail screen; the test then opens
        // that screen from the started intent.
        ImpressionDetailActivity detail = open(ImpressionDetailActivity.class, started(activity, ImpressionDetailActivity.class));
        assertTrue(await(() -> texts(detail).contains("角楼的黄昏最好看。")));
    }

    @Test
    public void readAndWriteCommentsOfPlaceComment() throws Exception {
        myPlaceComment();
        // Opened by path alone, the page loads the place comment and its comments from the server.
        PcCommentActivity activity = open(PcCommentActivity.class, intent(PcCommentActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT_URL, page));
        assertTrue(await(() -> texts(activity).contains("角楼的黄昏最好看。") && texts(activity).contains("几点去人少？")));
        send(activity, "谢谢，已收藏");
        assertTrue(toasted(activity, R.string.comment_all_add_success));
        JSONObject stored = ServerSeed.comments(page).getJSONObject(1);
        assertEquals("谢谢，已收藏", stored.getString("content"));
        assertEquals(me.main_account, stored.getInt("from_id"));
    }

    @Test
    public void closingAPlaceCommentOpenedByItsPageHandsItBack() throws Exception {
        myPlaceComment();
        PcCommentActivity activity = open(PcCommentActivity.class, intent(PcCommentActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT_URL, page));
        assertTrue(await(() -> texts(activity).contains("几点去人少？")));
        send(activity, "谢谢，已收藏");
        assertTrue(toasted(activity, R.string.comment_all_add_success));
        activity.finish();
        // The result carries the comment back as a PoiCommentVO with its uuid and comment count:
        // the seeded comment plus the one just sent makes 2.
        PoiCommentVO back = shadowOf(activity).getResultIntent().getParcelableExtra(PcCommentActivity.EXTRA_COMMENT);
        assertEquals(page, "/pois/comments/" + back.uuid);
        assertEquals(2, back.comments);
    }

    @Test
    public void deletingOwnPlaceCommentAfterTurningTheScreenClosesIt() throws Exception {
        // This comment exists only in the app's database, created through PoiCommentService.
        // EXTRA_EDITABLE opens it as the user's own, which puts delete in its menu.
        signIn(35);
        PoiComment mine = new PoiComment(35, UUID.randomUUID().toString(), null, null, 101, "故宫博物院");
        mine.desc = "角楼的黄昏最好看。";
        mine.created_at = new Date();
        new PoiCommentService().create(mine);
        Intent intent = intent(PcCommentActivity.class).putExtra(PcCommentActivity.EXTRA_EDITABLE, true)
                .putExtra(PcCommentActivity.EXTRA_COMMENT, new PoiCommentService().getPoiCommentVoByUuid(mine.uuid));
        // recreate() rebuilds the activity as a screen turn would, so the menu, dialog and finish
        // below all run on the new instance.
        PcCommentActivity activity = Robolectric.buildActivity(PcCommentActivity.class, intent).setup().recreate().get();
        shadowOf(activity).clickMenuItem(R.id.more_menu);
        // The label found may not carry the click listener itself, so the loop climbs through
        // parents until it reaches a view that has one.
        View delete = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "删除");
        while (!delete.hasOnClickListeners()) delete = (View) delete.getParent();
        delete.performClick();
        confirmDialog();
        assertNull(new PoiCommentService().getPoiCommentByUuid(mine.uuid));
        assertTrue(await(activity::isFinishing));
    }

    @Test
    public void aFailedFirstLoadOffersARetry() throws Exception {
        users();
        // An unreachable host makes the first load fail. The empty tip then shows the network
        // error text, and clicking the tip starts a reload, which the progress bar shows.
        CommentAllActivity comments = comments("http://offline.example/journals/41");
        TextView tip = comments.findViewById(R.id.comment_all_empty_tip);
        assertTrue(await(() -> comments.getString(R.string.error_network_unavailable_tip).equals(tip.getText().toString())));
        tip.performClick();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_all_progressbar).getVisibility());
    }

    @Test
    public void likingAPlaceCommentThatFailedToLoadDoesNothing() throws Exception {
        users();
        // A random uuid that no server comment has, so the load fails and the error tip shows.
        PcCommentActivity activity = open(PcCommentActivity.class, intent(PcCommentActivity.class)
                .putExtra(PcCommentActivity.EXTRA_COMMENT_URL, "/pois/comments/" + UUID.randomUUID()));
        assertTrue(await(() -> activity.findViewById(R.id.pc_comment_activity_error_tip_view).isShown()));
        // Tapping like after the failed load must neither crash nor close the page.
        activity.findViewById(R.id.like_comment_share_like_layout).performClick();
        assertFalse(activity.isFinishing());
    }

    /** As the likes row of a journal opens who liked it. */
    private static LikesAllActivity likes(String page) {
        // Opens the likes screen by the resource path, as the likes row of a journal does.
        return open(LikesAllActivity.class, intent(LikesAllActivity.class).putExtra(LikesAllActivity.EXTRA_RESOURCE_URL, page));
    }

    @Test
    public void seeWhoLikedAJournal() throws Exception {
        users();
        ServerSeed.call("GET", "/journals/51/like.json", "auth_token", other.auth_token);
        LikesAllActivity likes = likes("/journals/51");
        ListView list = likes.findViewById(R.id.likes_list_view);
        assertTrue(await(() -> texts(list).contains("阿青")));
        // Position 0 is the only liker, and clicking it starts that user's profile with their id.
        list.performItemClick(null, 0, 0);
        assertEquals(other.main_account, started(likes, ProfileActivity.class).getIntExtra(ProfileActivity.EXTRA_UID, 0));
    }

    @Test
    public void offlineLikesShowTipThatRetries() throws Exception {
        users();
        ServerSeed.call("GET", "/journals/52/like.json", "auth_token", other.auth_token);
        // The current network is kept so it can be restored later. With no active network the tip
        // shows straight after opening, with no await.
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        LikesAllActivity likes = likes("/journals/52");
        View tip = likes.findViewById(R.id.likes_list_net_error_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // With the network back, clicking the tip hides it at once and reloads the likers.
        shadowOf(net).setActiveNetworkInfo(network);
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(await(() -> texts(likes.findViewById(R.id.likes_list_view)).contains("阿青")));
    }

    @Test
    public void browseEarlierDaysComments() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // The seeded comment has a photo and a fixed creation time, so the daily cache lists its
        // day.
        ServerSeed.poiComment(ServerSeed.register("阿青"), new JSONObject().put("uuid", uuid).put("poi_id", 101).put("desc", "雪后的故宫很安静。")
                .put("images", new JSONArray().put("gugong.jpg").toString()).put("created_at", "2016-05-01 10:00:00"));
        // the app starts, and its daily cache reads the days, while the server holds this comment
        DailyCache cache = new DailyCache();
        // The cache is registered under the key dailyCache before init, because that is where the
        // list screen looks it up.
        ChufabaApplication.app.caches.put("dailyCache", cache);
        cache.init(ChufabaApplication.app);
        assertTrue(await(() -> cache.contains("2016.05.01")));

        // as a day's page opens the earlier days from its menu
        DailyPoiCommentsListActivity days = open(DailyPoiCommentsListActivity.class, intent(DailyPoiCommentsListActivity.class));
        // Rows show months; tapping the first row starts the day screen with the date and the
        // paths of that day's place comments.
        RecyclerView list = days.findViewById(R.id.recycler_view);
        assertTrue(await(() -> texts(list).contains("2016.05")));
        list.getChildAt(0).performClick();
        Intent open = started(days, DailyPoiCommentsActivity.class);
        assertEquals("2016.05.01", open.getStringExtra(DailyPoiCommentsActivity.EXTRA_DATE));
        assertEquals(Arrays.asList("/pois/comments/" + uuid), open.getStringArrayListExtra(DailyPoiCommentsActivity.EXTRA_PC_URLS));

        DailyPoiCommentsActivity day = open(DailyPoiCommentsActivity.class, open);
        // The title is shown at once from the intent, while the comment text has to be awaited
        // from the server.
        assertTrue(texts(day).contains("每日印象 2016.05.01"));
        assertTrue(await(() -> texts(day).contains("雪后的故宫很安静。")));
    }

    /**
     * Builds a list item for the day that many days before today. Calendar's zero-based month is
     * shifted to 1–12, so 0 gives today's year, month and day.
     */
    private static DailyPoiCommentsListItemVO daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -days);
        DailyPoiCommentsListItemVO item = new DailyPoiCommentsListItemVO();
        item.year = date.get(Calendar.YEAR);
        item.month = date.get(Calendar.MONTH) + 1;
        item.day = date.get(Calendar.DAY_OF_MONTH);
        return item;
    }

    @Test
    public void earlierDaysLoadWhenTheDailyCacheComesLater() throws Exception {
        // the earlier days' list opens before the daily cache is there
        ChufabaApplication.app.caches.remove("dailyCache");
        // The activity opens while no cache is registered; the cache is only put in afterwards.
        DailyPoiCommentsListActivity days = open(DailyPoiCommentsListActivity.class, intent(DailyPoiCommentsListActivity.class));
        DailyCache cache = new DailyCache();
        cache.add(daysAgo(0));
        cache.add(daysAgo(1));
        ChufabaApplication.app.caches.put("dailyCache", cache);

        // as its list is shown again
        android.support.v4.app.FragmentManager fragments = days.getSupportFragmentManager();
        // Detaching and reattaching the fragment destroys and rebuilds its view, which makes the
        // list look the cache up again now that it exists.
        android.support.v4.app.Fragment list = fragments.findFragmentById(R.id.container);
        fragments.beginTransaction().detach(list).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(list).commit();
        fragments.executePendingTransactions();
        RecyclerView rows = days.findViewById(R.id.recycler_view);
        // The two cached days, today and yesterday, are expected to give a single row.
        assertTrue(await(() -> rows.getAdapter().getItemCount() == 1));
    }

    @Test
    public void earlierDaysGoOnFromTheLastDayShown() throws Exception {
        DailyCache cache = new DailyCache();
        ChufabaApplication.app.caches.put("dailyCache", cache);
        // Nine days, from today back to eight days ago, are expected to give eight rows.
        for (int day = 0; day <= 8; day++) cache.add(daysAgo(day));
        DailyPoiCommentsListActivity days = open(DailyPoiCommentsListActivity.class, intent(DailyPoiCommentsListActivity.class));
        RecyclerView list = days.findViewById(R.id.recycler_view);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 8));

        // the cache reads one more day, and the list is scrolled to its end
        cache.add(daysAgo(9));
        // Scrolls to the last row, position 7 of 8; reaching it must make the list go on and take
        // in the newly added day, giving nine rows.
        list.scrollToPosition(7);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 9));
    }

    @Test
    public void tappingThePlaceOfACommentWithoutItsPageOpensNothing() {
        // Binds a comment that has a location name but nothing else to open, so tapping the place
        // name must start no activity.
        NewCommentView row = new NewCommentView(RuntimeEnvironment.getApplication());
        CommentVO comment = new CommentVO();
        comment.from_id = 7;
        comment.from_name = "阿青";
        comment.content = "很值得一去";
        comment.location_name = "故宫";
        row.setData(comment);
        row.findViewById(R.id.comment_newest_location_name).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void likingBesideAFewOthersShowsEveryoneOnce() {
        // Signs in as id 9, next to five likers with ids 1 to 5.
        signIn(9);
        FindLikeAndCommentVO data = new FindLikeAndCommentVO();
        data.likes = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            SimpleAvatarVO liker = new SimpleAvatarVO();
            liker.id = id;
            data.likes.add(liker);
        }
        UserLikesView likes = new UserLikesView(RuntimeEnvironment.getApplication(), R.color.common_empty_color);
        likes.bindData("/journals/51", data);
        // two quick taps: both like answers arrive
        likes.setLiked(true);
        // The second answer must not add the user again: six likers in the data, six avatars in
        // the flow layout, and the count row stays hidden.
        likes.setLiked(true);
        assertEquals(6, data.likes.size());
        assertEquals(6, ((ViewGroup) likes.findViewById(R.id.comment_like_flowLayout)).getChildCount());
        assertEquals(View.GONE, likes.findViewById(R.id.likes_count_layout).getVisibility());
    }
}
