/*
 * Shows messages through one shared Toast; initToast must run before showMessage, which uses the
 * field without a null check.
 */
package com.jalrarex.chufaba.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * 自定义toast
 */
public class ToastUtils {
    private static Toast toast;

    /**
     * 创建实例
     */
    @SuppressLint("ShowToast")
    public static void initToast(Context context){
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    /**
     * 弹出message toast
     */
    public static void showMessage(String msg){
        // Reusing the instance replaces its text instead of creating a new toast per call.
        toast.setText(msg);
        toast.show();
    }

}
