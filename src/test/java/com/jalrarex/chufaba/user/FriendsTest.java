/*
 * Robolectric tests for the following and followers screen and for the invite screen, with its
 * recommended users, SMS invite and Weibo entry, run against the test server that the rule below
 * supports. Each test first builds its accounts and follow links straight on the server through
 * call, via the follow helper. It then signs in, opens an activity, clicks views and waits for the
 * UI to change. Where the server should have changed too, followersOf reads it back. page picks a
 * tab's list out of the relation screen's fragments by index, so it relies on the order of those
 * fragments.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.moudles.user.InviteFriendActivity;
import com.jalrarex.chufaba.moudles.user.InviteSinaWeiboFriendListActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.moudles.user.SocialRelationListActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Following and followers, recommended users to follow, and inviting friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * JUnit applies this rule around every test method in the class, and the tests assume the
     * server that call talks to is up while they run.
     */
    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /**
     * The request is sent with who's auth_token and its response is ignored, so a failed follow
     * only shows up later as a failing assertion.
     */
    private static void follow(JSONObject who, int whom) throws Exception {
        call("POST", "/users/" + whom + "/follow.json", "auth_token=" + who.getString("auth_token"));
    }

    /**
     * Returns the raw body text rather than parsed JSON, so callers check membership by substring,
     * for example "id":42 for the user with id 42.
     */
    private static String followersOf(int id) throws Exception {
        return call("GET", "/users/" + id + "/followers.json", null).getString("body");
    }

    /** The list of the relation page: 0 following, 1 followers. */
    private static ListView page(SocialRelationListActivity a, int index) {
        // Index 0 must be the following fragment and index 1 the followers fragment; getView is
        // only usable once setup has created the fragments' views.
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        // Both tabs use the same R.id.scroll, so the lookup has to start from that fragment's own
        // view and not from the activity.
        return fragments.get(index).getView().findViewById(R.id.scroll);
    }

    @Test
    public void followingAndFollowersAreListedAndAFollowerIsFollowedBack() throws Exception {
        JSONObject fan = account("粉丝甲");
        JSONObject star = account("达人乙");
        JSONObject mine = account("小王");
        User me = signIn(mine, "小王");
        follow(fan, me.main_account);
        follow(mine, star.getInt("id"));

        ProfileActivity profile = profile(me.main_account);
        assertTrue(await(() -> ChufabaApplication.getCurrentUser().intro != null)); // the profile has loaded its counts
        // The friend layout is clicked only once the profile has loaded, and the click should open
        // the relation list.
        profile.findViewById(R.id.profile_friend_layout).performClick();
        SocialRelationListActivity a = opened(profile, SocialRelationListActivity.class);
        // page is called again inside the lambda on every check, so list views created after this
        // line are still found.
        assertTrue(await(() -> row(page(a, 0), "达人乙") != null && row(page(a, 1), "粉丝甲") != null));
        assertNotNull(withText(a.findViewById(R.id.social_relation_tabs), "粉丝 1"));
        assertNotNull(withText(a.getWindow().getDecorView(), "我的关注和粉丝"));

        // Tapping the follow button on a follower's row follows that user back; no confirmation
        // dialog shows for this case.
        row(page(a, 1), "粉丝甲").findViewById(R.id.following_item_follow_layout).performClick();

        // After the follow-back, the fan's id should be on the following page, and the server
        // should list me among the fan's followers, so the tab count goes from 1 to 2.
        assertTrue(await(() -> row(page(a, 0), "粉丝甲") != null));
        assertTrue(followersOf(fan.getInt("id")).contains("\"id\":" + me.main_account));
        assertNotNull(withText(a.findViewById(R.id.social_relation_tabs), "关注 2"));
        a.finish();
        // A follow made on this screen is reported back to the caller as 1; the default of 0 is
        // what a caller would read if no change had happened.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra(SocialRelationListActivity.EXTRA_FOLLOW_CHANGE, 0));
    }

    @Test
    public void unfollowAsksFirstAndATappedUserOpensTheirProfile() throws Exception {
        JSONObject star = account("达人乙");
        JSONObject mine = account("小王");
        User me = signIn(mine, "小王");
        follow(mine, star.getInt("id"));
        // Opened straight from an intent carrying EXTRA_UID, without going through the profile.
        Intent intent = new Intent(ChufabaApplication.getContext(), SocialRelationListActivity.class)
                .putExtra(SocialRelationListActivity.EXTRA_UID, me.main_account);
        SocialRelationListActivity a = Robolectric.buildActivity(SocialRelationListActivity.class, intent).setup().get();
        // Nobody follows me here, so the followers tab shows 暂无粉丝. That text is looked up from the
        // page's root view because it need not be a row of the list.
        assertTrue(await(() -> row(page(a, 0), "达人乙") != null && withText(page(a, 1).getRootView(), "暂无粉丝") != null));

        View row = row(page(a, 0), "达人乙");
        row.findViewById(R.id.following_item_follow_layout).performClick();
        // Unfollowing does not happen on the first tap: it shows a CommonDialog2, and only its
        // confirm button sends the request.
        CommonDialog2 dialog = (CommonDialog2) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.common_dialog_confirm_btn).performClick();
        // The same row view is reused, and its button text goes back to 关注; the server's follower
        // list for the star is then exactly "[]".
        assertTrue(await(() -> "关注".equals(text(row, R.id.following_item_follow_text))));
        assertEquals("[]", followersOf(star.getInt("id")));

        // performItemClick needs both the row and its adapter position, which getPositionForView
        // works out.
        page(a, 0).performItemClick(row, page(a, 0).getPositionForView(row), 0);
        Intent profile = started(a, ProfileActivity.class);
        assertEquals(star.getInt("id"), profile.getIntExtra(ProfileActivity.EXTRA_UID, 0));
    }

    @Test
    public void afterAnUnfollowScrollingDownStillLoadsTheRestOfTheFollowing() throws Exception {
        JSONObject mine = account("小王");
        User me = signIn(mine, "小王");
        // Twenty-one follows, one more than the first page holds, so the last one can only arrive
        // through a second load.
        for (int i = 1; i <= 21; i++) {
            follow(mine, account("达人" + i).getInt("id"));
        }
        Intent intent = new Intent(ChufabaApplication.getContext(), SocialRelationListActivity.class)
                .putExtra(SocialRelationListActivity.EXTRA_UID, me.main_account)
                .putExtra(SocialRelationListActivity.EXTRA_FOLLOWING, 21);
        SocialRelationListActivity a = Robolectric.buildActivity(SocialRelationListActivity.class, intent).setup().get();
        ListView list = page(a, 0);
        assertTrue(await(() -> row(list, "达人3") != null));
        View row = row(list, "达人3");
        // Unfollowing a user inside the first page leaves the server's list one shorter while the
        // screen still shows the row.
        row.findViewById(R.id.following_item_follow_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();
        assertTrue(await(() -> "关注".equals(text(row, R.id.following_item_follow_text))));

        for (int i = 0; i < 20; i++) {
            list.scrollListBy(list.getHeight()); // down to the end of the list, a screen at a time
        }

        // The first page held 达人1 to 达人20; the next one starts where the server's shorter list left off.
        assertTrue(await(() -> list.getAdapter().getCount() == 22 && "达人21".equals(((UserVO) list.getAdapter().getItem(20)).name)));
    }

    @Test
    public void recommendedUserIsFollowedFromTheInviteScreen() throws Exception {
        JSONObject star = account("达人乙");
        // A follower puts them first among the recommended (most followed first).
        call("POST", "/users/" + star.getInt("id") + "/follow.json", "auth_token=" + account("粉丝").getString("auth_token"));
        User me = signIn("小王");
        // The invite screen takes no intent extras; it loads the recommended list by itself.
        InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        ListView list = a.findViewById(R.id.add_frend_list);
        assertTrue(await(() -> row(list, "达人乙") != null));

        // On this screen a follow goes through on the first tap, without a dialog, and the button
        // should then read 已关注.
        row(list, "达人乙").findViewById(R.id.following_item_follow_layout).performClick();

        assertTrue(await(() -> "已关注".equals(text(row(list, "达人乙"), R.id.following_item_follow_text))));
        assertTrue(followersOf(star.getInt("id")).contains("\"id\":" + me.main_account));
    }

    @Test
    public void friendsAreInvitedBySmsWithTheInviteText() throws Exception {
        signIn("小王");
        InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();

        // The contact entry should start an ACTION_SENDTO intent to "smsto:" whose sms_body is the
        // invite text taken from a string resource; getNextStartedActivity takes that intent off
        // the queue.
        a.findViewById(R.id.add_new_frined_contact_layout).performClick();

        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(a.getString(R.string.add_new_friend_invite_tip_url), sms.getStringExtra("sms_body"));
    }

    @Test
    public void weiboFriendsListOpensFromTheInviteScreen() throws Exception {
        signIn("小王");
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        // The Weibo entry opens the friend list screen, and this test then checks that the screen
        // gives up.
        invite.findViewById(R.id.add_new_frined_weibo_layout).performClick();
        Activity weibo = opened(invite, InviteSinaWeiboFriendListActivity.class);

        // The sign-in stand-in reports an error, so the screen says so and closes instead of loading.
        assertTrue(await(() -> "获取授权信息失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(weibo.isFinishing());
    }
}
