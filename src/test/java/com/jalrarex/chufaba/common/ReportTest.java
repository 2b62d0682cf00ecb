package com.jalrarex.chufaba.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.ImpressionReportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Reporting a comment: the reason picked in ImpressionReportDialog is stored as a report. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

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

    /** The dialog as the comment list shows it: the comment's uuid and the reporting user. */
    @Test
    public void reportingAPlaceCommentStoresTheReasonPicked() {
        ImpressionReportDialog dialog = new ImpressionReportDialog(activity);
        dialog.setNoteId("pc-report-1");
        dialog.setNoteType(12);
        dialog.show();
        dialog.findViewById(R.id.impression_report_spam).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        List<AVObject> stored = reports("PoiCommentReport", "commentUUID", "pc-report-1");
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).get("reasonType"));
        assertEquals(12, stored.get(0).get("userId"));
    }

    @Test
    public void aCommentWithoutUuidIsReportedByItsUrlAndIndex() {
        ImpressionReportDialog dialog = new ImpressionReportDialog(activity);
        dialog.setNoteKey("http://travel.example/comments/report-2");
        dialog.setNoteIndex(5);
        dialog.show();
        dialog.findViewById(R.id.impression_report_tort).performClick();

        List<AVObject> stored = reports("CommentReport", "url", "http://travel.example/comments/report-2");
        assertEquals(1, stored.size());
        assertEquals(5, stored.get(0).get("commentID"));
        assertEquals(5, stored.get(0).get("reasonType"));
    }

    @Test
    public void aCommentAtIndexZeroWithoutUuidSendsNoReport() {
        ImpressionReportDialog dialog = new ImpressionReportDialog(activity);
        dialog.setNoteKey("http://travel.example/comments/report-3");
        dialog.show();
        dialog.findViewById(R.id.impression_report_sexy).performClick();

        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, reports("CommentReport", "url", "http://travel.example/comments/report-3").size());
    }
}
