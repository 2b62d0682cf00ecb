/*
 * Checks that pausing the home screen on its custom-trip tab saves article statistics under a
 * preference key and starts StatisticsService. Once the service runs, it must empty the key on
 * success and leave the key unchanged when the server is dead. leaveHome drives the home through
 * start and pause with an ActivityController and returns the captured service intent, which each
 * test then runs by hand with buildService.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrarex.chufaba.moudles.custom.service.StatisticsService;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The article statistics the custom-trip home sends when it is left. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServiceTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * This is the preference key the home fills and the service empties.
     */
    private static final String KEY = "key_article_statistics";

    /** Leaves the home screen on its custom-trip tab: the service it starts. */
    private Intent leaveHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("currentPager", 1);
        // A controller lets the test pause the home itself.
        ActivityController<HomeActivity> home = startControlled(HomeActivity.class, intent);
        waitForText(home.get(), "甄选行程参考");
        // Pausing must save the statistics and start the service; the non-null key checks the
        // first of these.
        home.pause();
        assertNotNull(PreferencesUtils.getString(KEY));

        // Robolectric records started services instead of running them, so the intent is taken
        // from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StatisticsService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void statisticsAreSentAndThenForgotten() {
        Intent started = leaveHome();
        // The service is run with no flags and start id 1.
        Robolectric.buildService(StatisticsService.class, started).create().startCommand(0, 1);
        // Sent statistics leave the key holding an empty string rather than removing it.
        waitFor("the statistics to be sent", () -> "".equals(PreferencesUtils.getString(KEY)));
    }

    @Test
    public void unsentStatisticsAreKept() {
        Intent started = leaveHome();
        String saved = PreferencesUtils.getString(KEY);
        useDeadServer();
        Robolectric.buildService(StatisticsService.class, started).create().startCommand(0, 1);
        // settle lets the failed send finish before the key is compared; it must equal the saved
        // value exactly.
        settle();
        assertEquals(saved, PreferencesUtils.getString(KEY));
    }
}
