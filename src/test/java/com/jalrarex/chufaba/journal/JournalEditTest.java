/*
 * Robolectric tests of the journal editor opened from a stored plan. They cover choosing labels in
 * the label dialog, writing intro and summary in the tip editor, picking a cover, entering
 * per-person spending and opening the preview. Each sub-screen is opened from the intent the
 * editor started, and its result is handed back with returnResult, so the editor's result handling
 * runs as it would on a device. The tests then read the plan and journal back through PlanService
 * and JournalService to see what the editor stored.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.*;
import com.jalrarex.chufaba.model.service.*;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.dialog.JournalLabelDialogActivity;
import com.jalrarex.chufaba.moudles.journal.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JournalEditTest extends JournalTestBase {

    /** The journal editor as the plan screen opens it, with its rows loaded. */
    static JournalEditActivity openEditor(Plan plan) throws Exception {
        JournalEditActivity edit = open(JournalEditActivity.class, intent(JournalEditActivity.class).putExtra("plan_entity", plan)
                .putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false).putExtra(JournalEditActivity.JOURNAL_CHANGED_FINISH_KEY, true));
        ListView list = edit.findViewById(R.id.journal_edit_list_view);
        // Polls until the adapter reports more than three rows, which the tests take as the editor
        // having loaded.
        assertTrue(await(() -> list.getAdapter().getCount() > 3));
        return edit;
    }

    /**
     * The grid is measured and laid out by hand at 900×1200, since a RecyclerView creates no
     * children until layout and getChildAt would otherwise return null.
     */
    private static JournalLabelDialogActivity openLabels(JournalEditActivity edit) {
        edit.findViewById(R.id.journal_edit_intro_label).performClick();
        JournalLabelDialogActivity labels = open(JournalLabelDialogActivity.class, started(edit, JournalLabelDialogActivity.class));
        RecyclerView grid = labels.findViewById(R.id.journal_label_grid_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 900, 1200);
        return labels;
    }

    /**
     * Indexes are grid child positions, so 0 and 7 pick the first and eighth labels shown, giving
     * "自驾、美食".
     */
    private static void clickLabels(JournalLabelDialogActivity labels, int... indexes) {
        RecyclerView grid = labels.findViewById(R.id.journal_label_grid_view);
        for (int i : indexes) grid.getChildAt(i).findViewById(R.id.journal_label_adapter_txt).performClick();
    }

    /** Taps the row, types the text in the tip editor it opens, saves it and hands it back. */
    private static void writeTip(JournalEditActivity edit, int row, String text) {
        edit.findViewById(row).performClick();
        JournalEditTipActivity tip = open(JournalEditTipActivity.class, started(edit, JournalEditTipActivity.class));
        type(tip, R.id.journal_summary_edit_text, text);
        tip.findViewById(R.id.journal_summary_dialog_save).performClick();
        // Save is expected to finish the tip screen immediately, before its result is handed back.
        assertTrue(tip.isFinishing());
        returnResult(edit, tip.getIntent(), tip);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void writeJournalWithIntroLabelsSummaryAndCover() throws Exception {
        signIn(7);
        Plan plan = plan("杭州两日", "西湖", "灵隐寺");
        plan.server_id = 41; // synced: its journal page shows the summary
        JournalEditActivity edit = openEditor(plan);

        JournalLabelDialogActivity labels = openLabels(edit);
        clickLabels(labels, 0, 7);
        labels.findViewById(R.id.journal_edit_dialog_confirm).performClick();
        returnResult(edit, labels.getIntent(), labels);
        // Chosen labels are joined with 、 in click order.
        assertEquals("自驾、美食", text(edit, R.id.journal_edit_text_label));

        writeTip(edit, R.id.journal_edit_intro_text, "两天走遍西湖。");
        writeTip(edit, R.id.journal_edit_summary_text, "湖边走走，寺里听钟。");

        edit.findViewById(R.id.pull_zoom_image).performClick();
        Intent pick = started(edit, PhotoPickActivity.class);
        // The cover picker is limited to one photo; the test then feeds back a real JPEG path as
        // the picker's result.
        assertEquals(1, pick.getIntExtra(PhotoPickActivity.maxNumber, 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo("cover.jpg").getPath());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, picked));
        // Picking the cover records one sync task under the plan's uuid.
        assertEquals(1, new SyncTaskService().countOfOwnerUuid(plan.uuid));

        // the preview reads the journal back from the database
        shadowOf(edit).clickMenuItem(R.id.journal_edit_preview_menu);
        JournalDetailActivity detail = open(JournalDetailActivity.class, started(edit, JournalDetailActivity.class));
        View list = detail.findViewById(R.id.journal_detail_recycler_view);
        // "总结\n" followed by the summary means the heading view is directly followed by the
        // summary text view.
        assertTrue(await(() -> texts(list).contains("总结\n湖边走走，寺里听钟。")));
        assertEquals("两天走遍西湖。", text(detail, R.id.journal_preview_intro_text));

        // The checks below run after finish, so they cover what the editor stores on closing;
        // user_id 7 comes from signIn(7).
        edit.finish();
        assertEquals("自驾、美食", new PlanService().getPlan(plan.id).plan_label);
        Journal journal = new JournalService().getJournal(plan.uuid);
        assertEquals("两天走遍西湖。", journal.intro);
        assertEquals("湖边走走，寺里听钟。", journal.summary);
        assertEquals(7, journal.user_id);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void labelsStopAtFiveAndCancelKeepsThem() throws Exception {
        signIn(7);
        JournalEditActivity edit = openEditor(plan("标签", "西湖"));
        JournalLabelDialogActivity labels = openLabels(edit);
        // Six labels are clicked but only the first five are kept, so selection stops at five.
        clickLabels(labels, 0, 1, 2, 3, 4, 5);
        labels.findViewById(R.id.journal_edit_dialog_confirm).performClick();
        returnResult(edit, labels.getIntent(), labels);
        assertEquals("自驾、徒步、度假、都市、古镇", text(edit, R.id.journal_edit_text_label));

        JournalLabelDialogActivity again = openLabels(edit);
        // Reopening passes the current labels to the dialog.
        assertEquals("自驾、徒步、度假、都市、古镇", again.getIntent().getStringExtra(JournalLabelDialogActivity.EXTRA_LABEL_CONTENT));
        // Toggling the first label and then cancelling must leave the editor's labels as they
        // were.
        clickLabels(again, 0);
        again.findViewById(R.id.journal_edit_dialog_cancel).performClick();
        assertEquals(107, shadowOf(again).getResultCode());
        returnResult(edit, again.getIntent(), again);
        assertEquals("自驾、徒步、度假、都市、古镇", text(edit, R.id.journal_edit_text_label));
    }

    @Test
    public void oneCharacterSummaryIsNotSaved() throws Exception {
        signIn(7);
        Plan plan = plan("总结", "西湖");
        JournalEditActivity edit = openEditor(plan);
        edit.findViewById(R.id.journal_edit_summary_text).performClick();
        JournalEditTipActivity tip = open(JournalEditTipActivity.class, started(edit, JournalEditTipActivity.class));
        type(tip, R.id.journal_summary_edit_text, "好");
        tip.findViewById(R.id.journal_summary_dialog_save).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tip).getResultCode());
        returnResult(edit, tip.getIntent(), tip);
        assertNull(new JournalService().getJournal(plan.uuid));
    }

    @Test
    public void spendingIsKeptPerPersonAndSavedBeforePreview() throws Exception {
        signIn(7);
        Plan plan = plan("花费", "西湖");
        JournalEditActivity edit = openEditor(plan);
        edit.findViewById(R.id.journal_edit_intro_spending).performClick();
        type(edit, R.id.journal_edit_edit_spending, "12");
        edit.findViewById(R.id.journal_edit_txt_confirm).performClick();
        // The typed "12" is shown as a number with one decimal, "￥12.0/人".
        assertEquals("￥12.0/人", text(edit, R.id.journal_edit_text_spending));

        shadowOf(edit).clickMenuItem(R.id.journal_edit_preview_menu);
        // The preview opens with editing disabled, and by then the spending is already stored on
        // the plan as "12.0", without the editor finishing.
        assertTrue(started(edit, JournalDetailActivity.class).getBooleanExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false));
        assertEquals("12.0", new PlanService().getPlan(plan.id).capita_spending);
    }

    @Test
    public void spendingOfOnlyAPointKeepsTheDefault() throws Exception {
        signIn(7);
        JournalEditActivity edit = openEditor(plan("花费", "西湖"));
        edit.findViewById(R.id.journal_edit_intro_spending).performClick();
        type(edit, R.id.journal_edit_edit_spending, ".");
        edit.findViewById(R.id.journal_edit_txt_confirm).performClick();
        assertEquals(edit.getString(R.string.journal_preview_default_setting), text(edit, R.id.journal_edit_text_spending));
    }
}
