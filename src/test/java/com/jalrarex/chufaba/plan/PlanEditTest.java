/*
 * Tests the plan settings screen reached from the detail screen's settings button. It covers
 * renaming, changing the days and departure date, shrinking a plan after confirmation, deleting
 * it, and choosing destinations through PlanAddActivity. openEditor must run first in each test,
 * since it fills the detail and editIntent fields that returnToDetail uses to hand the editor's
 * result back. Outcomes are checked in the store through the services and in what the detail
 * screen shows once it receives the result. Refused saves are checked by the latest toast and by
 * the editor staying open.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanEdittingActivity;

import com.jalrarex.chufaba.server.ServerTestSupport;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Editing a plan from its detail screen: name, days, date, deleting it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PlanEditTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Set by openEditor: the screen that started the editor and later receives its result.
     */
    private PlanDetailActivity detail;
    /**
     * The exact intent the editor was started with; receiveResult pairs the result with it.
     */
    private Intent editIntent;

    private PlanEdittingActivity openEditor(Plan plan) {
        detail = openDetail(plan);
        detail.findViewById(R.id.plan_detail_header_setting).performClick();
        ShadowActivity.IntentForResult next = started(detail, PlanEdittingActivity.class);
        editIntent = next.intent;
        return open(PlanEdittingActivity.class, editIntent);
    }

    private void returnToDetail(PlanEdittingActivity editor) {
        // The editor must already have finished; a refused save leaves it open and fails here.
        assertTrue(editor.isFinishing());
        shadowOf(detail).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private static void pickDays(PlanEdittingActivity editor, int days) {
        // The day count opens a dialog whose finish button shares the date picker's id.
        editor.findViewById(R.id.plan_activity_setting_day_num).performClick();
        Dialog picker = latestDialog();
        spin((NumberPicker) picker.findViewById(R.id.day_num_picker), days);
        picker.findViewById(R.id.date_picker_finish).performClick();
    }

    @Test
    public void renamesAndMovesThePlanAndTheDetailShowsIt() {
        Plan plan = plan("北京三日", "北京", "中国", new String[][]{{"故宫"}, {"天坛"}, {}});
        PlanEdittingActivity editor = openEditor(plan);
        EditText name = editor.findViewById(R.id.plan_activity_setting_name);
        // The editor starts filled with the stored title.
        assertEquals("北京三日", name.getText().toString());
        name.setText("北京四日游");
        pickDays(editor, 4);
        editor.findViewById(R.id.plan_activity_setting_date).performClick();
        Dialog date = latestDialog();
        // Month 10 shows as 10 in the date below, so the picker's months count from 1.
        spin((NumberPicker) date.findViewById(R.id.date_picker_year), 2025);
        spin((NumberPicker) date.findViewById(R.id.date_picker_month), 10);
        spin((NumberPicker) date.findViewById(R.id.date_picker_day), 1);
        date.findViewById(R.id.date_picker_finish).performClick();
        assertTrue(((TextView) editor.findViewById(R.id.plan_activity_setting_date)).getText().toString().startsWith("2025-10-01"));
        // Saving writes the plan at once, so the store is read before the result is handed back.
        editor.findViewById(R.id.plan_editting_activity_save).performClick();

        Plan stored = new PlanService().getPlan(plan.id);
        assertEquals("北京四日游", stored.title);
        assertEquals(4, stored.duration);
        // The field shows dashes while the stored date uses slashes.
        assertEquals("2025/10/01", stored.departure_date);
        returnToDetail(editor);
        assertTrue(shownTexts(root(detail)).contains("北京四日游"));
        // The fourth header appears only after the detail screen gets the result and reloads.
        assertTrue(shownTexts(root(detail)).toString(), findText(root(detail), "DAY 4 ") != null);
    }

    @Test
    public void renamingKeepsTheDepartureDate() {
        Plan plan = plan("上海一日", "上海", "中国", new String[][]{{"外滩"}});
        PlanEdittingActivity editor = openEditor(plan);
        ((EditText) editor.findViewById(R.id.plan_activity_setting_name)).setText("上海半日");
        editor.findViewById(R.id.plan_editting_activity_save).performClick();
        assertEquals("上海半日", new PlanService().getPlan(plan.id).title);
        // 2024/05/01 is the date plan() stores, and a save that changes only the name keeps it.
        assertEquals("2024/05/01", new PlanService().getPlan(plan.id).departure_date);
    }

    @Test
    public void anEmptyNameIsRefused() {
        PlanEdittingActivity editor = openEditor(plan("上海一日", "上海", "中国", new String[][]{{"外滩"}}));
        ((EditText) editor.findViewById(R.id.plan_activity_setting_name)).setText("  ");
        // A name of only spaces counts as empty.
        editor.findViewById(R.id.plan_editting_activity_save).performClick();
        assertEquals("计划名称不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void fewerDaysAsksFirstThenDropsTheLastDaysPlaces() {
        Plan plan = plan("北京三日", "北京", "中国", new String[][]{{"故宫"}, {"天坛"}, {"颐和园"}});
        PlanEdittingActivity editor = openEditor(plan);
        pickDays(editor, 1);
        editor.findViewById(R.id.plan_editting_activity_save).performClick();
        Dialog confirm = latestDialog();
        // Going from 3 days to 1 drops 3 - 1 = 2 trailing days, and the message names that number.
        assertEquals("旅行天数少于当前行程，最后2天行程将被删除",
                ((TextView) confirm.findViewById(R.id.common_dialog_tip)).getText().toString());
        // Nothing is stored while the confirmation is open.
        assertEquals(3, new PlanService().getPlan(plan.id).duration);

        confirm.findViewById(R.id.common_dialog_confirm_btn).performClick();
        assertEquals(1, new PlanService().getPlan(plan.id).duration);
        // Only day 0's place is left, since the places of the dropped days go with them.
        assertEquals(Arrays.asList("0:故宫"), storedPlaces(plan.id));
        returnToDetail(editor);
        assertNull(findText(root(detail), "天坛"));
    }

    @Test
    public void deletingFromTheMenuRemovesThePlanAndClosesTheDetail() {
        Plan plan = plan("东京五日", "东京", "日本", new String[][]{{"浅草寺"}});
        PlanEdittingActivity editor = openEditor(plan);
        shadowOf(editor).clickMenuItem(R.id.plan_editting_menu_detele_plan);
        Dialog confirm = latestDialog();
        assertEquals("确定删除此行程？", ((TextView) confirm.findViewById(R.id.common_dialog_tip)).getText().toString());
        confirm.findViewById(R.id.common_dialog_confirm_btn).performClick();

        // Deleting removes the plan and its places together.
        assertNull(new PlanService().getPlan(plan.id));
        assertTrue(storedPlaces(plan.id).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnToDetail(editor);
        // The detail screen closes on the editor's RESULT_OK because its plan is gone.
        assertTrue(detail.isFinishing());
    }

    /** Opens the destination picker from the editor and gets back what is ticked on it. */
    private static void pickDestinations(PlanEdittingActivity editor, String[][] clicks) {
        editor.findViewById(R.id.plan_activity_setting_destination_layout).performClick();
        ShadowActivity.IntentForResult toPicker = started(editor, PlanAddActivity.class);
        PlanAddActivity picker = open(PlanAddActivity.class, toPicker.intent);
        // The picker's list comes from a request, and 日本 showing means it has loaded.
        waitFor(() -> findText(root(picker), "日本") != null);
        for (String[] click : clicks) {
            // A one-entry click taps that text wherever it shows, such as a country; a two-entry
            // click taps its second entry only in a search item's name view, and the first entry
            // is ignored.
            if (click.length == 1) clickText(root(picker), click[0]);
            else clickText(root(picker), click[1], R.id.plan_search_item_name);
        }
        picker.findViewById(R.id.plan_add_finish).performClick();
        // The picker's result reaches the editor only by hand.
        shadowOf(editor).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void destinationsChangeThroughThePicker() {
        Plan plan = plan("东京五日", "东京", "日本", new String[][]{{"浅草寺"}});
        PlanEdittingActivity editor = openEditor(plan);
        assertEquals("东京", ((TextView) editor.findViewById(R.id.plan_activity_setting_destination)).getText().toString());
        // 法国 then 巴黎 adds 巴黎 beside the plan's existing 东京.
        pickDestinations(editor, new String[][]{{"法国"}, {"", "巴黎"}});
        // Names are joined with 、 in the order chosen.
        assertEquals("东京、巴黎", ((TextView) editor.findViewById(R.id.plan_activity_setting_destination)).getText().toString());
        editor.findViewById(R.id.plan_editting_activity_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("东京、巴黎", new PlanDestinationService().getPlanDestinationStr(plan.id));
    }

    @Test
    public void noDestinationIsRefused() {
        Plan plan = plan("东京五日", "东京", "日本", new String[][]{{"浅草寺"}});
        PlanEdittingActivity editor = openEditor(plan);
        // Tapping the already chosen 东京 unticks it, leaving no destination.
        pickDestinations(editor, new String[][]{{"日本"}, {"", "东京"}});
        editor.findViewById(R.id.plan_editting_activity_save).performClick();
        assertEquals("目的地不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
