/*
 * Tests the phone-check screen, which asks the server for an SMS code and then submits the phone
 * number with the code. The tests read the code the test server issued through
 * ServerTestSupport.smsCode, so they can choose a wrong code that surely differs from it. A
 * refused code must keep the screen open and leave the stored mobile unchanged, and no code may be
 * issued for a badly formed number. One test builds a CustomClearEditText with isSetCursor set and
 * checks where the cursor ends after inserts and deletes.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;
import com.jalrarex.chufaba.moudles.custom.view.CustomClearEditText;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone check of a request: the SMS code the server sent must be typed back. */
@RunWith(RobolectricTestRunner.class)
public class SetMobileActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private SetMobileActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetMobileActivity.class);
        SetMobileActivity activity = start(SetMobileActivity.class, intent);
        idle();
        return activity;
    }

    @Test
    public void wrongCodeIsRefused() {
        String phone = "13655550001";
        SetMobileActivity activity = open();
        type(activity.findViewById(R.id.et_telphone_no), phone);
        tap(activity.findViewById(R.id.tv_send_sms_code));
        // The test polls until the server has issued a code for this number. The send button must
        // then be disabled.
        waitFor("the SMS code", () -> ServerTestSupport.smsCode(phone) != null);
        assertFalse(activity.findViewById(R.id.tv_send_sms_code).isEnabled());

        // Picks a six-digit code that differs from the issued one: 111111 if the server happened
        // to issue 000000, otherwise 000000.
        String wrong = "000000".equals(ServerTestSupport.smsCode(phone)) ? "111111" : "000000";
        type(activity.findViewById(R.id.et_sms_code), wrong);
        tap(activity.findViewById(R.id.btn_submit));
        waitFor("the refusal", () -> "验证码错误".equals(toast()));
        assertFalse(activity.isFinishing());
        // A refused check must not save the phone number as the user's mobile.
        assertNotEquals(phone, UserManager.getInstance(RuntimeEnvironment.getApplication()).getMobile());
    }

    @Test
    public void badPhoneGetsNoCode() {
        // Seven digits, which must be refused on the device.
        String phone = "1365555";
        SetMobileActivity activity = open();
        type(activity.findViewById(R.id.et_telphone_no), phone);
        tap(activity.findViewById(R.id.tv_send_sms_code));
        assertEquals("请输入正确格式的手机号码", toast());
        // The button keeps its initial label, so no countdown started.
        assertEquals("获取验证码", ((TextView) activity.findViewById(R.id.tv_send_sms_code)).getText().toString());
        assertNull(ServerTestSupport.smsCode(phone));
    }

    @Test
    public void aPasteIntoACursorTrackingFieldLeavesTheCursorAfterIt() {
        SetMobileActivity activity = open();
        CustomClearEditText field = new CustomClearEditText(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isSetCursor, "true").build());
        field.setText("13");
        // The cursor is at 2, the end of "13", before the paste.
        field.setSelection(2);
        field.performClick();
        // Inserting 9 characters at position 2 must move the cursor to 2 + 9 = 11, the end of the
        // eleven-digit number.
        field.getText().insert(2, "655550001");
        assertEquals(11, field.getSelectionEnd());
        // Deleting the range from 5 to 11 removes 6 characters and must leave the cursor at 5.
        field.getText().delete(5, 11);
        assertEquals(5, field.getSelectionEnd());
    }

    @Test
    public void submitWaitsForPhoneAndCode() {
        SetMobileActivity activity = open();
        // Submit is enabled only while both fields have text; clearing the phone disables it
        // again.
        assertFalse(activity.findViewById(R.id.btn_submit).isEnabled());
        type(activity.findViewById(R.id.et_telphone_no), "13655550002");
        assertFalse(activity.findViewById(R.id.btn_submit).isEnabled());
        type(activity.findViewById(R.id.et_sms_code), "123456");
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
        type(activity.findViewById(R.id.et_telphone_no), "");
        assertFalse(activity.findViewById(R.id.btn_submit).isEnabled());
    }
}
