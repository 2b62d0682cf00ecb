/*
 * Stands in for the payment SDK's screen: the app starts it as <package>.wxapi.WXPayEntryActivity
 * with the charge under "com.pingplusplus.android.PaymentActivity.CHARGE" and reads "pay_result"
 * from its reply. No payment service can be had here, so it pays nothing and answers at once
 * RESULT_OK with pay_result "cancel": the order stays unpaid.
 */
package com.jalrarex.chufaba.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        finish();
    }
}
