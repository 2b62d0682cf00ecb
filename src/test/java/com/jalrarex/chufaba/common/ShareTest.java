/*
 * Exercises the app's share paths under Robolectric: the repost panel opened from a plan's detail
 * screen, the app share invitation dialog, and the panel opened for one place comment. An
 * installed client is simulated by registering a package whose activity accepts ACTION_SEND of
 * text/plain. Tests that skip this have no target and expect the failure toast. Outcomes are read
 * from the next started activity, the latest toast, the clipboard, dialog visibility and a
 * per-account flag in application storage. The signed-in user is reset before each test because it
 * is static state.
 */
package com.jalrarex.chufaba.common;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.ShareDialog;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.user.UserFriendChatActvity;

import org.json.JSONObject;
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

/**
 * Sharing a synced plan from its detail screen through the share panel (RepostDialog), and the
 * WeChat Moments invitation (ShareDialog), through the ShareSDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Before
    public void setUp() {
        ChufabaApplication.setUser(null);
    }

    /** The plan's detail screen, as the journal list opens it, and its header's share button. */
    private RepostDialog openSharePanel() {
        Plan draft = new Plan();
        draft.title = "京都五日";
        draft.duration = 5;
        Plan plan = new PlanService().create(draft, new ArrayList<>());
        // The plan is created locally, then given server_id 4321 and saved again. The shared link
        // ends in that id, which is why the tests expect /plans/4321.
        plan.server_id = 4321;
        new PlanService().update(plan, null, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanDetailActivity.class)
                .putExtra("plan_id", plan.id).putExtra("plan_entity", plan);
        PlanDetailActivity screen = Robolectric.buildActivity(PlanDetailActivity.class, intent).setup().get();
        screen.findViewById(R.id.plan_detail_header_share).performClick();
        // Runs the work the click posted, so the dialog exists before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Guards the cast below: the latest dialog must be a showing RepostDialog, not another
        // dialog the screen opened.
        assertTrue(dialog instanceof RepostDialog && dialog.isShowing());
        return (RepostDialog) dialog;
    }

    /** The panel item whose tag is the platform's icon. */
    private static View item(Dialog dialog, int iconId) {
        // Panel items are tagged with the Integer drawable id of their icon. findViewWithTag
        // compares tags with equals, so the autoboxed int matches.
        View found = dialog.getWindow().getDecorView().findViewWithTag(iconId);
        assertTrue(found != null);
        return found;
    }

    private static void installClient(String packageName) {
        // A client counts as installed when its package exists and holds an activity accepting
        // ACTION_SEND of text/plain in the default category, the filter an implicit share intent
        // resolves against.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    @Test
    public void sharingThePlanToWechatHandsItsTitleAndLinkToTheClient() {
        installClient("com.tencent.mm");
        RepostDialog dialog = openSharePanel();
        item(dialog, R.drawable.share_icon_weixin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The share is expected as an ACTION_SEND aimed at the client's package, with the plan
        // link in its text.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("http://travel-app.example/plans/4321"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sharingWithoutTheClientReportsTheFailure() {
        // No client is installed, so the moments item has no target and nothing can be started.
        RepostDialog dialog = openSharePanel();
        item(dialog, R.drawable.share_icon_moments).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void copyingTheLinkPutsThePlanUrlOnTheClipboard() {
        RepostDialog dialog = openSharePanel();
        // No looper idling here: the copy, the toast and the dismissal are expected to happen
        // within the click itself.
        item(dialog, R.drawable.share_copy).performClick();

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://travel-app.example/plans/4321", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    /**
     * The invitation to share the app to WeChat Moments, which lifts the three-plan limit; the
     * home screen's fragments show it.
     */
    private ShareDialog showShareDialog() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show();
        // Confirming starts the share; idling then runs whatever the click posted.
        dialog.findViewById(R.id.common_dialog_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void sharingTheAppToMomentsMarksTheUserAsHavingShared() {
        User user = new User();
        user.main_account = 77;
        ChufabaApplication.setUser(user);
        installClient("com.tencent.mm");
        ShareDialog dialog = showShareDialog();

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://travel.example"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The flag key embeds the account id, 77 here. The failure test uses 78, so this test's
        // flag cannot affect that test's unset check.
        assertTrue(ChufabaApplication.getBoolean("key_has_shared_wx_77"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedMomentsShareLeavesTheUserUnmarked() {
        User user = new User();
        user.main_account = 78;
        ChufabaApplication.setUser(user);
        // No client is installed, so the share fails and the flag for 78 must stay false.
        showShareDialog();

        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ChufabaApplication.getBoolean("key_has_shared_wx_78"));
    }

    /** The panel a place comment's share button opens, with the comment as the repost's resource. */
    private static RepostDialog commentSharePanel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RepostDialog dialog = new RepostDialog(activity, true, true);
        dialog.setResourceType(ResourceType.POI_COMMENT);
        dialog.setResourceId(31);
        dialog.setResourceUUID("pc-31");
        dialog.setText("断桥边的日落很美。");
        // The last argument is the place name; the friend chat test expects the message title
        // built from it.
        PoiComment comment = new PoiComment(5, "loc-31", null, null, 0, "西湖");
        comment.desc = "断桥边的日落很美。";
        dialog.setChatMessage(ChatMessage.fromPoiComment(comment));
        dialog.show();
        return dialog;
    }

    @Test
    public void repostingACommentToTheAppsFeedIsConfirmed() throws Exception {
        // A real account registered on the test server supplies the id and token, so the repost is
        // accepted.
        JSONObject account = call("POST", "/users.json", "name=Ann&email=ann@mail.example&password=secret1&password_confirmation=secret1");
        User user = new User();
        user.main_account = account.getInt("id");
        user.auth_token = account.getString("auth_token");
        ChufabaApplication.setUser(user);

        RepostDialog dialog = commentSharePanel();
        item(dialog, R.drawable.share_zf).performClick();
        // The repost result arrives asynchronously, so await waits for the toast instead of
        // asserting it at once.
        assertTrue(await(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRepostTheServerRefusesIsReportedAsFailed() throws Exception {
        User user = new User();
        user.main_account = 5;
        // The server never issued this token, so the repost is refused.
        user.auth_token = "unknown-token";
        ChufabaApplication.setUser(user);

        RepostDialog dialog = commentSharePanel();
        item(dialog, R.drawable.share_zf).performClick();
        assertTrue(await(() -> "转发失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendingACommentToAFriendOpensTheChatListWithIt() {
        User user = new User();
        user.main_account = 5;
        ChufabaApplication.setUser(user);
        RepostDialog dialog = commentSharePanel();
        item(dialog, R.drawable.share_message).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The message item opens the friend chat screen with the comment as a ChatMessage extra;
        // its title is the place name followed by a fixed suffix.
        assertEquals(UserFriendChatActvity.class.getName(), next.getComponent().getClassName());
        ChatMessage message = next.getParcelableExtra(UserFriendChatActvity.EXTRA_CHAT_MESSAGE);
        assertEquals("西湖 的印象", message.getTitle());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aGuestIsAskedToSignInBeforeSendingToAFriend() {
        // No user is signed in, so sending must stop at the login dialog, while the panel stays
        // open and no activity starts.
        RepostDialog dialog = commentSharePanel();
        item(dialog, R.drawable.share_message).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
