package com.jalrarex.chufaba.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.*;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.service.*;

import org.junit.After;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.ArrayList;

/** What the journal part's tests share: a signed-in user, a stored plan, a photo, and ways to drive screens. */
abstract class JournalTestBase {

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    static User signIn(int id) {
        User user = new User();
        user.main_account = id;
        user.auth_token = "tok" + id;
        user.name = "小王";
        ChufabaApplication.setUser(user);
        return user;
    }

    /** A stored two-day plan with the places on day 0, loaded into the plan cache as its detail screen does. */
    static Plan plan(String title, String... places) {
        Plan plan = new Plan();
        plan.title = title;
        plan.duration = 2;
        plan = new PlanService().create(plan, new ArrayList<PlanDestination>());
        for (int i = 0; i < places.length; i++) {
            Location location = new Location();
            location.name = places[i];
            location.city = "杭州";
            location.seqofday = i;
            location.useradd = 1;
            new LocationService().create(location, plan);
        }
        ChufabaApplication.mPlanCache.init(plan);
        return plan;
    }

    static File photo(String name) throws Exception {
        File file = new File(ChufabaApplication.getContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, checked to be of the type. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity from, Intent started, Activity done) {
        shadowOf(from).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Every text shown under the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first view of the type under the view, or the first text view showing the text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the confirm button of the dialog shown last. */
    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_tip)).getText().toString();
    }
}
