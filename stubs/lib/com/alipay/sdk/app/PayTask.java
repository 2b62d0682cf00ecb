/*
 * Stand-in for the Alipay payment SDK's PayTask (com.alipay.sdk.app.PayTask, not served by Maven
 * Central). No payment can be made here: pay() takes the order string, records it, and answers
 * at once with the result of a payment the user cancelled, "resultStatus={6001};memo={用户取消};
 * result={}", so the order stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PayTask {

    public static final String CANCELLED_RESULT = "resultStatus={6001};memo={用户取消};result={}";

    private static final List<String> orders = new ArrayList<String>();

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        synchronized (orders) {
            orders.add(orderInfo);
        }
        return CANCELLED_RESULT;
    }
}
