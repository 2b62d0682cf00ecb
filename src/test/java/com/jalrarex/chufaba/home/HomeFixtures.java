package com.jalrarex.chufaba.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.server.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the home tests share: accounts, finding views, the screen started next. */
final class HomeFixtures {

    private HomeFixtures() {
    }

    /**
     * Each test starts signed out: the signed-in user is kept in a static field of the application
     * class, which outlasts the application object of an earlier test in the same sandbox.
     */
    static void signedOut() {
        ChufabaApplication.setUser(null);
    }

    /** Signs a new account up on the server stand-in; returns its id and auth_token. */
    static JSONObject account(String email, String name) throws Exception {
        return new JSONObject(request("POST", "/users.json", "email=" + email
                + "&password=secret1&password_confirmation=secret1&name=" + URLEncoder.encode(name, "UTF-8")));
    }

    /** Signs a new account up on the server stand-in and signs it in here, stored as the sign-in stores it. */
    static User register(int n) throws Exception {
        User user = new User();
        user.email = "home" + n + "@example.com";
        user.name = "小王";
        JSONObject account = account(user.email, user.name);
        user.main_account = account.getInt("id");
        user.auth_token = account.getString("auth_token");
        new UserService().createUser(user);
        ChufabaApplication.setUser(user);
        return user;
    }

    /** A request the test makes itself to the server stand-in; returns the answer's text. */
    static String request(String method, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The class name of the next activity the screen started, or null. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the screen the intent names, which must be of the type. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the confirm button of the dialog shown last (the app's CommonDialog2). */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog showing");
        }
        dialog.findViewById(R.id.common_dialog_confirm_btn).performClick();
    }

    /** The first shown view under the root whose text is the text. */
    static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        throw new AssertionError("no text " + text);
    }

    /** The texts of the shown TextViews with the id in the activity's window. */
    static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity, id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The shown TextView with the id and the text in the activity's window. */
    static TextView text(Activity activity, int id, String text) {
        for (View view : views(activity, id)) {
            if (text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        throw new AssertionError("no text " + text);
    }

    static List<View> views(Activity activity, int id) {
        return views(activity, view -> view.getId() == id);
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> views = new ArrayList<>();
        for (View view : views(activity, type::isInstance)) {
            views.add(type.cast(view));
        }
        return views;
    }

    /** The views in the activity's window that pass the test and are not hidden. */
    static List<View> views(Activity activity, Predicate<View> test) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), test, views);
        return views;
    }

    private static void collect(View view, Predicate<View> test, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (test.test(view)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), test, views);
            }
        }
    }
}
