/*
 * Tests topic screens: a topic's detail page loaded by name, its tab indicator, reaching a topic
 * from a picture on home's hot tab, the latest-topics list, and choosing or creating topics for an
 * impression. Activities are built directly through open, or from the intent home records. Server
 * data arrives asynchronously, so each test first waits for a known name before it inspects views.
 * Topic names show with surrounding # in lists, but intents and results carry the bare name.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.request;
import static com.jalrarex.chufaba.home.HomeFixtures.text;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.TopicDraweeView;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerIndicator;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.moudles.topic.TopicSelectActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Topics: a topic's page, from a topic picture on 热门 too, the latest topics, and picking or creating topics for an impression. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    /**
     * Runs before each test; only the topic creation test signs a user in.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Points the intent at the requested class, so callers can pass a bare Intent that carries
        // only extras.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void topicPageShowsTheTopicFromTheServer() throws Exception {
        TopicDetailActivity topic = open(TopicDetailActivity.class, new Intent().putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, "故宫"));
        assertTrue(await(() -> texts(topic, R.id.topic_name).contains("故宫")));
        assertEquals(Arrays.asList("关于故宫的点评"), texts(topic, R.id.topic_desc));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTabOnShowIsUnderlined() throws Exception {
        TopicDetailActivity topic = open(TopicDetailActivity.class, new Intent().putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, "故宫"));
        assertTrue(await(() -> texts(topic, R.id.topic_name).contains("故宫")));
        // Gives the indicator time on the main looper to lay out and draw its underline before the
        // snapshot.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View tabs = topic.findViewById(R.id.id_stickynavlayout_indicator);
        View row = (View) tabs.getParent();
        Bitmap shot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(shot));
        // 精选, the second tab, is the one shown first.
        int green = topic.getResources().getColor(R.color.common_green);
        // Samples three quarters across the indicator and two pixels above its bottom, where the
        // second tab's underline is expected to be green.
        assertEquals(green, shot.getPixel(tabs.getLeft() + tabs.getWidth() * 3 / 4, tabs.getBottom() - 2));
    }

    @Test
    public void tabsResetToFewerThanTheShownOneAreBuiltAgain() throws Exception {
        TopicDetailActivity topic = open(TopicDetailActivity.class, new Intent().putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, "故宫"));
        assertTrue(await(() -> texts(topic, R.id.topic_name).contains("故宫")));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewPagerIndicator tabs = (ViewPagerIndicator) topic.findViewById(R.id.id_stickynavlayout_indicator);

        // 精选, the second tab, is shown; the texts are cleared and set again with one tab.
        tabs.setIndicatorText();
        tabs.setIndicatorText("最新");
        // Runs the work posted by the reset so that the rebuilt tab row exists before it is read.
        ShadowLooper.idleMainLooper();

        ViewGroup row = (ViewGroup) tabs.getChildAt(0);
        assertEquals(1, row.getChildCount());
        // The only tab left must be one TextView in the unselected black, because the shown index
        // no longer exists among the tabs.
        assertEquals(topic.getResources().getColor(R.color.common_black), ((TextView) row.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void aTopicPictureOnTheHotTabOpensTheTopic() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(await(() -> texts(home, R.id.topic_txt_discovery).contains("#外滩夜景#")));
        View picture = text(home, R.id.topic_txt_discovery, "#外滩夜景#");
        // The caption is nested inside the picture view, which handles the click, so the loop
        // climbs parents until it reaches that TopicDraweeView.
        while (!(picture instanceof TopicDraweeView)) {
            picture = (View) picture.getParent();
        }
        picture.performClick();

        // The topic page opened from home shows the picture's topic; its name appears without the
        // # that the caption carries.
        TopicDetailActivity topic = HomeFixtures.start(TopicDetailActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(await(() -> texts(topic, R.id.topic_desc).contains("外滩的夜晚")));
        assertTrue(texts(topic, R.id.topic_name).contains("外滩夜景"));
    }

    @Test
    public void latestTopicsComeNewestFirstAndOpenTheirPage() throws Exception {
        TopicLastActivity last = open(TopicLastActivity.class, new Intent());
        // Waits for all five topics before comparing, so that a partly filled list cannot fail the
        // order check.
        assertTrue(await(() -> texts(last, R.id.topic_name).size() == 5));
        assertEquals(Arrays.asList("#西湖#", "#东京美食#", "#颐和园#", "#外滩夜景#", "#故宫#"), texts(last, R.id.topic_name));

        View row = text(last, R.id.topic_name, "#外滩夜景#");
        // The click handler is on the row item itself, the direct child of the RecyclerView, so
        // the loop climbs to it from the name text.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent intent = shadowOf(last).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("外滩夜景", intent.getStringExtra(TopicDetailActivity.EXTRA_TOPIC_NAME));
    }

    @Test
    public void pickedTopicsGoBackJoinedBySpaces() throws Exception {
        // The screen opens with 故宫 already chosen through the impression editor's extra.
        TopicSelectActivity select = open(TopicSelectActivity.class, new Intent().putExtra(PoiCommentEditActivity.EXTRA_WRITE_TOPIC, "故宫"));
        assertTrue(await(() -> texts(select, R.id.topic_name).contains("#外滩夜景#")));

        text(select, R.id.topic_name, "#外滩夜景#").performClick();
        select.findViewById(R.id.topic_list_view_txt_confirm).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Confirming returns OK with the chosen names, without # and joined by a single space, the
        // existing one first: "故宫 外滩夜景".
        assertEquals("故宫 外滩夜景", shadowOf(select).getResultIntent().getStringExtra(TopicSelectActivity.EXTRA_TOPIC_NAME));
    }

    @Test
    public void aTopicNobodyHasIsCreatedOnTheServer() throws Exception {
        // Creating a topic needs a signed-in user, so this test registers one.
        HomeFixtures.register(1);
        TopicSelectActivity select = open(TopicSelectActivity.class, new Intent());
        assertTrue(await(() -> !texts(select, R.id.topic_name).isEmpty()));

        // The search box appears only after the search menu item is clicked.
        shadowOf(select).clickMenuItem(R.id.menu_item_search);
        ((EditText) select.findViewById(R.id.search_title_text)).setText("胡同");
        View create = select.findViewById(R.id.topic_create_layout);
        // A name that matches no topic makes the create row visible, and the test waits for that.
        assertTrue(await(() -> create.getVisibility() == View.VISIBLE));
        select.findViewById(R.id.topic_create_view).performClick();

        // The result intent carries the new name at once, while the creation on the server is
        // checked through await.
        assertEquals("胡同", shadowOf(select).getResultIntent().getStringExtra(TopicSelectActivity.EXTRA_TOPIC_NAME));
        String search = "/topic/search?name=" + URLEncoder.encode("胡同", "UTF-8");
        assertTrue(await(() -> request("GET", search, null).contains("胡同")));
    }
}
