/*
 * Covers the update flow. The home screen compares the installed version name with the server's
 * release info and offers an update dialog; confirming starts DownloadService with the release
 * URL, and a finished download opens the package installer. check runs the version comparison
 * alone against an UpdateInfo parsed from JSON, and download runs the service's start command
 * synchronously. Asynchronous outcomes are polled with await, which returns whether its condition
 * came true.
 */
package com.jalrarex.chufaba.core;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.model.base.UpdateEntity;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.receiver.DownloadBroadcastReceiver;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.util.UpdateUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check of the home screen, the download of the new release and its install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * LocalBroadcastManager keeps one instance, bound to the application it was first made with,
     * for the whole JVM; each test starts a new application, so the instance is made again.
     */
    @Before
    public void freshLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance cleared, the next getInstance builds one bound to this test's
        // application.
        instance.set(null, null);
    }

    private void installedVersion(String versionName) {
        // Changes the version name the package manager reports for this app, which the update
        // check reads as the installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private UpdateEntity check(String versionCode, String minVersion) throws Exception {
        // Only version_code and min_version vary between calls; the URL and details are fixed.
        UpdateInfo info = new ObjectMapper().readValue("{\"data\":{\"version_code\":\"" + versionCode + "\",\"min_version\":\""
                + minVersion + "\",\"download_url\":\"http://assets.planner.example/app/Update/planner.apk\",\"details\":\"修复问题\"}}",
                UpdateInfo.class);
        // A fresh activity serves as the context the parser takes.
        return UpdateUtils.parseUpdateInfo(Robolectric.setupActivity(Activity.class), info);
    }

    /** Runs the download service on the intent the app started it with. */
    private static void download(Intent start) {
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as a single start of
        // the service would.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void homeFindsANewerReleaseDownloadsItAndOpensTheInstaller() throws Exception {
        // Older than the release the home check is expected to find, so the dialog must appear.
        installedVersion("0.9.0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.common_dialog_confirm_btn).performClick();
        Intent start;
        // The home screen may start other services too, so started services are drained until the
        // download one appears; if none does, start ends up null and the next line fails.
        do {
            start = shadowOf(home).getNextStartedService();
        } while (start != null && !DownloadService.class.getName().equals(start.getComponent().getClassName()));
        assertEquals("http://assets.planner.example/app/Update/planner.apk", start.getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL));

        // Runs the service on the exact intent the home screen built.
        download(start);

        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.length() > 0);
        // The service records where it saved the file, and the installer must be given that same
        // path.
        assertEquals(apk.getPath(), DownloadService.lastSavedPath);
    }

    @Test
    public void aReleaseBelowTheOldestAllowedForcesTheUpdate() throws Exception {
        installedVersion("1.2.0");
        // Installed 1.2.0 is below release 1.3.0 but not below the minimum 1.0.0, so the update is
        // offered but not forced.
        UpdateEntity optional = check("1.3.0", "1.0.0");
        assertTrue(optional.needUpdate);
        assertFalse(optional.needForceUpdate);

        installedVersion("0.9.9");
        // 0.9.9 is below the minimum 1.0.0, so the update is forced.
        assertTrue(check("1.3.0", "1.0.0").needForceUpdate);

        installedVersion("1.3.0");
        // Installed version equals the release, so nothing is offered.
        assertFalse(check("1.3.0", "1.0.0").needUpdate);
        assertFalse(check("1.4", "1.0.0").needUpdate);

        installedVersion("1.10.0");
        // 1.10.0 is below the minimum 1.11.0, so the update is forced.
        assertTrue(check("2.0.0", "1.11.0").needForceUpdate);
    }

    @Test
    public void aFailedDownloadOpensNoInstaller() throws Exception {
        final List<Intent> over = new ArrayList<>();
        // Collects every download-finished broadcast so its extras can be read.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                over.add(intent);
            }
        }, new IntentFilter(DownloadService.ACTION_DOWNLOAD_OVER));
        // The app's own receiver is registered too, so the test can check it opens no installer
        // after a failure.
        LocalBroadcastManager.getInstance(app).registerReceiver(new DownloadBroadcastReceiver(),
                new IntentFilter(DownloadService.ACTION_DOWNLOAD_OVER));

        download(new Intent(app, DownloadService.class)
                .putExtra(DownloadService.EXTRA_DOWNLOAD_URL, "http://assets.planner.example/app/Update/missing.apk"));

        assertTrue(await(() -> !over.isEmpty()));
        // The default of true means this check fails unless the service explicitly reports false.
        assertFalse(over.get(0).getBooleanExtra(DownloadService.EXTRA_DOWNLOAD_RESULT, true));
        assertNull(over.get(0).getStringExtra(DownloadService.EXTRA_DOWNLOADED_FILENAME));
        // No activity was started, so no installer opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
