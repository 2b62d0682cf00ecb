/*
 * Builds a fixed alert in its constructor, with a title, a message and one positive button that
 * only closes it, so callers just construct the dialog and show it.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 支付未成功的提示
 */
public class PayResultDialog extends AlertDialog {

    public PayResultDialog(Context context) {
        super(context);
        setTitle("支付未完成");
        setMessage("订单尚未支付成功，可在定制订单中重新支付");
        setButton(BUTTON_POSITIVE, "我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
