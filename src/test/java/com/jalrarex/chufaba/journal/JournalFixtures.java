package com.jalrarex.chufaba.journal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test data the journal tests share: a signed-in user, a stored plan with places, a photo file. */
final class JournalFixtures {

    private JournalFixtures() {
    }

    static User signIn(int id, String token) {
        User user = new User();
        user.main_account = id;
        user.auth_token = token;
        user.name = "小王";
        ChufabaApplication.setUser(user);
        return user;
    }

    /** A stored two-day plan with the given places on day 0, loaded into the plan cache as its detail screen does. */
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
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Every text shown under the view, joined by new lines. */
    static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView && view.isShown()) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks the confirm button of the dialog shown last (CommonDialog2). */
    static void confirmDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(com.jalrarex.chufaba.R.id.common_dialog_confirm_btn).performClick();
    }

    /** Runs the main looper, and waits for background work, until the condition holds (or 10 s pass). */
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
}
