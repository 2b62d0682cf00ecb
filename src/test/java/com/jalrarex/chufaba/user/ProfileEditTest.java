/*
 * Drives ProfileEditActivity and the screens it starts under Robolectric, against the server
 * reached through ServerTestSupport, and checks that each edit shows up in three places: the
 * screen, the user that UserService stores, and the server's copy. Most tests sign a new account
 * in, tap a row, open the started screen with opened, fill it in and pass its result back with
 * handBack, because Robolectric does not deliver results between activities by itself. Saves
 * finish asynchronously, so the checks go through await, which runs the main looper until a
 * condition holds or time runs out.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.user.ImageCropActivity;
import com.jalrarex.chufaba.moudles.user.ProfileEditActivity;
import com.jalrarex.chufaba.moudles.user.ProfilePhoneActivity;
import com.jalrarex.chufaba.moudles.user.UserEditIntroActivity;
import com.jalrarex.chufaba.moudles.user.UserEditNameActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Editing one's own name, intro, avatar and phone, from ProfileEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and its own
     * cleanup afterwards.
     */
    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /**
     * Fetches the user's JSON from the server by main_account and compares substrings of its text
     * form, so the checks depend on how that text escapes characters (see the avatar test).
     */
    private static String serverUser(User me) throws Exception {
        return call("GET", "/users/" + me.main_account + ".json", null).toString();
    }

    @Test
    public void newNameIsSavedOnTheServerAndHere() throws Exception {
        User me = signIn("小王");
        // setup() takes the activity through create, start and resume, so signIn has to come first
        // for the screen to find a signed-in user.
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        edit.findViewById(R.id.profile_edit_name_layout).performClick();
        UserEditNameActivity name = opened(edit, UserEditNameActivity.class);
        EditText input = name.findViewById(R.id.user_edit_name_input);
        // The name screen opens already filled with the current name, which the edit screen passes
        // in its intent.
        assertEquals("小王", input.getText().toString());
        // The spaces around the new name are there on purpose: the checks below expect "大王" with
        // no spaces, so trimming happens somewhere on the save path.
        input.setText(" 大王 ");
        name.findViewById(R.id.user_edit_name_save).performClick();
        // Save finishes the screen only for a name it accepts; blankNameIsRefused covers the other
        // case.
        assertTrue(name.isFinishing());
        // Delivers the name screen's result code and intent to the edit screen, which is where the
        // save starts.
        handBack(edit, name);

        // Polls the stored user because the save completes later; each new UserService reads what
        // is stored at that moment.
        assertTrue(await(() -> "大王".equals(new UserService().getUser(me.main_account).name)));
        assertTrue(serverUser(me).contains("\"name\":\"大王\""));
        assertEquals("大王", text(edit, R.id.profile_edit_name));
        edit.finish();
        // After a successful edit, finishing the edit screen reports RESULT_OK to whatever started
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void blankNameIsRefused() throws Exception {
        signIn("小王");
        // Built directly with EXTRA_NAME, skipping the edit screen, since the refusal happens
        // inside the name screen alone.
        UserEditNameActivity name = Robolectric.buildActivity(UserEditNameActivity.class,
                new Intent().putExtra(UserEditNameActivity.EXTRA_NAME, "小王")).setup().get();
        EditText input = name.findViewById(R.id.user_edit_name_input);

        // Three spaces leave nothing once trimmed, so the name counts as blank: the toast appears
        // and the screen stays open.
        input.setText("   ");
        name.findViewById(R.id.user_edit_name_save).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
    }

    @Test
    public void newIntroIsSavedAndCounted() throws Exception {
        User me = signIn("小王");
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        edit.findViewById(R.id.profile_edit_desc_layout).performClick();
        UserEditIntroActivity intro = opened(edit, UserEditIntroActivity.class);
        type(intro, R.id.user_edit_intro_input, "喜欢爬山");
        // The counter shows the length typed against a limit of 140; the four characters of "喜欢爬山"
        // give "4/140".
        assertEquals("4/140", text(intro, R.id.user_edit_intro_count));
        intro.findViewById(R.id.user_edit_intro_save).performClick();
        handBack(edit, intro);

        assertTrue(await(() -> "喜欢爬山".equals(new UserService().getUser(me.main_account).intro)));
        assertTrue(serverUser(me).contains("\"intro\":\"喜欢爬山\""));
    }

    @Test
    public void nameTheServerRefusesIsPutBack() throws Exception {
        User me = signIn("小王");
        // This changes the token on the same User object that signIn passed to
        // ChufabaApplication.setUser, so the app's requests carry a token the server rejects.
        me.auth_token = "expired";
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.findViewById(R.id.profile_edit_name_layout).performClick();
        // Delivers the name screen's result straight away instead of opening it, since the test is
        // about how the server's refusal is handled.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(UserEditNameActivity.EXTRA_NAME, "大王"));

        assertTrue(await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the old name is shown again and stays stored, so a failed save changes
        // neither the screen nor local storage.
        assertEquals("小王", text(edit, R.id.profile_edit_name));
        assertEquals("小王", new UserService().getUser(me.main_account).name);
    }

    @Test
    public void pickedPhotoIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        User me = signIn("小王");
        // Photos upload over Wi-Fi only.
        ConnectivityManager network = (ConnectivityManager) ChufabaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A real 60×60 JPEG in the cache directory gives the crop screen a file it can decode.
        File photo = new File(ChufabaApplication.getContext().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        edit.findViewById(R.id.profile_edit_avatar).performClick();
        Intent pick = started(edit, PhotoPickActivity.class);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // The picker hands back a list of file paths under pickedFiles; here it holds just the one
        // photo.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, picked));

        // Receiving the picked photo makes the edit screen start ImageCropActivity, which opened
        // requires as the next started screen.
        ImageCropActivity crop = opened(edit, ImageCropActivity.class);
        crop.findViewById(R.id.image_crop_actionbar_menu).performClick();
        // The crop is written to the path the edit screen put in the crop screen's intent, and a
        // non-empty file shows something was written.
        String cropped = crop.getIntent().getStringExtra(ImageCropActivity.DESTINATION_PATH_EXTRA);
        assertTrue(new File(cropped).length() > 0);
        handBack(edit, crop);

        assertTrue(await(() -> "头像已上传".equals(ShadowToast.getTextOfLatestToast())));
        String avatar = new UserService().getUser(me.main_account).avatar;
        // The avatar stored locally is an address on ApiUrls.imageHost, not the local file path.
        assertTrue(avatar.startsWith(ApiUrls.imageHost));
        // The server's JSON text writes "/" as "\/", so the address is escaped the same way before
        // the search; for example "a/b" becomes "a\/b".
        assertTrue(serverUser(me).contains(avatar.replace("/", "\\/")));
    }

    @Test
    public void phoneIsBoundWithTheTextedCode() throws Exception {
        User me = signIn("小王");
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.findViewById(R.id.profile_edit_phone_layout).performClick();
        ProfilePhoneActivity phone = opened(edit, ProfilePhoneActivity.class);

        type(phone, R.id.profile_phone_input, "13812345678");
        phone.findViewById(R.id.profile_phone_send_code).performClick();
        // Sending a code makes the server record it for that number; smsCode returns null until
        // the request has arrived.
        assertTrue(await(() -> ServerTestSupport.smsCode("13812345678") != null));
        type(phone, R.id.profile_phone_code, ServerTestSupport.smsCode("13812345678"));
        phone.findViewById(R.id.profile_phone_submit).performClick();

        // A successful bind finishes the phone screen; the number is then held locally as
        // bind_phone and on the server under "phone".
        assertTrue(await(phone::isFinishing));
        assertEquals("13812345678", new UserService().getUser(me.main_account).bind_phone);
        assertTrue(serverUser(me).contains("\"phone\":\"13812345678\""));
    }

    @Test
    public void badPhoneOrCodeIsRefused() throws Exception {
        User me = signIn("小王");
        ProfilePhoneActivity phone = Robolectric.buildActivity(ProfilePhoneActivity.class).setup().get();
        EditText number = phone.findViewById(R.id.profile_phone_input);

        // Four digits is not a valid phone number, so it is refused before any request is sent,
        // which is why this toast is checked without await.
        number.setText("1234");
        phone.findViewById(R.id.profile_phone_send_code).performClick();
        assertEquals("请输入正确格式的手机号码", ShadowToast.getTextOfLatestToast());

        number.setText("13812345678");
        phone.findViewById(R.id.profile_phone_send_code).performClick();
        assertTrue(await(() -> ServerTestSupport.smsCode("13812345678") != null));
        // Types a code that is sure to be wrong: "000000", or "111111" if the texted code happens
        // to be "000000".
        type(phone, R.id.profile_phone_code, "000000".equals(ServerTestSupport.smsCode("13812345678")) ? "111111" : "000000");
        phone.findViewById(R.id.profile_phone_submit).performClick();

        assertTrue(await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(phone.isFinishing());
        // A wrong code binds nothing, and the stored user keeps a null bind_phone.
        assertNull(new UserService().getUser(me.main_account).bind_phone);
    }
}
