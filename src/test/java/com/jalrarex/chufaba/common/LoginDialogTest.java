/*
 * Drives the login dialog the way the app opens it, through the home screen's menu, against the
 * server that ServerTestSupport runs as a JUnit rule. Each test starts with no user in memory or
 * storage; steps that need the server are waited for with await, while local field checks read the
 * latest toast right after a click idles the main looper. Outcomes are read from whether the
 * dialog is showing, whether its progress layout is visible, the application's current user, and
 * the user stored by UserService.
 */
package com.jalrarex.chufaba.common;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in and sign-up in the LoginDialog that the home screen's menu opens for a guest: phone and
 * password, phone and SMS code, and third-party sign-in through the ShareSDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    /**
     * The rule runs the server around every test in this class.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private LoginDialog dialog;

    /** Home menu, then "sync" with nobody signed in: the app's own way to the dialog. */
    @Before
    public void openLoginDialog() {
        // Both the stored user and the in-memory one are cleared so the test begins as a guest.
        new UserService().removeUser(null);
        ChufabaApplication.setUser(null);
        // A sync an earlier test left running never reports here (its answers went with that test).
        SyncService.isSyncing = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_bar_menu_group).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_sync).performClick();
        // Runs the work the menu click posted so the dialog is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Every test depends on this, so a different or hidden dialog fails the setup.
        assertTrue(shown instanceof LoginDialog && shown.isShowing());
        dialog = (LoginDialog) shown;
    }

    private void type(int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets local checks and their toasts finish before the assertions;
     * server answers arrive later and need await.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account made on the server by phone and password, as another phone would make it. */
    private static void signUpOnServer(String phone, String password) throws Exception {
        // The account is posted as a form, with the phone in the email field; values are not
        // URL-encoded, so they must be plain digits and letters as in these tests.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + "/users.json").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("name=Ann&email=" + phone + "&password=" + password + "&password_confirmation=" + password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Any code other than 200 fails the test before the dialog is touched.
        assertEquals(200, c.getResponseCode());
    }

    private boolean progressShown() {
        // Visible while a request is pending; tests check it is hidden once an outcome is shown.
        return dialog.findViewById(R.id.login_dialog_progress_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signingInWithPhoneAndPasswordKeepsAndStoresTheUser() throws Exception {
        // Each test signs up a phone number of its own.
        signUpOnServer("13812345678", "secret1");
        type(R.id.login_mail, "13812345678");
        type(R.id.login_pwd, "secret1");
        click(R.id.login_button);

        // await returns true only if the dialog closed within its wait.
        assertTrue(await(() -> !dialog.isShowing()));
        User current = ChufabaApplication.getCurrentUser();
        assertEquals("Ann", current.name);
        assertEquals("13812345678", current.email);
        // The stored user and the in-memory one refer to the same main account.
        assertEquals(current.main_account, new UserService().getUser().main_account);
    }

    @Test
    public void signingInWhileASyncRunsStillEndsTheLogin() throws Exception {
        signUpOnServer("13812345677", "secret1");
        // Pretends a sync is already running; the finally clears it so later tests do not start
        // with it.
        SyncService.isSyncing = true;
        try {
            type(R.id.login_mail, "13812345677");
            type(R.id.login_pwd, "secret1");
            click(R.id.login_button);

            assertTrue(await(() -> !dialog.isShowing()));
            // The progress layout is hidden even though a sync still counts as running.
            assertFalse(progressShown());
            assertEquals("Ann", ChufabaApplication.getCurrentUser().name);
        } finally {
            SyncService.isSyncing = false;
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        signUpOnServer("13812345679", "secret1");
        type(R.id.login_mail, "13812345679");
        type(R.id.login_pwd, "wrong-one");
        click(R.id.login_button);

        // The toast must carry the server's wrong-password message, while the dialog stays open
        // and no user is kept in memory or storage.
        assertTrue(await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        assertFalse(progressShown());
        assertNull(ChufabaApplication.getCurrentUser());
        assertNull(new UserService().getUser());
    }

    @Test
    public void emptyOrMalformedLoginFieldsAreRefusedLocally() {
        // The checks run in order: empty account, malformed account, then empty password, each
        // with its own toast and no request made.
        click(R.id.login_button);
        assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
        // This value fails the account format check; the 11-digit number below passes it.
        type(R.id.login_mail, "not-an-account");
        click(R.id.login_button);
        assertEquals("账号格式错误", ShadowToast.getTextOfLatestToast());
        type(R.id.login_mail, "13812345678");
        click(R.id.login_button);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShown());
    }

    @Test
    public void signingUpWithTheSmsCodeSignsTheNewUserIn() throws Exception {
        // Switches the dialog to its sign-up panel.
        click(R.id.login_title_sign_in);
        type(R.id.login_sign_in_phone, "13712345678");
        click(R.id.btn_send_code);
        // The server records the code it sends, and the test reads it through smsCode instead of a
        // phone.
        assertTrue(await(() -> ServerTestSupport.smsCode("13712345678") != null));

        type(R.id.login_sign_in_code, ServerTestSupport.smsCode("13712345678"));
        type(R.id.login_sign_in_nickname, "小周");
        type(R.id.login_sign_in_pwd, "secret1");
        type(R.id.login_sign_in_pwd_confirm, "secret1");
        click(R.id.login_sign_in_button);

        assertTrue(await(() -> !dialog.isShowing()));
        assertEquals("小周", ChufabaApplication.getCurrentUser().name);
        assertEquals("小周", new UserService().getUser().name);
    }

    @Test
    public void aWrongSmsCodeIsRefusedByTheServer() throws Exception {
        click(R.id.login_title_sign_in);
        type(R.id.login_sign_in_phone, "13712345679");
        click(R.id.btn_send_code);
        assertTrue(await(() -> ServerTestSupport.smsCode("13712345679") != null));

        String code = ServerTestSupport.smsCode("13712345679");
        // Picks a code sure to differ from the real one: 000000, or 111111 when 000000 is the real
        // code.
        type(R.id.login_sign_in_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.login_sign_in_nickname, "小周");
        type(R.id.login_sign_in_pwd, "secret1");
        type(R.id.login_sign_in_pwd_confirm, "secret1");
        click(R.id.login_sign_in_button);

        assertTrue(await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        assertNull(ChufabaApplication.getCurrentUser());
    }

    @Test
    public void smsSignUpChecksItsFieldsLocally() {
        click(R.id.login_title_sign_in);
        // This number fails the local phone check, so no code is requested.
        type(R.id.login_sign_in_phone, "12812345678");
        click(R.id.btn_send_code);
        assertEquals("请输入正确格式的手机号码", ShadowToast.getTextOfLatestToast());

        type(R.id.login_sign_in_phone, "13712345670");
        // A valid phone with no code is refused before any other field is checked.
        click(R.id.login_sign_in_button);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.login_sign_in_code, "123456");
        type(R.id.login_sign_in_nickname, "小周");
        type(R.id.login_sign_in_pwd, "secret1");
        type(R.id.login_sign_in_pwd_confirm, "secret2");
        click(R.id.login_sign_in_button);
        // Mismatched password and confirmation are refused locally.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        // Since send-code was never tapped for this number, the server holds no code for it.
        assertNull(ServerTestSupport.smsCode("13712345670"));
    }

    /** The stand-in has no third-party account to offer, so the platform reports a failure. */
    @Test
    public void aFailedThirdPartySignInEndsWithItsMessage() {
        // No third-party account is available, so the sign-in ends in the failure toast.
        click(R.id.login_weibo);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShown());
        assertTrue(dialog.isShowing());
        assertNull(ChufabaApplication.getCurrentUser());
    }

    @Test
    public void theCloseIconLeadsBackFromSignUpAndThenClosesTheDialog() {
        click(R.id.login_title_sign_in);
        // The first tap on the close icon leads back from sign-up and leaves the dialog open; the
        // second closes it.
        click(R.id.login_close_image_switcher);
        assertTrue(dialog.isShowing());

        click(R.id.login_close_image_switcher);
        assertFalse(dialog.isShowing());
        assertNull(ChufabaApplication.getCurrentUser());
    }
}
