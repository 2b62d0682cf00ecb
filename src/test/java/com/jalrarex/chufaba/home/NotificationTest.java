/*
 * Checks the notification list that a push opens. A second account comments on an event to the
 * signed-in user, and a system notification is posted. The list activity then has to show that
 * comment, remove the notification, open a reply box when the row is tapped and send the reply to
 * the server. Each test starts signed out, with the server rule's fixture data.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.request;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.setting.NotificationActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The notification list a push opens: the user's notifications from the server, answered in place. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Runs before each test, so every test starts with no user and signs in only if it needs to.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void aReplyShowsInTheListClearsThePushesAndCanBeAnswered() throws Exception {
        // The user is registered through the fixture, and its main_account is used below as the
        // comment's recipient.
        User me = HomeFixtures.register(5);
        JSONObject other = HomeFixtures.account("other@example.com", "小李");
        // The second account comments on event 31, addressed to the user. The content is
        // URL-encoded because it travels in a form body, and this comment is the one the list must
        // show.
        request("POST", "/events/31/comments/new.json", "auth_token=" + other.getString("auth_token")
                + "&to_id=" + me.main_account + "&content=" + URLEncoder.encode("一起去吧", "UTF-8"));
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with id 7 beforehand, so the size check after the list opens can
        // tell whether opening the list removed it.
        manager.notify(7, new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentText("小李 评论了你").build());

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(context, NotificationActivity.class)).setup().get();
        // The list fills from the server asynchronously, so the row text is checked through await.
        // The row reads as the commenter's name followed by the comment text.
        assertTrue(await(() -> texts(list, R.id.notification_item_msg).stream().anyMatch(text -> text.startsWith("小李 评论了：一起去吧"))));
        // Zero notifications left shows that opening the list cleared the earlier push.
        assertEquals(0, shadowOf(manager).size());

        ListView items = (ListView) list.findViewById(R.id.notification_list_listview);
        // The first real row comes after any headers, so its adapter position equals the header
        // count.
        int position = items.getHeaderViewsCount();
        // getChildAt counts from the first visible row, not from the adapter start. For example,
        // with one header and nothing scrolled, position 1 maps to child index 1.
        items.performItemClick(items.getChildAt(position - items.getFirstVisiblePosition()), position, position);
        EditText reply = (EditText) list.findViewById(R.id.comment_all_add_text);
        assertTrue(list.findViewById(R.id.comment_add_layout).isShown());
        // The reply box's hint names the commenter, showing that the reply is addressed to that
        // comment's author.
        assertEquals("回复小李", reply.getHint().toString());

        reply.setText("好的，周末见");
        list.findViewById(R.id.comment_all_add_btn).performClick();
        // The toast appears only after the server answers, hence await. The server's comment list
        // for event 31 must then hold the reply text.
        assertTrue(await(() -> list.getString(R.string.comment_all_add_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(request("GET", "/events/31/comments.json", null).contains("好的，周末见"));
    }
}
