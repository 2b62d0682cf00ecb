package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.SyncTaskService;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.dialog.JournalLabelDialogActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;
import com.jalrarex.chufaba.moudles.journal.JournalEditTipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JournalEditTest {

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    /** Opens the editor as the plan screen does, and waits for its rows. */
    static JournalEditActivity openEditor(Plan plan) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalEditActivity.class);
        intent.putExtra("plan_entity", plan);
        intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
        intent.putExtra(JournalEditActivity.JOURNAL_CHANGED_FINISH_KEY, true);
        JournalEditActivity edit = Robolectric.buildActivity(JournalEditActivity.class, intent).setup().get();
        ListView list = edit.findViewById(R.id.journal_edit_list_view);
        assertTrue(await(() -> list.getAdapter().getCount() > 3));
        return edit;
    }

    /** Hands the started screen's result back to the screen that started it. */
    static void returnResult(Activity from, Intent started, Activity done) {
        ShadowActivity shadow = shadowOf(done);
        shadowOf(from).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void writeJournalWithLabelsSummaryAndCover() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        Plan plan = JournalFixtures.plan("杭州两日", "西湖", "灵隐寺");
        JournalEditActivity edit = openEditor(plan);

        // labels
        JournalLabelDialogActivity labels = openLabels(edit);
        clickLabel(labels, 0);
        clickLabel(labels, 7);
        labels.findViewById(R.id.journal_edit_dialog_confirm).performClick();
        returnResult(edit, labels.getIntent(), labels);
        assertEquals("自驾、美食", ((TextView) edit.findViewById(R.id.journal_edit_text_label)).getText().toString());

        // summary
        edit.findViewById(R.id.journal_edit_summary_text).performClick();
        Intent tipIntent = shadowOf(edit).getNextStartedActivity();
        JournalEditTipActivity tip = Robolectric.buildActivity(JournalEditTipActivity.class, tipIntent).setup().get();
        ((EditText) tip.findViewById(R.id.journal_summary_edit_text)).setText("湖边走走，寺里听钟。");
        tip.findViewById(R.id.journal_summary_dialog_save).performClick();
        assertTrue(tip.isFinishing());
        returnResult(edit, tipIntent, tip);

        // cover photo
        edit.findViewById(R.id.pull_zoom_image).performClick();
        Intent pickIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), pickIntent.getComponent().getClassName());
        assertEquals(1, pickIntent.getIntExtra(PhotoPickActivity.maxNumber, 0));
        File photo = JournalFixtures.photo("cover.jpg");
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(edit).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, picked));
        assertEquals(1, new SyncTaskService().countOfOwnerUuid(plan.uuid));

        edit.finish();
        Plan saved = new PlanService().getPlan(plan.id);
        assertEquals("自驾、美食", saved.plan_label);
        Journal journal = new JournalService().getJournal(plan.uuid);
        assertEquals("湖边走走，寺里听钟。", journal.summary);
        assertEquals(7, journal.user_id);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    private static JournalLabelDialogActivity openLabels(JournalEditActivity edit) {
        edit.findViewById(R.id.journal_edit_intro_label).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        JournalLabelDialogActivity labels = Robolectric.buildActivity(JournalLabelDialogActivity.class, intent).setup().get();
        RecyclerView grid = labels.findViewById(R.id.journal_label_grid_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 900, 1200);
        return labels;
    }

    private static void clickLabel(JournalLabelDialogActivity labels, int index) {
        RecyclerView grid = labels.findViewById(R.id.journal_label_grid_view);
        grid.getChildAt(index).findViewById(R.id.journal_label_adapter_txt).performClick();
    }

    @Test
    public void labelsStopAtFiveAndCancelKeepsThem() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        JournalEditActivity edit = openEditor(JournalFixtures.plan("标签", "西湖"));
        JournalLabelDialogActivity labels = openLabels(edit);
        for (int i = 0; i < 6; i++) {
            clickLabel(labels, i);
        }
        labels.findViewById(R.id.journal_edit_dialog_confirm).performClick();
        assertEquals("自驾、徒步、度假、都市、古镇",
                shadowOf(labels).getResultIntent().getStringExtra(JournalLabelDialogActivity.EXTRA_EDIT_LABEL));
        returnResult(edit, labels.getIntent(), labels);

        // reopened with those labels checked; cancel changes nothing
        JournalLabelDialogActivity again = openLabels(edit);
        assertEquals("自驾、徒步、度假、都市、古镇", again.getIntent().getStringExtra(JournalLabelDialogActivity.EXTRA_LABEL_CONTENT));
        clickLabel(again, 0);
        again.findViewById(R.id.journal_edit_dialog_cancel).performClick();
        assertEquals(107, shadowOf(again).getResultCode());
        returnResult(edit, again.getIntent(), again);
        assertEquals("自驾、徒步、度假、都市、古镇", ((TextView) edit.findViewById(R.id.journal_edit_text_label)).getText().toString());
    }

    @Test
    public void oneCharacterSummaryIsNotSaved() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        Plan plan = JournalFixtures.plan("总结", "西湖");
        JournalEditActivity edit = openEditor(plan);
        edit.findViewById(R.id.journal_edit_summary_text).performClick();
        Intent tipIntent = shadowOf(edit).getNextStartedActivity();
        JournalEditTipActivity tip = Robolectric.buildActivity(JournalEditTipActivity.class, tipIntent).setup().get();
        ((EditText) tip.findViewById(R.id.journal_summary_edit_text)).setText("好");
        tip.findViewById(R.id.journal_summary_dialog_save).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tip).getResultCode());
        returnResult(edit, tipIntent, tip);
        assertNull(new JournalService().getJournal(plan.uuid));
    }

    @Test
    public void spendingIsKeptPerPerson() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        Plan plan = JournalFixtures.plan("花费", "西湖");
        JournalEditActivity edit = openEditor(plan);
        edit.findViewById(R.id.journal_edit_intro_spending).performClick();
        ((EditText) edit.findViewById(R.id.journal_edit_edit_spending)).setText("12");
        edit.findViewById(R.id.journal_edit_txt_confirm).performClick();
        assertEquals("￥12.0/人", ((TextView) edit.findViewById(R.id.journal_edit_text_spending)).getText().toString());
        edit.finish();
        assertEquals("12.0", new PlanService().getPlan(plan.id).capita_spending);
    }

    @Test
    public void previewSavesPlanFirst() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        Plan plan = JournalFixtures.plan("预览", "西湖");
        JournalEditActivity edit = openEditor(plan);
        edit.findViewById(R.id.journal_edit_intro_spending).performClick();
        ((EditText) edit.findViewById(R.id.journal_edit_edit_spending)).setText("300");
        edit.findViewById(R.id.journal_edit_txt_confirm).performClick();

        shadowOf(edit).clickMenuItem(R.id.journal_edit_preview_menu);
        Intent preview = shadowOf(edit).getNextStartedActivity();
        assertEquals(JournalDetailActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false));
        assertEquals("300.0", new PlanService().getPlan(plan.id).capita_spending);
    }

    @Test
    public void signedOutPreviewAsksToSignIn() throws Exception {
        JournalFixtures.signIn(7, "tok7");
        JournalEditActivity edit = openEditor(JournalFixtures.plan("未登录", "西湖"));
        ChufabaApplication.setUser(null);
        shadowOf(edit).clickMenuItem(R.id.journal_edit_preview_menu);
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }
}
