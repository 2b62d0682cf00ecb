package com.jalrarex.chufaba.moudles.custom.protocol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The loading mask a query shows while it runs (showMask): one dialog at a time, hidden when the
 * response arrives.
 */
public class ProgressDialog extends Dialog {

    private static ProgressDialog instance;

    private ProgressDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(new ProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static void show(Context context) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        hideMe();
        instance = new ProgressDialog(context);
        instance.show();
    }

    public static void hideMe() {
        if (instance != null) {
            try {
                if (instance.isShowing()) {
                    instance.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }
}
