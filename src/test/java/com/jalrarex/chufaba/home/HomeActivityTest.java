/*
 * Exercises HomeActivity as a signed-out user: the pager behind the bottom bar, the 关注 feed's
 * sign-in tip, the popup menu's setting and sync entries, the two-step back exit and the stored
 * update answer. It also checks HomeLeftMenuFragment in a bare host. open builds home and idles
 * the main looper 600 ms, so that work posted during setup has run before a test looks at views.
 * Most tests then click a view and read what followed from Robolectric: the next started activity,
 * the latest popup window, dialog or toast. The update test reads ChufabaApplication.app.caches
 * under the key UPDATE_INFO.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.common.view.viewpager.HomeViewPager;
import com.jalrarex.chufaba.moudles.find.fragment.FeedFollowFragment;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.home.fragment.HomeLeftMenuFragment;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.setting.SettingMenuActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home screen: its bottom tabs, its 关注 tab signed out, its search button, its menu, its update check and leaving it with back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Clears any user that an earlier test left in the application's static field.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    /**
     * Public so JUnit applies it; the screens here load their data from this server.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private static HomeActivity open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 600 ms of main-looper time lets delayed posts from setup run, because the tests below
        // read the pager and menu without waiting.
        idle(600);
        return home;
    }

    @Test
    public void bottomTabsSwitchThePages() {
        HomeActivity home = open();
        HomeViewPager pager = (HomeViewPager) home.findViewById(R.id.content_frame);
        // The pager has three pages: destination maps to 1, user to 2 and inspiration to 0, and
        // each click switches the page without idling.
        assertEquals(3, pager.getAdapter().getCount());

        home.findViewById(R.id.home_bar_destination).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.home_bar_user).performClick();
        assertEquals(2, pager.getCurrentItem());
        home.findViewById(R.id.home_bar_inspiration).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theFollowTabSignedOutShowsOnlyTheSignInPrompt() throws Exception {
        HomeActivity home = open();
        // withText finds the shown 关注 label anywhere in the window, and clicking it switches the
        // inner tab.
        HomeFixtures.withText(home.getWindow().getDecorView(), "关注").performClick();
        View follow = null;
        // The follow page is a child fragment of InspirationFragment, so the search walks the
        // host's fragments and then their child fragments. If the page is not found, follow stays
        // null and the lines below throw.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof InspirationFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof FeedFollowFragment) follow = page.getView();
                }
            }
        }
        SwipeRefreshLayout loading = (SwipeRefreshLayout) follow.findViewById(R.id.swipe_refresh_layout);
        RecyclerView list = (RecyclerView) follow.findViewById(R.id.recycler_view);
        // Gives the lambda a variable that is never reassigned, which follow is not.
        View page = follow;
        // The tip is a footer of the list: scrolled to the end, it shows once the load has ended.
        assertTrue(await(() -> {
            // Scrolling to the last position on each check makes the list create the footer, which
            // exists only while its position is laid out.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            View tip = page.findViewById(R.id.feed_login_tip_text);
            return !loading.isRefreshing() && tip != null && tip.getVisibility() == View.VISIBLE;
        }));
        // The error tip staying gone shows that the signed-out load is not treated as a failure.
        assertEquals(View.GONE, follow.findViewById(R.id.error_tip).getVisibility());
    }

    @Test
    public void menuOpensTheSettings() {
        HomeActivity home = open();
        home.findViewById(R.id.home_bar_menu_group).performClick();
        // The latest popup window is the one the menu group just showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());

        menu.getContentView().findViewById(R.id.menu_setting).performClick();
        // Choosing an entry closes the popup and starts the setting screen.
        assertFalse(menu.isShowing());
        assertEquals(SettingMenuActivity.class.getName(), next(home));
    }

    @Test
    public void backLeavesHomeOnlyWhenPressedTwice() {
        HomeActivity home = open();
        home.findViewById(R.id.home_bar_user).performClick();
        // From the user tab, the first back only returns to page 0 and leaves home open.
        home.onBackPressed();
        assertEquals(0, ((HomeViewPager) home.findViewById(R.id.content_frame)).getCurrentItem());
        assertFalse(home.isFinishing());

        // On page 0, one back shows the 再按一次退出 toast, and a second back right after it finishes
        // home; no looper time passes between the two here.
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void syncFromTheMenuAsksToSignInWhenSignedOut() {
        HomeActivity home = open();
        home.findViewById(R.id.home_bar_menu_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_sync).performClick();
        // Signed out, the sync entry shows a LoginDialog instead of syncing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeChecksForAnUpdateAndKeepsTheAnswer() throws Exception {
        open();
        // Home stores the server's update answer in the application cache under UPDATE_INFO, and
        // its version code is 1.0.0.
        assertTrue(await(() -> ChufabaApplication.app.caches.get("UPDATE_INFO") instanceof UpdateInfo));
        UpdateInfo update = (UpdateInfo) ChufabaApplication.app.caches.get("UPDATE_INFO");
        assertEquals("1.0.0", update.getData().getVersionCode());
    }

    @Test
    public void leftMenuTellsItsHostWhatWasTapped() {
        // A bare FragmentActivity hosts the fragment in a FrameLayout given the id R.id.content,
        // so the fragment is checked apart from home.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content);
        host.setContentView(content);
        HomeLeftMenuFragment menu = new HomeLeftMenuFragment();
        // Collects the listener's calls in the order they happen.
        final List<String> taps = new ArrayList<String>();
        menu.setOnMenuActionListener(new HomeLeftMenuFragment.OnMenuActionListener() {
            @Override
            public void onMenuItemSelected(int position) {
                taps.add("item " + position);
            }

            @Override
            public void onMenuClosed() {
                taps.add("closed");
            }
        });
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, menu).commitNow();

        host.findViewById(R.id.home_left_setting).performClick();
        host.findViewById(R.id.home_left_close).performClick();
        // The setting entry reports position 3 and then the close button reports onMenuClosed, in
        // that order.
        assertEquals("[item 3, closed]", taps.toString());
    }
}
