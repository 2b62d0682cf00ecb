/*
 * Drives the chat screens under Robolectric against the stub server and the chat library's
 * EMChatManager. Accounts come from the fixtures: account() only creates one on the server, while
 * signIn() also makes it the local user. A test opens ChatActivity with the extras a profile or
 * group entry would pass, types and sends through the real views, then inspects the library's
 * conversation. It uses await to run the main looper until replies or shared items show up as list
 * rows. The last test goes through the recent-chat and friend screens to share a journal, then
 * checks the started chat and the message it left.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.partner.PartnerChatSettingActivity;
import com.jalrarex.chufaba.moudles.user.UserFriendChatActvity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chatting with a friend or a plan's partners through the chat service, and sharing into a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Declared as a ServerTestSupport, so its before() still starts and resets the server for
     * every test.
     */
    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /** As a profile's chat button opens it. */
    private static ChatActivity chatWith(JSONObject friend, String name) {
        // to_user_id is the friend's chat id derived from the account id; the name passed as "tn"
        // is what the test then finds in the profile layout.
        Intent intent = new Intent(ChufabaApplication.getContext(), ChatActivity.class)
                .putExtra("to_user_id", ChatAccountIds.getHxUserIdFromAccount(friend.optInt("id")))
                .putExtra("tn", name).putExtra("ta", "");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * Sends exactly as a user would, through the input field and send button, so the activity's
     * own checks on blank text and sign-in run.
     */
    private static void send(ChatActivity chat, String text) {
        type(chat, R.id.chat_input, text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void messagesAreSentToAFriendAndRepliesShown() throws Exception {
        JSONObject friend = account("小李");
        User me = signIn("小王");
        ChatActivity chat = chatWith(friend, "小李");
        ListView list = chat.findViewById(R.id.chat_message_list);
        assertNotNull(withText(chat.findViewById(R.id.chat_profile_layout), "小李"));

        send(chat, "明天几点出发？");
        // The input is cleared once a message goes out.
        assertEquals("", text(chat, R.id.chat_input));
        EMConversation conversation = EMChatManager.getInstance().getConversation(ChatAccountIds.getHxUserIdFromAccount(friend.getInt("id")));
        EMMessage sent = conversation.getLastMessage();
        // The sender is my chat id, the "fn" attribute carries my name for the other side, and the
        // message is already SUCCESS when the click returns.
        assertEquals(ChatAccountIds.getHxUserIdFromUser(me), sent.getFrom());
        assertEquals("小王", sent.getStringAttribute("fn"));
        assertEquals(EMMessage.Status.SUCCESS, sent.status);

        receive(friend, "小李", me, "八点，别迟到");
        // Both my question and the friend's reply must appear as rows; the conversation's unread
        // count stays zero since it is open.
        assertTrue(await(() -> row(list, "八点，别迟到") != null && row(list, "明天几点出发？") != null));
        assertEquals(0, conversation.getUnreadMsgCount());
    }

    @Test
    public void blankIsNotSentAndAnUndeliveredMessageIsMarked() throws Exception {
        JSONObject friend = account("小李");
        signIn("小王");
        ChatActivity chat = chatWith(friend, "小李");
        EMConversation conversation = EMChatManager.getInstance().getConversation(ChatAccountIds.getHxUserIdFromAccount(friend.getInt("id")));

        // Three spaces count as blank: nothing reaches the conversation.
        send(chat, "   ");
        assertNull(conversation.getLastMessage());

        // Logging out of the chat service makes the next send fail; the message is still listed,
        // but with its sent-status marker visible.
        EMChatManager.getInstance().logout(null);
        send(chat, "在吗");
        ListView list = chat.findViewById(R.id.chat_message_list);
        assertTrue(await(() -> row(list, "在吗") != null
                && row(list, "在吗").findViewById(R.id.chat_message_sent_status).getVisibility() == View.VISIBLE));
    }

    @Test
    public void sendingNeedsASignedInUser() throws Exception {
        JSONObject friend = account("小李");
        // With no local user, a send shows the sign-in toast instead of sending.
        ChufabaApplication.setUser(null);
        ChatActivity chat = chatWith(friend, "小李");

        send(chat, "在吗");

        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partnersGroupChatShowsWhoWroteAndOpensItsSettings() throws Exception {
        User me = signIn("小王");
        localPlan(88, "p-88", me.main_account, "西湖三日");
        JSONObject friend = account("小李");
        // chatType 2 opens the group chat for id "plan88", matching the local plan with id 88 made
        // just before.
        Intent intent = new Intent(ChufabaApplication.getContext(), ChatActivity.class).putExtra("chatType", 2).putExtra("groupId", "plan88");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        // A group text message from the friend, with the "fn" name attribute and a nanoTime id so
        // it is never taken for an earlier one; receiveMessage hands it in as if it had arrived.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(ChatAccountIds.getHxUserIdFromAccount(friend.getInt("id")));
        message.setReceipt("plan88");
        message.setAttribute("fn", "小李");
        message.setMsgId("g" + System.nanoTime());
        message.addBody(new TextMessageBody("大家好"));
        EMChatManager.getInstance().receiveMessage(message);
        ListView list = chat.findViewById(R.id.chat_message_list);
        assertTrue(await(() -> row(list, "大家好") != null));
        assertNotNull(withText(row(list, "大家好"), "小李"));

        // Menu item 1 opens the partner chat settings, which get 88 as the plan id.
        shadowOf(chat).clickMenuItem(1);
        Intent settings = started(chat, PartnerChatSettingActivity.class);
        assertEquals(88, settings.getIntExtra(PartnerChatSettingActivity.PLAN_ID_EXTRA, 0));
    }

    @Test
    public void journalIsSharedIntoAChatWithAFriend() throws Exception {
        JSONObject friend = account("小李");
        User me = signIn("小王");
        // Following the friend puts them in my friend list, which the share flow lists.
        call("POST", "/users/" + friend.getInt("id") + "/follow.json", "auth_token=" + me.auth_token);
        ChatMessage journal = ChatMessage.fromJson(new JSONObject().put("title", "西湖三日").put("url", "http://travelplanner.example/journals/12")
                .put("type", ResourceType.JOURNAL.value()).put("id", 12));
        UserFriendChatActvity recent = Robolectric.buildActivity(UserFriendChatActvity.class, new Intent(ChufabaApplication.getContext(),
                UserFriendChatActvity.class).putExtra(UserFriendChatActvity.EXTRA_CHAT_MESSAGE, journal)).setup().get();

        // The "my friends" entry opens a second UserFriendChatActvity; picking the friend asks for
        // confirmation before sharing.
        recent.findViewById(R.id.user_my_friend_layout).performClick();
        UserFriendChatActvity friends = opened(recent, UserFriendChatActvity.class);
        RecyclerView list = friends.findViewById(R.id.user_friend_chat_last_list_recycler_view);
        assertTrue(await(() -> row(list, "小李") != null));
        row(list, "小李").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();

        Intent chat = started(friends, ChatActivity.class);
        String friendHx = ChatAccountIds.getHxUserIdFromAccount(friend.getInt("id"));
        assertEquals(friendHx, chat.getStringExtra("to_user_id"));
        EMMessage shared = EMChatManager.getInstance().getConversation(friendHx).getLastMessage();
        // The shared message's body is the journal's share text, and the resource attribute
        // carries its JSON, which includes the title.
        assertEquals(journal.getShareText(), ((TextMessageBody) shared.getBody()).getMessage());
        assertTrue(shared.getStringAttribute(ChatMessage.resourceKey).contains("西湖三日"));
    }
}
