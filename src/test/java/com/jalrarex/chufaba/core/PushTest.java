/*
 * Checks push handling: at start the application installs its callback and registers a provider,
 * and a GCM message whose data names a screen becomes a notification that opens that screen.
 * receive feeds a bundle straight into GcmService and idles the main looper, while lastOpened
 * reads the saved intent behind the newest notification. Messages that name no screen, or an
 * incomplete one, must post nothing.
 */
package com.jalrarex.chufaba.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.PushCallBackImpl;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.pushservice.common.PushConfig;
import com.jalrarex.pushservice.gcm.GcmService;
import com.jalrarex.pushservice.huawei.HuaweiPushProvider;
import com.jalrarex.pushservice.xiaomi.XiaomiPushProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Push: the channel the app registers at start, and a message that opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = ChufabaApplication.getContext();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A GCM message as the push server sends it: title, push id and the data object as text. */
    private void receive(String title, JSONObject data) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The opened screen gets this push id back as its notify extra.
        bundle.putString("psid", "77");
        bundle.putString("data", data.toString());
        // Calls the service's message handler directly instead of going through a real GCM
        // delivery.
        Robolectric.setupService(GcmService.class).onMessageReceived("sender", bundle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastOpened() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Throws if nothing was posted, so callers expect at least one notification.
        Notification notification = all.get(all.size() - 1);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void startRegistersTheDefaultChannelAndAJournalMessageOpensTheJournal() throws Exception {
        assertTrue(PushConfig.pushCallBack instanceof PushCallBackImpl);
        // The default provider is registered at application start, with the app id from the
        // configuration.
        assertTrue(XiaomiPushProvider.registered);
        assertEquals("YOUR_MI_APP_ID", XiaomiPushProvider.registeredAppId);

        // Type 9 with sub 1 names a journal, and its url is handed to the journal screen.
        receive("新游记推荐", new JSONObject().put("type", 9).put("sub", 1).put("url", "/journals/12"));

        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("新游记推荐", shadowOf(notification).getContentText());
        Intent opens = lastOpened();
        assertEquals(JournalDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("/journals/12", opens.getStringExtra("journal_url"));
        assertEquals("77", opens.getStringExtra("notify"));
    }

    @Test
    public void aPhoneOfAChannelsBrandRegistersThatChannel() {
        // The brand decides which provider init picks.
        ShadowBuild.setBrand("HUAWEI");
        // Reset so the assertion can only pass if this init registers it.
        HuaweiPushProvider.registered = false;

        PushConfig.init((Application) context, PushConfig.pushCallBack);

        assertTrue(HuaweiPushProvider.registered);
    }

    @Test
    public void anEarlierMessageStillOpensItsOwnJournal() throws Exception {
        receive("游记一", new JSONObject().put("type", 9).put("sub", 1).put("url", "/journals/12"));
        receive("游记二", new JSONObject().put("type", 9).put("sub", 1).put("url", "/journals/13"));

        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        // The second message must not replace the first notification's intent; each keeps its own
        // url.
        assertEquals("/journals/12", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("journal_url"));
    }

    @Test
    public void anInvitationOpensThePlanWithTheIdAtTheEndOfItsUrl() throws Exception {
        receive("小王邀请你加入行程", new JSONObject().put("type", 11).put("url", "/plans/invitations/abc123"));

        Intent opens = lastOpened();
        assertEquals(PlanDetailActivity.class.getName(), opens.getComponent().getClassName());
        // The invitation id is taken from the last segment of the url path.
        assertEquals("abc123", opens.getStringExtra(PlanDetailActivity.PLAN_INVITATION_ID_EXTRA));
    }

    @Test
    public void messagesWithoutAScreenPostNothing() throws Exception {
        // The url ends with a slash, so the id is empty and nothing is posted.
        receive("无效", new JSONObject().put("type", 11).put("url", "/plans/invitations/"));
        // An unknown type names no screen.
        receive("未知", new JSONObject().put("type", 99));
        Intent empty = new Intent("com.jalrarex.chufaba.ONRECIVEDMSG");
        // A blank message sent on the app's receive action.
        context.sendBroadcast(empty.putExtra("message", " "));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notifications).size());
    }
}
