/*
 * Checks the three ways an event screen opens: from the first banner on home, from a
 * find_event_url extra given to home, and directly with a path the server does not know. The
 * banner test waits for the pager's adapter, selects page 0 and clicks the child tagged 0. The
 * push test first signs up two accounts and posts a comment through HomeFixtures.request, so the
 * comment screen has a count to show. It then follows home's started intent into
 * FindEventCommentActivity. Each test clears the signed-in user first.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.request;
import static com.jalrarex.chufaba.home.HomeFixtures.start;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.viewpager.loop.AutoScrollLoopViewPager;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

/** Events: the 精选 banner of an event opens it with its routes; an event a push names opens over home, with its page, comment count and comments. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Clears the user that an earlier test may have signed in.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void theEventBannerOnHomeOpensTheEventWithItsRoutes() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes the first shown AutoScrollLoopViewPager in window order; views skips anything that
        // is not visible.
        AutoScrollLoopViewPager banners = HomeFixtures.views(home, AutoScrollLoopViewPager.class).get(0);
        assertTrue(await(() -> banners.getAdapter().getCount() > 0));
        // The server sends the events' banners before the topics': the first banner is the event.
        banners.setCurrentItem(0, false);
        // Selecting page 0 without smooth scrolling and then idling lets the pager lay that page
        // out before its children are searched.
        idle(100);
        View banner = null;
        // A looping pager can hold several page views at once. The page for item 0 is the child
        // whose tag is the Integer 0, and the last such child wins. If no child has that tag,
        // banner stays null and the click below throws.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (Integer.valueOf(0).equals(banners.getChildAt(i).getTag())) banner = banners.getChildAt(i);
        }
        banner.performClick();

        FindEventActivity event = start(FindEventActivity.class, shadowOf(home).getNextStartedActivity());
        // The toolbar title is read right after start, without await, so it must already be set
        // once setup ends.
        assertEquals("春日赏花季", String.valueOf(HomeFixtures.views(event, Toolbar.class).get(0).getTitle()));
        assertTrue(await(() -> texts(event, R.id.find_route_recommend_title).contains("北京经典三日游")));
    }

    @Test
    public void anEventFromAPushOpensOverHomeWithItsSignedPageAndComments() throws Exception {
        // register signs this user in here, so the page opened later is signed with this user's
        // main_account.
        User me = HomeFixtures.register(6);
        // A second account posts the comment, so the count of 1 below is that single comment.
        String token = HomeFixtures.account("event@example.com", "小李").getString("auth_token");
        // The content is URL-encoded as UTF-8 because request sends the form text exactly as
        // given.
        request("POST", "/events/31/comments/new.json", "auth_token=" + token + "&content=" + URLEncoder.encode("花开得正好", "UTF-8"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("find_event_url", "/events/31")).setup().get();
        // Idling lets home act on the find_event_url extra and start the comment screen over
        // itself.
        idle(100);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FindEventCommentActivity.class.getName(), intent.getComponent().getClassName());

        FindEventCommentActivity event = Robolectric.buildActivity(FindEventCommentActivity.class, intent).setup().get();
        TextView count = (TextView) event.findViewById(R.id.action_title_menu_comment_count);
        // The count is filled from the server's answer, so the test waits for "1" rather than
        // reading it at once.
        assertTrue(await(() -> "1".contentEquals(count.getText())));
        assertEquals("春日赏花季", String.valueOf(HomeFixtures.views(event, Toolbar.class).get(0).getTitle()));
        // The page opens signed for the user: CFB_TOKEN is "<account>_<seconds>_<md5>".
        ShadowWebView page = shadowOf((WebView) event.findViewById(R.id.common_webview));
        assertEquals("http://tripplanner.example/events/31", page.getLastLoadedUrl());
        String signed = page.getLastAdditionalHttpHeaders().get("CFB_TOKEN");
        // The pattern requires the signed-in account id, an underscore, digits, an underscore and
        // 32 lowercase hex digits; the header value itself is the failure message.
        assertTrue(signed, signed.matches(me.main_account + "_\\d+_[0-9a-f]{32}"));

        event.findViewById(R.id.action_title_menu_comment).performClick();
        Intent comments = shadowOf(event).getNextStartedActivity();
        assertEquals(CommentAllActivity.class.getName(), comments.getComponent().getClassName());
        // The comment list gets the same event path, not a full URL.
        assertEquals("/events/31", comments.getStringExtra("comment_url"));
    }

    @Test
    public void anEventTheServerDoesNotKnowEndsLoadingWithTheErrorTip() throws Exception {
        // An unknown path, /events/999, must end with the error tip shown and the progress layout
        // gone, rather than loading forever.
        FindEventActivity event = Robolectric.buildActivity(FindEventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindEventActivity.class)
                        .putExtra(FindEventActivity.EXTRA_URL, "/events/999")).setup().get();
        assertTrue(await(() -> event.findViewById(R.id.error_tip_view).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, event.findViewById(R.id.progress_bar_layout).getVisibility());
    }
}
