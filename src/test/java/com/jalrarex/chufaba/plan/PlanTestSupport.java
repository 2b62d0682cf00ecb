package com.jalrarex.chufaba.plan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.util.LocationUtil;

import net.simonvt.numberpicker.NumberPicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the plan tests: a stored plan, waiting for the server, finding views by text. */
final class PlanTestSupport {

    private static NetworkInfo network;

    private PlanTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idleFor(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Takes the device off the network, or puts it back on. */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on && cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** A plan as PlanAddActivity stores one, with custom places on its days: places[day] = names. */
    static Plan plan(String title, String city, String country, String[][] places) {
        Plan created = store(title, places.length, "2024/05/01", country, city);
        for (int day = 0; day < places.length; day++) {
            for (int seq = 0; seq < places[day].length; seq++) {
                Location location = new Location();
                location.name = places[day][seq];
                location.city = city;
                location.country = country;
                location.whichday = day;
                location.seqofday = seq;
                location.latitude = 39.9 + day * 0.01 + seq * 0.001;
                location.longitude = 116.4;
                location.useradd = 1;
                new LocationService().create(location, created);
            }
        }
        return new PlanService().getPlan(created.id);
    }

    /** An empty plan of some days without a date, for cities in China. */
    static Plan emptyPlan(String title, int days, String... cities) {
        return store(title, days, "", "中国", cities);
    }

    private static Plan store(String title, int days, String date, String country, String... cities) {
        Plan plan = new Plan();
        plan.title = title;
        plan.duration = days;
        plan.is_public = 1;
        plan.changed = 1;
        plan.departure_date = date;
        List<PlanDestination> destinations = new ArrayList<>();
        for (String city : cities) {
            PlanDestination destination = new PlanDestination();
            destination.name = city;
            destination.destinations = "[{\"city\":\"" + city + "\",\"country\":\"" + country + "\"}]";
            destinations.add(destination);
        }
        return new PlanService().getPlan(new PlanService().create(plan, destinations).id);
    }

    /** The places stored for a plan as "day:name", day by day in order. */
    static List<String> storedPlaces(int planId) {
        List<String> names = new ArrayList<>();
        for (Location location : new LocationService().queryAll(planId)) names.add(location.whichday + ":" + location.name);
        return names;
    }

    /** The plan's items as its screens hold them (places, memos, transports), in order. */
    static List<IPlanDetailItem> storedItems(int planId) {
        List<IPlanDetailItem> items = new ArrayList<>();
        for (Location location : new LocationService().queryAll(planId)) items.add(LocationUtil.toPlanDetailItem(location));
        return items;
    }

    /** The screen opened with the intent the app built for it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown views under root, depth first. */
    private static List<View> shown(View root, List<View> into) {
        if (root.isShown()) {
            into.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) shown(((ViewGroup) root).getChildAt(i), into);
            }
        }
        return into;
    }

    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    static <T extends View> T first(View root, Class<T> type) {
        for (View view : shown(root, new ArrayList<>())) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    static TextView findText(View root, String text) {
        return findText(root, text, View.NO_ID);
    }

    /** The first shown view with this id (any id for NO_ID) holding exactly this text, or null. */
    static TextView findText(View root, String text, int id) {
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    && (id == View.NO_ID || view.getId() == id)) return (TextView) view;
        }
        return null;
    }

    static void clickText(View root, String text) {
        clickText(root, text, View.NO_ID);
    }

    /** Clicks the nearest clickable view around the text, as a finger on it would. */
    static void clickText(View root, String text, int id) {
        View view = findText(root, text, id);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Taps the row of a list that shows the text, as a finger on it would. */
    static void clickRow(View root, String text) {
        View row = findText(root, text);
        if (row == null) throw new AssertionError("no row shows " + text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    static Dialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog showing");
        return dialog;
    }

    /** Turns a number picker to a value, as a finger on its wheel would. */
    static void spin(NumberPicker picker, int value) {
        picker.setValueAndNotify(value);
        idle();
    }

    /** Calls a method of a page's script bridge, as the page's script would. */
    static void callBridge(Object bridge, String name, Object... args) {
        try {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The activity the screen started for a result, checked to be of the type. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<?> type) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null || !type.getName().equals(next.intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        return next;
    }
}
