/*
 * Drives WelcomeActivity from the package's launch intent under Robolectric and checks which
 * screen follows it. On a first run it shows the four-page guide. When only the first guide flag
 * is saved it shows a single new-version page. When all four flags are saved it goes straight to
 * home, and pressing back on the splash stops it from starting home. One test opens the splash-ad
 * activity on its own and waits for it to finish into home. Each test starts from
 * HomeFixtures.signedOut(), and after each test the discovery preload is awaited so that no
 * request is left pending for later tests.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVOV2;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.welcome.NextShanpingActivity;
import com.jalrarex.chufaba.moudles.welcome.WelcomeActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.util.preload.DiscoveryIndexCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher's welcome screen, its guide pages, and the way on to home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    /**
     * The welcome screen preloads the discovery page. Its answer must land before the test ends: one dropped with the
     * test's main looper would leave the preload running for the later tests of this JVM, whose discovery feed waits on it.
     */
    @After
    public void preloadLanded() throws Exception {
        // A one-element array lets the anonymous callback set a flag that the lambda passed to
        // await can read, because captured locals must be effectively final.
        boolean[] landed = {false};
        // Both callbacks set the flag: the test only needs the request to have ended, whether it
        // succeeded or failed.
        DiscoveryIndexCache.request(new DiscoveryIndexCache.DiscoveryCallback() {
            @Override
            public void onSuccess(int status, DiscoveryIndexVOV2 index) {
                landed[0] = true;
            }

            @Override
            public void onFailure(int status, Throwable error) {
                landed[0] = true;
            }
        });
        assertTrue(await(() -> landed[0]));
    }

    /**
     * Builds the activity from the package's own launch intent, so it starts as it would from the
     * launcher. setup() then runs it through create, start, resume and visible.
     */
    private static WelcomeActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunShowsTheGuideWhoseLastPageEntersHome() throws Exception {
        WelcomeActivity welcome = launch();
        // The splash view turning GONE marks the end of the splash phase; idle(2500) then gives
        // the guide time to appear before its views are checked.
        assertTrue(await(() -> welcome.findViewById(R.id.welcome_activity_shan_ping).getVisibility() == View.GONE));
        idle(2500);

        assertEquals(View.VISIBLE, welcome.findViewById(R.id.page_1).getVisibility());
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.view_pager);
        // Four guide pages, and no activity started yet, because the guide waits for the user.
        assertEquals(4, pager.getAdapter().getCount());
        assertNull(next(welcome));

        // Jumps to the last page (index 3 of 4) without animation, since that page holds the go
        // button that is clicked next.
        pager.setCurrentItem(3, false);
        idle(100);
        pager.findViewById(R.id.go).performClick();
        assertEquals(HomeActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterRunGoesStraightToHomeOnceTheSplashRequestCompletes() throws Exception {
        // Saving all four guide flags as 1 marks every guide as seen, so the welcome screen skips
        // them and leaves page_1 hidden.
        for (String flag : new String[]{"has_shown_guide", "has_shown_guide_plan_partner", "has_shown_guide_mxp1", "has_show_guide_believe1"}) {
            ChufabaApplication.save(flag, 1);
        }
        WelcomeActivity welcome = launch();
        // Finishing is awaited instead of a fixed idle, because the move to home waits for the
        // splash request to complete.
        assertTrue(await(() -> welcome.isFinishing()));

        assertEquals(View.GONE, welcome.findViewById(R.id.page_1).getVisibility());
        assertEquals(HomeActivity.class.getName(), next(welcome));
    }

    @Test
    public void backOnTheSplashLeavesWithoutEnteringHome() throws Exception {
        for (String flag : new String[]{"has_shown_guide", "has_shown_guide_plan_partner", "has_shown_guide_mxp1", "has_show_guide_believe1"}) {
            ChufabaApplication.save(flag, 1);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Keeps the controller rather than only the activity, so that the test can drive pause,
        // stop and destroy after back is pressed.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        assertTrue(await(() -> c.get().findViewById(R.id.welcome_activity_shan_ping).getVisibility() == View.GONE));
        // Back is pressed during the splash, followed by the full teardown. The 5 s idle
        // afterwards gives any delayed jump to home time to fire, so the null check below shows
        // that none fired.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        idle(5000);

        assertNull(next(c.get()));
    }

    @Test
    public void secondRunShowsTheNewVersionPageWhoseButtonEntersHome() throws Exception {
        // Only the first guide flag is saved, so the screen shows a single page with its indicator
        // hidden, and that page's btn1 leads home.
        ChufabaApplication.save("has_shown_guide", 1);
        WelcomeActivity welcome = launch();
        assertTrue(await(() -> welcome.findViewById(R.id.welcome_activity_shan_ping).getVisibility() == View.GONE));
        idle(2500);

        ViewPager pager = (ViewPager) welcome.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, welcome.findViewById(R.id.view_pager_indicator).getVisibility());
        pager.findViewById(R.id.btn1).performClick();
        assertEquals(HomeActivity.class.getName(), next(welcome));
    }

    @Test
    public void splashAdScreenTimesOutToHome() throws Exception {
        // The image extra is the only input and nothing is tapped, so reaching home depends on the
        // screen's own timeout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NextShanpingActivity.class)
                .putExtra("img", "http://img.tripapp.example/ad.jpg");
        NextShanpingActivity splash = Robolectric.buildActivity(NextShanpingActivity.class, intent).setup().get();
        assertTrue(await(() -> splash.isFinishing()));
        assertEquals(HomeActivity.class.getName(), next(splash));
    }
}
