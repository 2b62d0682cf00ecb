package com.jalrarex.chufaba.order;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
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
import java.util.function.BooleanSupplier;

/**
 * What the order tests share: an account made on the server stand-in and signed in here as
 * LoginDialog stores it, requests of the test's own straight to the server, and a wait that runs
 * the main looper while the app's requests are answered.
 */
final class OrderFixtures {

    private OrderFixtures() {
    }

    /** A new account on the server, stored here as the signed-in user; returns its auth_token. */
    static String signIn(String name) throws Exception {
        JSONObject account = account(name, "o" + System.nanoTime() + "@mail.example");
        User user = new User();
        user.main_account = account.optInt("id");
        user.auth_token = account.optString("auth_token");
        user.name = name;
        new UserService().removeUser(null);
        new UserService().createUser(user);
        ChufabaApplication.setUser(user);
        return user.auth_token;
    }

    /** An account made on the server, as another phone would make it, password "secret1". */
    static JSONObject account(String name, String login) throws Exception {
        return call("POST", "/users.json", "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + login
                + "&password=secret1&password_confirmation=secret1");
    }

    static void signOut() {
        new UserService().removeUser(null);
        ChufabaApplication.setUser(null);
    }

    /** A request of the test's own straight to the server (the other side of the app). */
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

    /** Runs the main looper, waiting for the server's answers, until the condition holds (or 10 s pass). */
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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

    /** Taps a view as a person would: only a shown and enabled one. */
    static void tap(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) {
            throw new AssertionError("not tappable: " + view);
        }
        view.performClick();
        idle();
    }
}
