/*
 * Checks that choosing a reason in the comment report dialog stores one report record, which the
 * tests then read back with an AVQuery on the report's key. One test takes the full path from a
 * place's comment list screen: one registered user seeds a comment and a second, signed-in user
 * reports it. The other two tests build the dialog directly with a URL key and an index. The
 * signed-in user is static application state, so it is cleared after each test.
 */
package com.jalrarex.chufaba.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.ImpressionReportDialog;
import com.jalrarex.chufaba.journal.ServerSeed;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.impression.ImpressionAllActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Reporting a comment: the reason picked in ImpressionReportDialog is stored as a report. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    /**
     * JUnit makes a new instance per test, so each test gets a fresh bare activity, used only as
     * the context for dialogs and intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Collects the records of a table whose key equals the given value. The list is filled only
     * inside the callback, so the main looper is idled so that a callback queued there runs before
     * the list is returned.
     */
    private static List<AVObject> reports(String table, String key, Object value) {
        final List<AVObject> found = new ArrayList<>();
        new AVQuery<AVObject>(table).whereEqualTo(key, value).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    /** From a place's comments, as the place screen opens them: the row's report view, then a reason. */
    @Test
    public void reportingAPlaceCommentStoresTheReasonPicked() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // The comment is posted by a different registered user than the reporter. Its random uuid
        // is the key the stored report is later looked up by.
        ServerSeed.poiComment(ServerSeed.register("阿青"), new JSONObject().put("uuid", uuid).put("poi_id", 102)
                .put("poi_name", "天坛公园").put("rating", 4).put("desc", "角楼的黄昏最好看。"));
        User me = ServerSeed.register("小王");
        ChufabaApplication.setUser(me);
        Location place = new Location();
        // Same poi_id, 102, as the seeded comment, so the comment belongs to this place.
        place.poi_id = 102;
        place.name = "天坛公园";
        ImpressionAllActivity all = Robolectric.buildActivity(ImpressionAllActivity.class, new Intent(activity, ImpressionAllActivity.class)
                .putExtra(ImpressionAllActivity.EXTRA_LOCATION, place)).setup().get();
        ListView list = all.findViewById(R.id.impression_all_listview);
        // The list fills asynchronously, so this polls for up to 100 rounds, each advancing the
        // looper clock 100 ms and sleeping 20 ms. It stops as soon as a row's report view exists;
        // if the view never appears, the click below throws NullPointerException.
        for (int i = 0; i < 100 && list.findViewById(R.id.impression_all_item_report_text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        list.findViewById(R.id.impression_all_item_report_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking a reason is expected both to send the report and to close the dialog.
        dialog.findViewById(R.id.impression_report_spam).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        List<AVObject> stored = reports("PoiCommentReport", "commentUUID", uuid);
        assertEquals(1, stored.size());
        // The spam view is expected to map to reasonType 3, with the reporter's main_account as
        // userId.
        assertEquals(3, stored.get(0).get("reasonType"));
        assertEquals(me.main_account, stored.get(0).get("userId"));
    }

    @Test
    public void aCommentWithoutUuidIsReportedByItsUrlAndIndex() {
        // Built without a uuid, so the report is keyed by the URL set as note key plus the note
        // index, and lands in the CommentReport table.
        ImpressionReportDialog dialog = new ImpressionReportDialog(activity);
        dialog.setNoteKey("http://travel.example/comments/report-2");
        dialog.setNoteIndex(5);
        dialog.show();
        dialog.findViewById(R.id.impression_report_tort).performClick();

        List<AVObject> stored = reports("CommentReport", "url", "http://travel.example/comments/report-2");
        assertEquals(1, stored.size());
        // The note index 5 is stored as commentID, and the tort view maps to reasonType 5.
        assertEquals(5, stored.get(0).get("commentID"));
        assertEquals(5, stored.get(0).get("reasonType"));
    }

    @Test
    public void aCommentAtIndexZeroWithoutUuidSendsNoReport() {
        ImpressionReportDialog dialog = new ImpressionReportDialog(activity);
        // No setNoteIndex call here, which is the index-zero case this test covers; the success
        // toast still shows, yet nothing is stored.
        dialog.setNoteKey("http://travel.example/comments/report-3");
        dialog.show();
        dialog.findViewById(R.id.impression_report_sexy).performClick();

        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, reports("CommentReport", "url", "http://travel.example/comments/report-3").size());
    }
}
