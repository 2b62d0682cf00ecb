/*
 * One Robolectric test of memos in a plan. It writes a memo on LocationDetailMemoActivity opened
 * from the plan detail, stores it into the day picked in a dialog, and then reopens it from a
 * fresh detail screen to edit it. storedItems reads the plan's items back after each step. The add
 * mode of LocationAddManager is closed after the test.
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

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.moudles.location.LocationDetailMemoActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Memos of a plan: written on LocationDetailMemoActivity into a day, then edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationMemoTest {

    @After
    public void endAddMode() {
        // LocationAddManager is reached through getInstance, so an add mode left open by the memo
        // action would carry into later tests.
        LocationAddManager.getInstance().closeAddMode();
    }

    private static EditText memoText(LocationDetailMemoActivity memo) {
        // The memo text field is found as the first EditText inside the scroll view, by its type.
        return first(memo.findViewById(R.id.location_detail_memo_textimagescrollview), EditText.class);
    }

    @Test
    public void writesAMemoIntoADayAndEditsItLater() {
        Plan plan = plan("上海两日", "上海", "中国", new String[][]{{"外滩"}, {"东方明珠"}});
        PlanDetailActivity detail = openDetail(plan);
        detail.findViewById(R.id.action_location_memo).performClick();
        idleFor(200);
        ShadowActivity.IntentForResult toMemo = started(detail, LocationDetailMemoActivity.class);
        LocationDetailMemoActivity memo = open(LocationDetailMemoActivity.class, toMemo.intent);
        memoText(memo).setText("记得带护照");
        memo.findViewById(R.id.memo_add_layout).performClick();
        // Tapping add opens a dialog listing the plan's days; the memo goes into the day tapped
        // there.
        Dialog days = latestDialog();
        clickText(days.getWindow().getDecorView(), "DAY 2");

        List<IPlanDetailItem> items = storedItems(plan.id);
        // The two places plus the memo make 3 items, and the memo comes last, after the place of
        // day 2.
        assertEquals(3, items.size());
        LocationMemo written = (LocationMemo) items.get(2);
        assertEquals("记得带护照", written.detail);
        // getWhichDay counts from 0, so DAY 2 is 1.
        assertEquals(1, written.getWhichDay());
        Intent back = shadowOf(memo).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), back.getComponent().getClassName());
        // As with places, the screen returns to the plan detail with the zero-based day it added
        // to.
        assertEquals(1, back.getIntExtra("add_location_to_day", -1));

        PlanDetailActivity again = openDetail(plan);
        clickText(root(again), "记得带护照");
        ShadowActivity.IntentForResult toEdit = started(again, LocationDetailMemoActivity.class);
        LocationDetailMemoActivity edit = open(LocationDetailMemoActivity.class, toEdit.intent);
        // Opening the memo from the fresh detail fills the editor with the stored text.
        assertEquals("记得带护照", memoText(edit).getText().toString());
        memoText(edit).setText("记得带护照和充电器");
        // Leaving through the up arrow saves the change, finishes with RESULT_OK, and stores the
        // new text over the memo.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("记得带护照和充电器", ((LocationMemo) storedItems(plan.id).get(2)).detail);
    }
}
