/*
 * Robolectric tests of the place comment editor as the journal editor opens it: filling rating,
 * text and photos, and the rules publishing enforces. openFromJournal must run first. It signs in,
 * builds and saves a two-place plan with the given departure date, opens the journal editor, and
 * taps the first place's row. It also sets the plan, journal and rows fields that openRow,
 * rowComment and saved rely on. Results travel back from the editor to the journal through
 * returnResult, and saved() reads the comments stored for the plan.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.service.*;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.impression.adapter.PoiRecyclerAdapter;
import com.jalrarex.chufaba.moudles.impression.detail.*;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** Writing the comment of a journal's place: rating, text, photos, and what publishing requires. */
@RunWith(RobolectricTestRunner.class)
public class PoiCommentEditTest extends JournalTestBase {

    /**
     * Assigned by openFromJournal; saved() looks comments up by its uuid.
     */
    private Plan plan;
    private JournalEditActivity journal;
    private ListView rows;

    /** The comment editor as the journal editor opens it from the plan's first place. */
    private PoiCommentEditActivity openFromJournal(String departure) throws Exception {
        signIn(8);
        plan = plan("西湖一日", "西湖", "灵隐寺");
        plan.departure_date = departure;
        new PlanService().update(plan, null, false);
        journal = JournalEditTest.openEditor(plan);
        rows = journal.findViewById(R.id.journal_edit_list_view);
        return openRow();
    }

    private PoiCommentEditActivity openRow() {
        // Header count + 1 is the position of the row for the plan's first place, 西湖, as the first
        // test's assertions show. Clicking it starts the comment editor, which is then built from
        // that started intent.
        rows.performItemClick(null, rows.getHeaderViewsCount() + 1, 0);
        return open(PoiCommentEditActivity.class, started(journal, PoiCommentEditActivity.class));
    }

    private Object rowComment() {
        // Same position as openRow. The row's comment is null until a comment is returned, and
        // null again after deletion.
        return ((JournalItemVO) rows.getAdapter().getItem(rows.getHeaderViewsCount() + 1)).comment;
    }

    private List<PoiComment> saved() {
        return new PoiCommentService().getPoiCommentListByPlanUUID(plan.uuid);
    }

    @Test
    public void writeCommentWithRatingTextAndPhoto() throws Exception {
        // A departure date of 2016/05/01 appears in the editor as the travel date 2016.05.
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        assertEquals("西湖", text(writer, R.id.poi_comment_place_txt_result));
        assertEquals("2016.05", text(writer, R.id.poi_comment_place_time_result));
        ((RatingBar) writer.findViewById(R.id.impression_add_rating_bar)).setRating(4);
        type(writer, R.id.impression_add_desc, "湖水很清，傍晚最好看。");
        writer.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        Intent pick = started(writer, PhotoPickActivity.class);
        // The editor asks the picker for at most 8 photos; 0 is the fallback if the extra is
        // missing, so it would fail the check.
        assertEquals(8, pick.getIntExtra(PhotoPickActivity.maxNumber, 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo("lake.jpg").getPath());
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
        // The stored image is a name starting with poi_comment_, not the picked file's path.
        assertTrue(comment.getImages().get(0).startsWith("poi_comment_"));

        // Passes the writer's result to the journal, which then holds the stored comment, with the
        // same uuid, in the place's row.
        returnResult(journal, writer.getIntent(), writer);
        assertEquals(comment.uuid, ((PoiComment) rowComment()).uuid);

        // the journal then offers the new comment, opening its page or its post card
        View prompt = journal.findViewById(R.id.poi_publish_rela_share);
        // The share prompt appears asynchronously after the row updates.
        assertTrue(await(() -> prompt.getVisibility() == View.VISIBLE));
        prompt.performClick();
        Intent shown = shadowOf(journal).getNextStartedActivity();
        // The started activity's class is resolved from its component name, so either accepted
        // target can be opened and checked for the place name.
        Class<? extends Activity> type = Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class);
        assertTrue(type == ImpressionDetailActivity.class || type == SharePostCardActivity.class);
        assertTrue(texts(open(type, shown)).contains("西湖"));
    }

    @Test
    public void travelDateIsRequired() throws Exception {
        // With no departure date the place has no travel date. Publishing stops at a toast, the
        // writer stays open and nothing is stored.
        PoiCommentEditActivity writer = openFromJournal(null);
        type(writer, R.id.impression_add_desc, "湖水很清，傍晚最好看。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertEquals("旅行时间不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(writer.isFinishing());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void shortTextWithoutPhotoIsRefused() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        // Text padded with spaces and no photo is refused with the publish alert as a dialog
        // message, not a toast.
        type(writer, R.id.impression_add_desc, "  很好看  ");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertEquals(writer.getString(R.string.impression_add_publish_alert), dialogMessage());
        assertFalse(writer.isFinishing());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void leavingUnpublishedAsksAndSavesNothing() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        ((RatingBar) writer.findViewById(R.id.impression_add_rating_bar)).setRating(3);
        // Back press only asks; the writer finishes once the dialog is confirmed.
        writer.onBackPressed();
        assertFalse(writer.isFinishing());
        confirmDialog();
        assertTrue(writer.isFinishing());
        // The default of true makes a missing extra fail, so the result must carry an explicit
        // false.
        assertFalse(shadowOf(writer).getResultIntent().getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, true));
        assertTrue(saved().isEmpty());
    }

    @Test
    public void deleteStoredComment() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        type(writer, R.id.impression_add_desc, "湖水很清，傍晚最好看。");
        writer.findViewById(R.id.impression_add_publish).performClick();
        assertTrue(await(writer::isFinishing));
        returnResult(journal, writer.getIntent(), writer);

        // Reopening the same row loads the stored comment's text into a fresh editor.
        PoiCommentEditActivity editor = openRow();
        assertEquals("湖水很清，傍晚最好看。", text(editor, R.id.impression_add_desc));
        shadowOf(editor).clickMenuItem(R.id.single_delete_options_menu_delete);
        confirmDialog();
        assertTrue(saved().isEmpty());
        // After deletion the result carries no comment, and once it is returned the journal row's
        // comment is null.
        assertNull(shadowOf(editor).getResultIntent().getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO));
        returnResult(journal, editor.getIntent(), editor);
        assertNull(rowComment());
    }

    @Test
    public void doubleTapOnRemoveTakesOnlyThatPhoto() throws Exception {
        PoiCommentEditActivity writer = openFromJournal("2016/05/01");
        writer.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(photo("a.jpg").getPath(), photo("b.jpg").getPath()));
        shadowOf(writer).receiveResult(started(writer, PhotoPickActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, picked));
        // Runs pending main-thread work so the photo cells are laid out before their remove button
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // findViewById returns the first matching view, the first photo's remove button.
        View remove = writer.findViewById(R.id.adapter_rela_cancel_poi_comment);
        remove.performClick();
        remove.performClick();
        RecyclerView group = writer.findViewById(R.id.impression_recycler_group);
        // Two quick taps on that button remove only a.jpg, leaving b.jpg alone in the adapter.
        assertEquals(Collections.singletonList(picked.get(1)), ((PoiRecyclerAdapter) group.getAdapter()).getPoiNames());
    }
}
