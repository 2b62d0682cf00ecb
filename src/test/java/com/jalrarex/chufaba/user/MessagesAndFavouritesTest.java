/*
 * Robolectric tests for MessageActivity, which lists notifications and chats and has a read-all
 * menu, and for FavouriteAllActivity. Each test puts its data on the server first: a follow that
 * makes a notification, a chat message through receive, or favourites stored on the user. It then
 * builds the activity, waits for the rows, and checks the intent a click starts or the server
 * state after read-all.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.user.FavouriteAllActivity;
import com.jalrarex.chufaba.moudles.user.MessageActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The messages screen (notifications and chats) and the favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndFavouritesTest {

    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    @Test
    public void notificationsAndChatsAreListedAndAChatOpens() throws Exception {
        JSONObject fan = account("粉丝甲");
        User me = signIn("小王");
        // Being followed by the fan is what creates the 关注了你 notification shown below.
        call("POST", "/users/" + me.main_account + "/follow.json", "auth_token=" + fan.getString("auth_token"));
        // receive supplies the chat whose last text, 明天出发吗？, is the row looked for in the chat
        // list.
        receive(fan, "粉丝甲", me, "明天出发吗？");

        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertTrue(await(() -> withText(a.getWindow().getDecorView(), "关注了你") != null));
        ListView chats = a.findViewById(R.id.list);
        assertTrue(await(() -> row(chats, "明天出发吗？") != null));

        View row = row(chats, "明天出发吗？");
        chats.performItemClick(row, chats.getPositionForView(row), 0);

        Intent chat = started(a, ChatActivity.class);
        // to_user_id is the chat id that ChatAccountIds derives from the fan's account id, and tn
        // carries the fan's display name.
        assertEquals(ChatAccountIds.getHxUserIdFromAccount(fan.getInt("id")), chat.getStringExtra("to_user_id"));
        assertEquals("粉丝甲", chat.getStringExtra("tn"));
    }

    @Test
    public void readAllMarksTheNotificationsRead() throws Exception {
        JSONObject fan = account("粉丝甲");
        User me = signIn("小王");
        call("POST", "/users/" + me.main_account + "/follow.json", "auth_token=" + fan.getString("auth_token"));
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertTrue(await(() -> withText(a.getWindow().getDecorView(), "关注了你") != null));

        // Read-all first asks for confirmation; only the confirm button sends the request.
        shadowOf(a).clickMenuItem(R.id.home_find_readall_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();

        // The server is polled directly; a failing call counts as not yet read, so await keeps
        // trying instead of the lambda throwing.
        assertTrue(await(() -> {
            try {
                return call("GET", "/notifications.json", "auth_token=" + me.auth_token).getString("body").contains("\"read\":1");
            } catch (Exception e) {
                return false;
            }
        }));
        // The dialog must have closed after confirming.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void favouritesAreListedAndOpen() throws Exception {
        User me = signIn("小王");
        // Two favourites are stored on the user as one JSON array, URL-encoded through enc into
        // my.json's favourite field; only the first is tapped.
        String favourites = "[{\"uuid\":\"f1\",\"type\":2,\"resourceId\":\"21\",\"title\":\"北京的皇家园林\",\"created_at\":\"2024-05-02 10:00:00\"},"
                + "{\"uuid\":\"f2\",\"type\":4,\"resourceId\":\"101\",\"title\":\"故宫博物院\",\"created_at\":\"2024-05-01 10:00:00\"}]";
        call("POST", "/users/my.json", "auth_token=" + me.auth_token + "&favourite=" + enc(favourites));

        FavouriteAllActivity a = Robolectric.buildActivity(FavouriteAllActivity.class).setup().get();
        ListView list = a.findViewById(R.id.favourite_all_list_view);
        assertTrue(await(() -> row(list, "北京的皇家园林") != null && row(list, "故宫博物院") != null));

        View row = row(list, "北京的皇家园林");
        // Tapping the favourite with type 2 should open ThemesDetailActivity, passing the whole
        // Favourite object in the find_item extra.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent theme = started(a, ThemesDetailActivity.class);
        assertEquals("北京的皇家园林", ((Favourite) theme.getExtras().get("find_item")).title);
    }
}
