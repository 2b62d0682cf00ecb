/*
 * Opens ProfileActivity through profile(uid) for the signed-in user and for other accounts, and
 * checks what it loads from the server, what it stores and what its buttons do. Following is
 * checked twice, in the screen's tip text and in the other user's followers list on the server.
 * Unknown users and a signed-out viewer cover the failure paths.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.moudles.user.SocialRelationListActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A profile as ProfileActivity shows it: one's own, and another user's with follow and chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    @Test
    public void ownProfileShowsAndStoresWhatTheServerHolds() throws Exception {
        JSONObject acc = account("小王");
        call("POST", "/users/update.json", "auth_token=" + acc.getString("auth_token") + "&intro=爱走路");
        User me = signIn(acc, "小王");

        ProfileActivity a = profile(me.main_account);

        assertTrue(await(() -> "爱走路".equals(text(a, R.id.profile_intro))));
        // Checked with startsWith, since the name label can hold more than the name.
        assertTrue(text(a, R.id.profile_name).startsWith("小王"));
        assertEquals("爱走路", new UserService().getUser(me.main_account).intro);
    }

    @Test
    public void anotherUserIsFollowedUnfollowedAndChattedWith() throws Exception {
        JSONObject other = account("小李");
        User me = signIn("小王");
        ProfileActivity a = profile(other.getInt("id"));
        assertTrue(await(() -> text(a, R.id.profile_name).startsWith("小李")));

        a.findViewById(R.id.profile_follow_layout).performClick();
        assertTrue(await(() -> "已关注".equals(text(a, R.id.profile_follow_layout_tip))));
        String followers = call("GET", "/users/" + other.getInt("id") + "/followers.json", null).getString("body");
        // The followers body is JSON text; finding "\"id\":" followed by the signed-in account
        // shows the follow reached the server.
        assertTrue(followers.contains("\"id\":" + me.main_account));

        a.findViewById(R.id.profile_follow_layout).performClick();
        assertTrue(await(() -> "关注".equals(text(a, R.id.profile_follow_layout_tip))));
        // After the second tap the followers list is empty again, "[]".
        assertEquals("[]", call("GET", "/users/" + other.getInt("id") + "/followers.json", null).getString("body"));

        a.findViewById(R.id.profile_chat_layout).performClick();
        Intent chat = started(a, ChatActivity.class);
        // The chat screen gets the other user's name under "tn".
        assertEquals("小李", chat.getStringExtra("tn"));
        a.findViewById(R.id.profile_follow_followers).performClick();
        // The followers tap opens the list for the viewed user's id; the default of 0 means a
        // missing extra fails the check.
        assertEquals(other.getInt("id"), shadowOf(a).getNextStartedActivity().getIntExtra(SocialRelationListActivity.EXTRA_UID, 0));
        a.finish();
        // The result's default is true, so only an explicit false passes: the unfollow is reported
        // back to the caller.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra(ProfileActivity.EXTRA_IS_FOLLOW, true));
    }

    @Test
    public void unknownUserShowsAnError() throws Exception {
        signIn("小王");
        // 987654 is used as an id that no account has; the failed load ends in a toast.
        profile(987654);
        assertTrue(await(() -> "获取用户信息失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void chatWithAnUnknownUserOpensNothing() throws Exception {
        signIn("小王");
        ProfileActivity a = profile(987654);
        assertTrue(await(() -> "获取用户信息失败".equals(ShadowToast.getTextOfLatestToast())));

        a.findViewById(R.id.profile_chat_layout).performClick();
        // With no user loaded, a chat tap starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void followWhileSignedOutAsksToSignIn() throws Exception {
        JSONObject other = account("小李");
        // Only the in-memory user is cleared; the follow tap then shows LoginDialog and sends
        // nothing to the server.
        ChufabaApplication.setUser(null);
        ProfileActivity a = profile(other.getInt("id"));
        assertTrue(await(() -> text(a, R.id.profile_name).startsWith("小李")));

        a.findViewById(R.id.profile_follow_layout).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals("[]", call("GET", "/users/" + other.getInt("id") + "/followers.json", null).getString("body"));
    }
}
