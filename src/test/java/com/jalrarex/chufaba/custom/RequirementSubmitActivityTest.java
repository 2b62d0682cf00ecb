/*
 * Tests the screen that turns a plan's destinations and dates into a customisation request.
 * Choosing a designer level prices the request, and submitting goes through a phone check, a
 * confirm dialog and an order call. Each test opens the screen through open, with a
 * DestinationBean shaped as the plan screen builds it. The main test drives two activities in
 * turn: the submit screen starts SetMobileActivity, the check runs there, and the flow then
 * returns to a dialog over the submit screen, so the order of the waits matters.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.RequirementSubmitActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.model.DateBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The request a plan hands on (cities and dates of the plan): a designer level, then the submit. */
@RunWith(RobolectricTestRunner.class)
public class RequirementSubmitActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Eleven digits, so the number passes the format check that SetMobileActivityTest shows
     * refusing a seven-digit number.
     */
    private static final String PHONE = "13700001111";

    /** As the plan screen opens it: the plan's cities, level index -1 and one date a planned day. */
    private RequirementSubmitActivity open() {
        // This is a bean whose data holds the single place 东京, which
        // SelectCustomizeModeActivityTest reads back as data.get(0).
        DestinationBean bean = destinations("3", "东京");
        // Starting at -1 makes the hint show, and submit does nothing until a row of
        // lv_designer_service is clicked, as noLevelSubmitsNothing checks.
        bean.index = -1;
        List<Date> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // The days start tomorrow and run on three days in a row, so the dates lie in the future
        // whenever the test runs. These three dates are what tv_travel_day_num must show as 3.
        for (int i = 0; i < 3; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            days.add(calendar.getTime());
        }
        bean.dateBean = new DateBean(days);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequirementSubmitActivity.class)
                .putExtra("destinationBean", bean);
        RequirementSubmitActivity activity = start(RequirementSubmitActivity.class, intent);
        // Lets posted work run before the tests read any views.
        idle();
        return activity;
    }

    @Test
    public void levelIsPricedAndTheRequestSubmitted() {
        RequirementSubmitActivity activity = open();
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_travel_day_num)).getText().toString());
        // Position 2 of the level list must price this three-day request at 300.
        shadowOf((ListView) activity.findViewById(R.id.lv_designer_service)).performItemClick(2);
        idle();
        assertEquals("300", ((TextView) activity.findViewById(R.id.tv_custom_price)).getText().toString());
        // With a level chosen, submit must start the phone check instead of doing nothing.
        tap(activity.findViewById(R.id.btn_submit));

        SetMobileActivity mobile = next(activity, SetMobileActivity.class);
        checkPhone(mobile, PHONE);

        // The dialog appears some time after the check, so the test polls ShadowDialog's latest
        // dialog instead of reading it at once. It then asserts that the phone screen is
        // finishing.
        waitFor("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mobile.isFinishing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        tap(findText(confirm.getWindow().getDecorView(), "确认提交"));

        // The order call answers with this toast. After it, the screen must have opened the orders
        // web page and be finishing.
        waitFor("the order", () -> "下单成功".equals(toast()));
        Intent orders = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), orders.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String uid = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserId();
        // The order must also set this user's new-user flag on the server to 0. The test reads the
        // flag straight from the server with the stored user id.
        assertTrue(serverGet("/v3/cardActivity/checkIsNewUser?user_id=" + uid).contains("\"is_new_user\":\"0\""));
    }

    @Test
    public void openingWithoutADestinationClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequirementSubmitActivity.class);
        RequirementSubmitActivity activity = start(RequirementSubmitActivity.class, intent);
        // Without the destinationBean extra the screen must finish during start.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noLevelSubmitsNothing() {
        RequirementSubmitActivity activity = open();
        // This hint shows while the level index is -1.
        assertEquals("选择定制师级别...", ((TextView) activity.findViewById(R.id.tv_custom_price_hint)).getText().toString());
        tap(activity.findViewById(R.id.btn_submit));
        // assertNull shows that the tap started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Tapping the chosen level again clears the choice.
        shadowOf((ListView) activity.findViewById(R.id.lv_designer_service)).performItemClick(1);
        shadowOf((ListView) activity.findViewById(R.id.lv_designer_service)).performItemClick(1);
        // Lets the cleared choice take effect before submit is tapped, so submit must again start
        // nothing.
        idle();
        tap(activity.findViewById(R.id.btn_submit));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
