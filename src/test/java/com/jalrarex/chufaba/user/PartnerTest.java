/*
 * Robolectric tests for plan partners: making and sending the invitation link, keeping its QR code
 * across a rotation, inviting a followed user, an owner removing a partner, a partner leaving, and
 * InvitePartnerListPresenter's search paging. A plan is made on the server with serverPlan and,
 * where a screen needs it, stored on the device with localPlan. join adds partners on the server.
 * Activities are opened with the plan id through invitation or settings, and results are checked
 * on the server with partnersOf and on the device with PlanService. The presenter test sets and
 * reads its private mode and loading fields by reflection.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.partner.PartnerChatSettingActivity;
import com.jalrarex.chufaba.moudles.partner.PartnerInvitationActivity;
import com.jalrarex.chufaba.moudles.partner.PartnerInvitationUserListActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.InvitePartnerListPresenter;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Partners of a plan: inviting them, who takes part, removing one and leaving. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /** As the plan screen opens it. */
    private static PartnerInvitationActivity invitation(int planId) {
        // setup takes the activity through create, start and resume before it is returned, so any
        // request it starts on opening has already been sent.
        return Robolectric.buildActivity(PartnerInvitationActivity.class, new Intent(ChufabaApplication.getContext(),
                PartnerInvitationActivity.class).putExtra(PartnerInvitationActivity.EXTRA_PLAN_ID, planId)).setup().get();
    }

    private static PartnerChatSettingActivity settings(int planId) {
        return Robolectric.buildActivity(PartnerChatSettingActivity.class, new Intent(ChufabaApplication.getContext(),
                PartnerChatSettingActivity.class).putExtra(PartnerChatSettingActivity.PLAN_ID_EXTRA, planId)).setup().get();
    }

    private static String partnersOf(int planId) throws Exception {
        // The whole response is turned into text, so callers check whether a partner's name
        // appears anywhere in it.
        return call("GET", "/plans/" + planId + "/partners.json", null).toString();
    }

    @Test
    public void invitationLinkIsMadeAndSentBySms() throws Exception {
        JSONObject mine = account("小王");
        User me = signIn(mine, "小王");
        int planId = serverPlan(mine, "p-1", "西湖三日");
        localPlan(planId, "p-1", me.main_account, "西湖三日");

        PartnerInvitationActivity a = invitation(planId);
        assertTrue(await(() -> a.findViewById(R.id.invitation_url_qrcode).getVisibility() == View.VISIBLE));
        // Making the link also stores a group id of "plan" plus the server id on the device's
        // plan, for example "plan7" for plan 7.
        assertEquals("plan" + planId, new PlanService().getPlanByServerId(planId).hx_group_id);

        a.findViewById(R.id.invite_partner_contact_layout).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The body must be the invite text, the plan title and an https link ending in
        // /invitations/ and a number.
        assertTrue(sms.getStringExtra("sms_body").matches("邀请你加入同行：西湖三日 https://\\S+/invitations/\\d+"));
    }

    @Test
    public void theQrCodeIsShownAgainAfterARotation() throws Exception {
        JSONObject mine = account("小王");
        signIn(mine, "小王");
        int planId = serverPlan(mine, "p-5", "西湖三日");
        // The controller is kept so the same activity can be recreated as it would be on a
        // rotation.
        ActivityController<PartnerInvitationActivity> c = Robolectric.buildActivity(PartnerInvitationActivity.class, new Intent(
                ChufabaApplication.getContext(), PartnerInvitationActivity.class).putExtra(PartnerInvitationActivity.EXTRA_PLAN_ID, planId)).setup();
        assertTrue(await(() -> c.get().findViewById(R.id.invitation_url_qrcode).getVisibility() == View.VISIBLE));
        // The checks after recreate run without await, so the QR code must be visible with a
        // drawable as soon as recreate returns.
        c.recreate();
        ImageView qrCode = c.get().findViewById(R.id.invitation_url_qrcode);
        assertEquals(View.VISIBLE, qrCode.getVisibility());
        assertNotNull(qrCode.getDrawable());
    }

    @Test
    public void invitationNeedsASignedInUser() {
        // With no signed-in user, the screen only shows 请登录 and never shows the QR code.
        ChufabaApplication.setUser(null);
        PartnerInvitationActivity a = invitation(1);
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.invitation_url_qrcode).getVisibility());
    }

    @Test
    public void friendIsInvitedFromTheUserList() throws Exception {
        JSONObject mine = account("小王");
        JSONObject friend = account("小李");
        User me = signIn(mine, "小王");
        call("POST", "/users/" + friend.getInt("id") + "/follow.json", "auth_token=" + me.auth_token);
        int planId = serverPlan(mine, "p-2", "西湖三日");
        localPlan(planId, "p-2", me.main_account, "西湖三日");
        PartnerInvitationActivity invitation = invitation(planId);

        invitation.findViewById(R.id.invite_partner_chufaba_user_layout).performClick();
        PartnerInvitationUserListActivity users = opened(invitation, PartnerInvitationUserListActivity.class);
        // The plan id must be handed on to the user list screen.
        assertEquals(planId, users.getIntent().getIntExtra(PartnerInvitationUserListActivity.EXTRA_PLAN_ID, 0));
        ListView list = users.findViewById(R.id.base_recycler_view);
        assertTrue(await(() -> row(list, "小李") != null));

        row(list, "小李").findViewById(R.id.following_item_follow_layout).performClick();
        // The confirmation names the user who will be invited.
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "邀请 小李 加入本次同行？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();

        assertTrue(await(() -> "邀请已发送！".equals(ShadowToast.getTextOfLatestToast())));
        // The invite should reach the friend as a notification on the server.
        String notices = call("GET", "/notifications.json", "auth_token=" + friend.getString("auth_token")).getString("body");
        assertTrue(notices.contains("邀请你加入行程"));
    }

    @Test
    public void ownerSeesThePartnersAndRemovesOne() throws Exception {
        JSONObject mine = account("小王");
        JSONObject friend = account("小李");
        User me = signIn(mine, "小王");
        int planId = serverPlan(mine, "p-3", "西湖三日");
        localPlan(planId, "p-3", me.main_account, "西湖三日");
        join(mine, planId, friend);

        PartnerChatSettingActivity a = settings(planId);
        TextView count = a.findViewById(R.id.partner_count_text);
        // The owner plus one joined partner gives 2人同行中...; after the removal the count reads
        // 1人独行中....
        assertTrue(await(() -> "2人同行中...".equals(count.getText().toString())));
        // The notes setting shows for the plan's owner.
        assertEquals(View.VISIBLE, a.findViewById(R.id.notes_setting_layout).getVisibility());
        // Partner views are tagged with the user id; findViewWithTag compares with equals, so the
        // int is boxed to an Integer that matches.
        View friendView = a.findViewById(R.id.scroll_view_container).findViewWithTag(friend.getInt("id"));
        assertNotNull(withText(friendView, "小李"));

        friendView.findViewById(R.id.reject_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();

        assertTrue(await(() -> "1人独行中...".equals(count.getText().toString())));
        assertFalse(partnersOf(planId).contains("小李"));
    }

    @Test
    public void partnerLeavesThePlan() throws Exception {
        JSONObject owner = account("小李");
        JSONObject mine = account("小王");
        User me = signIn(mine, "小王");
        int planId = serverPlan(owner, "p-4", "西湖三日");
        join(owner, planId, mine);
        localPlan(planId, "p-4", owner.getInt("id"), "西湖三日");
        new PartnerService().createByNewSubscribedPlan(planId, me.main_account);

        PartnerChatSettingActivity a = settings(planId);
        assertTrue(await(() -> "2人同行中...".equals(text(a, R.id.partner_count_text))));
        a.findViewById(R.id.leave_partners).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();

        // Leaving should finish the screen, remove me on the server, and delete the plan from the
        // device.
        assertTrue(await(a::isFinishing));
        assertFalse(partnersOf(planId).contains("小王"));
        assertNull(new PlanService().getPlanByServerId(planId));
    }

    @Test
    public void invitePartnerListStartsEmpty() {
        // A new presenter starts with no rows before anything is loaded.
        assertEquals(0, new InvitePartnerListPresenter().getItemCount());
    }

    @Test
    public void invitePartnerSearchShowsOnlyTheLatestKeywordsUsersOnce() throws Exception {
        // Two names share the keyword 韩 and one does not, so the searches below should find
        // exactly 2 and then 1.
        account("韩雷");
        account("韩娜");
        account("周梅");
        InvitePartnerListPresenter p = new InvitePartnerListPresenter();
        Field mode = InvitePartnerListPresenter.class.getDeclaredField("mode");
        mode.setAccessible(true);
        // Search mode; nothing sets it from outside yet.
        mode.setInt(p, 2);
        // The row count the list last heard of: whole reloads and inserted ranges.
        int[] shown = {0};
        // The observer mirrors what a list would show: a full change resets the count, and an
        // inserted range adds to it.
        p.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = p.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                shown[0] += itemCount;
            }
        });

        p.searchSubmit("韩");
        assertTrue(await(() -> shown[0] == 2));
        // Loading more for the same keyword must add nothing, so the count stays 2 with no
        // repeated users.
        p.onLoadMore();
        assertTrue(await(() -> !loading(p)));
        assertEquals(2, p.getItemCount());

        // A new keyword replaces the earlier results rather than adding to them.
        p.searchSubmit("周");
        assertTrue(await(() -> !loading(p) && shown[0] == 1));
        assertEquals(1, p.getItemCount());
    }

    /**
     * Reads the private loading flag on every call; a reflection failure is rethrown as an
     * unchecked AssertionError so the await lambdas need no throws clause.
     */
    private static boolean loading(InvitePartnerListPresenter p) {
        try {
            Field loading = InvitePartnerListPresenter.class.getDeclaredField("loading");
            loading.setAccessible(true);
            return loading.getBoolean(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
