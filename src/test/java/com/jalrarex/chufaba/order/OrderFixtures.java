package com.jalrarex.chufaba.order;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.time.Duration;

/**
 * What the order tests share: an account made on the server stand-in and signed in here as
 * LoginDialog stores it.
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
