/*
 * Shows the payment result screen from its layout and closes it when the OK text is tapped; enter
 * starts it from any Context with no extras.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

/**
 * 支付结果页面
 */
public class PayResultActivity extends com.jalrarex.chufaba.moudles.base.BaseActivity {

    private TextView okText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.znm_activity_pay_result_layout);

        okText = (TextView) findViewById(R.id.ok_text);
        // Tapping OK only finishes this activity and returns no result.
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public static void enter(Context context) {
        Intent intent = new Intent(context, PayResultActivity.class);
        context.startActivity(intent);
    }
}
