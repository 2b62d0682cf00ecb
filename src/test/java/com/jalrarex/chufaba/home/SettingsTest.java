/*
 * Exercises the settings menu: loading and saving the push switches through the server, clearing
 * the cache, hiding account rows when signed out, signing out, and the about and help pages. Every
 * test builds SettingMenuActivity through settings(). Rows that open another screen are clicked
 * through tap, which returns the recorded intent so that the test can build that screen itself.
 * The push test depends on registering first, because the switches are read and written with the
 * user's auth token.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.confirmDialog;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static com.jalrarex.chufaba.home.HomeFixtures.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.setting.AboutUsActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationSettingActivity;
import com.jalrarex.chufaba.moudles.setting.SettingMenuActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.util.NotificationPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings menu: push switches, clearing the cache, signing out, about and help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs before each test, so rows that need a user stay hidden unless a test registers one.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /** The settings menu as home's menu opens it. */
    private static SettingMenuActivity settings() {
        return Robolectric.buildActivity(SettingMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingMenuActivity.class)).setup().get();
    }

    /**
     * Clicking a row only records the next activity. The recorded intent, or null if nothing
     * started, is returned so that the caller can build the target itself.
     */
    private static Intent tap(SettingMenuActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void pushSwitchesAreLoadedFromAndSavedToTheServer() throws Exception {
        // Registering signs a user in, which makes the notification row visible and gives the auth
        // token used for the server check below.
        User user = HomeFixtures.register(2);
        Intent intent = tap(settings(), R.id.personal_center_notification_setting_layout);
        NotificationSettingActivity switches = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
        // The switches start only after they are loaded from the server, so the test waits until
        // the preferences report that they are initialized.
        assertTrue(await(NotificationPrefs::isNotificationInitialized));

        // Toggles two switches, friend follow and private messages.
        switches.findViewById(R.id.notification_setting_friend_follow).performClick();
        switches.findViewById(R.id.notification_setting_private_msg).performClick();
        // Lets the clicks' queued UI work run before the screen is closed.
        idle(1000);
        switches.finish();
        // The server's value is read only after finish, and must become "5" once the two toggles
        // are saved.
        assertTrue(await(() -> "5".equals(request("GET", "/users/get_push_settings.json?auth_token=" + user.auth_token, null))));
        // The local preferences agree with the toggles: private messages are on and comment
        // replies are off.
        assertTrue(new NotificationPrefs(switches).isPrivateMsgEnabled());
        assertFalse(new NotificationPrefs(switches).isCommentReplyEnabled());
    }

    @Test
    public void clearingTheCacheEmptiesIt() {
        SettingMenuActivity settings = settings();
        settings.findViewById(R.id.personal_center_clear_cache_layout).performClick();
        assertEquals("已清空缓存", ShadowToast.getTextOfLatestToast());
        // After clearing, the size label reads zero in the menu's "0.00 M" format.
        assertEquals("0.00 M", ((TextView) settings.findViewById(R.id.personal_center_current_cache_size)).getText().toString());
    }

    @Test
    public void signedOutTheMenuHasNoAccountRows() {
        SettingMenuActivity settings = settings();
        // With no user signed in, the notification settings row, the exit button and the user info
        // row are all GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.personal_center_notification_setting_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_btn_exit).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.personal_center_user_info).getVisibility());
    }

    @Test
    public void signingOutForgetsTheUser() throws Exception {
        HomeFixtures.register(3);
        SettingMenuActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_btn_exit).getVisibility());

        // Sign-out goes through a confirmation dialog, and nothing is forgotten until
        // confirmDialog accepts it.
        settings.findViewById(R.id.setting_btn_exit).performClick();
        confirmDialog();
        assertNull(ChufabaApplication.getCurrentUser());
        // Both the application's current user and the stored user must be gone, and the menu
        // closes itself.
        assertNull(new UserService().getUser());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutAndHelpPagesOpen() throws Exception {
        SettingMenuActivity settings = settings();
        Intent about = tap(settings, R.id.personal_center_about_chufaba_layout);
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        // The version label is the package's versionName prefixed with "V", read from the package
        // manager so that the test follows the build.
        assertEquals("V" + aboutUs.getPackageManager().getPackageInfo(aboutUs.getPackageName(), 0).versionName,
                ((TextView) aboutUs.findViewById(R.id.about_us_version_name)).getText().toString());

        Intent help = tap(settings, R.id.personal_center_common_problem_layout);
        // The help row opens WebViewActivity with the help page's address as its URL extra, the
        // same address helpPage in WebTest loads.
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://travelapp.example/faq", help.getStringExtra(WebViewActivity.EXTRA_URL));
    }
}
