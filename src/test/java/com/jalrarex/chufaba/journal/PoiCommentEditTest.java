package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.impression.detail.SharePostCardActivity;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoiCommentEditTest {

    private Plan plan;
    private JournalEditActivity journal;
    private Intent opened;

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    /** The comment editor as the journal editor opens it for the plan's first place. */
    private PoiCommentEditActivity openFromJournal(String departure) throws Exception {
        JournalFixtures.signIn(8, "tok8");
        plan = JournalFixtures.plan("西湖一日", "西湖", "灵隐寺");
        plan.departure_date = departure;
        new PlanService().update(plan, null, false);
        journal = JournalEditTest.openEditor(plan);
        ListView list = journal.findViewById(R.id.journal_edit_list_view);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        opened = shadowOf(journal).getNextStartedActivity();
        assertEquals(PoiCommentEditActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PoiCommentEditActivity.class, opened).setup().get();
    }

    private List<PoiComment> saved() {
        return new PoiCommentService().getPoiCommentListByPlanUUID(plan.uuid);
    }

    @Test
    public void writeCommentWithRatingTextAndPhoto() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        assertEquals("西湖", ((TextView) writer.findViewById(R.id.poi_comment_place_txt_result)).getText().toString());
        assertEquals("2016.05", ((TextView) writer.findViewById(R.id.poi_comment_place_time_result)).getText().toString());
        ((RatingBar) writer.findViewById(R.id.impression_add_rating_bar)).setRating(4);
        ((EditText) writer.findViewById(R.id.impression_add_desc)).setText("湖水很清，傍晚最好看。");
        writer.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        Intent pick = shadowOf(writer).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(8, pick.getIntExtra(PhotoPickActivity.maxNumber, 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(JournalFixtures.photo("lake.jpg").getPath());
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, picked));

        writer.findViewById(R.id.impression_add_publish).performClick();
        assertTrue(await(writer::isFinishing));

        assertEquals(1, saved().size());
        PoiComment comment = saved().get(0);
        assertEquals("西湖", comment.poi_name);
        assertEquals(4, comment.rating);
        assertEquals("湖水很清，傍晚最好看。", comment.desc);
        assertEquals("2016.05", comment.travel_date);
        assertEquals(1, comment.getImages().size());
        assertTrue(comment.getImages().get(0).startsWith("poi_comment_"));

        // the journal's row now carries the comment
        shadowOf(journal).receiveResult(opened, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        ListView list = journal.findViewById(R.id.journal_edit_list_view);
        JournalItemVO row = (JournalItemVO) list.getAdapter().getItem(list.getHeaderViewsCount() + 1);
        assertEquals(comment.uuid, ((PoiComment) row.comment).uuid);

        // the journal then offers the new comment, opening its page or its post card
        View prompt = journal.findViewById(R.id.poi_publish_rela_share);
        assertTrue(await(() -> prompt.getVisibility() == View.VISIBLE));
        prompt.performClick();
        Intent shown = shadowOf(journal).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class);
        assertTrue(type == ImpressionDetailActivity.class || type == SharePostCardActivity.class);
        Activity page = Robolectric.buildActivity(type, shown).setup().get();
        assertTrue(JournalFixtures.texts(page.getWindow().getDecorView()).contains("西湖"));
    }

    @Test
    public void travelDateIsRequired() throws Exception {
        PoiCommentEditActivity writer = openFromJournal(null);
        ((EditText) writer.findViewById(R.id.impression_add_desc)).setText("湖水很清，傍晚最好看。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertEquals("旅行时间不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(writer.isFinishing());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void shortTextWithoutPhotoIsRefused() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        ((EditText) writer.findViewById(R.id.impression_add_desc)).setText("  很好看  ");
        writer.findViewById(R.id.impression_add_publish).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_tip);
        assertEquals(writer.getString(R.string.impression_add_publish_alert), message.getText().toString());
        assertFalse(writer.isFinishing());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void leavingUnpublishedAsksAndSavesNothing() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        ((RatingBar) writer.findViewById(R.id.impression_add_rating_bar)).setRating(3);
        writer.onBackPressed();
        assertFalse(writer.isFinishing());
        JournalFixtures.confirmDialog();
        assertTrue(writer.isFinishing());
        assertFalse(shadowOf(writer).getResultIntent().getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, true));
        assertTrue(saved().isEmpty());
    }

    @Test
    public void deleteStoredComment() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        ((EditText) writer.findViewById(R.id.impression_add_desc)).setText("湖水很清，傍晚最好看。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertTrue(await(writer::isFinishing));
        shadowOf(journal).receiveResult(opened, Activity.RESULT_OK, shadowOf(writer).getResultIntent());

        // reopened from the same row, it is the stored comment, which the menu deletes
        ListView list = journal.findViewById(R.id.journal_edit_list_view);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent again = shadowOf(journal).getNextStartedActivity();
        PoiCommentEditActivity editor = Robolectric.buildActivity(PoiCommentEditActivity.class, again).setup().get();
        assertEquals("湖水很清，傍晚最好看。", ((EditText) editor.findViewById(R.id.impression_add_desc)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.single_delete_options_menu_delete);
        JournalFixtures.confirmDialog();

        assertTrue(saved().isEmpty());
        Intent result = shadowOf(editor).getResultIntent();
        assertNull(result.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO));
        shadowOf(journal).receiveResult(again, Activity.RESULT_OK, result);
        assertNull(((JournalItemVO) list.getAdapter().getItem(list.getHeaderViewsCount() + 1)).comment);
    }
}
