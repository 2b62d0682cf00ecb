/*
 * Exercises plan syncing against the local stub server under Robolectric. Each test signs up a
 * fresh account with direct form posts, stores it as the current local user, builds plans with the
 * PlanTestSupport helpers, and runs one or two SyncService rounds. It then checks both the local
 * database and what the server hands back for the account. The last test does not sync at all: it
 * takes the DAILY_SEQ change log written by a reorder of days and replays it through DailyService,
 * as a second phone would. The server rule resets server state before each test, and signOut
 * clears the current user after it.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.ChangeLogService;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Syncing plans with the server: what changed here goes up, what changed elsewhere comes down. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * JUnit calls the rule's before() ahead of every test, which starts the stub server if needed
     * and empties it, so accounts and plans never leak between tests.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Sign-up answer of the current test, holding its id and auth_token; serverPlan and the second
     * test read it, so signIn must run first.
     */
    private JSONObject account;

    @After
    public void signOut() {
        // Leaving the user set would make the next test start signed in as this test's account.
        ChufabaApplication.setUser(null);
    }

    /** A new account on the server, signed in here as LoginDialog stores it. */
    private User signIn(String name) throws Exception {
        // The nanoTime suffix gives every sign-up a distinct email within one server state;
        // password and confirmation match so the form is accepted.
        account = call("/users.json", "name=" + enc(name) + "&email=" + enc("p" + System.nanoTime() + "@mail.example")
                + "&password=secret1&password_confirmation=secret1");
        User user = new User();
        // The server id becomes the local main account; plan() stamps new plans with it, which the
        // first test checks as plan.uid.
        user.main_account = account.getInt("id");
        user.auth_token = account.getString("auth_token");
        user.name = name;
        new UserService().removeUser(null);
        new UserService().createUser(user);
        // SyncService and the plan helpers read the user from here, so this must happen before any
        // plan is made or sync runs.
        ChufabaApplication.setUser(user);
        return user;
    }

    /** One sync round, started as HomeActivity starts it for a signed-in user. */
    private static void sync() {
        // create() then startCommand(0, 1) mirrors the service being started with flags 0 and
        // start id 1; the flag check right after shows the round begins synchronously, and waitFor
        // then polls until it clears.
        Robolectric.buildService(SyncService.class, new Intent(context(), SyncService.class)).create().startCommand(0, 1);
        assertTrue(SyncService.isSyncing);
        waitFor(() -> !SyncService.isSyncing);
    }

    /** The plans of the account as the server holds them (another phone of the same user asks). */
    private JSONObject serverPlan(String uuid) throws Exception {
        // Posting only the token to /users/my.json returns the account's data; "created" lists its
        // plans, scanned for a matching uuid, or null when none matches.
        JSONArray created = call("/users/my.json", "auth_token=" + account.getString("auth_token")).getJSONArray("created");
        for (int i = 0; i < created.length(); i++) {
            if (uuid.equals(created.getJSONObject(i).getString("uuid"))) return created.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void aPlanMadeHereGoesUpOnTheFirstSync() throws Exception {
        User me = signIn("小李");
        Plan plan = plan("杭州两日", "杭州", "中国", new String[][]{{"西湖"}, {"灵隐寺"}});
        assertEquals(me.main_account, plan.uid);
        sync();

        Plan synced = new PlanService().getPlan(plan.id);
        // A positive server_id shows the server's id was written back to the local plan, and a
        // positive revision shows the round recorded the server's revision.
        assertTrue(synced.server_id > 0);
        assertTrue(ChufabaApplication.getCurrentRevision() > 0);
        JSONObject stored = serverPlan(plan.uuid);
        assertEquals("杭州两日", stored.getString("name"));
        assertEquals(synced.server_id, stored.getInt("id"));
        // The itinerary is an array of days, each an array of places, so [0][0] is the first place
        // of day one and [1][0] of day two.
        assertEquals("西湖", stored.getJSONArray("itinerary").getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("灵隐寺", stored.getJSONArray("itinerary").getJSONArray(1).getJSONObject(0).getString("name"));
    }

    @Test
    public void laterSyncsSendEditsAndBringPlansMadeElsewhere() throws Exception {
        User me = signIn("小周");
        Plan plan = plan("杭州两日", "杭州", "中国", new String[][]{{"西湖"}});
        sync();

        plan = new PlanService().getPlan(plan.id);
        plan.title = "杭州三日";
        plan.duration = 3;
        new PlanService().update(plan, null, false);
        String elsewhere = UUID.randomUUID().toString();
        // A plan with one empty day, posted as created[] with the account's token, stands in for
        // one made on another phone before the second sync.
        String upload = new JSONObject().put("uuid", elsewhere).put("name", "苏州一日").put("duration", 1)
                .put("itinerary", new JSONArray().put(new JSONArray())).toString();
        call("/users/my.json", "auth_token=" + account.getString("auth_token") + "&created[]=" + enc(upload));
        sync();

        JSONObject stored = serverPlan(plan.uuid);
        assertEquals("杭州三日", stored.getString("name"));
        assertEquals(3, stored.getInt("duration"));
        // Looking up by uuid finds the plan the sync pulled down; it gets the signed-in account as
        // owner.
        Plan arrived = new PlanService().getPlan(elsewhere);
        assertNotNull(arrived);
        assertEquals("苏州一日", arrived.title);
        assertEquals(me.main_account, arrived.uid);
        // After the round no change logs remain pending for the account; the size is the failure
        // message.
        List<ChangeLog> pending = new ChangeLogService().getLogs(me.main_account);
        assertTrue(String.valueOf(pending.size()), pending.isEmpty());
    }

    @Test
    public void aNewOrderOfDaysLoggedHereReordersTheDaysWhereItIsReplayed() throws Exception {
        User me = signIn("小吴");
        Plan plan = plan("杭州两日", "杭州", "中国", new String[][]{{"西湖"}, {"灵隐寺"}});
        DailyService dailies = new DailyService();
        Daily lake = new Daily();
        lake.plan_uuid = plan.uuid;
        lake.day = 0;
        dailies.create(lake);
        Daily temple = new Daily();
        temple.plan_uuid = plan.uuid;
        temple.day = 1;
        dailies.create(temple);
        // Putting temple before lake writes a DAILY_SEQ change log; the loop keeps the last such
        // log for replay.
        dailies.updateSequence(plan, Arrays.asList(temple, lake));
        ChangeLog logged = null;
        for (ChangeLog log : new ChangeLogService().getLogs(me.main_account)) {
            if (log.entity == ChangedEntity.DAILY_SEQ.value()) logged = log;
        }

        // Another phone of the user still has the old order when the change reaches it.
        lake.day = 0;
        lake.update();
        temple.day = 1;
        temple.update();
        // Shaped like a change record from the server: UPDATE type, the plan's uuid as unique_id,
        // and the logged attributes string parsed back into JSON.
        dailies.applySequenceChangeLog(new JSONObject().put("change_type", ChangedType.UPDATE.value())
                .put("unique_id", plan.uuid).put("entity_attributes", new JSONObject(logged.attributes)));

        // After the replay day 0 holds the temple and day 1 the lake, the reverse of the order
        // saved just before.
        assertEquals(temple.uuid, dailies.getDaily(plan.uuid, 0).uuid);
        assertEquals(lake.uuid, dailies.getDaily(plan.uuid, 1).uuid);
    }

    /**
     * Posts a UTF-8 form body; for status 400 and up it reads the error stream, so the server's
     * error JSON is parsed instead of getInputStream throwing.
     */
    private static JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * UTF-8 URL encoding keeps Chinese names and the JSON upload intact inside the form body.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
