/*
 * Tests what happens after images queued with SyncTaskManager are uploaded: type 3 tasks set a
 * plan's cover, and type 2 tasks mark a place comment once all its images are done. Each test
 * signs in with a fresh account registered on the test server and reports an active Wi-Fi network.
 * It then adds tasks and waits on the database for their effects. Every image name a test makes is
 * recorded so its tasks are cancelled afterwards. A failure shows up as a task record whose
 * attempts counter rose, not as an exception.
 */
package com.jalrarex.chufaba.common;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.model.service.SyncTaskService;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.image.ImageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The background handlers of uploaded images: the plan cover (type 3) and the place comment
 * (type 2), run by the app's SyncTaskManager once the upload to the server ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHandlersTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /** Signed in with an account of the server, on Wi-Fi (uploads wait for it). */
    @Before
    public void signInOnWifi() throws Exception {
        // The new account's id and auth token make uploads accepted; a test that clears the user
        // gets them refused.
        JSONObject account = call("POST", "/users.json", "name=Ann&email=ann@mail.example&password=secret1&password_confirmation=secret1");
        User user = new User();
        user.main_account = account.getInt("id");
        user.auth_token = account.getString("auth_token");
        ChufabaApplication.setUser(user);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports connected Wi-Fi as the active network, with both the detailed state and the
        // state set to connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Names of every image a test queued, whether or not the file was written, so cancelTasks can
     * drop all their tasks.
     */
    private final List<String> files = new ArrayList<>();

    /** Tasks left waiting would run again in later tests: the database outlives a test. */
    @After
    public void dropWaitingTasks() {
        SyncTaskManager.getInstance().cancelTasks(files);
    }

    /** A picture saved in the user image folder, as the app saves a picked photo. */
    private String image() {
        String name = missingImage();
        // A 20 by 10 bitmap is written under the name so the upload has a real file to send.
        ImageUtils.UserImage.saveUserImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), name, false);
        return name;
    }

    private String missingImage() {
        // The random UUID keeps names unique, which matters because the database outlives each
        // test.
        String name = "img_" + UUID.randomUUID() + ".jpg";
        files.add(name);
        return name;
    }

    private static Plan plan() {
        Plan draft = new Plan();
        draft.title = "大阪";
        draft.duration = 2;
        // The cover a refused upload must leave in place.
        draft.cover_name = "old_cover.jpg";
        return new PlanService().create(draft, new ArrayList<>());
    }

    @Test
    public void anUploadedCoverBecomesThePlansCover() throws Exception {
        Plan plan = plan();
        String cover = image();
        SyncTaskManager.getInstance().addTask(3, plan.uuid, cover);

        // The cover is expected to become the uploaded file's name, and the stub server to serve
        // that file at its base URL plus the name.
        assertTrue(await(() -> cover.equals(new PlanService().getPlan(plan.uuid).cover_name)));
        HttpURLConnection served = (HttpURLConnection) new URL(StubServer.baseUrl() + "/" + cover).openConnection();
        assertEquals(200, served.getResponseCode());
    }

    @Test
    public void aRefusedCoverUploadKeepsTheOldCoverAndTheTask() throws Exception {
        // With no user the upload is refused; the task stays in the table with attempts above zero
        // and the cover is unchanged.
        ChufabaApplication.setUser(null);
        Plan plan = plan();
        String cover = image();
        SyncTaskManager.getInstance().addTask(3, plan.uuid, cover);

        assertTrue(await(() -> new SyncTaskService().getByFilename(cover).attempts > 0));
        assertEquals("old_cover.jpg", new PlanService().getPlan(plan.uuid).cover_name);
    }

    private static PoiComment comment() {
        // Owned by the signed-in account, with a random uuid that the type 2 tasks refer to.
        PoiComment comment = new PoiComment(ChufabaApplication.getCurrentUser().main_account,
                UUID.randomUUID().toString(), null, null, 0, "通天阁");
        new PoiCommentService().create(comment);
        return comment;
    }

    @Test
    public void aPlaceCommentIsMarkedUploadedOnceAllItsImagesAreUp() throws Exception {
        PoiComment comment = comment();
        // Two images for one comment: it may be marked only after both tasks finish.
        SyncTaskManager.getInstance().addTask(2, comment.uuid, image());
        SyncTaskManager.getInstance().addTask(2, comment.uuid, image());

        // A started SyncService is the sign that the handler ran, so the test waits for it before
        // expecting status 1.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        assertEquals(1, new PoiCommentService().getPoiCommentByUuid(comment.uuid).status);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPlaceCommentWithAnImageStillWaitingStaysUnmarked() throws Exception {
        PoiComment comment = comment();
        String uploaded = image();
        // Named but never saved, so its upload cannot succeed and its task stays waiting.
        String missing = missingImage();
        SyncTaskManager.getInstance().addTask(2, comment.uuid, missing);
        SyncTaskManager.getInstance().addTask(2, comment.uuid, uploaded);

        // Waits until the saved image's task is gone and the missing one has failed at least once,
        // so status 0 is checked only after both were tried.
        assertTrue(await(() -> new SyncTaskService().getByFilename(uploaded) == null
                && new SyncTaskService().getByFilename(missing).attempts > 0));
        assertEquals(0, new PoiCommentService().getPoiCommentByUuid(comment.uuid).status);
    }
}
