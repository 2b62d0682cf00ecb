package com.jalrarex.chufaba.custom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.fragment.HomeFragment;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Points the custom-trip api at the server stand-in, waits for the app's requests, taps views. */
final class CustomTestSupport {

    private CustomTestSupport() {
    }

    /** Makes the running server stand-in the custom-trip server base. */
    static void useStubServer() {
        System.setProperty(ServerConfig.SERVER_PROPERTY, StubServer.baseUrl() + "/v3/");
    }

    /** Points the custom-trip api at an address where nothing answers. */
    static void useDeadServer() {
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:9/v3/");
    }

    /** What the server stand-in answers to a plain GET of this path (under its base address). */
    static String serverGet(String path) {
        try {
            try (InputStream in = new URL(StubServer.baseUrl() + path).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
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

    /** Lets a second of real time pass for requests that should have no effect. */
    static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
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
        if (root instanceof TextView && !(root instanceof EditText) && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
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
    static void tapRow(AbsListView listOrNull, View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Waits until a row of a list in the activity shows exactly this text, and returns its view. */
    static TextView waitForRowText(Activity activity, String text) {
        final TextView[] found = new TextView[1];
        waitFor("row \"" + text + "\" on " + activity.getClass().getSimpleName(), () -> {
            found[0] = findRowText(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    private static TextView findRowText(View root, String text) {
        if (root instanceof AbsListView) {
            return findText(root, text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findRowText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen with the intent its caller builds; Screens closes it after the test. */
    static <T extends Activity> ActivityController<T> startControlled(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return startControlled(type, intent).get();
    }

    /**
     * The rule of these tests: the server stand-in, fresh, as the custom-trip server base; after
     * the test the screens it opened are closed, as leaving them does (they unregister from
     * EventBus and drop their static listeners), and the server setting is put back.
     */
    static final class Screens extends ExternalResource {
        private String server;

        @Override
        protected void before() {
            server = System.getProperty(ServerConfig.SERVER_PROPERTY);
            ServerTestSupport.start();
            StubServer.reset();
            useStubServer();
        }

        @Override
        protected void after() {
            for (int i = opened.size() - 1; i >= 0; i--) {
                opened.get(i).destroy();
            }
            opened.clear();
            if (server == null) {
                System.clearProperty(ServerConfig.SERVER_PROPERTY);
            } else {
                System.setProperty(ServerConfig.SERVER_PROPERTY, server);
            }
        }
    }

    /** Builds the activity the given one started last, from its own intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        assertTrue(type.getSimpleName() + " is not in the manifest",
                from.getPackageManager().resolveActivity(intent, 0) != null);
        T activity = start(type, intent);
        idle();
        return activity;
    }

    /** Opens the home screen on its custom-trip tab, as the welcome screen opens it, once the tab has loaded. */
    static HomeFragment openCustomHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("currentPager", 1);
        HomeActivity activity = start(HomeActivity.class, intent);
        final HomeFragment[] home = new HomeFragment[1];
        waitFor("the custom-trip home", () -> {
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                    if (child instanceof HomeFragment && child.getView() != null) home[0] = (HomeFragment) child;
                }
            }
            return home[0] != null && home[0].getView().findViewById(R.id.content_layout) != null;
        });
        return home[0];
    }

    /** Checks the phone on the phone screen: asks for the SMS code and types back what was sent. */
    static void checkPhone(Activity mobile, String phone) {
        type(mobile.findViewById(R.id.et_telphone_no), phone);
        tap(mobile.findViewById(R.id.tv_send_sms_code));
        waitFor("the SMS code", () -> ServerTestSupport.smsCode(phone) != null);
        type(mobile.findViewById(R.id.et_sms_code), ServerTestSupport.smsCode(phone));
        tap(mobile.findViewById(R.id.btn_submit));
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
