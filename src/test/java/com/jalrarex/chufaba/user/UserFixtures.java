package com.jalrarex.chufaba.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.server.StubServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the user tests share: accounts made on the server stand-in (the other side of a test, as
 * another phone would make them), the signed-in user stored the way LoginDialog stores it, and a
 * wait that runs the main looper while requests are answered.
 */
final class UserFixtures {

    private static final AtomicInteger counter = new AtomicInteger();

    private UserFixtures() {
    }

    /** Signs a new account up on the server: {"id", "auth_token"}. */
    static JSONObject account(String name) throws Exception {
        String email = "u" + System.nanoTime() + counter.incrementAndGet() + "@mail.example";
        return call("POST", "/users.json", "name=" + enc(name) + "&email=" + enc(email)
                + "&password=secret1&password_confirmation=secret1");
    }

    /** A request of another user straight to the server, e.g. one who follows the test user. */
    static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + path
                + ("GET".equals(method) && form != null ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (!"GET".equals(method) && form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
        String text = body.toString("UTF-8").trim();
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("body", text);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Stores the account as the signed-in user, as LoginDialog.onLoginSuccess does, chat included. */
    static User signIn(JSONObject account, String name) {
        User user = new User();
        user.main_account = account.optInt("id");
        user.auth_token = account.optString("auth_token");
        user.name = name;
        // A sign-in replaces whoever was stored before (the database outlives a test).
        new UserService().removeUser(null);
        new UserService().createUser(user);
        ChufabaApplication.setUser(user);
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

    /** Runs the main looper, and waits for the server's answers, until the condition holds (or 10 s pass). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The shown TextView under root whose text holds this text, or null. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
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
