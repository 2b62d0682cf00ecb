/*
 * Starts each list screen that the custom-trip home reaches, waits for the rows to appear, and
 * checks their texts and where a tapped row leads. Every test builds its activity through open,
 * which gives a plain intent its target class. The Screens rule runs around each test. The last
 * test points the screen at a dead server before opening the list, then back at the stub server
 * before tapping reload, so the same activity must recover without being restarted.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.BestScheduleListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ExcellentDesignerListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.HomeCommentListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.RecommendListActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lists the custom-trip home opens: designers, best schedules, comments, recommendations. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

    @Rule
    public final Screens screens = new Screens();

    /** As the home opens its lists: a plain intent. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass fills in the component on the caller's own intent and returns it, so extras put
        // on it beforehand, such as commentId, travel into start.
        return start(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
    }

    @Test
    public void designersAreListed() {
        ExcellentDesignerListActivity activity = open(ExcellentDesignerListActivity.class, new Intent());
        // The test climbs from the designer's name to the enclosing container_layout, so the tap
        // below goes to the row layout rather than to the name text.
        View row = ancestor(waitForText(activity, "李行"), R.id.container_layout);
        assertNotNull(findText(activity.getWindow().getDecorView(), "资深定制师"));
        // The rate must appear exactly as formatted here, with one decimal place before the
        // percent sign.
        assertNotNull(findText(activity.getWindow().getDecorView(), "50.0%"));
        // The end-of-list footer must show once the rows are in.
        assertNotNull(findText(activity.getWindow().getDecorView(), "没有更多了"));
        tap(row);
        // getNextStartedActivity takes the intent that the tap started. Only the target class and
        // the end of the URL are checked, so the base of the URL may vary.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("/personal/d1"));
    }

    @Test
    public void schedulesAreListed() {
        BestScheduleListActivity activity = open(BestScheduleListActivity.class, new Intent());
        waitForText(activity, "东京五日自由行");
        assertNotNull(findText(activity.getWindow().getDecorView(), "天数：5天"));
    }

    @Test
    public void commentsAreListed() {
        // Unlike the other lists, this one is opened with a commentId extra, passed as a String.
        HomeCommentListActivity activity = open(HomeCommentListActivity.class, new Intent().putExtra("commentId", "2626"));
        waitForText(activity, "行程安排得很贴心。");
        assertNotNull(findText(activity.getWindow().getDecorView(), "小周"));
        // The comment's date must show in dotted form.
        assertNotNull(findText(activity.getWindow().getDecorView(), "2024.03.01"));
    }

    @Test
    public void recommendationsAreListed() {
        RecommendListActivity activity = open(RecommendListActivity.class, new Intent());
        // The title sits inside the item layout. The loop climbs parents until the view whose
        // parent is the RecyclerView, which is the whole row item, so both findText and the tap
        // below work on the row.
        View row = waitForText(activity, "东京五日，住进老街区");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The rank label must be inside that same row, not merely somewhere on the screen.
        assertNotNull(findText(row, "NO.01"));
        tap(row);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Here the whole URL is pinned, not just a suffix.
        assertEquals("http://m.customtrip.example/article/1", page.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void failedListOffersAReload() {
        // The dead server is chosen before the activity starts, so its first load fails and the
        // reload prompt shows.
        useDeadServer();
        BestScheduleListActivity activity = open(BestScheduleListActivity.class, new Intent());
        waitForText(activity, "网络异常，轻击屏幕重新加载");

        // The test switches back before tapping, so the retry reaches the stub server and the same
        // activity must replace the error view with the list.
        useStubServer();
        tap(activity.findViewById(R.id.reload_button));
        waitForText(activity, "东京五日自由行");
    }
}
