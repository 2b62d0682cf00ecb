package com.jalrarex.chufaba.custom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Points the custom-trip api at the server stand-in, waits for the app's requests, taps views. */
final class CustomTestSupport {

    private CustomTestSupport() {
    }

    /** Starts the server stand-in and makes it the custom-trip server base. */
    static void useStubServer() {
        ServerTestSupport.start();
        System.setProperty(ServerConfig.SERVER_PROPERTY, StubServer.baseUrl() + "/v3/");
    }

    /** What the server stand-in answers to a plain GET of this path (under its base address). */
    static String serverGet(String path) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(StubServer.baseUrl() + path).openConnection();
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps a view as a person would: only a shown and enabled one. */
    static void tap(View view) {
        assertTrue("not tappable: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    static void type(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first shown descendant that is a TextView (not a field) showing exactly this text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && !(root instanceof android.widget.EditText) && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or its nearest ancestor with this id. */
    static View ancestor(View view, int id) {
        while (view != null && view.getId() != id) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertTrue("no ancestor with the id", view != null);
        return view;
    }

    /** Taps the row of a list that holds this view, as the list reports a tap on a row. */
    static void tapRow(android.widget.AbsListView list, View inRow) {
        View row = inRow;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Waits until a shown TextView in the activity shows exactly this text, and returns it. */
    static TextView waitForText(Activity activity, String text) {
        final TextView[] found = new TextView[1];
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> {
            found[0] = findText(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    /** Builds the activity the given one started last, from its own intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        assertTrue(type.getSimpleName() + " is not in the manifest",
                from.getPackageManager().resolveActivity(intent, 0) != null);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The destination pick as the destination screen hands it on: the places chosen. */
    static DestinationBean destinations(String... idsAndNames) {
        DestinationBean bean = new DestinationBean();
        bean.data = new ArrayList<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            bean.data.add(new DestinationBean.DestinationItemBean(idsAndNames[i], idsAndNames[i + 1]));
        }
        return bean;
    }
}
