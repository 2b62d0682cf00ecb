package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/**
 * What the user tests share: accounts, plans and chat messages of other people (made on the server
 * stand-in and the chat stand-in, as their phones would), the signed-in user stored the way
 * LoginDialog stores it, moving between screens, and a wait that runs the main looper while
 * requests are answered.
 */
final class UserFixtures {

    /**
     * The server stand-in for a test, and after it nobody signed in and no plans kept: the app's
     * statics, its database and the chat stand-in outlive a test.
     */
    static final class ServerAndSignOut extends ServerTestSupport {
        @Override
        protected void after() {
            new DbHelper<Plan>().removeAll(Plan.class);
            new DbHelper<Partner>().removeAll(Partner.class);
            new UserService().removeUser(null);
            ChufabaApplication.setUser(null);
            EMChatManager.getInstance().logout(null);
        }
    }

    /** Signs a new account up on the server: {"id", "auth_token"}. */
    static JSONObject account(String name) throws Exception {
        String email = "u" + System.nanoTime() + "@mail.example";
        return call("POST", "/users.json", "name=" + enc(name) + "&email=" + enc(email)
                + "&password=secret1&password_confirmation=secret1");
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Stores the account as the signed-in user, as LoginDialog.onLoginSuccess does, chat included (its conversations start empty). */
    static User signIn(JSONObject account, String name) {
        User user = new User();
        user.main_account = account.optInt("id");
        user.auth_token = account.optString("auth_token");
        user.name = name;
        // A sign-in replaces whoever was stored before (the database outlives a test).
        new UserService().removeUser(null);
        new UserService().createUser(user);
        ChufabaApplication.setUser(user);
        EMChatManager.getInstance().logout(null);
        EMChatManager.getInstance().login(ChatAccountIds.getHxUserIdFromUser(user), ChatAccountIds.getHxPassword(user), null);
        return user;
    }

    /** A new account on the server, signed in here. */
    static User signIn(String name) throws Exception {
        return signIn(account(name), name);
    }

    /** A plan of this account on the server (as its sync uploads it): the plan's server id. */
    static int serverPlan(JSONObject owner, String uuid, String title) throws Exception {
        String plan = new JSONObject().put("uuid", uuid).put("title", title).put("duration", 2).toString();
        JSONObject answer = call("POST", "/users/my.json", "auth_token=" + owner.getString("auth_token") + "&created[]=" + enc(plan));
        org.json.JSONArray created = answer.getJSONArray("created");
        for (int i = 0; i < created.length(); i++) {
            if (uuid.equals(created.getJSONObject(i).getString("uuid"))) return created.getJSONObject(i).getInt("id");
        }
        throw new AssertionError("plan not stored: " + answer);
    }

    /** The plan as this phone holds it after a sync, owned by ownerId; only this one is kept. */
    static Plan localPlan(int serverId, String uuid, int ownerId, String title) {
        new DbHelper<Plan>().removeAll(Plan.class);
        new DbHelper<Partner>().removeAll(Partner.class);
        Plan plan = new Plan();
        plan.uuid = uuid;
        plan.uid = ownerId;
        plan.server_id = serverId;
        plan.title = title;
        plan.duration = 2;
        plan.hx_group_id = "plan" + serverId;
        return new PlanService().createSubscribedPlan(plan, null);
    }

    /** The account joins the owner's plan through an invitation link, as the link's page does. */
    static void join(JSONObject owner, int planId, JSONObject partner) throws Exception {
        String url = call("GET", "/plans/" + planId + "/invitation.json", "auth_token=" + owner.getString("auth_token")).getString("url");
        call("GET", "/invitations/" + url.substring(url.lastIndexOf('/') + 1) + "/join.json", "auth_token=" + partner.getString("auth_token"));
    }

    /** A chat message from another user arrives, as the chat service delivers it. */
    static void receive(JSONObject from, String fromName, User to, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.Chat);
        message.setFrom(ChatAccountIds.getHxUserIdFromAccount(from.optInt("id")));
        message.setReceipt(ChatAccountIds.getHxUserIdFromUser(to));
        message.setAttribute("fn", fromName);
        message.setAttribute("fa", "");
        message.setAttribute("tn", to.name);
        message.setAttribute("ta", "");
        message.setMsgId("m" + System.nanoTime());
        message.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().receiveMessage(message);
    }

    /** A profile, as a tap on a user's avatar opens it. */
    static ProfileActivity profile(int uid) {
        Intent intent = new Intent(ChufabaApplication.getContext(), ProfileActivity.class).putExtra(ProfileActivity.EXTRA_UID, uid);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** What the last tap started, which must be a screen of this type. */
    static Intent started(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the last tap started, as the system would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Hands what a screen finished with back to the screen that started it. */
    static void handBack(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Runs the main looper, and waits for the server's answers, until the condition holds (or 20 s pass). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return ServerTestSupport.await(condition, 20_000);
    }

    /** The shown TextView under root whose text holds this text, or null. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the list that shows this text, or null. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
