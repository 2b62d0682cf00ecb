/*
 * Tests HomeFragment, the home screen's tab opened with currentPager 1: its four sections loaded
 * from the StubServer, the list each section title opens, the customize entry and the reload after
 * a failed load. Most tests go through openHome(), which keeps the hosting HomeActivity in a
 * field. next() reads from that activity the intent started by a tap in the fragment, and builds
 * the screen from it.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.BestScheduleListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ExcellentDesignerListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.HomeCommentListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.RecommendListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.fragment.HomeFragment;
import com.jalrarex.chufaba.moudles.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom-trip home: the tab of the home screen with its sections and the lists they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Set by openHome() or failedLoadOffersAReload; next() reads the intents the fragment starts
     * from this host.
     */
    private HomeActivity activity;

    private View openHome() {
        HomeFragment home = openCustomHome();
        activity = (HomeActivity) home.getActivity();
        return home.getView();
    }

    /**
     * Reads the title of the section at index i; each child of content_layout has its own
     * title_text.
     */
    private static String sectionTitle(LinearLayout content, int i) {
        return ((TextView) content.getChildAt(i).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void homeShowsTheSections() {
        View home = openHome();
        LinearLayout content = home.findViewById(R.id.content_layout);
        // Four sections, in a fixed order: editor picks, designers, schedules, then user comments.
        assertEquals(4, content.getChildCount());
        assertEquals("编辑精选", sectionTitle(content, 0));
        assertNotNull(findText(content.getChildAt(0), "东京五日，住进老街区"));
        assertEquals("优秀定制师推荐", sectionTitle(content, 1));
        assertEquals("李行", ((TextView) content.getChildAt(1).findViewById(R.id.designer_name_text)).getText().toString());
        // One of the designer's two appraisals has more than 3 stars.
        assertEquals("50.0%", ((TextView) content.getChildAt(1).findViewById(R.id.comment_rating_value_text)).getText().toString());
        assertEquals("甄选行程参考", sectionTitle(content, 2));
        assertNotNull(findText(content.getChildAt(2), "东京"));
        assertEquals("真实用户评价", sectionTitle(content, 3));
        assertNotNull(findText(content.getChildAt(3), "2024.03.01"));
        // A visitor without custom orders is offered the free request.
        waitFor("the free request offer", () -> home.findViewById(R.id.free_customize_icon).isShown());
    }

    @Test
    public void sectionsOpenTheirLists() {
        View home = openHome();
        // Each tap is followed by next(), which consumes the started intent, so the following
        // title's intent is read on its own.
        tap(findText(home, "编辑精选"));
        next(activity, RecommendListActivity.class);
        tap(findText(home, "优秀定制师推荐"));
        next(activity, ExcellentDesignerListActivity.class);
        tap(findText(home, "甄选行程参考"));
        next(activity, BestScheduleListActivity.class);
        tap(findText(home, "真实用户评价"));
        HomeCommentListActivity comments = next(activity, HomeCommentListActivity.class);
        // The comment list is opened with the comment id from the home data.
        assertEquals("2626", comments.getIntent().getStringExtra("commentId"));
    }

    @Test
    public void customizeOpensTheDestinations() {
        View home = openHome();
        tap(home.findViewById(R.id.customize_text));
        next(activity, SelectDestinationActivity.class);
    }

    @Test
    public void failedLoadOffersAReload() {
        // Set before the screen starts, so the first load fails and the tab shows the
        // network-error tip.
        useDeadServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("currentPager", 1);
        activity = start(HomeActivity.class, intent);
        TextView tip = waitForText(activity, "网络异常，轻击屏幕重新加载");

        // Restored before the reload tap, so the second load reaches the StubServer.
        useStubServer();
        // The reload button sits in the same parent as the tip.
        tap(((View) tip.getParent()).findViewById(R.id.reload_button));
        // A section title appearing shows that the content loaded after the reload.
        waitForText(activity, "甄选行程参考");
    }
}
