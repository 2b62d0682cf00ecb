/*
 * Walks through the app's start-up under Robolectric: run builds each activity the app launches,
 * idles the main looper until that activity starts another or a time limit passes, pushes
 * first-run guide screens forward, and saves a PNG of each screen's window under target/screens.
 * The start test first starts the server through ServerTestSupport, then prints the simple names
 * of the screens opened, stopping after six or at HomeActivity. Each next screen is taken from the
 * Intent the previous activity started, and that Intent's component name is read directly.
 */
package com.jalrarex.chufaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (mvn test -Dtest=StartApp; not part of the default test run): starts the manifest's application and
 * launcher activity and follows the screens the app opens by itself, through to the home screen,
 * saving a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Follows the screens the app opens by itself from its launcher activity, waiting for each
     * one's requests; on the first-run guide it taps the guide's own button, as a person would.
     */
    public static List<String> run(int maxScreens, String lastScreen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent; if there is none the loop never runs and an empty list
        // is returned.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<String> opened = new ArrayList<>();
        while (intent != null && opened.size() < maxScreens) {
            // A started Intent without a component, or naming a class that is not an Activity,
            // makes this line throw.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, post-create, resume and visible, as
            // a launch would.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            opened.add(type.getSimpleName());
            Intent next = null;
            // Each screen gets at most 20 seconds of wall-clock time.
            long end = System.currentTimeMillis() + 20_000;
            while (next == null && System.currentTimeMillis() < end) {
                // Moves the main looper's clock 500 ms per pass, so delayed messages such as
                // timers run without real waiting.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                next = shadowOf(activity).getNextStartedActivity();
                // On screens before the last one, each pass without a started activity tries to
                // move a guide screen on.
                if (next == null && !type.getSimpleName().equals(lastScreen)) {
                    tapGuideButton(activity);
                    Thread.sleep(50);
                } else if (type.getSimpleName().equals(lastScreen)) {
                    break;
                }
            }
            // File names number the screens in order, so the third screen, when it is
            // HomeActivity, becomes 3-HomeActivity.png.
            save(activity, opened.size() + "-" + type.getSimpleName());
            // The last screen ends the walk even if it started another; otherwise a timeout leaves
            // next null, which also ends it.
            intent = type.getSimpleName().equals(lastScreen) ? null : next;
        }
        return opened;
    }

    private static void tapGuideButton(Activity activity) {
        // Ids are looked up by resource name in the app's package; getIdentifier gives 0 for a
        // name the app does not declare, and only the first shown button is clicked.
        for (String name : new String[] {"go", "btn1"}) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View button = id == 0 ? null : activity.findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                return;
            }
        }
        // With no such button shown, a pager named view_pager is moved one page on without
        // animation, stopping at its last page.
        int pagerId = activity.getResources().getIdentifier("view_pager", "id", activity.getPackageName());
        View pager = pagerId == 0 ? null : activity.findViewById(pagerId);
        if (pager instanceof ViewPager && pager.isShown() && ((ViewPager) pager).getAdapter() != null) {
            ViewPager viewPager = (ViewPager) pager;
            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
            }
        }
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // A window that was never laid out has zero size, so a 1080 by 1920 bitmap is used
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the whole view tree into the bitmap; the class's native graphics mode is what
        // makes real pixels appear.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // The server is started before the app makes its first requests.
        ServerTestSupport.start();
        System.out.println("Opened: " + run(6, "HomeActivity"));
    }
}
